/*
 * Binds a list of TeacherInfoBean rows into my_teacher_item views, showing name, ID, class, avatar
 * and online status, and wires each row's buttons. Pressing the main button checks the user's
 * balance or an active monthly package for the teacher's course, then free storage, then the
 * teacher's status. If all pass, it records the chosen teacher and course in static fields of
 * UserInfoApplication and sends a REQUESTANSWER command built by CommandHeader through
 * UserInfoApplication.sendChat on a new thread. A Loading dialog shown before sending is dismissed
 * through the handler ten seconds later. The isAnswer flag picks which of two listener variants
 * every row gets, and tapping the avatar opens TeacherDetailsActivity.
 */
package com.veldelor.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veldelor.activity.TeacherDetailsActivity;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.bean.TeacherInfoBean;
import com.veldelor.common.CommandHeader;
import com.veldelor.common.DataTypeChangeHelper;
import com.veldelor.common.DateUtils;
import com.veldelor.common.Loading;
import com.veldelor.common.NumberUtil;
import com.veldelor.utils.Utils;
import com.veldelor.yiquatutor.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/**
 * 我的老师的列表项
 * 
 */
public class MyTeacherAdapter extends BaseAdapter {

	/**
	 * One dialog shared by every row. It is shown when a request starts and dismissed by handler,
	 * and the click paths recreate it if it is null.
	 */
	private Loading commonLoading;
	private Activity activity;
	private List<TeacherInfoBean> infoBeansList;
	private UserInfoApplication userInfo;
	/**
	 * Fixed in the constructor. False hides the direct-seeding button and uses the first listener;
	 * true shows it and uses the second listener, which adds a course check.
	 */
	private boolean isAnswer;
	/**
	 * One Intent is reused for every avatar click. Each click resets its target class and
	 * overwrites the teacherId extra before starting the activity.
	 */
	private Intent intent = new Intent();

	public MyTeacherAdapter(Activity activity,
			List<TeacherInfoBean> infoBeansList, boolean isAnswer) {
		this.activity = activity;
		this.isAnswer = isAnswer;
		this.commonLoading = new Loading();
		this.infoBeansList = infoBeansList;
		// The application context is cast to UserInfoApplication, so the app's Application class
		// must be that type. Balance, user ID and package end dates are read from it at click
		// time, not here.
		userInfo = (UserInfoApplication) activity.getApplicationContext();
	}

	@Override
	public int getCount() {
		// The list is held by reference, so a null list throws here.
		return infoBeansList.size();
	}

	@Override
	public Object getItem(int position) {
		// getView reads infoBeansList by position directly, so nothing depends on getItem or
		// getItemId.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			commonLoading.dismiss();
			System.out.println("-----------以取消-----------");
			super.handleMessage(msg);
		};
	};

	/**
	 * 日期时分秒格式
	 */
	public int daysBetween(String smdate, String bdate) {

		// Stays 0 if either string fails to parse, so a malformed end date counts the same as one
		// less than a day away.
		int days = 0;

		try {

			// Both arguments must match this pattern. The click handlers pass the current time
			// from DateUtils first and a package end date second.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			Calendar cal = Calendar.getInstance();

			cal.setTime(sdf.parse(smdate));

			long time1 = cal.getTimeInMillis();

			cal.setTime(sdf.parse(bdate));

			long time2 = cal.getTimeInMillis();

			// Whole days from smdate to bdate, truncated: an end 36 hours later gives 129600000 /
			// 86400000 = 1, and 5 hours later gives 0. An end equal to or before the start gives
			// -1, which callers treat as an expired package.
			if (time2 > time1) {
				long between_days = (time2 - time1) / (1000 * 3600 * 24);
				String sb = String.valueOf(between_days);
				days = Integer.parseInt(sb);
			} else {
				days = -1;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return days;

	}

	@Override
	public View getView(final int point, View convertView, ViewGroup parent) {
		MyTeacherListItem listItem;
		// View holder pattern: findViewById runs only when a new row is inflated. Recycled rows
		// get their MyTeacherListItem back from the tag.
		if (convertView == null) {
			convertView = LinearLayout.inflate(activity,
					R.layout.my_teacher_item, null);
			listItem = new MyTeacherListItem();
			listItem.tvTeacherName = (TextView) convertView
					.findViewById(R.id.my_teacher_user_name_tv);
			// The holder field tvTeacherId is bound to my_teacher_time_tv, and tvTeacherClass to
			// my_teacher_search_problem_tv.
			listItem.tvTeacherId = (TextView) convertView
					.findViewById(R.id.my_teacher_time_tv);
			listItem.tvTeacherClass = (TextView) convertView
					.findViewById(R.id.my_teacher_search_problem_tv);
			listItem.ivTeacherHead = (ImageView) convertView
					.findViewById(R.id.my_teacher_head_iv);
			listItem.enterDirectSeeding = (Button) convertView
					.findViewById(R.id.enterDirectSeeding);
			listItem.toEnterTheAnswer = (Button) convertView
					.findViewById(R.id.toEnterTheAnswer);
			listItem.tvOnlineStart = (TextView) convertView
					.findViewById(R.id.onlineStart);

			convertView.setTag(listItem);
		} else {
			listItem = (MyTeacherListItem) convertView.getTag();
		}
		listItem.tvTeacherName.setText(infoBeansList.get(point)
				.getTeacherName());
		listItem.tvTeacherId.setText("ID:"
				+ infoBeansList.get(point).getTeacherId());
		listItem.tvTeacherClass.setText(infoBeansList.get(point)
				.getTeacherClass());
		// Status codes 0, 1 and 2 each set both text and colour. Any other value leaves the view
		// as it was, which on a recycled row is the previous item's status.
		if (infoBeansList.get(point).getOnLineStart().equals("0")) {// 离线
			listItem.tvOnlineStart.setText("离线");
			listItem.tvOnlineStart.setTextColor(Color.parseColor("#8A8989"));
		} else if (infoBeansList.get(point).getOnLineStart().equals("1")) {// 在线
			listItem.tvOnlineStart.setText("在线空闲中");
			listItem.tvOnlineStart.setTextColor(Color.parseColor("#3B9541"));
		} else if (infoBeansList.get(point).getOnLineStart().equals("2")) {// 授课中
			listItem.tvOnlineStart.setText("在线授课中");
			listItem.tvOnlineStart.setTextColor(Color.parseColor("#FF6600"));

		}

		// Only a null avatar leads to the default drawable, since a bitmap never equals the empty
		// string.
		if (infoBeansList.get(point).getTeacherHead() == null
				|| "".equals(infoBeansList.get(point).getTeacherHead())) {
			listItem.ivTeacherHead.setImageBitmap(null);
			listItem.ivTeacherHead
					.setImageResource(R.drawable.register_user_head);
		} else {
			// Clears any background resource before showing the teacher's own bitmap.
			listItem.ivTeacherHead.setBackgroundResource(0);
			listItem.ivTeacherHead.setImageBitmap(infoBeansList.get(point)
					.getTeacherHead());
		}

		// A new listener is set on every bind and replaces the one from the row's previous item,
		// so point always refers to the row now shown.
		if (!isAnswer) {
			listItem.enterDirectSeeding.setVisibility(View.GONE);
			listItem.toEnterTheAnswer.setText("进入答疑");
			listItem.toEnterTheAnswer.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// 剩余时间
					double remainingTime = 0.0;
					// A balance that does not parse leaves remainingTime at 0.0. The user is then
					// let through only with an active monthly package.
					try {
						remainingTime = Double.valueOf(userInfo
								.getUserSurplusTime());
					} catch (Exception e) {
						e.printStackTrace();
					}			
					boolean ispackageMonth = false;
					/**
					 *  判断是否包月时间是否结束
					 */
					String time = null;
					// Course IDs 1, 2 and 3 each select their own package end date. Any other
					// course leaves time null, so only the balance counts.
					if ("1".equals(infoBeansList.get(point).getCourseId())) {
						time = userInfo.getPackageMonthEndDate();
					} else if ("2".equals(infoBeansList.get(point).getCourseId())) {
						time = userInfo.getJuniorPackageMonthEndDate();
					} else if ("3".equals(infoBeansList.get(point).getCourseId())) {
						time = userInfo.getSeniorPackageMonthEndDate();
					}
					// The literal text null is treated like a missing date. A package counts as
					// active when daysBetween returns 0 or more, that is, when the end is after
					// now or cannot be parsed.
					if (time != null && time.trim().length() > 0 && !time.equals("null")) {
						String nowdate = DateUtils.getStringFormatDateTime();
						int isPackageMonth = daysBetween(nowdate, time);
						if (isPackageMonth >= 0) {
							ispackageMonth = true;
						}
					}

					// Checks run in this order: balance or package, then free storage, then the
					// teacher's status. The first one that fails shows a toast and stops.
					if (remainingTime <= 0 && !ispackageMonth) {
						Toast.makeText(activity, "您的e币不足，请到在线充值页面进行充值",
								Toast.LENGTH_SHORT).show();
					} else if(Utils.isSDCardFull()){//存储卡是否已满
						Toast.makeText(activity, "存储卡容量不足",
								Toast.LENGTH_SHORT).show();
					}else {
						if (infoBeansList.get(point).getOnLineStart().equals("0")) {// 离线
							Toast.makeText(activity, "老师离线", Toast.LENGTH_SHORT)
									.show();
						} else if (infoBeansList.get(point).getOnLineStart()
								.equals("2")) {// 授课中
							Toast.makeText(activity, "在线授课中",
									Toast.LENGTH_SHORT).show();
						} else {
							// The selected course, phase, class name and avatar go into static
							// fields before the request is sent.
							UserInfoApplication.answer_courseId = infoBeansList
									.get(point).getCourseId();
							UserInfoApplication.answer_phasesId = infoBeansList
									.get(point).getPhaseId();
							
							UserInfoApplication.answer_phasesname = infoBeansList
									.get(point).getTeacherClass();// 时尚的班级，如初三、升一
							
							// 老师头像存入
							if (infoBeansList.get(point).getTeacherHead() != null
									&& !""
											.equals(infoBeansList.get(point)
													.getTeacherHead())) {
								UserInfoApplication.answerTeaHeadImg = infoBeansList
										.get(point).getTeacherHead();

							} else {
								UserInfoApplication.answerTeaHeadImg = null;
							}

							if (commonLoading == null) {
								commonLoading = new Loading();
							}
							commonLoading.createLoading(activity, "进入答疑中...");
							final String teacherId = infoBeansList.get(point)
									.getTeacherId();
							// The flag is set before Integer.parseInt, so a non-numeric teacher ID
							// throws after it and the course fields are already written.
							UserInfoApplication.isRequestAnswer = true;
							// 选择老师的id
							UserInfoApplication.requestAnswerTeacherId = Integer
									.parseInt(teacherId);

							// 开启线程发送请求
							new Thread() {
								public void run() {
									try {
										// The command is built and sent off the UI thread. That
										// thread then sleeps, which keeps the dialog up for ten
										// seconds.
										byte[] bMessage = CommandHeader
												.GetMessageString(
														CommandHeader.REQUESTANSWER,
														userInfo.getsUserId(),
														Long.parseLong(teacherId),
														"");
										// 价格
										String sPrice = infoBeansList.get(point)
												.getSubjectPrice();
										// The price is sent as an integer in hundredths: 12.5
										// times 100 gives 1250. A non-numeric price throws
										// NumberFormatException, which this catch does not handle,
										// so the thread ends before sending.
										int iPrice = (NumberUtil.mul(Double.valueOf(Double.parseDouble(sPrice)),
												Double.valueOf(100))).intValue();
										byte[] bSubjectPriceSize = DataTypeChangeHelper
												.longToByteArray(iPrice);
										// Bytes 20 to 27 of the command receive the eight bytes
										// from longToByteArray in reverse order, index 7 first.
										// GetMessageString must therefore return at least 28
										// bytes.
										bMessage[20] = bSubjectPriceSize[7];
										bMessage[21] = bSubjectPriceSize[6];
										bMessage[22] = bSubjectPriceSize[5];
										bMessage[23] = bSubjectPriceSize[4];
										bMessage[24] = bSubjectPriceSize[3];
										bMessage[25] = bSubjectPriceSize[2];
										bMessage[26] = bSubjectPriceSize[1];
										bMessage[27] = bSubjectPriceSize[0];

										// With no sendChat, nothing is sent, but the dialog is
										// still dismissed after the wait.
										if (UserInfoApplication.sendChat != null) {
											UserInfoApplication.sendChat
													.sendDataWrap(bMessage);
										}
										sleep(10 * 1000);
										Message msg = new Message();
										handler.handleMessage(msg);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								};
							}.start();
						}

					}
				}
			});
		} else {
			// Answer mode shows the direct-seeding button. This code sets no listener on that
			// button.
			listItem.enterDirectSeeding.setVisibility(View.VISIBLE);
			listItem.toEnterTheAnswer.setText("进入答题");
			listItem.toEnterTheAnswer.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					boolean ispackageMonth = false;
					/**
					 *  判断是否包月时间是否结束
					 */
					String time = null;
					if ("1".equals(infoBeansList.get(point).getCourseId())) {
						time = userInfo.getPackageMonthEndDate();
					} else if ("2".equals(infoBeansList.get(point).getCourseId())) {
						time = userInfo.getJuniorPackageMonthEndDate();
					} else if ("3".equals(infoBeansList.get(point).getCourseId())) {
						time = userInfo.getSeniorPackageMonthEndDate();
					}
					if (time != null && time.trim().length() > 0 && !time.equals("null")) {
						String nowdate = DateUtils.getStringFormatDateTime();
						int isPackageMonth = daysBetween(nowdate, time);
						if (isPackageMonth >= 0) {
							ispackageMonth = true;
						}
					}
					// Here the balance is parsed without a try block, so an unparsable value
					// throws out of onClick instead of defaulting to 0.0.
					double remainingTime = Double.valueOf(userInfo
							.getUserSurplusTime());
					if (remainingTime <= 0 && !ispackageMonth) {
						Toast.makeText(activity, "您的e币不足，请到在线充值页面进行充值",
								Toast.LENGTH_SHORT).show();
					} else {
						// These fields are written before the course check below, so they change
						// even when this press stops at a toast.
						UserInfoApplication.answer_courseId = infoBeansList
								.get(point).getCourseId();
						UserInfoApplication.answer_phasesId = infoBeansList
								.get(point).getPhaseId();
						UserInfoApplication.answer_phasesname = infoBeansList
								.get(point).getTeacherClass();// 时尚的班级名字
						// A course or phase of 0 means the teacher has no answer course. This
						// check runs before the storage and status checks.
						if (infoBeansList.get(point).getCourseId().equals("0")
								|| infoBeansList.get(point).getPhaseId()
										.equals("0")) {
							Toast.makeText(activity, "该老师没有选择答疑课程",
									Toast.LENGTH_SHORT).show();
						} else if(Utils.isSDCardFull()){//存储卡是否已满
							Toast.makeText(activity, "存储卡容量不足",
									Toast.LENGTH_SHORT).show();
						} else{
							if (infoBeansList.get(point).getOnLineStart()
									.equals("0")) {// 离线
								Toast.makeText(activity, "老师离线",
										Toast.LENGTH_SHORT).show();
							} else if (infoBeansList.get(point)
									.getOnLineStart().equals("2")) {// 授课中
								Toast.makeText(activity, "在线授课中",
										Toast.LENGTH_SHORT).show();
							} 
							else {
								// 老师头像存入
								if (infoBeansList.get(point).getTeacherHead() != null
										&& !""
												.equals(infoBeansList.get(point)
														.getTeacherHead())) {
									UserInfoApplication.answerTeaHeadImg = infoBeansList
											.get(point).getTeacherHead();

								} else {
									UserInfoApplication.answerTeaHeadImg = null;
								}
								if (commonLoading == null) {
									commonLoading = new Loading();
								}

								// This uses the same loading text, command and price encoding as
								// the other listener. Only the checks before it differ.
								commonLoading.createLoading(activity, "进入答疑中...");
								final String teacherId = infoBeansList.get(point)
										.getTeacherId();
								UserInfoApplication.isRequestAnswer = true;
								// 选择老师的id
								UserInfoApplication.requestAnswerTeacherId = Integer
										.parseInt(teacherId);

								// 开启线程发送请求
								new Thread() {
									public void run() {
										try {
											byte[] bMessage = CommandHeader
													.GetMessageString(
															CommandHeader.REQUESTANSWER,
															userInfo.getsUserId(),
															Long.parseLong(teacherId),
															"");
											// 价格
											String sPrice = infoBeansList.get(
													point).getSubjectPrice();
											int iPrice = (NumberUtil.mul(Double.valueOf(Double
													.parseDouble(sPrice)),Double
													.valueOf(100))).intValue();
											byte[] bSubjectPriceSize = DataTypeChangeHelper
													.longToByteArray(iPrice);
											bMessage[20] = bSubjectPriceSize[7];
											bMessage[21] = bSubjectPriceSize[6];
											bMessage[22] = bSubjectPriceSize[5];
											bMessage[23] = bSubjectPriceSize[4];
											bMessage[24] = bSubjectPriceSize[3];
											bMessage[25] = bSubjectPriceSize[2];
											bMessage[26] = bSubjectPriceSize[1];
											bMessage[27] = bSubjectPriceSize[0];

											if (UserInfoApplication.sendChat != null) {
												UserInfoApplication.sendChat
														.sendDataWrap(bMessage);
											}
											sleep(10 * 1000);
											Message msg = new Message();
											handler.handleMessage(msg);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									};
								}.start();
							}
						}

					}
				}
			});
		}
		// 查看老师详细资料
		listItem.ivTeacherHead.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Passes the teacher ID string as the teacherId extra.
				intent.setClass(activity, TeacherDetailsActivity.class);
				intent.putExtra("teacherId", infoBeansList.get(point)
						.getTeacherId());
				activity.startActivity(intent);
			}
		});

		return convertView;
	}

	/**
	 * 我的老师列表项
	 */
	class MyTeacherListItem {
		/**
		 * Filled only in getView when a row is inflated, then reused through the view's tag.
		 */
		TextView tvTeacherName;// 老师名字
		TextView tvTeacherId;// 老师ID
		TextView tvTeacherClass;// 老师教授班级
		ImageView ivTeacherHead;// 老师头像
		Button enterDirectSeeding;// 进入直播按钮
		Button toEnterTheAnswer;// 进入答疑按钮
		TextView tvOnlineStart;// 在线状态
	}

}
