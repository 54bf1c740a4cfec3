/*
 * Finishes a student's registration by gathering a name, a province from AreaActivity, a grade
 * from GradeActivity and an optional avatar from the gallery or camera, then posting the account
 * to the server. The phone number and password come from the launching intent's extras, and the
 * avatar is kept as a Base64 JPEG in sImgBase64. Submitting runs the register POST on a worker
 * thread that reports back through registerHandler. On errcode 1 the returned id is stored in
 * sUserId, and the avatar upload then runs if one was chosen. The fields errMsg, sUserId and
 * sImgBase64 are written by worker threads or result callbacks and read later on the main thread.
 */
package com.veldelor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.common.CommomJson;
import com.veldelor.common.CommonLoading;
import com.veldelor.common.JudgeNetworkIsAvailable;
import com.veldelor.uri.ExpressionUtil;
import com.veldelor.utils.ChangeCircularBitmap;
import com.veldelor.utils.Utils;
import com.veldelor.yiquatutor.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class StudentRegisterFinish extends Activity {

    /**
     * Only this view is filled by ViewUtils.inject in onCreate; the other views are looked up in
     * getId, so both must run before any listener is attached.
     */
    @ViewInject(R.id.register_finish_back_btn)
    private ImageButton imgBtnBack;

    private ImageView registerFinishSetUserHead;
    private Button registerFinishBtn;
    private JudgeNetworkIsAvailable available;
    private CommonLoading commonLoading;
    private String errMsg;
    private EditText etRegisterUserName;
    /**
     * Serves as the gallery item's index in the source dialog and as its request code, so the
     * dialog order and onActivityResult's case 0 must stay in step.
     */
    private static int SELECT_PICTURE = 0;
    /**
     * Camera request code; onActivityResult handles it in the same branch as the gallery code 0.
     */
    private static int SELECT_CAMER = 1;
    /**
     * Holds the latest decoded avatar, scaled to the head view. It is the bitmap Base64-encoded
     * into sImgBase64 and the one recycled in onDestroy.
     */
    private Bitmap bmp = null;
    // 用户头像的base64编码
    private String sImgBase64 = "";
    /**
     * Set on the registration worker thread when errcode is 1, then read by registerHandler on the
     * main thread to start the avatar upload.
     */
    private String sUserId;
    private Handler theServerLinkHandler;
    private TextView userHeadPrompt;
    private Button btnRegisterChoiceAddress;
    private Button btnRegisterChoiceGrade;
    private TextView tvRegisterUserAddress;
    private TextView tvRegisterUserGrade;
    /**
     * Stays null until AreaActivity returns OK; verificationInfo checks the address text view, not
     * this field.
     */
    private String provinceId;

    @SuppressLint({ "HandlerLeak", "NewApi" })
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.student_register_finish);
        ViewUtils.inject(this);
        available = new JudgeNetworkIsAvailable();
        commonLoading = new CommonLoading();
        // Runs before the listeners below, since every listener target is found here.
        getId();

        imgBtnBack.setImageDrawable(getResources().getDrawable(R.drawable.back_bg));
        registerFinishSetUserHead.setOnClickListener(new RegisterFinishOnClickListener());

        registerFinishBtn.setOnClickListener(new RegisterFinishOnClickListener());

        btnRegisterChoiceAddress.setOnClickListener(new RegisterFinishOnClickListener());

        btnRegisterChoiceGrade.setOnClickListener(new RegisterFinishOnClickListener());

        // 返回按钮的事件
        imgBtnBack.setOnClickListener(new RegisterFinishOnClickListener());

        // Created on the main thread, so worker threads can post to it for UI work. what 1 means
        // the POST returned exactly "{}": the loading dialog closes and a timeout toast is shown.
        theServerLinkHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case 1:
                    commonLoading.dismiss();
                    Toast.makeText(StudentRegisterFinish.this, "链接服务器超时", Toast.LENGTH_SHORT).show();
                    break;
                }
                super.handleMessage(msg);
            }
        };

    }

    /**
     * 描述：注册点击的监听器
     */
    private class RegisterFinishOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // One listener class serves all five clickable views and picks the action from the
            // view id.
            switch (v.getId()) {
            case R.id.register_finish_back_btn:
                finish();
                break;
            case R.id.register_finish_user_head_iv:
                // Index 0 is the gallery, which equals SELECT_PICTURE; any other index opens the
                // camera.
                final CharSequence[] items = { "相册", "相机" };
                AlertDialog dlg = new AlertDialog.Builder(StudentRegisterFinish.this).setTitle("选择图片来源")
                        .setItems(items, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int item) {
                                // 这里item是根据选择的方式
                                if (item == SELECT_PICTURE) {
                                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                                    intent.setType("image/*");
                                    // Request code 0 sends the picked content URI to
                                    // onActivityResult.
                                    startActivityForResult(Intent.createChooser(intent, "选择图片"), SELECT_PICTURE);
                                } else {
                                    // No output file is given, so the camera returns only a small
                                    // bitmap in the result's "data" extra; onActivityResult reads
                                    // it from there.
                                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    startActivityForResult(intent, SELECT_CAMER);
                                }
                            }
                        }).create();
                dlg.show();
                break;
            case R.id.register_choice_address_btn:
                Intent provinceIntent = new Intent();
                provinceIntent.setClass(StudentRegisterFinish.this, AreaActivity.class);
                // Request code 2 is matched in onActivityResult, which reads provinceName and
                // provinceId.
                startActivityForResult(provinceIntent, 2);
                break;
            case R.id.register_choice_grade_btn:
                Intent gradeIntent = new Intent();
                gradeIntent.setClass(StudentRegisterFinish.this, GradeActivity.class);
                startActivityForResult(gradeIntent, 3);
                break;
            case R.id.register_finish_btn:
                // Validation runs before the network check. Either failure just shows a toast, and
                // no thread or loading dialog is started.
                if (verificationInfo()) {
                    if (available.isNetworkAvailable(StudentRegisterFinish.this)) {
                        commonLoading.createLoading(StudentRegisterFinish.this, "提交数据中...");
                        new Thread() {

                            public void run() {
                                // Reads the phone number and password handed over by the previous
                                // screen.
                                final Bundle bundle = getIntent().getExtras();
                                Message msg = new Message();
                                String results = "";

                                List<NameValuePair> params = new ArrayList<NameValuePair>();
                                params.add(new BasicNameValuePair("username", bundle.getString("phoneNumber")));
                                params.add(new BasicNameValuePair("password", bundle.getString("password")));
                                params.add(new BasicNameValuePair("uname", etRegisterUserName.getText().toString()));
                                params.add(new BasicNameValuePair("provinceId", provinceId));
                                // cityId, phaseId and classId are sent as fixed "0" and roleType
                                // as "2"; the chosen grade only updates tvRegisterUserGrade.
                                params.add(new BasicNameValuePair("cityId", "0"));
                                params.add(new BasicNameValuePair("phaseId", "0"));
                                params.add(new BasicNameValuePair("classId", "0"));
                                params.add(new BasicNameValuePair("roleType", "2"));

                                String url = getResources().getString(R.string.prefix);
                                results = CommanHttpPostOrGet.doPost(url + "user/register", params);
                                // An exact "{}" body is sent to theServerLinkHandler as a timeout,
                                // not to registerHandler.
                                if ("{}".equals(results)) {
                                    msg.what = 1;
                                    theServerLinkHandler.sendMessage(msg);
                                } else {
                                    System.out.println(results);
                                    Map<String, String> map = CommomJson.jsonToMap(results);
                                    String error = map.get("errmsg").toString();
                                    // Stored in the field before the message is sent, so
                                    // registerHandler can toast it on the main thread.
                                    errMsg = error;
                                    int errcode = Integer.valueOf(map.get("errcode").toString());
                                    // A new Message has what 0. So any errcode other than 1
                                    // reaches registerHandler's default branch, which only toasts
                                    // errMsg.
                                    switch (errcode) {
                                    case 1:
                                        msg.what = 1;
                                        sUserId = map.get("id").toString();
                                        registerHandler.sendMessage(msg);
                                        break;
                                    default:
                                        registerHandler.sendMessage(msg);
                                        break;
                                    }
                                }

                            }
                        }.start();
                    } else {
                        Toast.makeText(StudentRegisterFinish.this, "当前没有网络", Toast.LENGTH_SHORT).show();
                    }

                }
                break;
            }
        }
    }

    /**
     * 描述：上传图片
     */
    private void submitUserHead(final String userId) {
        if (available.isNetworkAvailable(StudentRegisterFinish.this)) {
            commonLoading.createLoading(StudentRegisterFinish.this, "上传图片中...");
            new Thread() {

                public void run() {
                    Message msg = new Message();
                    String results = "";

                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("id", userId));
                    params.add(new BasicNameValuePair("base64", sImgBase64));

                    String url = getResources().getString(R.string.prefix);
                    results = CommanHttpPostOrGet.doPost(url + "user/upLoadImg", params);
                    if ("{}".equals(results)) {
                        msg.what = 1;
                        theServerLinkHandler.sendMessage(msg);
                    } else {
                        System.out.println(results);
                        Map<String, String> map = CommomJson.jsonToMap(results);
                        String error = map.get("errmsg").toString();
                        errMsg = error;
                        int errcode = Integer.valueOf(map.get("errcode").toString());
                        switch (errcode) {
                        case 1:
                            // Uses what 2 rather than 1, so registerHandler navigates onward
                            // instead of treating it as a fresh registration and uploading again.
                            msg.what = 2;
                            registerHandler.sendMessage(msg);
                            break;
                        default:
                            // what stays 0, so the user gets the server's errmsg and remains on
                            // this screen.
                            registerHandler.sendMessage(msg);
                            break;
                        }
                    }

                }
            }.start();
        } else {
            Toast.makeText(StudentRegisterFinish.this, "当前没有网络", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 描述：注册消息处理
     */
    @SuppressLint("HandlerLeak")
    Handler registerHandler = new Handler() {

        public void handleMessage(Message msg) {
            commonLoading.dismiss();
            super.handleMessage(msg);
            switch (msg.what) {
            case 1:
                // An empty string means no avatar was picked. Registration has already succeeded,
                // so the user is still sent to LoadingActivity after a prompt toast.
                if (!"".equals(sImgBase64)) {
                    submitUserHead(sUserId);
                } else {
                    Toast.makeText(StudentRegisterFinish.this, "请选择用户头像", Toast.LENGTH_SHORT).show();
                    Intent toLogin = new Intent();
                    toLogin.setClass(StudentRegisterFinish.this, LoadingActivity.class);
                    startActivity(toLogin);
                    finish();
                }
                break;
            case 2:
                // errMsg here is the upload response's errmsg.
                Toast.makeText(StudentRegisterFinish.this, errMsg, Toast.LENGTH_SHORT).show();
                Intent toLogin = new Intent();
                toLogin.setClass(StudentRegisterFinish.this, LoadingActivity.class);
                startActivity(toLogin);
                finish();
                break;
            default:
                Toast.makeText(StudentRegisterFinish.this, errMsg, Toast.LENGTH_SHORT).show();
                break;
            }
        }
    };

    private void getId() {
        registerFinishSetUserHead = (ImageView) findViewById(R.id.register_finish_user_head_iv);
        registerFinishBtn = (Button) findViewById(R.id.register_finish_btn);
        userHeadPrompt = (TextView) findViewById(R.id.user_head_prompt_tv);
        btnRegisterChoiceAddress = (Button) findViewById(R.id.register_choice_address_btn);
        btnRegisterChoiceGrade = (Button) findViewById(R.id.register_choice_grade_btn);
        tvRegisterUserAddress = (TextView) findViewById(R.id.register_user_address_tv);
        tvRegisterUserGrade = (TextView) findViewById(R.id.register_user_grade_tv);
        etRegisterUserName = (EditText) findViewById(R.id.register_user_name_et);
    }

    /**
     * 描述：验证信息
     */
    private boolean verificationInfo() {
        boolean isOver = false;
        if ("".equals(etRegisterUserName.getText().toString())) {
            Toast.makeText(this, "请输入姓名", Toast.LENGTH_SHORT).show();
        } else if ("".equals(tvRegisterUserAddress.getText().toString())) {
            Toast.makeText(this, "请输入省份", Toast.LENGTH_SHORT).show();
        } else {
            isOver = true;
        }
        return isOver;
    }

    @SuppressLint("SimpleDateFormat")
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes 2 and 3 come from the address and grade pickers, 0 and 1 from the gallery and
        // camera.
        switch (requestCode) {
        case 2:
            if (resultCode == RESULT_OK) {
                String provinceName = data.getExtras().getString("provinceName");
                provinceId = data.getExtras().getString("provinceId");
                tvRegisterUserAddress.setText(provinceName);
            }
            break;
        case 3:
            if (resultCode == RESULT_OK) {
                // GradeActivity returns the grade label under the key "className".
                String gradeName = data.getExtras().getString("className");
                tvRegisterUserGrade.setText(gradeName);
            }
            break;
        case 0:
        case 1:
            if (resultCode == RESULT_OK) {
                // Reset so a failed load below leaves bmp null and sImgBase64 keeps its previous
                // value.
                bmp = null;
                Uri uri = data.getData();
                // A returned URI is resolved to a file path; with no URI, the bitmap is taken from
                // the extras instead.
                if (uri != null) {

                    String path = getRealPathFromURI(uri);

                    // A null path becomes "", so exists() is false and no image is shown.
                    File file = new File(path == null ? "" : path);
                    if (file.exists()) {
                        // Width and height are 0 before layout, so 150 by 150 is used as the
                        // decode size.
                        if (registerFinishSetUserHead.getWidth() > 0 && registerFinishSetUserHead.getHeight() > 0) {
                            bmp = ExpressionUtil.convertToBitmap(path, registerFinishSetUserHead.getWidth(),
                                    registerFinishSetUserHead.getHeight());
                        } else {
                            bmp = ExpressionUtil.convertToBitmap(path, 150, 150);
                        }
                        // Clears the placeholder background so only the circular bitmap shows.
                        registerFinishSetUserHead.setBackgroundResource(0);
                        registerFinishSetUserHead.setImageBitmap(ChangeCircularBitmap.changeToCircularBmp(bmp));
                    }
                } else {
                    if (bmp != null) {
                        bmp.recycle();
                    }
                    // The thumbnail bitmap the camera puts in the "data" extra.
                    bmp = (Bitmap) data.getExtras().get("data");

                    FileOutputStream b = null;
                    File file = new File(Environment.getExternalStorageDirectory().getPath() + "/myImage/");
                    if (!file.exists()) {
                        file.mkdirs();// 创建文件夹
                    }
                    // The file name is seconds followed by hour. At 14:05:37 the name is
                    // "3714.jpg", so captures at the same second and hour produce the same name
                    // and replace the earlier file.
                    SimpleDateFormat smd = new SimpleDateFormat("ss");
                    SimpleDateFormat smdf = new SimpleDateFormat("HH");

                    String fileName = Environment.getExternalStorageDirectory().getPath() + "/myImage/"
                            + smd.format(new Date()) + smdf.format(new Date()) + ".jpg";
                    try {
                        // Writes the thumbnail at full JPEG quality so it can be decoded again
                        // from a path like a gallery image.
                        b = new FileOutputStream(fileName);
                        bmp.compress(Bitmap.CompressFormat.JPEG, 100, b);// 把数据写入文件
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (b != null) {
                                // Flush and close happen in finally, so the stream is released
                                // even when the write fails.
                                b.flush();
                                b.close();
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }
                    // Re-decodes from the saved file at the view's size, or 150 by 150 before
                    // layout.
                    if (registerFinishSetUserHead.getWidth() > 0 && registerFinishSetUserHead.getHeight() > 0) {
                        bmp = ExpressionUtil.convertToBitmap(fileName, registerFinishSetUserHead.getWidth(),
                                registerFinishSetUserHead.getHeight());
                    } else {
                        bmp = ExpressionUtil.convertToBitmap(fileName, 150, 150);
                    }
                    registerFinishSetUserHead.setBackgroundResource(0);
                    registerFinishSetUserHead.setImageBitmap(ChangeCircularBitmap.changeToCircularBmp(bmp));
                }
                // Clears the avatar prompt once any OK result arrives, even if no bitmap was
                // produced.
                userHeadPrompt.setText("");
                if (bmp != null) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // The scaled bitmap is encoded, not the circular one. Base64.DEFAULT inserts
                    // line breaks into the encoded text.
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    sImgBase64 = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
                }

            } else {
                // Only the image requests toast on cancel; a cancelled province or grade pick
                // leaves the screen unchanged.
                Toast.makeText(this, "请重新选择图片", Toast.LENGTH_SHORT).show();
            }
            break;
        }

    }

    @SuppressWarnings("deprecation")
    private String getRealPathFromURI(Uri contentUri) {
        String res = null;
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
        if (cursor == null) {
            return null;
        }
        int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        if (column_index >= 0 && cursor.moveToFirst()) {
            res = cursor.getString(column_index);
        }
        // Closed on every path that obtained a cursor.
        cursor.close();
        return res;
    }

    /**
     * 触摸屏幕的时候调用此方法，收起软键盘
     */
    public boolean onTouchEvent(MotionEvent event) {
        // Activity.onTouchEvent runs only for touches no child view consumed, so tapping empty
        // space hides the soft keyboard.
        Utils.closeSoftInput(this);
        return super.onTouchEvent(event);
    }

    /**
     * 界面销毁时调用此方法
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 释放图片内存
        if (bmp != null && !bmp.isRecycled()) {
            bmp.recycle();
        }
        System.gc();
    }
}
