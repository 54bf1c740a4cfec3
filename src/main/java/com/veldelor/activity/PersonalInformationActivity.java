/*
 * Shows the signed-in user's profile from values kept in the application object: ID, name,
 * province, class, balance, three package end dates and a round avatar. It lets the user change
 * name, province and class through child screens and the avatar through an album or camera screen.
 * onCreate copies application state into fields and views, and onActivityResult replaces those
 * fields and views with the child screens' results. The save button posts the profile on a worker
 * thread. personalInfoHandler receives the reply on the main thread and, when a new avatar has
 * been encoded, starts a second upload. Only after a successful save and upload are the edits
 * copied back into the application. bmp, imgBase64, errMsg and isLoading are shared between the
 * worker threads and the handler.
 */
package com.veldelor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.camera.activity.CameraActivity;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.common.CommomJson;
import com.veldelor.common.CommonLoading;
import com.veldelor.common.JudgeNetworkIsAvailable;
import com.veldelor.common.ScreenStopManager;
import com.veldelor.dialog.ChoiceUserHeadDialog;
import com.veldelor.imgmanage.ImgMainActivity;
import com.veldelor.listener.ChoiceUserHeadListener;
import com.veldelor.uri.ExpressionUtil;
import com.veldelor.utils.ChangeCircularBitmap;
import com.veldelor.yiquatutor.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 个人信息界面
 * @ClassName: PersonalInformationActivity
 */
public class PersonalInformationActivity extends Activity {

    /**
     * Filled by ViewUtils.inject in onCreate and refreshed in onResume with the balance plus the
     * "e币" suffix.
     */
    @ViewInject(R.id.info_user_time_word_tv)
    private TextView tvRemainingTime;
    /**
     * The name, province and class views below are looked up by PersonalInfoGetId rather than
     * injected. Their current text is what gets submitted and later copied into the application.
     */
    private TextView userName;
    private TextView userAddress;
    private TextView userGrade;
    private ImageView userHead;
    private ImageButton btnInfoBack;
    @ViewInject(R.id.info_head_bg_rl)
    private RelativeLayout info_head_bg_rl;
    @ViewInject(R.id.info_user_id_tv)
    private TextView userId;

    @ViewInject(R.id.info_user_package_month_tv)
    private TextView info_user_package_month_tv;
    /**
     * Avatar decoded from the latest album or camera result, at the view's size or 100x100. It
     * stays null until a picture is chosen.
     */
    private Bitmap bmp = null;
    private UserInfoApplication application;
    private JudgeNetworkIsAvailable available;
    /**
     * provinceId, classId, phaseId and className start from the application and are replaced by
     * results from AreaActivity and GradeActivity. Only provinceId, phaseId and classId are sent
     * by savePersonalInfo.
     */
    private String provinceId;
    private String classId;
    private String phaseId;
    /**
     * Written by the worker threads from the server's errmsg and shown in a toast by the handler
     * after the message arrives.
     */
    private String errMsg = "";
    private String className;
    /**
     * Base64 JPEG of bmp. While it is still empty, a successful save skips the avatar upload.
     */
    private String imgBase64 = "";
    private CommonLoading commonLoading;

    @ViewInject(R.id.user_junior_package_month_tv)
    private TextView user_junior_package_month_tv;

    @ViewInject(R.id.user_senior_package_month_tv)
    private TextView user_senior_package_month_tv;

    /**
     * Set when the save button starts a request and cleared by the handler on any message. While
     * it is set, further save clicks do nothing.
     */
    private boolean isLoading = false;

    /**
     * Receives result codes from both worker threads. 1 means the profile was saved, 2 the avatar
     * was uploaded, 0 the server returned a non-1 errcode, and -1 that the post returned "{}".
     */
    @SuppressLint("HandlerLeak")
    private Handler personalInfoHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            // Every message closes the current loading dialog and releases the save guard,
            // whatever its code.
            commonLoading.dismiss();
            isLoading = false;
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    Toast.makeText(PersonalInformationActivity.this, errMsg, Toast.LENGTH_SHORT).show();
                    // 将个人信息保存到应用中
                    if (!"".equals(imgBase64)) {
                        // When a new avatar is pending, only the bitmap is stored here. The
                        // profile fields are copied into the application by case 2 once the upload
                        // also succeeds, and submitUserHead opens its own loading dialog.
                        application.setUserHeadBtmp(bmp);
                        submitUserHead();
                    } else {
                        // With no new avatar, a successful save immediately copies the edited
                        // name, province and class data into the application.
                        application.setUserName(userName.getText().toString());
                        application.setUserInTheProvince(userAddress.getText().toString());
                        application.setUserClassName(userGrade.getText().toString());
                        application.setUserClassId(classId);
                        application.setUserClassName(className);
                        application.setUserPhaseId(phaseId);
                    }
                    break;
                case 2:
                    Toast.makeText(PersonalInformationActivity.this, errMsg, Toast.LENGTH_SHORT).show();
                    // Avatar upload succeeded after the profile save, so every edited field and
                    // the new bitmap are now stored in the application.
                    application.setUserName(userName.getText().toString());
                    application.setUserInTheProvince(userAddress.getText().toString());
                    application.setUserClassName(userGrade.getText().toString());
                    application.setUserClassId(classId);
                    application.setUserClassName(className);
                    application.setUserPhaseId(phaseId);
                    application.setUserHeadBtmp(bmp);
                    break;
                case 0:
                    Toast.makeText(PersonalInformationActivity.this, errMsg, Toast.LENGTH_SHORT).show();
                    break;
                case -1:
                    Toast.makeText(PersonalInformationActivity.this, "无法连接服务器", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 设置用户个人界面
        setContentView(R.layout.personal_information);
        // Must run after setContentView, because it fills the @ViewInject fields from the inflated
        // layout and binds the @OnClick method. info_head_bg_rl is used just below.
        ViewUtils.inject(this);
        // 将当前界面放入存放Activity的容器中
        ScreenStopManager.getScreenStopManager().pushActivity(this);
        // 如果是由首页跳转过来的则显示头部背景
        String home = getIntent().getStringExtra("home");
        // The extra's value is ignored; only its presence makes the header background visible.
        if (home != null) {
            info_head_bg_rl.setVisibility(View.VISIBLE);
        }

        available = new JudgeNetworkIsAvailable();
        commonLoading = new CommonLoading();
        // 通过控件id实例化
        PersonalInfoGetId();
        // 设置返回按钮图标
        btnInfoBack.setImageDrawable(getResources().getDrawable(R.drawable.back_bg));
        // 获取共享参数
        application = (UserInfoApplication) getApplicationContext();
        // 设置数据获取
        provinceId = application.getUserProvinceId();
        classId = application.getUserClassId();
        phaseId = application.getUserPhaseId();
        className = application.getUserClassName();
        userId.setText("ID:" + application.getsUserId());
        userName.setText(application.getUserName());
        userAddress.setText(application.getUserInTheProvince());
        userGrade.setText(application.getUserClassName());
        String packageMonthEndDate = application.getPackageMonthEndDate();
        // A date that is null, blank or the literal text "null" counts as no monthly package.
        // Otherwise the date is shown followed by "  结束".
        if (packageMonthEndDate == null || packageMonthEndDate.trim().length() == 0 || packageMonthEndDate.equals("null")) {
            info_user_package_month_tv.setText("未包月");
        } else {
            info_user_package_month_tv.setText(application.getPackageMonthEndDate() + "  结束");
        }

        String juniorPackageMonthEndDat = application.getJuniorPackageMonthEndDate();
        if (juniorPackageMonthEndDat == null || juniorPackageMonthEndDat.trim().length() == 0 || juniorPackageMonthEndDat.equals("null")) {
            user_junior_package_month_tv.setText("未包月");
        } else {
            user_junior_package_month_tv.setText(juniorPackageMonthEndDat + "  结束");
        }

        String seniorPackageMonthEndDate = application.getSeniorPackageMonthEndDate();
        if (seniorPackageMonthEndDate == null || seniorPackageMonthEndDate.trim().length() == 0 || seniorPackageMonthEndDate.equals("null")) {
            user_senior_package_month_tv.setText("未包月");
        } else {
            user_senior_package_month_tv.setText(seniorPackageMonthEndDate + "  结束");
        }

        // Draws the stored avatar cropped to a circle only when the application holds a bitmap;
        // otherwise the layout's default image stays.
        if (!"".equals(application.getUserHeadBtmp()) && application.getUserHeadBtmp() != null) {
            userHead.setImageBitmap(ChangeCircularBitmap.changeToCircularBmp(application.getUserHeadBtmp()));
        }
        userHead.setOnClickListener(new InfoOnClickListener());
        btnInfoBack.setOnClickListener(new InfoOnClickListener());
    }

    @Override
    protected void onResume() {
        // Rereads the balance every time the screen returns to the front, so a value changed while
        // another screen was showing appears here.
        tvRemainingTime.setText((application.getUserSurplusTime())+"e币");
        super.onResume();
    }

    /**
     * xUtils routes clicks on these view ids here once ViewUtils.inject has run.
     */
    @OnClick({R.id.package_month_btn, R.id.person_info_save_btn, R.id.btnUserName, R.id.btnUserAddress, R.id.btnUserClass, R.id.btnUserTimeLength, R.id.junior_package_month_btn, R.id.senior_package_month_btn})
    public void tabClick(View v) {
        changeTab(v.getId());
    }

    /**
     * tab点击事件
     *
     * @Title: changeTab
     * @param tabId
     */
    private void changeTab(int tabId) {
        // The four recharge-related buttons ask the registered home activity to show its recharge
        // fragment, if one exists, and then close this screen in every case.
        switch (tabId) {
            case R.id.package_month_btn:
                if (UserInfoApplication.homeActivity != null) {
                    UserInfoApplication.homeActivity.toRechargeFragment();
                }
                finish();
                break;
            case R.id.senior_package_month_btn:
                if (UserInfoApplication.homeActivity != null) {
                    UserInfoApplication.homeActivity.toRechargeFragment();
                }
                finish();
                break;
            case R.id.junior_package_month_btn:
                if (UserInfoApplication.homeActivity != null) {
                    UserInfoApplication.homeActivity.toRechargeFragment();
                }
                finish();

                break;
            case R.id.person_info_save_btn: // 保存按钮
                // The guard is set before the network check and cleared again if there is no
                // network. A second tap while a save is in flight is ignored.
                if (!isLoading) {
                    isLoading = true;
                    if (available.isNetworkAvailable(PersonalInformationActivity.this)) {
                        savePersonalInfo();
                    } else {
                        isLoading = false;
                        Toast.makeText(PersonalInformationActivity.this, "当前没有可用网络", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.btnUserTimeLength:
                if (UserInfoApplication.homeActivity != null) {
                    UserInfoApplication.homeActivity.toRechargeFragment();
                }
                finish();
                break;
            case R.id.btnUserName: // 点击修改用户名
                // 修改用户名
                Intent nameIntent = new Intent();
                nameIntent.setClass(PersonalInformationActivity.this, ModifyUserNameActivity.class);
                // Request codes 2, 3 and 4 select the matching branches in onActivityResult. Codes
                // 0 and 1 are used for the avatar screens.
                startActivityForResult(nameIntent, 2);
                break;
            case R.id.btnUserAddress: // 点击所在省份
                // 进入选择地址主界面
                Intent addressIntent = new Intent();
                addressIntent.setClass(PersonalInformationActivity.this, AreaActivity.class);
                startActivityForResult(addressIntent, 3);
                break;
            case R.id.btnUserClass: // 点击所在届数班级
                // 进入选择班级届数主界面
                Intent gradeIntent = new Intent();
                gradeIntent.setClass(PersonalInformationActivity.this, GradeActivity.class);
                startActivityForResult(gradeIntent, 4);
                break;
        }
    }

    /**
     * 实例化控件
     *
     * @Title: PersonalInfoGetId
     * @return void
     */
    private void PersonalInfoGetId() {
        // These views are used by onCreate right after this call, so it must run before the fields
        // are read.
        userHead = (ImageView) findViewById(R.id.info_user_head_iv);
        userGrade = (TextView) findViewById(R.id.info_user_grade_word_tv);
        userAddress = (TextView) findViewById(R.id.info_user_address_word_tv);
        userName = (TextView) findViewById(R.id.info_user_name_word_tv);
        btnInfoBack = (ImageButton) findViewById(R.id.info_back_btn);
    }

    /**
     * 保存个人信息
     *
     * @Title: savePersonalInfo
     * @return void
     */
    private void savePersonalInfo() {
        // The loading dialog is closed by personalInfoHandler when the worker thread posts its
        // result.
        commonLoading.createLoading(PersonalInformationActivity.this, "提交信息中...");
        new Thread() {
            Message msg;

            public void run() {
                // The endpoint is the R.string.prefix base plus "user/updateUser". The field
                // values are read from the views on this worker thread at send time.
                String url = getString(R.string.prefix) + "user/updateUser";
                List<NameValuePair> parameters = new ArrayList<NameValuePair>();
                parameters.add(new BasicNameValuePair("userId", application.getsUserId()));
                parameters.add(new BasicNameValuePair("uname", userName.getText().toString()));
                parameters.add(new BasicNameValuePair("provinceId", provinceId));
                // cityId is always sent as "0"; only the province is chosen on this screen.
                parameters.add(new BasicNameValuePair("cityId", "0"));
                parameters.add(new BasicNameValuePair("phaseId", phaseId));
                parameters.add(new BasicNameValuePair("classGradeId", classId));
                String result = CommanHttpPostOrGet.doPost(url, parameters);
                System.out.println(result + "----result------");
                msg = new Message();
                // doPost returning "{}" is treated as no connection and reported with code -1.
                if ("{}".equals(result)) {// 无法连接服务器
                    msg.what = -1;
                    personalInfoHandler.sendMessage(msg);
                } else {
                    // errcode 1 becomes message 1 and any other value becomes 0. errMsg is set
                    // before sending, so the handler can show the server's text.
                    Map<String, String> map = CommomJson.jsonToMap(result);
                    errMsg = map.get("errmsg");
                    int resultCode = Integer.valueOf(map.get("errcode"));
                    switch (resultCode) {

                        case 1:
                            msg.what = 1;
                            personalInfoHandler.sendMessage(msg);
                            break;
                        default:
                            msg.what = 0;
                            personalInfoHandler.sendMessage(msg);
                            break;
                    }
                }

            }

        }.start();
    }

    /**
     * 上传用户头像
     *
     * @Title: submitUserHead
     */
    private void submitUserHead() {
        // The network is checked again because this runs from the handler after the profile save.
        // If it fails, only the toast appears, and the bitmap already stored in the application
        // stays.
        if (available.isNetworkAvailable(PersonalInformationActivity.this)) {
            commonLoading.createLoading(PersonalInformationActivity.this, "提交用户头像中...");
            new Thread() {
                private Message msg;

                public void run() {
                    // Uploads imgBase64 with the user id to "user/upLoadImg". errcode 1 maps to
                    // message 2, other codes to 0, and "{}" to -1.
                    String url = getResources().getString(R.string.prefix);
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("id", application.getsUserId()));
                    params.add(new BasicNameValuePair("base64", imgBase64));
                    String result = CommanHttpPostOrGet.doPost(url + "user/upLoadImg", params);
                    if ("{}".equals(result)) {
                        // 无法连接服务器
                        msg = new Message();
                        msg.what = -1;
                        personalInfoHandler.sendMessage(msg);
                    } else {
                        System.out.println(result);
                        Map<String, String> map = CommomJson.jsonToMap(result);
                        errMsg = map.get("errmsg").toString();
                        int errcode = Integer.valueOf(map.get("errcode").toString());
                        msg = new Message();
                        switch (errcode) {
                            case 1:
                                msg.what = 2;
                                personalInfoHandler.sendMessage(msg);
                                break;
                            default:
                                msg.what = 0;
                                personalInfoHandler.sendMessage(msg);
                                break;
                        }
                    }
                }

            }.start();
        } else {
            Toast.makeText(PersonalInformationActivity.this, "当前没有网络", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 监听事件
     *
     * @ClassName: InfoOnClickListener
     */
    private class InfoOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // The back button closes the screen. Tapping the avatar opens the picker dialog at the
            // bottom of the window, which reports the choice through choiceUserHeadListener.
            switch (view.getId()) {
                case R.id.info_back_btn:
                    PersonalInformationActivity.this.finish();
                    break;
                case R.id.info_user_head_iv:
                    Dialog headDialog = new ChoiceUserHeadDialog(PersonalInformationActivity.this, choiceUserHeadListener);
                    headDialog.getWindow().setGravity(Gravity.BOTTOM);
                    headDialog.show();
                    break;
            }
        }
    }

    /**
     * 选择拍照还是相册的监听事件
     */
    private ChoiceUserHeadListener choiceUserHeadListener = new ChoiceUserHeadListener() {
        @Override
        public void choiceEquipment(int point) {
            // 0 opens the album screen with request code 0 and 1 opens the camera screen with
            // request code 1. Any other value does nothing.
            switch (point) {
                case 0:  //相册
                    Intent imgIntent = new Intent(PersonalInformationActivity.this, ImgMainActivity.class);
                    startActivityForResult(imgIntent, 0);
                    break;
                case 1:  //照相机
                    Intent cameraIntent = new Intent(PersonalInformationActivity.this, CameraActivity.class);
                    startActivityForResult(cameraIntent, 1);
                    break;
            }
        }
    };

    @Override
    @SuppressLint("SimpleDateFormat")
    /**
     * 重写回调接口
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result without an Intent is ignored for every request code, including cancelled child
        // screens.
        if (data != null) {
            switch (requestCode) {
                case 0:// 相册
                    if (data != null) {
                        String imgPath = data.getStringExtra("imgPath");
                        // The album path is used only if the file exists. A missing file leaves
                        // bmp and imgBase64 as they were.
                        File file = new File(imgPath);
                        if (file.exists()) {
                            // Before layout the view reports zero size, so decoding falls back to
                            // 100x100. For example, a 240x240 view decodes at 240x240, while width
                            // 0 gives 100x100.
                            if (userHead.getWidth() > 0 && userHead.getHeight() > 0) {
                                bmp = ExpressionUtil.convertToBitmap(imgPath, userHead.getWidth(), userHead.getHeight());
                            } else {
                                bmp = ExpressionUtil.convertToBitmap(imgPath, 100, 100);
                            }
                            userHead.setBackgroundResource(0);
                            userHead.setImageBitmap(ChangeCircularBitmap.changeToCircularBmp(bmp));

                            // The JPEG is written at quality 100 and Base64-encoded with DEFAULT
                            // flags. Every 3 bytes become 4 characters, with line breaks added. A
                            // non-empty result makes the next successful save upload the avatar.
                            if (bmp != null) {
                                // 将选中的头像进行压缩最后转成String提交到服务器
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                                byte[] bytes = baos.toByteArray();
                                // 压缩成字符串
                                imgBase64 = Base64.encodeToString(bytes, Base64.DEFAULT);
                            }
                        }
                    }
                    break;
                case 1:// 拍照
                    String imgPath = data.getStringExtra("imgPath");
                    // The camera branch decodes with the view's current size directly and does not
                    // check whether the file exists.
                    bmp = ExpressionUtil.convertToBitmap(imgPath, userHead.getWidth(), userHead.getHeight());
                    userHead.setBackgroundResource(0);
                    userHead.setImageBitmap(ChangeCircularBitmap.changeToCircularBmp(bmp));

                    if (bmp != null) {
                        // 将选中的头像进行压缩最后转成String提交到服务器
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                        byte[] bytes = baos.toByteArray();
                        // 压缩成字符串
                        imgBase64 = Base64.encodeToString(bytes, Base64.DEFAULT);
                    }
                    break;
                case 2:
                    // Cases 2 to 4 apply only on RESULT_OK. They update the views and the IDs that
                    // savePersonalInfo sends next.
                    if (resultCode == RESULT_OK) {
                        String nameResult = data.getExtras().getString("nameResult");
                        userName.setText(nameResult);
                    }
                    break;
                case 3:
                    if (resultCode == RESULT_OK) {
                        String areaResult = data.getExtras().getString("provinceName");
                        provinceId = data.getExtras().getString("provinceId");
                        userAddress.setText(areaResult);
                    }
                    break;
                case 4:
                    if (resultCode == RESULT_OK) {
                        // className, classId and phaseId all come from GradeActivity together, so
                        // the three stay consistent with each other.
                        className = data.getExtras().getString("className");
                        classId = data.getExtras().getString("classId");
                        phaseId = data.getExtras().getString("phaseId");
                        userGrade.setText(className);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Queries the content resolver for the MediaStore DATA column of the given Uri and returns the
     * first row's value, or null when the cursor has no rows.
     */
    private String getRealPathFromURI(Uri contentUri) {
        String res = null;
        // 指定要返回的字段
        String[] proj = {MediaStore.Images.Media.DATA};
        // 获取游标
        Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
        if (cursor.moveToFirst()) {
            // 按我们指定的字段获取字段列的下标值
            int column_index = cursor.getColumnIndexOrThrow(proj[0]);
            // 返回我们要找的字段的值
            res = cursor.getString(column_index);
        }
        cursor.close();
        return res;
    }

    @Override
    protected void onDestroy() {
        // Closes any loading dialog still showing so it does not outlive the window. It then
        // removes this screen from ScreenStopManager, matching the push in onCreate.
        if (commonLoading != null) {
            commonLoading.dismiss();
        }
        ScreenStopManager.getScreenStopManager().popActivity(this);
        super.onDestroy();
    }

}
