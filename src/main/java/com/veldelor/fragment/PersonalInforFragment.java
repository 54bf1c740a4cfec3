/*
 * Shows and edits the signed-in user's profile: name, province, grade, avatar, balance and three
 * monthly-package end dates, all first read from the shared UserInfoApplication object. Child
 * activities started for a result (2 name, 3 province, 4 grade, 0 album, 1 camera) update only
 * this fragment's fields and views. Saving posts the profile on a background thread and hands an
 * outcome code to personalInfoHandler on the looper thread. When a new image was picked, a
 * successful profile save is followed by the avatar upload. The isLoading flag blocks a second
 * save until the handler receives a result.
 */
package com.veldelor.fragment;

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
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.veldelor.activity.AreaActivity;
import com.veldelor.activity.GradeActivity;
import com.veldelor.activity.ModifyUserNameActivity;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.camera.activity.CameraActivity;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.common.CommomJson;
import com.veldelor.common.CommonLoading;
import com.veldelor.common.JudgeNetworkIsAvailable;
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

public class PersonalInforFragment extends Fragment {
	
	/**
	 * These four views are looked up by PersonalInfoGetId, while the annotated views below are
	 * filled in by ViewUtils.inject; all of them stay null until onCreateView runs.
	 */
	private ImageView userHead;
	private TextView userGrade;
	private TextView userAddress;
	private TextView userName ;
	@ViewInject(R.id.info_user_time_word_tv)
	private TextView tvRemainingTime;
	@ViewInject(R.id.info_user_id_tv)
	private TextView userId;
	@ViewInject(R.id.info_user_package_month_tv)
	private TextView info_user_package_month_tv;
	
	@ViewInject(R.id.user_junior_package_month_tv)
	private TextView user_junior_package_month_tv;
	
	@ViewInject(R.id.user_senior_package_month_tv)
	private TextView user_senior_package_month_tv;
	
	private ImageButton btnInfoBack;
	private UserInfoApplication application;
	/**
	 * Holds the image last decoded from the album or the camera; it is copied into the application
	 * only once a save result comes back.
	 */
	private Bitmap bmp = null;
	/**
	 * Written by the worker threads from the "errmsg" field and read by the handler as toast text,
	 * so it always holds the latest reply.
	 */
	private String errMsg = "";
	/**
	 * Stays empty until an image is picked; a non-empty value makes a successful profile save go
	 * on to the avatar upload.
	 */
	private String imgBase64 = "";
	/**
	 * The three ids start from the application values and are replaced by picker results;
	 * savePersonalInfo sends whatever they hold at that moment.
	 */
	private String provinceId;
	private String classId;
	private String phaseId;
	private JudgeNetworkIsAvailable available;
	private CommonLoading commonLoading;
	/**
	 * Base server address from a string resource; each endpoint path such as "user/updateUser" is
	 * appended to it.
	 */
	private String prefix;
	private String className;
	/**
	 * Set before a save starts and cleared in personalInfoHandler, so repeated taps during a
	 * request are ignored.
	 */
	private boolean isLoading = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout is inflated without a parent, so layout params from the container are not
		// applied.
		View view = inflater.inflate(R.layout.personal_information, null);
		ViewUtils.inject(this,view);
		this.prefix = this.getString(R.string.prefix);
		available = new JudgeNetworkIsAvailable();
		commonLoading = new CommonLoading();
		PersonalInfoGetId(view);
		btnInfoBack.setImageDrawable(getResources().getDrawable(R.drawable.back_bg));
		// Assumes the application context is a UserInfoApplication; any other type fails the cast.
		application = (UserInfoApplication) this.getActivity().getApplicationContext();
		provinceId = application.getUserProvinceId();
		classId = application.getUserClassId();
		phaseId = application.getUserPhaseId();
		className = application.getUserClassName();
		userId.setText("ID:"+application.getsUserId());
		userName.setText(application.getUserName());// 用户名
		userAddress.setText(application.getUserInTheProvince());// 所在省
		userGrade.setText(application.getUserClassName());// 年级
		
		// Each of the three end dates shows "未包月" when it is null, blank after trimming, or the
		// literal text "null"; otherwise it is followed by "  结束". For example "   " shows "未包月"
		// and "X" shows "X  结束".
		String packageMonthEndDate=application.getPackageMonthEndDate();  //套餐包月结束时间
		if(packageMonthEndDate==null||packageMonthEndDate.trim().length()==0||packageMonthEndDate.equals("null")){
			info_user_package_month_tv.setText("未包月");
		}else{
			info_user_package_month_tv.setText(packageMonthEndDate+"  结束");
		}
		
		String juniorPackageMonthEndDat=application.getJuniorPackageMonthEndDate();  //初中套餐包月结束时间
		if(juniorPackageMonthEndDat==null||juniorPackageMonthEndDat.trim().length()==0||juniorPackageMonthEndDat.equals("null")){
			user_junior_package_month_tv.setText("未包月");
		}else{
			user_junior_package_month_tv.setText(juniorPackageMonthEndDat+"  结束");
		}
		
		String seniorPackageMonthEndDate=application.getSeniorPackageMonthEndDate();  //高中套餐包月结束时间
		if(seniorPackageMonthEndDate==null||seniorPackageMonthEndDate.trim().length()==0||seniorPackageMonthEndDate.equals("null")){
			user_senior_package_month_tv.setText("未包月");
		}else{
			user_senior_package_month_tv.setText(seniorPackageMonthEndDate+"  结束");
		}
		
		// The equals check comes first but cannot throw on null, and the second test then rejects
		// null, so only a non-empty value is drawn as a circle.
		if(!("".equals(application.getUserHeadBtmp())) && application.getUserHeadBtmp() != null){
			userHead.setImageBitmap(ChangeCircularBitmap.changeToCircularBmp(application.getUserHeadBtmp()));
		}
		//设置点击监听
		userHead.setOnClickListener(new InfoOnClickListener());
		return view;
	}
	
	@Override
	public void onResume() {
		// The balance is re-read on every resume, so changes made while the fragment was hidden
		// show up when it returns.
		tvRemainingTime.setText(application.getUserSurplusTime()+"e币");
		super.onResume();
	}
	
	/**
	 * Every listed id is passed on to changeTab, where the switch picks the action.
	 */
	@OnClick({R.id.btnUserName,R.id.btnUserAddress,R.id.btnUserClass,R.id.person_info_save_btn,
		R.id.btnUserTimeLength,R.id.package_month_btn,R.id.junior_package_month_btn,R.id.senior_package_month_btn})
	public void tabClick(View v){
		changeTab(v.getId());
	}
	/** 更新我的页面的数据 */
	public void updatepersonalInfo(){
		if(this.getActivity() != null){
			if(!isLoading){
				isLoading = true;
				if(available.isNetworkAvailable(PersonalInforFragment.this.getActivity())){
					savePersonalInfo();
				}else{
					Toast.makeText(getActivity(), "当前没有可用网络", Toast.LENGTH_SHORT).show();
					isLoading = false;
				}
			}
		}
	}
	/** 根据不同的id执行不同的跳转 */
	private void changeTab(int tabId) {
		if(this.getActivity() != null){
			switch(tabId){
			case R.id.btnUserName:   //跳转到修改用户名页面
				Intent nameIntent = new Intent();
				nameIntent.setClass(this.getActivity(), ModifyUserNameActivity.class);
				this.startActivityForResult(nameIntent, 2);
				break;
			case R.id.btnUserAddress:  //跳转到修改地址页面
				Intent addressIntent = new Intent();
				addressIntent.setClass(getActivity(), AreaActivity.class);
				startActivityForResult(addressIntent, 3);
				break;
			case R.id.btnUserClass:  //跳转到修改班级页面
				Intent gradeIntent = new Intent();
				gradeIntent.setClass(getActivity(), GradeActivity.class);
				startActivityForResult(gradeIntent, 4);
				break;
			case R.id.person_info_save_btn:
				if(!isLoading){
					isLoading = true;
					if(available.isNetworkAvailable(this.getActivity())){
						savePersonalInfo();
					}else{
						Toast.makeText(getActivity(), "当前没有可用网络", Toast.LENGTH_SHORT).show();
						isLoading = false;
					}
				}
				break;
			// The four balance and package buttons all send the user to the home activity's
			// recharge page, and only when that static reference is set.
			case R.id.btnUserTimeLength:
				if(UserInfoApplication.homeActivity != null){
					UserInfoApplication.homeActivity.toRechargeFragment();
				}
				break;
			case R.id.package_month_btn:
				if(UserInfoApplication.homeActivity != null){
					UserInfoApplication.homeActivity.toRechargeFragment();
				}
				break;
			case R.id.junior_package_month_btn:
				if(UserInfoApplication.homeActivity != null){
					UserInfoApplication.homeActivity.toRechargeFragment();
				}
				break;
			case R.id.senior_package_month_btn:
				if(UserInfoApplication.homeActivity != null){
					UserInfoApplication.homeActivity.toRechargeFragment();
				}
				break;
			}
		}
	}
	
	/**
	 * Must run before anything in onCreateView touches the head, grade, address, name or back
	 * views.
	 */
	private void PersonalInfoGetId(View view) {
		userHead = (ImageView) view.findViewById(R.id.info_user_head_iv);  //头像
		userGrade = (TextView) view.findViewById(R.id.info_user_grade_word_tv); //年级
		userAddress = (TextView) view.findViewById(R.id.info_user_address_word_tv);//省份
		userName = (TextView) view.findViewById(R.id.info_user_name_word_tv);//用户名
		btnInfoBack = (ImageButton) view.findViewById(R.id.info_back_btn);
	}
	
	/** 提交个人信息到服务器 */
	private void savePersonalInfo(){
		if(this.getActivity() != null){
			commonLoading.createLoading(this.getActivity(), "提交信息中...");
			new Thread(){
				public void run(){
					String url=prefix+"user/updateUser";
					List<NameValuePair> pairs = new ArrayList<NameValuePair>();
					pairs.add(new BasicNameValuePair("userId",application.getsUserId()));
					pairs.add(new BasicNameValuePair("uname",userName.getText().toString()));
					pairs.add(new BasicNameValuePair("provinceId",provinceId));
					pairs.add(new BasicNameValuePair("cityId","0"));
					pairs.add(new BasicNameValuePair("phaseId",phaseId));
					pairs.add(new BasicNameValuePair("classGradeId",classId));
					String result=CommanHttpPostOrGet.doPost(url, pairs);
					System.out.println(result+"----result------");
					Message msg = new Message();
					// A literal "{}" reply is treated like errcode -1, and the handler shows it as
					// "无法连接服务器".
					if("{}".equals(result)){
						msg.what = -1;
						personalInfoHandler.sendMessage(msg);
					}else{
						Map<String, String> map=CommomJson.jsonToMap(result);
						errMsg = map.get("errmsg");
						// A missing errcode becomes -1. A code of 1 maps to what 1 and any other
						// code to 0. For example {"errcode":"3","errmsg":"m"} gives what 0 and a
						// toast of "m".
						int resultCode = map.containsKey("errcode") ? Integer.valueOf(map.get("errcode")) : -1;
						switch(resultCode){
						case 1:
							msg.what = 1;
							personalInfoHandler.sendMessage(msg);
							break;
						case -1:
							msg.what = -1;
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
	}
	
	/** 提交用户头像 */
	private void submitUserHead(){
		if(PersonalInforFragment.this.getActivity() != null){
			if(available.isNetworkAvailable(getActivity())){
				commonLoading.createLoading(PersonalInforFragment.this.getActivity(), "提交用户头像中...");
				new Thread(){
					public void run(){
						
						String url=prefix;
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						params.add(new BasicNameValuePair("id",application.getsUserId()));
						params.add(new BasicNameValuePair("base64",imgBase64));
						String result = CommanHttpPostOrGet.doPost(url+"user/upLoadImg", params);
						if("{}".equals(result)){
							Message msg = new Message();
							msg.what = -1;
							personalInfoHandler.sendMessage(msg);
						}else{
							System.out.println(result);
							Map<String, String> map = CommomJson.jsonToMap(result);
							errMsg = map.get("errmsg");
							int errcode = map.containsKey("errcode") ? Integer.valueOf(map.get("errcode")) : -1;
							Message msg;
							switch(errcode){
							// Success is reported as what 2 rather than 1, so the handler can tell
							// an avatar result apart from a profile result and does not start
							// another upload.
							case 1:
								msg = new Message();
								msg.what = 2;
								personalInfoHandler.sendMessage(msg);
								break;
							case -1:
								msg = new Message();
								msg.what = -1;
								personalInfoHandler.sendMessage(msg);
								break;
							default:
								msg = new Message();
								msg.what = 0;
								personalInfoHandler.sendMessage(msg);
								break;
							}
						}
					}
				}.start();
			}else{
				Toast.makeText(getActivity(), "当前没有网络", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * This Handler is built when the fragment is constructed, so handleMessage runs on that
	 * thread's looper, where the toasts and view reads take place.
	 */
	@SuppressLint("HandlerLeak")
	private Handler personalInfoHandler = new Handler(){
		public void handleMessage(Message msg){
			commonLoading.dismiss();
			// the request has finished, allow the next submit
			isLoading = false;
			super.handleMessage(msg);
			if(PersonalInforFragment.this.getActivity() != null){
				switch(msg.what){
				case 0:
					Toast.makeText(PersonalInforFragment.this.getActivity(), errMsg, Toast.LENGTH_SHORT).show();
					break;
				case 1:
					Toast.makeText(PersonalInforFragment.this.getActivity(), errMsg, Toast.LENGTH_SHORT).show();
					// When an image is pending, the profile values are not written to the
					// application here; case 2 writes them after the avatar upload succeeds.
					// Without an image they are written at once.
					if(!"".equals(imgBase64)){
						application.setUserHeadBtmp(bmp);
						submitUserHead();
					}else{
						application.setUserName(userName.getText().toString());  //用户名
						application.setUserInTheProvince(userAddress.getText().toString()); //省份
						// The later setUserClassName(className) call replaces the grade label text
						// set on this line, and the same applies in case 2.
						application.setUserClassName(userGrade.getText().toString());  //班级名称
						application.setUserClassId(classId);
						application.setUserClassName(className);
						application.setUserPhaseId(phaseId);
					}
					break;
				case 2:
					Toast.makeText(PersonalInforFragment.this.getActivity(), errMsg, Toast.LENGTH_SHORT).show();
					application.setUserName(userName.getText().toString());  //用户名
					application.setUserInTheProvince(userAddress.getText().toString()); //省份
					application.setUserClassName(userGrade.getText().toString());  //班级名称
					application.setUserClassId(classId);
					application.setUserClassName(className);
					application.setUserPhaseId(phaseId);
					application.setUserHeadBtmp(bmp);
					break;
				case -1:
					Toast.makeText(PersonalInforFragment.this.getActivity(), "无法连接服务器", Toast.LENGTH_SHORT).show();
					break;
				}
			}
		}
	};
	
	//点击之后弹出框体选择设备拍照还是用相册
	private ChoiceUserHeadListener choiceUserHeadListener = new ChoiceUserHeadListener() {

		@Override
		public void choiceEquipment(int point) {
			if(PersonalInforFragment.this.getActivity() != null){
				switch(point) {
				case 0:
					Intent intent1 = new Intent(PersonalInforFragment.this.getActivity(), ImgMainActivity.class);
					PersonalInforFragment.this.startActivityForResult(intent1, 0);
					break;
				case 1:
					Intent intent = new Intent(PersonalInforFragment.this.getActivity(), CameraActivity.class);
					PersonalInforFragment.this.startActivityForResult(intent, 1);
					break;
				default:
					break;
				}
			}
		}
	};
	
	@SuppressLint("SimpleDateFormat")
	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(data != null){
			switch(requestCode){
			case 2: //跳转到修改用户名页面
				if (resultCode == Activity.RESULT_OK) {
					Bundle bundle = data.getExtras();
					String nameResult = bundle.getString("nameResult");
					userName.setText(nameResult);
				}
				break;
			case 3:// 跳转到修改地址页面
				if (resultCode == Activity.RESULT_OK) {
					Bundle bundle = data.getExtras();
					String areaResult = bundle.getString("provinceName");
					provinceId = data.getExtras().getString("provinceId"); // 获得省的值
					userAddress.setText(areaResult);
				}
				break;
			case 4: // 跳转到修改班级页面
				if (resultCode == Activity.RESULT_OK) {
					className = data.getExtras().getString("className"); // 获得班级的名称
					classId = data.getExtras().getString("classId"); // 获得班级的id
					phaseId = data.getExtras().getString("phaseId"); // 获得高中还是初中
					userGrade.setText(className);
				}
				break;
			// The album image is decoded at the head view's measured size, or at 100x100 when the
			// view has not been laid out yet (width or height 0). It is then encoded as JPEG at
			// quality 100 and turned into Base64 with DEFAULT flags, which adds line breaks.
			case 0:
				if (data != null) {
					String imgPath = data.getStringExtra("imgPath");
					File file = new File(imgPath);
					if (file.exists()) {
						if(userHead.getWidth() > 0 && userHead.getHeight() > 0){
							bmp = ExpressionUtil.convertToBitmap(
									imgPath, userHead.getWidth(), userHead.getHeight());
						}else{
							bmp = ExpressionUtil.convertToBitmap(
									imgPath, 100, 100);
						}
						userHead.setBackgroundResource(0);
						userHead.setImageBitmap(ChangeCircularBitmap.changeToCircularBmp(bmp));
						if (bmp != null) {
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
							byte[] bytes = baos.toByteArray();
							imgBase64 = Base64.encodeToString(bytes, Base64.DEFAULT);
						}
					}
				}
				break;
				
			// The camera path decodes at the view's current size with no 100x100 fallback, then
			// encodes the image the same way as the album case.
			case 1:
				String imgPath = data.getStringExtra("imgPath");
				bmp = ExpressionUtil.convertToBitmap(imgPath, userHead.getWidth(), userHead.getHeight());
				userHead.setBackgroundResource(0);
				userHead.setImageBitmap(ChangeCircularBitmap.changeToCircularBmp(bmp));
				if (bmp != null) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
					byte[] bytes = baos.toByteArray();
					imgBase64 = Base64.encodeToString(bytes, Base64.DEFAULT);
				}
				break;
			}
		}
	}

	/**
	 * Reads the MediaStore DATA column for the given content URI and returns the first row's
	 * value. It returns null when the fragment has no activity or the query finds no row.
	 */
	private String getRealPathFromURI(Uri contentUri){
		String res = null;
		if(this.getActivity() != null){
			String[] proj = { MediaStore.Images.Media.DATA };
			Cursor cursor = this.getActivity().getContentResolver().query(contentUri, proj, null, null, null);
			if(cursor.moveToFirst()){
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				res = cursor.getString(column_index);
			}
			cursor.close();
		}
		return res;
	}
	
	@Override
	public void onDestroy() {
		if(commonLoading != null){
			commonLoading.dismiss();
		}
		super.onDestroy();
	}
	
	/** 点击监听 */
	private class InfoOnClickListener implements OnClickListener{

		/**
		 * Only the head image id is handled; it opens the album or camera choice dialog, placed at
		 * the bottom of the window, and reports the choice to choiceUserHeadListener.
		 */
		@Override
		public void onClick(View view) {
			if(PersonalInforFragment.this.getActivity() != null){
				switch(view.getId()){
				case R.id.info_user_head_iv:
					Dialog headDialog = new ChoiceUserHeadDialog(PersonalInforFragment.this.getActivity(), choiceUserHeadListener);
					headDialog.getWindow().setGravity(Gravity.BOTTOM);
					headDialog.show();
					break;
				}
			}
		}	
	}
}
