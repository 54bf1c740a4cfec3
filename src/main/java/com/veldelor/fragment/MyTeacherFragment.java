/*
 * Lists the signed-in user's teachers in a swipe-menu list and lets the user delete one or
 * withdraw a pending answer request. On resume, at most once every 15 seconds and only while no
 * fetch is in flight, a background thread downloads and parses the teacher list, splitting online
 * and offline teachers into two staging lists. It then posts a message to a handler on the
 * constructing thread, which merges the lists, copies them into the adapter's list, refreshes it
 * and restores the scroll position. Swiping a row shows one delete item that fires a remove
 * request and drops the row locally. Back-key handling offers to cancel a pending answer request
 * by sending command byte 32 over the application's shared chat connection.
 */
package com.veldelor.fragment;

import static com.veldelor.application.UserInfoApplication.isRequestAnswer;
import static com.veldelor.application.UserInfoApplication.requestAnswerTeacherId;
import static com.veldelor.application.UserInfoApplication.sendChat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.veldelor.adapter.MyTeacherAdapter;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.bean.TeacherInfoBean;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.common.CommandHeader;
import com.veldelor.common.CommomJson;
import com.veldelor.common.CommonLoading;
import com.veldelor.common.JudgeNetworkIsAvailable;
import com.veldelor.swipemenulistview.SwipeMenu;
import com.veldelor.swipemenulistview.SwipeMenuCreator;
import com.veldelor.swipemenulistview.SwipeMenuItem;
import com.veldelor.swipemenulistview.SwipeMenuListView;
import com.veldelor.swipemenulistview.SwipeMenuListView.OnMenuItemClickListener;
import com.veldelor.uri.ChangeBitmapUtil;
import com.veldelor.yiquatutor.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyTeacherFragment extends Fragment {

	@ViewInject(R.id.my_teacher_title_tv)
	private TextView tvTitle;

	private MyTeacherAdapter myTeacherAdapter;
	private UserInfoApplication application;

	private SwipeMenuListView mListView;
	private int page = 1;
	private JSONArray array;
	/**
	 * Starts at 0, so the first resume always passes the 15-second check. Example: a load at time
	 * t makes a resume at t+10 s skip, and one at t+20 s loads again.
	 */
	private long beginLoadTime;

	private JudgeNetworkIsAvailable available; // 判断当前网络是否可用

	/**
	 * Filled with offline teachers by the worker thread, then extended with the online ones by the
	 * handler. Its positions are the ones the delete action indexes.
	 */
	private List<TeacherInfoBean> infoBeansList = new ArrayList<TeacherInfoBean>();
	/**
	 * The adapter's backing list. Only the handler rewrites it, by clearing it and copying
	 * infoBeansList, and the delete action removes from it.
	 */
	private List<TeacherInfoBean> newInfoBeansList = new ArrayList<TeacherInfoBean>();
	/**
	 * Staging list for teachers whose onLineStatus is "2". The handler appends it after the
	 * offline ones.
	 */
	private List<TeacherInfoBean> beansList = new ArrayList<TeacherInfoBean>();

	private Activity activity;

	private CommonLoading commonLoading;

	/**
	 * Gate against overlapping fetches. It is set true when the view is created, false when a
	 * fetch starts, and true again when the handler receives any message.
	 */
	private boolean isGetMyTeacherList;
	
	private String prefix;

	private String subjectPrice;

	private String courseId;
	private String phasesId;

	// listview
	private int scrollPos; // 记录上次滚动的位置
	private int scrollTop; // 记录上次第一条的位置距离顶部的值
	/**
	 * Starts true and is only ever set to true, so the scroll listener records the position on
	 * every state change.
	 */
	private boolean isRefreshing = true; // 判断是否加载数据
	
	private boolean isAnswer = false; 	//提示当前老师是否已经回答问题了
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.my_teacher_fragment, null);
		ViewUtils.inject(this, view);
		
		prefix = getString(R.string.prefix);

		activity = getActivity();
		application = (UserInfoApplication) activity.getApplicationContext();
		
		
		//每次进入我的老师界面重新设置判断能否获取我的老师列表为true
		isGetMyTeacherList = true;

		courseId = application.getUserCourseId();
		phasesId = application.getUserPhaseId();
		mListView = (SwipeMenuListView) view.findViewById(android.R.id.list);
		
		// The adapter is bound to newInfoBeansList, so rows change only when that list is edited
		// and notifyDataSetChanged is called.
		myTeacherAdapter = new MyTeacherAdapter(activity, newInfoBeansList, isAnswer);
		mListView.setAdapter(myTeacherAdapter);

		available = new JudgeNetworkIsAvailable();
		commonLoading = new CommonLoading();

		// create a MenuCreator
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {

				// With no host activity no item is added, so a swipe opens an empty menu and index
				// 0 can't be delivered.
				if (activity != null) {
					// create "delete" item
					SwipeMenuItem item = new SwipeMenuItem(
							activity.getApplicationContext());

					// set item background
					item.setBackground(new ColorDrawable(Color.rgb(
							0xF9, 0x3F, 0x25)));

					// set item width
					item.setWidth(dp2px(90));

					// set a icon
					item.setIcon(R.drawable.ic_delete);
					item.setTitle("删除");

					// add to menu
					menu.addMenuItem(item);
				}
			}
		};

		mListView.setMenuCreator(creator);

		mListView.setOnMenuItemClickListener(new OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(final int position, SwipeMenu menu,
					int index) {
				switch (index) {
				case 0:
					System.out.println(position + "--------position-----------");
					// The position from the displayed list is used to index infoBeansList. This
					// works because the handler last copied newInfoBeansList from infoBeansList in
					// the same order, and each delete removes from both lists.
					final TeacherInfoBean tBean = infoBeansList.get(position); // 获取当前老师对象
					System.out.println(position+ "---------TeacherId----------"+infoBeansList.get(position).getTeacherId());
					// The remove request runs off the UI thread and its response is ignored. The
					// row is removed locally right away, whether the server call succeeds or not.
					new Thread() {
						public void run() {
							String url = prefix
									+ "friend/deleteFriend?userId="
									+ application.getsUserId() + "&friendId="
									+ tBean.getTeacherId();
							CommanHttpPostOrGet.doGet(url);
							
						};
					}.start();

					// remove(int) returns the removed bean, which is then removed by object
					// identity from the displayed list.
					newInfoBeansList.remove(infoBeansList.remove(position));// 列表显示的是newInfoBeansList
					myTeacherAdapter.notifyDataSetChanged();
					break;
				}
				// false : close the menu; true : not close the menu
				return false;
			}
		});

		mListView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (isRefreshing) {
					if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
						// 记录一开始的位置
						scrollPos = mListView.getFirstVisiblePosition();
					}

					// 获取偏移量的值
					View v = mListView.getChildAt(0);
					// The pixel offset of the first visible child is kept with scrollPos, so a
					// reload can return to the same spot. An empty list gives 0.
					scrollTop = (v == null) ? 0 : v.getTop();

					if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
						if (view.getLastVisiblePosition() == view.getCount() - 1) {
							infoBeansList.size();
						} else {
							view.getFirstVisiblePosition();
						}
					}
				}
			}

			@Override
			public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {

			}
		});

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		UserInfoApplication.myTeacherListview = activity;

		if (activity != null) {
			long currentTimeMillis = System.currentTimeMillis();
			// Elapsed time since the last accepted load must be at least 15000 ms. Otherwise the
			// resume neither loads nor warns about the network.
			if ((currentTimeMillis - beginLoadTime) >= 15000) {
				beginLoadTime = currentTimeMillis;

				if (available.isNetworkAvailable(activity)) { // 网络可用
					// Skips a new fetch while a previous one hasn't reached the handler yet.
					if (isGetMyTeacherList) { // 执行加载我的老师列表
						isGetMyTeacherList = false;

						getMyTeacherList(page);
					}
				} else {
					Toast.makeText(activity, "当前没有可用网络", Toast.LENGTH_SHORT)
							.show();
				}
			}
		}
	}

	/**
	 * Shows a cancelable loading dialog first, and does nothing if there is no host activity.
	 */
	private void getMyTeacherList(final int page) {

		if (activity != null) {
			commonLoading.createLoading(activity, "获取数据中...");
			commonLoading.setCancelable(true);
		} else {
			return;
		}

		new Thread() {
			public void run() {
				final String url = prefix
						+ ("friend/findFriendByUserId?userId=" + application
								.getsUserId());
				String result = CommanHttpPostOrGet.doGet(url);
				Message message = new Message();
				System.out.println(result);
				// A body of exactly "{}" is reported to the handler as a failure (what = -1), the
				// same as a JSON parse error.
				if ("{}".equals(result)) {
					message.what = -1;
					myTeacherHandler.sendMessage(message);
				} else {
					try {
						array = new JSONArray(result);
						// The staging lists are cleared only when the new array has entries. An
						// empty reply leaves the previous teachers in place.
						if (array.length() != 0) {
							infoBeansList.clear();
							beansList.clear();
						}

						for (int i = 0; i < array.length(); i++) {
							System.out.println(array.get(i) + "///");
							JSONObject jsonObject = new JSONObject(array.get(i)
									.toString());
							TeacherInfoBean teacherInfoBean = new TeacherInfoBean();

							JSONObject userInfoObject = new JSONObject(
									jsonObject.get("user").toString());
							
							String userName = userInfoObject.get("uname").toString();
							// Everything from the first backslash on is dropped. For example, a
							// name of Li\abc becomes Li.
							if(userName.contains("\\")){
								int lastPoint = 0;//记录出现\的位置
							    lastPoint = userName.indexOf("\\");
							    userName = userName.substring(0, lastPoint);//截取\之前的字符
							}
							teacherInfoBean.setTeacherName(userName);
							// A non-empty headUrl is appended to the server prefix and the bitmap
							// is fetched synchronously on this worker thread. An empty headUrl
							// leaves the head null.
							if(!"".equals(userInfoObject.get("headUrl").toString()) && userInfoObject.get("headUrl").toString() != null){
								teacherInfoBean
								.setTeacherHead(ChangeBitmapUtil.getBitmap(prefix
										+ userInfoObject.get("headUrl")
												.toString()));
							}else {
								teacherInfoBean
								.setTeacherHead(null);
							}
							

							teacherInfoBean.setTeacherId(userInfoObject
									.get("id").toString());
							
							// An empty value or the literal text "null" gives the defaults: an
							// empty class name, phase id "0" and price "0". Otherwise the name, id
							// and price are read from the parsed map.
							if(!"".equals(userInfoObject.get("curriculumPhase").toString()) 
									&& userInfoObject.get("curriculumPhase").toString() != null 
									&& !userInfoObject.get("curriculumPhase").toString().equals("null") ){
								
								Map<String, String> map = CommomJson.jsonToMap(userInfoObject.get("curriculumPhase").toString());
								
							teacherInfoBean.setTeacherClass(map.get("name"));
							teacherInfoBean.setPhaseId(map.get("id"));
							teacherInfoBean	.setSubjectPrice(map.get("price"));
							
							}else {
								teacherInfoBean	.setTeacherClass("");
								teacherInfoBean.setPhaseId("0");
								teacherInfoBean	.setSubjectPrice("0");
							}
							
							// The course id comes from the nested curriculum object's id. An empty
							// or "null" curriculum gives "0".
							if(userInfoObject.get("curriculum").toString() != null 
									   && !userInfoObject.get("curriculum").toString().equals("") 
									   && !userInfoObject.get("curriculum").toString().equals("null")){
							
							teacherInfoBean
									.setCourseId(new JSONObject(
											userInfoObject
													.get("curriculum")
													.toString()).get("id")
											.toString());
							}else {
								teacherInfoBean.setCourseId("0");
							}
							// 在线状态（2：在线）
							teacherInfoBean.setOnLineStart(userInfoObject
									.get("onLineStatus").toString());

							// Status "2" marks an online teacher. Online teachers are staged
							// separately so the handler can place them after the offline ones.
							if (userInfoObject.get("onLineStatus").toString()
									.equals("2")) { // 在线老师
								beansList.add(teacherInfoBean);
							} else {
								infoBeansList.add(teacherInfoBean);
							}

						}
						// Signals success even when the array is empty. The handler tells the two
						// cases apart through the shared array field.
						message.what = 1;
						myTeacherHandler.sendMessage(message);
					} catch (JSONException e) {
						e.printStackTrace();
						message.what = -1;
						myTeacherHandler.sendMessage(message);
					}
				}
			};
		}.start();
	}

	@SuppressLint("HandlerLeak")
	private Handler myTeacherHandler = new Handler() {

		public void handleMessage(Message msg) {
			commonLoading.dismiss();

			isGetMyTeacherList = true;

			if (activity != null) {
				switch (msg.what) {
				case -1:
					Toast.makeText(activity, "无法连接服务器", Toast.LENGTH_SHORT)
							.show();
					break;

				case 1:
					// An empty reply shows the "no more data" toast and leaves the displayed rows
					// untouched.
					if(array.length() == 0){
						--page;
						isRefreshing = true;
						
						Toast.makeText(activity, "已经没有数据了", Toast.LENGTH_SHORT).show();
					} else {
						// Online teachers go after the offline ones. Example: a reply of A
						// (online), B and C (offline) gives infoBeansList = [B, C] and beansList =
						// [A], so the list shows B, C, A.
						for (int i = 0; i < beansList.size(); i++) {
							infoBeansList.add(beansList.get(i));
						}
							if(newInfoBeansList != null){
								newInfoBeansList.clear();//先清空列表
							}	
							for (int i = 0; i < infoBeansList.size(); i++) {
								newInfoBeansList.add(infoBeansList.get(i));
							}
						
						if(myTeacherAdapter != null){
							myTeacherAdapter.notifyDataSetChanged();
						}
						
						// Reapplies the position and offset recorded by the scroll listener, so a
						// reload keeps the user's place.
						mListView.setSelectionFromTop(scrollPos, scrollTop);
						
						isRefreshing = true;
					}

					break;

				default:
					break;
				}
			}
		};
	};

	/**
	 * 响应返回按键
	 */
	public void onBackPressed() {
		
		System.out.println("********操作取消********");
		if (activity != null) {
			if(isRequestAnswer){
			// The dialog appears only while a shared answer request is pending. Confirming builds
			// command 32 from the user id and requestAnswerTeacherId and sends it on the calling
			// thread.
			new AlertDialog.Builder(activity)
					.setTitle("确认取消答疑吗？")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
											byte[] message = CommandHeader
													.GetMessageString(
															(byte) 32, // 取消抢答命令
															application.getsUserId(),
															requestAnswerTeacherId, "");

											if (sendChat != null) {
												sendChat.sendDataWrap(message);
											}

											// Clears the application-wide flag, so later back
											// presses skip the dialog until a new request sets it
											// again.
											isRequestAnswer = false;
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {

								}
							}).show();
		}
	}
	}

	/**
	 * Returns false for the back key and true for every other key.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (isRequestAnswer) {

			}
			break;
		default:
			return true;
		}

		return false;
	}

	/**
	 * Returns true for every key. Only the back key shows the cancel dialog.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			System.out.println("********取消键********");
			cancel();
			break;

		default:
			break;
		}

		return true;
	}

	private void cancel() {
		// Does the same as onBackPressed, but needs both a pending request and a host activity.
		if (isRequestAnswer&&activity != null) {
			new AlertDialog.Builder(activity)
					.setTitle("确认取消答疑吗？")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									// The cancel command is sent on a new thread, while the shared
									// flag is cleared at once on the UI thread without waiting for
									// the send.
									new Thread() {
										public void run() {
											byte[] message = CommandHeader
													.GetMessageString(
															(byte) 32, // 取消抢答命令
															application.getsUserId(),
															requestAnswerTeacherId, "");

											if (sendChat != null) {
												sendChat.sendDataWrap(message);
											}

											
										};
									}.start();
									isRequestAnswer = false;
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {

								}
							}).show();
		}
	}

	private int dp2px(int dp) {
		// Converts density-independent pixels to pixels using the screen's display metrics. For
		// example, 90 dp at a density of 2.0 gives 180 px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
	}

	//在销毁界面时销毁列表中的数据
	@Override
	public void onDestroy() {
		// Closes a loading dialog still showing from an unfinished fetch, then clears the list
		// that the delete action and the merge read.
		if(commonLoading != null){
			commonLoading.dismiss();
		}
		
		//清空List集合
		infoBeansList.clear();
		super.onDestroy();
	}
}
