/*
 * Main screen that sets up the feature buttons and header views, starts ConnectService, and
 * refreshes the user's details every time it resumes. If the network is up, onResume starts a
 * worker thread that fetches the user record over HTTP and reports the user online. The thread
 * parses the JSON into both the local userInfoBean and the shared UserInfoApplication, then posts
 * message 1 to userInfohandler, which fills the header on the UI thread. Pressing back twice
 * within 2000 ms closes every tracked activity except LoadingActivity. onDestroy reports the user
 * offline and stops the service.
 */
package com.veldelor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.veldelor.adapter.MoreAdapter;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.bean.UserInfoBean;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.common.CommomJson;
import com.veldelor.common.JudgeNetworkIsAvailable;
import com.veldelor.common.ScreenStopManager;
import com.veldelor.service.ConnectService;
import com.veldelor.uri.ChangeBitmapUtil;
import com.veldelor.utils.ChangeCircularBitmap;
import com.veldelor.yiquatutor.R;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** 主页   */
public class MainPageActivity extends Activity {
	/* 在线答疑 */
	private ImageButton imgBtnOnlineAnswer;
	/* 题库训练 */
	private ImageButton imgBtnQuestionBank;
	/* 在线搜题 */
	private ImageButton imgBtnOnlineSearchProblem;
	/* 视频学习 */
	private ImageButton imgBtnLearningVideo;
	/* 摇一摇 */
	private ImageButton imgBtnShakeAShake;
	/* 教师课堂 */
	private ImageButton imgBtnTeacherClassRoom;
	/* 最新公告 */
	private ImageButton imgBtnNewsBulletin;
	/* 我的老师 */
	private ImageButton imgBtnMyTeacher;
	/* 在线充值 */
	private ImageButton imgBtnOnlineRecharge;
	/* 头部个人信息 */
	@ViewInject(R.id.persional_info_ib) private ImageButton imgBtnPersonalInfomation;
	
	/* 标题左侧菜单按钮 */
	@ViewInject(R.id.main_page_title_left_ib) private ImageButton imgBtnLeft;
	/* 用户头像 */
	@ViewInject(R.id.main_page_user_head_iv) private ImageView ivUserHead;
	/* 用户姓名 */
	@ViewInject(R.id.main_page_user_name_tv) private TextView tvUserName;
	/* 用户id */
	@ViewInject(R.id.main_page_user_id_tv) private TextView tvUserId;
	/* 用户剩余时间 */
	@ViewInject(R.id.main_page_time_iv) private Button btnSurplusTime;
	/* 用户信息滚动公告栏 */
	private TextView tvInfoRoll;
	/* 用户地址 */
	@ViewInject(R.id.main_page_user_address_tv) private TextView tvUserAddress;
	// 全局用户信息
	private com.veldelor.application.UserInfoApplication application;
	// 检测网络状态
	private JudgeNetworkIsAvailable available;
	// 上次按返回键的时间，用于再按一次退出
	private long firstTime = 0;
	// 获取用户的基本信息
	private UserInfoBean userInfoBean = new UserInfoBean();
	/**
	 * Created lazily by userInfohandler on the first successful load; later loads only call
	 * notifyDataSetChanged on it.
	 */
	private MoreAdapter adapter;
	@ViewInject(R.id.more_listView) private ListView moreListView;
		
	@ViewInject(R.id.drawer_layout) private DrawerLayout drawerLayout;
	
	/* 重写的oncreate */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android refuses to change window features once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.main_page);
		
		// Fills the @ViewInject fields; it has to run after setContentView and before the next
		// lines, which dereference imgBtnPersonalInfomation and imgBtnLeft.
		ViewUtils.inject(this);
		// Pushes this activity onto the shared stack so exit() and the double back press can
		// finish it; onDestroy pops it again.
		ScreenStopManager.getScreenStopManager().pushActivity(this);
		imgBtnPersonalInfomation.setImageDrawable(getResources().getDrawable(R.drawable.main_page_right));
		imgBtnLeft.setImageDrawable(getResources().getDrawable(R.drawable.left));
		// 获取控件
		getMainPageId();

		available = new JudgeNetworkIsAvailable();
		// The cast only succeeds when the manifest's application class is UserInfoApplication;
		// otherwise it throws ClassCastException.
		application = (UserInfoApplication) getApplicationContext();
		 /* 添加监听 */
		imgBtnOnlineAnswer.setOnClickListener(new MainPageOnClickListener());
		imgBtnQuestionBank.setOnClickListener(new MainPageOnClickListener());
		imgBtnOnlineSearchProblem.setOnClickListener(new MainPageOnClickListener());
		imgBtnLearningVideo.setOnClickListener(new MainPageOnClickListener());
		imgBtnShakeAShake.setOnClickListener(new MainPageOnClickListener());
		imgBtnTeacherClassRoom.setOnClickListener(new MainPageOnClickListener());
		imgBtnNewsBulletin.setOnClickListener(new MainPageOnClickListener());
		imgBtnMyTeacher.setOnClickListener(new MainPageOnClickListener());
		imgBtnOnlineRecharge.setOnClickListener(new MainPageOnClickListener());
		imgBtnPersonalInfomation.setOnClickListener(new MainPageOnClickListener());
		imgBtnLeft.setOnClickListener(new MainPageOnClickListener());
        // Started on every onCreate; onDestroy stops it through the static
        // UserInfoApplication.connectService reference.
        Intent service = new Intent(MainPageActivity.this, ConnectService.class);
        startService(service);
	}

	@Override
	protected void onResume() {
		// Runs on every resume, not just the first, so returning from a child screen refetches the
		// user and redraws the header.
		if (available.isNetworkAvailable(this)) {
			Log.v("msg_v","获取用户信息");
			Log.d("msg_d","获取用户信息");
			Log.e("msg_e","获取用户信息");
			Log.i("msg_i","获取用户信息");
			Log.w("msg_w","获取用户信息");
			// Depends on the application object already holding the user id when this screen
			// resumes.
			getUserInfo(application.getsUserId());
		} else {
			Toast.makeText(this, "当前没有可用网络", Toast.LENGTH_SHORT).show();
		}
		super.onResume();
	}

	/* 获取控件id */
	private void getMainPageId() {
		imgBtnOnlineAnswer = (ImageButton) findViewById(R.id.online_answer_ib);
		imgBtnQuestionBank = (ImageButton) findViewById(R.id.question_bank_ib);
		imgBtnOnlineSearchProblem = (ImageButton) findViewById(R.id.online_search_problem_ib);
		imgBtnLearningVideo = (ImageButton) findViewById(R.id.learning_video_ib);
		imgBtnShakeAShake = (ImageButton) findViewById(R.id.shake_a_shake_ib);
		imgBtnTeacherClassRoom = (ImageButton) findViewById(R.id.teacher_class_room_ib);
		imgBtnNewsBulletin = (ImageButton) findViewById(R.id.news_bulletin_ib);
		imgBtnMyTeacher = (ImageButton) findViewById(R.id.my_teacher_ib);
		imgBtnOnlineRecharge = (ImageButton) findViewById(R.id.online_recharge_ib);
	}

	/* 获取用户信息 */
	private void getUserInfo(final String userId) {
		// HTTP runs off the main thread, but views may only be touched on the UI thread, so
		// results travel back through userInfohandler.
		new Thread() {
			@Override
			public void run() {
				String url = getString(R.string.prefix);
				// For example, an id of 42 gives the prefix string followed by
				// "user/findUserById?id=42".
				String sUrl = url + "user/findUserById?id=" + userId;
				// 传入路径和信息，提交
				String result = CommanHttpPostOrGet.doGet(sUrl);
				// 上线状态接口
				String sUrl2 = url + "user/updateOnLineStatus?userId="
						+ application.getsUserId() + "&onLineStatusNum=" + 1;
				// The response is ignored; onLineStatusNum 1 marks the user online here, and
				// onDestroy sends 0.
				CommanHttpPostOrGet.doGet(sUrl2);
				/* 解析json */
				JSONObject userInfo;
				try {
					// A malformed result or any missing key throws JSONException, which lands in
					// the catch below; no message is sent, and fields already set on the bean and
					// application stay set.
					userInfo = new JSONObject(result);
					userInfoBean.setUserId(userInfo.getString("id"));
					userInfoBean.setUserName(userInfo.getString("uname"));
					application.setUserName(userInfo.getString("uname"));
					userInfoBean.setUserSurplusTime(userInfo.getString("money"));
					application.setUserSurplusTime(userInfo.getString("money"));
					// With allNotice "A" and evaluateInfo "B", this builds "全员公告:A  学生信息:B", with
					// two spaces between the parts.
					userInfoBean.setUserEvaluateInfo("全员公告:"+userInfo.getString("allNotice")+"  "+"学生信息:"+userInfo.getString("evaluateInfo"));
					application.setUserEvaluateInfo("全员公告:"+userInfo.getString("allNotice")+"  "+"学生信息:"+userInfo.getString("evaluateInfo"));
					
					// 将用户的头像url转化成bitmap
					if (userInfo.getString("headUrl") != null) {
						// The avatar path is appended to the same URL prefix, and the image is
						// downloaded separately for the bean and for the application.
						userInfoBean.setUserHeadBtmp(ChangeBitmapUtil.getBitmap(url + userInfo.getString("headUrl")));
						application.setUserHeadBtmp(ChangeBitmapUtil.getBitmap(url + userInfo.getString("headUrl")));
					} else {
						userInfoBean.setUserHeadBtmp(null);
						application.setUserHeadBtmp(null);
					}
					
					// Nested objects are turned back into strings and reparsed into flat maps
					// through CommomJson.
					Map<String, String> province = CommomJson.jsonToMap(userInfo.get("province").toString());
					userInfoBean.setUserInTheProvince(province.get("name"));
					application.setUserInTheProvince(province.get("name"));
					application.setUserProvinceId(province.get("id"));
					
					JSONObject jsonObject = new JSONObject(userInfo.get("curriculum").toString());
					application.setUserCourseId(jsonObject.get("id").toString());
					application.setUserCourseName(jsonObject.get("name").toString());
					
					Map<String, String> curriculumPhase = CommomJson.jsonToMap(userInfo.get("curriculumPhase").toString());
					// The phase id is read from the "courseId" key of curriculumPhase, not from
					// "id".
					application.setUserPhaseId(curriculumPhase.get("courseId"));
					application.setUserPhaseName(curriculumPhase.get("name"));
					
					Map<String, String> classGrade = CommomJson.jsonToMap(userInfo.get("classGrade").toString());
					application.setUserClassId(classGrade.get("id"));
					application.setUserClassName(classGrade.get("name"));
					
					
					// 发送成功的信号
					Message message = new Message();
					message.what = 1;
					userInfohandler.sendMessage(message);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Closes every activity on the ScreenStopManager stack except LoadingActivity, the same call
	 * the second back press makes.
	 */
	public static void exit(){
		ScreenStopManager.getScreenStopManager().popAllActivityExceptOne2(LoadingActivity.class);
	}
	

	/* 点击事件 */
	private class MainPageOnClickListener implements View.OnClickListener {
		/**
		 * One Intent per listener is reused across clicks; setClass overwrites the target each
		 * time.
		 */
		Intent intent = new Intent();
		
		@Override
		public void onClick(View arg0) {
			switch (arg0.getId()) {
			case R.id.main_page_title_left_ib:
				drawerLayout.openDrawer(Gravity.LEFT);
				break;
			case R.id.persional_info_ib:
				intent.setClass(MainPageActivity.this,PersonalInformationActivity.class);
				startActivity(intent);
				break;
			case R.id.online_answer_ib:
				intent.setClass(MainPageActivity.this,OnlineAnswerActivity.class);
				startActivity(intent);
				break;
			case R.id.question_bank_ib:
				Toast.makeText(MainPageActivity.this, "正在开发中", Toast.LENGTH_SHORT).show();
				break;
			case R.id.online_search_problem_ib:
				// Resets the shared base64 image in the application before the search screen
				// opens.
				application.setBase64Img("");
				intent.setClass(MainPageActivity.this, SearchProblemActivity.class);
				startActivity(intent);
				break;
			case R.id.online_recharge_ib:
				intent.setClass(MainPageActivity.this, OnlineRechargeActivity.class);
				startActivity(intent);
				break;
			case R.id.my_teacher_ib:
				intent.setClass(MainPageActivity.this, MyTeacherListview.class);
				startActivity(intent);
				break;
			case R.id.shake_a_shake_ib:
				intent.setClass(MainPageActivity.this, ShakeAShakeActivity.class);
				startActivity(intent);
				break;
			case R.id.learning_video_ib:
				intent.setClass(MainPageActivity.this, LearnVideoActivity.class);
				startActivity(intent);
				break;
			case R.id.teacher_class_room_ib:
				Toast.makeText(MainPageActivity.this, "正在开发中", Toast.LENGTH_SHORT).show();
				break;
			case R.id.news_bulletin_ib:
				intent.setClass(MainPageActivity.this, NewsBulletinActivity.class);
				startActivity(intent);
				break;
			default:
				break;
			}
		}
	}

	/* 用户基本信息的handler */
	@SuppressLint("HandlerLeak")
	private Handler userInfohandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				/* 用户姓名 */
				tvUserName.setText(userInfoBean.getUserName());
				/* 用户地址 */
				tvUserAddress.setText(userInfoBean.getUserInTheProvince());
				/* 用户id  */
				tvUserId.setText("ID:" + userInfoBean.getUserId());
				/* 用户剩余时间  */
				btnSurplusTime.setText(userInfoBean.getUserSurplusTime());
				/*头像*/
				Bitmap btmp = userInfoBean.getUserHeadBtmp();
				// The avatar is replaced only when a bitmap exists; clearing the background
				// resource stops the default background from showing behind the circular image.
				if (!"".equals(userInfoBean.getUserHeadBtmp()) && userInfoBean.getUserHeadBtmp() != null) {
					ivUserHead.setBackgroundResource(0);
					ivUserHead.setImageBitmap(ChangeCircularBitmap.changeToCircularBmp(btmp));
				}
				
				
				/** 添加数据适配器  */
				if(adapter == null){
					adapter = new MoreAdapter(MainPageActivity.this);
					moreListView.setAdapter(adapter);
				}else{
					adapter.notifyDataSetChanged();
				}
				
				/* 滚动条 */
				tvInfoRoll = (TextView) findViewById(R.id.main_page_roll_tv);
				tvInfoRoll.setFocusable(true);
				tvInfoRoll.setFocusableInTouchMode(true);
				tvInfoRoll.setText(userInfoBean.getUserEvaluateInfo());
				tvInfoRoll.setMovementMethod(new ScrollingMovementMethod());
				break;
			case -1:
				Toast.makeText(MainPageActivity.this, "链接服务器失败", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			long secondTime = System.currentTimeMillis();
			// Example: with firstTime 0, a press at 10000 ms gives a gap above 2000, so it shows
			// the toast, stores 10000 and consumes the key; a press at 11500 gives 1500 and closes
			// the activities; a press at 13000 would instead show the toast again.
			if (secondTime - firstTime > 2000) {
				Toast.makeText(MainPageActivity.this, "再按一次退出程序",
						Toast.LENGTH_SHORT).show();
				firstTime = secondTime;
				return true;
			} else {
				ScreenStopManager.getScreenStopManager().popAllActivityExceptOne2(LoadingActivity.class);
			}
			// After the activities are closed, the key event still falls through to super.onKeyUp.
			break;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// The offline report runs on its own thread, which can keep running after the activity is
		// destroyed.
		new Thread() {
			@Override
			public void run() {
				String url = getString(R.string.prefix);
				// 上线状态接口
				String sUrl2 = url + "user/updateOnLineStatus?userId="
						+ application.getsUserId() + "&onLineStatusNum=" + 0;
				CommanHttpPostOrGet.doGet(sUrl2);
			}
		}.start();
		// The service reference is static and may be null when the service is not running, hence
		// the check.
		if(UserInfoApplication.connectService!=null){
			UserInfoApplication.connectService.stopSelf();
		}
		// Removes this activity from the shared stack before the framework tears it down.
		ScreenStopManager.getScreenStopManager().popActivity(this);
		super.onDestroy();
	}
}
