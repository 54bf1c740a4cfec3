/*
 * Shows the home screen for a signed-in student: it inflates the layout, injects the annotated
 * views, wires four buttons and starts ConnectService. Each time the fragment resumes with a
 * network available, getUserInfo fetches the user record on a worker thread, copies the fields
 * into userInfoBean and the application object, and posts what 1 or -1 to userInfohandler. The
 * handler fills the header views and, for each of three monthly packages whose static flag is set,
 * may show one expiry dialog based on daysBetween. Static flags on UserInfoApplication are shared
 * state that decide whether the version check and each dialog run.
 */
package com.veldelor.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.veldelor.activity.LoadingActivity;
import com.veldelor.activity.OnlineAnswerActivity;
import com.veldelor.activity.PersonalInformationActivity;
import com.veldelor.adapter.MoreAdapter;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.bean.UserInfoBean;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.common.CommomJson;
import com.veldelor.common.DateUtils;
import com.veldelor.common.JudgeNetworkIsAvailable;
import com.veldelor.common.ScreenStopManager;
import com.veldelor.service.ConnectService;
import com.veldelor.uri.ChangeBitmapUtil;
import com.veldelor.utils.ChangeCircularBitmap;
import com.veldelor.yiquatutor.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 项目名称：YiQu-Tutor
 * 类描述：主页
 */
public class HomeFragment extends Fragment {

	// 布局中的组件
	@ViewInject(R.id.main_page_user_head_iv)
	private ImageView ivUserHead; // 用户头像

	@ViewInject(R.id.main_page_user_name_tv)
	private TextView tvUserName; // 学生名字

	@ViewInject(R.id.main_page_user_address_tv)
	private TextView tvUserAddress; // 学生归属地

	@ViewInject(R.id.main_page_user_id_tv)
	private TextView tvUserId; // 学生ID

	@ViewInject(R.id.main_page_roll_tv)
	private TextView tvInfoRoll; // 滚动条信息

	/**
	 * Holds the remaining time, taken from the "money" field of the user record.
	 */
	@ViewInject(R.id.main_page_time_iv)
	private Button btnSurplusTime; // 剩余时间

	@ViewInject(R.id.more_listView)
	private ListView moreListView; // 更多ListView

	@ViewInject(R.id.online_answer_btn)
	private ImageButton answerBtn; // 在线答疑按钮

	@ViewInject(R.id.persional_info_ib)
	private ImageButton imgBtnPersonalInfomation; // 个人资料按钮

	@ViewInject(R.id.main_page_title_left_ib)
	private ImageButton imgBtnLeft;

	@ViewInject(R.id.famous_teacher_classroom_btn)
	private ImageButton famousTeacherBtn;

	/**
	 * Opened from the left title button.
	 */
	@ViewInject(R.id.drawer_layout)
	private DrawerLayout drawerLayout;// 侧滑

	private long firstTime = 0;

	/**
	 * Paths such as user/findUserById are appended with no separator, so this resource value must
	 * supply any trailing slash.
	 */
	private String prefix;// 访问网络的前缀
	private UserInfoApplication application;

	private JudgeNetworkIsAvailable available;
	private View view;

	/**
	 * Written by the worker thread in getUserInfo and read by userInfohandler only after message 1
	 * is sent.
	 */
	private UserInfoBean userInfoBean = new UserInfoBean();
	private MoreAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.home_fragment_layout, null);
		// Must run before any annotated field is touched, because the injected views stay null
		// until then.
		ViewUtils.inject(this, view);

		prefix = getString(R.string.prefix);

		imgBtnPersonalInfomation.setImageResource(R.drawable.main_page_right);
		imgBtnLeft.setImageResource(R.drawable.left);

		available = new JudgeNetworkIsAvailable();
		application = (UserInfoApplication) getActivity()
				.getApplicationContext();
		adapter = new MoreAdapter(getActivity());// 加载listView的Adapter
		moreListView.setAdapter(adapter);

		// The static flag is cleared before the check runs, so the version check happens once
		// until other code sets the flag again.
		if (UserInfoApplication.isUpdate) {
			UserInfoApplication.isUpdate = false;
			adapter.getTheVersionNumber(); // 更新版本
		}

		// 设置按钮事件监听
		imgBtnPersonalInfomation.setOnClickListener(new MainPageOnClickListener());
		imgBtnLeft.setOnClickListener(new MainPageOnClickListener());
		famousTeacherBtn.setOnClickListener(new MainPageOnClickListener());
		answerBtn.setOnClickListener(new MainPageOnClickListener());

		// Runs on every view creation. A service that is already running receives another start
		// command rather than a second instance.
		Intent intent = new Intent(getActivity(), ConnectService.class);
		getActivity().startService(intent);
		return view;
	}

	@Override
	public void onResume() {
		// Skips all work while the fragment is detached, since getActivity() would be null.
		if (getActivity() != null) {
			if (available.isNetworkAvailable(getActivity())) {
				Log.v("msg_v", "获取用户信息");
				Log.d("msg_d", "获取用户信息");
				Log.e("msg_e", "获取用户信息");
				Log.i("msg_i", "获取用户信息");
				Log.w("msg_w", "获取用户信息");
				// The request uses the user id held by the application object, not any field of
				// this fragment.
				getUserInfo(application.getsUserId());
			} else {
				Toast.makeText(getActivity(), "当前没有可用网络", Toast.LENGTH_SHORT)
						.show();
			}

			super.onResume();
		}
	}

	/**
	 * Four separate instances are created. Each keeps its own Intent and reuses it across clicks,
	 * so a class set by one click stays until the next setClass.
	 */
	private class MainPageOnClickListener implements View.OnClickListener {
		Intent intent = new Intent();

		@Override
		public void onClick(View v) {
			if (getActivity() != null) {
				switch (v.getId()) {
				case R.id.main_page_title_left_ib: // 侧滑
					drawerLayout.openDrawer(Gravity.LEFT);
					break;
				case R.id.persional_info_ib: // 点击了个人信息按钮
					intent.setClass(getActivity(),
							PersonalInformationActivity.class);
					// The extra tells PersonalInformationActivity that it was opened from the home
					// screen.
					intent.putExtra("home", "home");
					startActivity(intent);
					break;
				case R.id.famous_teacher_classroom_btn: // 名师课堂
					Toast.makeText(getActivity(), "正在开发中", Toast.LENGTH_SHORT)
							.show();
					break;
				case R.id.online_answer_btn:// 在线答疑
					intent.setClass(getActivity(), OnlineAnswerActivity.class);
					startActivity(intent);
					break;
				}
			}
		}
	}

	/**
	 * Bound to the looper of the thread that constructs the fragment. This lets the worker thread
	 * hand results back for view updates.
	 */
	@SuppressLint("HandlerLeak")
	private Handler userInfohandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (getActivity() != null) {
				String packageMonthEndDate;// 小学包月过期时间
				String juniorPackageMonthEndDate;// 初中包月过期时间
				String seniorPackageMonthEndDate;// 高中包月过期时间
				int days; // 两个日期之间的天数
				String str = "";
				switch (msg.what) {
				case 1:
					tvUserName.setText(userInfoBean.getUserName());
					tvUserAddress.setText(userInfoBean.getUserInTheProvince());
					tvUserId.setText("ID:" + userInfoBean.getUserId());
					btnSurplusTime.setText(userInfoBean.getUserSurplusTime());

					// Both the null case and the empty string leave the current head image
					// unchanged.
					if (!"".equals(userInfoBean.getUserHeadBtmp())
							&& userInfoBean.getUserHeadBtmp() != null) {
						// 设置头像
						ivUserHead.setBackgroundResource(0);
						ivUserHead.setImageBitmap(ChangeCircularBitmap
								.changeToCircularBmp(userInfoBean
										.getUserHeadBtmp()));
					}

					tvInfoRoll.setText(userInfoBean.getUserEvaluateInfo());

					// 小学包月提示
					if (UserInfoApplication.isPackageMonth) {
						packageMonthEndDate = application
								.getPackageMonthEndDate();
						// Skips a blank value and the literal text null, which is what a JSON null
						// becomes when read as a string.
						if (packageMonthEndDate != null
								&& packageMonthEndDate.trim().length() > 0
								&& !packageMonthEndDate.equals("null")) {
							// Example: an end time 2 days 20 hours after now gives 2, which shows
							// a 2-days message. An end time within 24 hours gives 0, and one
							// already past gives -1.
							days = daysBetween(
									DateUtils.getStringFormatDateTime(),
									packageMonthEndDate);
							// 如果小学包月的时间少于3天，则弹出提示信息
							if (days <= 3) {
								// The flag is cleared only when a dialog is shown. With more than
								// 3 days left, the check repeats on every successful refresh.
								UserInfoApplication.isPackageMonth = false;
								str = "距离您的小学包月结束日期还有" + days + "天.";
								if (days == 0) {
									str = "距离您的小学包月结束日期不足1天.";
								} else if (days < 0) {
									str = "您的小学包月已到期.";
								}
								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
								builder.setMessage(str);
								builder.setTitle("小学包月提示");
								builder.setPositiveButton("确认", null);
								builder.show();
							}
						}
					}

					// 初中包月提示
					if (UserInfoApplication.isJuniorPackageMonth) {
						juniorPackageMonthEndDate = application
								.getJuniorPackageMonthEndDate();
						if (juniorPackageMonthEndDate != null
								&& juniorPackageMonthEndDate.trim().length() > 0
								&& !juniorPackageMonthEndDate.equals("null")) {
							days = daysBetween(
									DateUtils.getStringFormatDateTime(),
									juniorPackageMonthEndDate);
							// 如果初中包月的时间少于3天，则弹出提示信息
							if (days <= 3) {
								UserInfoApplication.isJuniorPackageMonth = false;
								str = "距离您的初中包月结束日期还有" + days + "天.";
								if (days == 0) {
									str = "距离您的初中包月结束日期不足1天.";
								} else if (days < 0) {
									str = "您的初中包月已到期.";
								}
								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
								builder.setMessage(str);
								builder.setTitle("初中包月提示");
								builder.setPositiveButton("确认", null);
								builder.show();
							}
						}
					}

					// 高中包月提示
					if (UserInfoApplication.isSeniorPackageMonth) {
						seniorPackageMonthEndDate = application
								.getSeniorPackageMonthEndDate();
						if (seniorPackageMonthEndDate != null
								&& seniorPackageMonthEndDate.trim().length() > 0
								&& !seniorPackageMonthEndDate.equals("null")) {
							days = daysBetween(
									DateUtils.getStringFormatDateTime(),
									seniorPackageMonthEndDate);
							// 如果高中包月的时间少于3天，则弹出提示信息
							if (days <= 3) {
								UserInfoApplication.isSeniorPackageMonth = false;
								str = "距离您的高中包月结束日期还有" + days + "天.";
								if (days == 0) {
									str = "距离您的高中包月结束日期不足1天.";
								} else if (days < 0) {
									str = "您的高中包月已到期.";
								}
								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
								builder.setMessage(str);
								builder.setTitle("高中包月提示");
								builder.setPositiveButton("确认", null);
								builder.show();
							}
						}
					}
					break;
				// Sent when the reply cannot be parsed as the expected JSON.
				case -1:
					Toast.makeText(getActivity(), "链接服务器失败",
							Toast.LENGTH_SHORT).show();
					break;

				default:
					break;
				}
			}
		}
	};

	// 直接获取用户信息
	private void getUserInfo(final String userId) {
		// The HTTP calls run off the main thread, because Android forbids network access on it.
		new Thread() {
			@Override
			public void run() {
				String url = prefix
						+ "user/findUserById?id=" + userId;
				String resultStr = CommanHttpPostOrGet.doGet(url);

				// Marks the user online with status 1. The reply is not read.
				CommanHttpPostOrGet.doGet(prefix +
						"user/updateOnLineStatus?userId="
						+ application.getsUserId() + "&onLineStatusNum=1");

				try {
					// Any missing key or non-JSON reply throws JSONException and ends in message
					// -1. In that case the bean may be partly filled.
					JSONObject jsonObject = new JSONObject(resultStr);
					userInfoBean.setUserId(jsonObject.getString("id")); // ID
					userInfoBean.setUserName(jsonObject.getString("uname")); // 姓名
					application.setUserName(jsonObject.getString("uname")); // 姓名
					userInfoBean.setUserSurplusTime(jsonObject
							.getString("money")); // 剩余时间
					application.setUserSurplusTime(jsonObject
							.getString("money")); // 剩余时间
					// 获取用户包月过期时间
					application.setPackageMonthEndDate(jsonObject
							.getString("packageMonthEndDate"));

					// 获取初中包月过期时间
					application
							.setJuniorPackageMonthEndDate(jsonObject
									.getString("juniorPackageMonthEndDate"));

					// 获取高中包月过期时间
					application
							.setSeniorPackageMonthEndDate(jsonObject
									.getString("seniorPackageMonthEndDate"));

					// Joins the global notice and the private message into the single line shown
					// in the scrolling text view.
					userInfoBean.setUserEvaluateInfo("全员公告:"
							+ jsonObject.getString("allNotice") + "  私信:"
							+ jsonObject.getString("evaluateInfo")); // 评论信息
					application.setUserEvaluateInfo("全员公告:"
							+ jsonObject.getString("allNotice") + "  私信:"
							+ jsonObject.getString("evaluateInfo")); // 评论信息

					// 判断是否有头像
					if (jsonObject.getString("headUrl") != null) {
						// getBitmap is called twice with the same URL, once for the bean and once
						// for the application object.
						userInfoBean
								.setUserHeadBtmp(ChangeBitmapUtil
										.getBitmap(prefix
												+ jsonObject
														.getString("headUrl")));
						application
								.setUserHeadBtmp(ChangeBitmapUtil
										.getBitmap(prefix
												+ jsonObject
														.getString("headUrl")));
					} else {
						// 没有头像
						userInfoBean.setUserHeadBtmp(null);
						application.setUserHeadBtmp(null);
					}
					// 获取省份
					Map<String, String> map = CommomJson.jsonToMap(jsonObject
							.get("province").toString());
					userInfoBean.setUserInTheProvince(map.get("name")); // 归属地
					application.setUserInTheProvince(map.get("name")); // 归属地
					// 获取省份ID
					application.setUserProvinceId(map.get("id"));

					// 获取课程
					JSONObject jsonCourse = new JSONObject(jsonObject.get(
							"curriculum").toString());

					// 获取课程ID Course
					application
							.setUserCourseId(jsonCourse.get("id").toString());
					// 获取课程名称
					application.setUserCourseName(jsonCourse.get("name")
							.toString());

					// 获取阶段
					map = CommomJson.jsonToMap(jsonObject.get("curriculumPhase")
							.toString());
					// 获取阶段ID
					application.setUserPhaseId(map.get("courseId"));
					// 获取阶段名称
					application.setUserPhaseName(map.get("name"));

					// 获取年级
					map = CommomJson
							.jsonToMap(jsonObject.get("classGrade").toString());
					// 获取年级ID
					application.setUserClassId(map.get("id"));
					// 获取年级名称
					application.setUserClassName(map.get("name"));

					// Sent only after every field is set, so the handler never reads a half-filled
					// bean on success.
					Message msg = new Message();
					msg.what = 1;
					userInfohandler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
					userInfohandler.sendEmptyMessage(-1);
				}
			}
		}.start();
	}

	/**
	 * 功能：字符串的日期格式的计算
	 */
	public int daysBetween(String smdate, String bdate) {
		// Both strings must match yyyy-MM-dd HH:mm:ss. A parse failure is caught and returns 0.
		int days = 0;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			Calendar cal = Calendar.getInstance();
			cal.setTime(sdf.parse(smdate));
			long time1 = cal.getTimeInMillis();
			cal.setTime(sdf.parse(bdate));
			long time2 = cal.getTimeInMillis();
			if (time2 > time1) {
				// Integer division drops partial days: 47 hours gives 1. The divisor 86,400,000
				// fits in an int.
				long between_days = (time2 - time1) / (1000 * 3600 * 24);
				days = Integer.parseInt(String.valueOf(between_days));
			} else {
				// An end time equal to or earlier than the start gives -1, however long ago it
				// was.
				days = -1;
			}
		} catch (Exception e) {
			e.printStackTrace();
			days = 0;
		}
		return days;
	}

	/**
	 * 结束除LoadingActivity以外的所有activity
	 */
	public static void exit() {
		// popAllActivityExceptOne2 receives LoadingActivity as the one class to keep.
		ScreenStopManager.getScreenStopManager().popAllActivityExceptOne2(
				LoadingActivity.class);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

}
