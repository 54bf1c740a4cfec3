/*
 * Shows a paged list of questions fetched from the server, with a grade/subject filter dialog and
 * a button that opens the online search screen. On creation it shows a loading dialog, and a
 * background thread downloads the course catalogue; listHandler then stores that catalogue in the
 * application object and requests the first page through getInfo. getInfo builds AnswerBean
 * objects on a worker thread and hands them to answerHandler. answerHandler appends them to the
 * adapter's backing list and ends the list's loading state. Load-more increments index and fetches
 * the next page; a failed or empty page decrements index again, so the same page is asked for next
 * time.
 */
package com.veldelor.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.veldelor.activity.OnlineSearchProblemActivity;
import com.veldelor.adapter.AnswerProblemAdapter;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.bean.AnswerBean;
import com.veldelor.bean.ClassBean;
import com.veldelor.bean.CourseBean;
import com.veldelor.bean.CoursePhase;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.common.CommonLoading;
import com.veldelor.common.JudgeNetworkIsAvailable;
import com.veldelor.dialog.ClassSubjectDialog;
import com.veldelor.listener.ClassSubjectListener;
import com.veldelor.xview.XListView;
import com.veldelor.yiquatutor.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 相应互动界面消息布局
 */
public class InteractFragment extends Fragment implements
		XListView.IXListViewListener, View.OnClickListener {

	// ListView相应的变量
	private XListView answerListView;
	/**
	 * Backed by newAnswerList itself, so adding to or clearing that list and then calling
	 * notifyDataSetChanged is what updates the rows.
	 */
	private AnswerProblemAdapter answerProblemAdapter;
	/**
	 * Main-thread handler used only to delay onLoadMore's work by two seconds.
	 */
	private Handler answerListHandler;
	private int index = 1; // 查询页数的索引
	/**
	 * Set by onLoadMore and cleared by onLoad, so further load-more callbacks are ignored until
	 * onLoad runs.
	 */
	private boolean isLoading = false;
	// 存储从服务器获取的问题
	private List<AnswerBean> newAnswerList = new ArrayList<AnswerBean>();
	/**
	 * Both filter values are sent with every getInfo request, with phaseId going out as courseId;
	 * reset() restores "0" and the filter dialog callback overwrites them.
	 */
	private String classId = "0"; // 年级id
	private String phaseId = "0"; // 科目id
	// 搜索按钮
	@ViewInject(R.id.answerBtn)
	private ImageButton btnAnswer;
	// 科目
	@ViewInject(R.id.btnRight)
	private Button btnRight;

	// 搜题条件
	private List<ClassBean> classBeans = new ArrayList<ClassBean>();
	private List<CourseBean> courseBeans = new ArrayList<CourseBean>();

	private UserInfoApplication userInfo;

	private String prefix;

	// 判断是否有网络
	private JudgeNetworkIsAvailable available;
	// 创建转动框
	private CommonLoading commonLoading;

	/**
	 * When true, the next non-empty page replaces the list contents instead of being appended; the
	 * filter callback sets it and answerHandler clears it.
	 */
	private boolean isClear;
	/**
	 * Position and pixel offset of the first visible row, recorded by the scroll listener below.
	 */
	private int scrollPos;
	private int scrollTop;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.search_problem_main, null);
		ViewUtils.inject(this, view);
		btnRight.setText("搜题条件");
		// 应用的前缀
		prefix = getString(R.string.prefix);

		answerListHandler = new Handler();
		commonLoading = new CommonLoading();
		available = new JudgeNetworkIsAvailable();

		// The application object holds the course catalogue that getClassAndSubject reads and the
		// Base64 search image cleared before the search screen opens.
		userInfo = (UserInfoApplication) getActivity()
				.getApplicationContext();
		// 科目和年级信息
		getGradeAndSubjectInfo();
		// 问题列表
		answerListView = (XListView) view.findViewById(android.R.id.list);
		answerProblemAdapter = new AnswerProblemAdapter(getActivity(),
				newAnswerList);
		answerListView.setAdapter(answerProblemAdapter);
		// Enables the footer that triggers onLoadMore; pull-down refresh only calls onLoad (see
		// onRefresh).
		answerListView.setPullLoadEnable(true);
		answerListView.setXListViewListener(this);
		answerListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The position is captured only once scrolling stops, while the top offset is
				// refreshed on every state change; a row partly scrolled off the top has a
				// negative top.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					scrollPos = answerListView.getFirstVisiblePosition();
				}
				// 获得视图数组中第一个视图
				View v = answerListView.getChildAt(0);
				scrollTop = (v == null) ? 0 : v.getTop();
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});

		// 添加监听
		btnRight.setOnClickListener(this);
		btnAnswer.setOnClickListener(this);

		return view;
	}

	@SuppressWarnings("deprecation")
	private String getClassAndSubject(String classId, String subjectId) {
		String className = "";
		for (int i = 0; i < userInfo.getCourseBeans().size(); i++) {
			for (int j = 0; j < userInfo.getCourseBeans().get(i)
					.getCoursePhases().size(); j++) {
				if (userInfo.getCourseBeans().get(i).getCourseId()
						.equals(classId)
						&& userInfo.getCourseBeans().get(i).getCoursePhases()
								.get(j).getId().equals(subjectId)) {
					className = userInfo.getCourseBeans().get(i)
							.getCourseName()
							+ userInfo.getCourseBeans().get(i)
									.getCoursePhases().get(j).getName();
				}
			}
		}
		return className;
	}

	/**
	 * 初始化变量
	 */
	public void reset() {
		// Restores the first page and the "0" filters and empties the stored questions and
		// catalogue list; the adapter is not notified here.
		index = 1;
		classId = "0";
		phaseId = "0";
		newAnswerList.clear();
		courseBeans.clear();
	}

	/**
	 * 获取回复的信息
	 */
	private void getInfo(final int index) {
		// Runs the request and JSON parsing off the main thread; results reach the list only
		// through answerHandler.
		new Thread() {
			@Override
			public void run() {
				try {
					String url = prefix + "problem/findProblem";
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("page", String
							.valueOf(index)));
					// Five questions per page; state, reward and degree are always sent as "0".
					params.add(new BasicNameValuePair("pageSize", "5"));
					params.add(new BasicNameValuePair("classId", classId));
					params.add(new BasicNameValuePair("courseId", phaseId));
					params.add(new BasicNameValuePair("state", "0"));
					params.add(new BasicNameValuePair("reward", "0"));
					params.add(new BasicNameValuePair("degree", "0"));
					String result = CommanHttpPostOrGet.doPost(url, params);
					// The literal reply "{}" is treated as a failure and reported the same way as
					// a parse error.
					if ("{}".equals(result)) {
						Message message = new Message();
						message.what = -1;
						answerHandler.sendMessage(message);
					} else {
						// Any other reply must be a JSON array of question objects; a missing key
						// or a wrong type throws JSONException, which drops the whole page and
						// sends -1.
						JSONArray arr = new JSONArray(result);
						List<AnswerBean> answerList = new ArrayList<AnswerBean>();
						for (int i = 0; i < arr.length(); i++) {
							JSONObject temp = (JSONObject) arr.get(i);
							AnswerBean answerBean = new AnswerBean();
							// 年级
							answerBean.setGrade(temp.getString("grade"));
							// 创建日期
							answerBean.setCreateDate(temp
									.getString("createDate"));
							// 评论信息
							answerBean.setReply(temp
									.getJSONArray("problemReplys"));
							// 课程名称
							answerBean.setClassName(getClassAndSubject(temp.get(
									"classId").toString(), temp.get("courseId")
									.toString()));
							// 问题id
							answerBean.setProblemId(temp.get("id").toString());
							// 获取图像的路径
							if (!temp.get("problemImg").toString().equals("")
									&& temp.get("problemImg").toString() != null) {
								// The question image path is stored as given, while the avatar
								// below is joined to prefix; an empty image path sets both the URL
								// and the bitmap to null.
								answerBean.setProblemUrl(temp
										.get("problemImg").toString());
							} else {
								// 加载默认的图片，设置为null
								answerBean.setProblemBitmap(null);
								answerBean.setProblemUrl(null);
							}
							// 问题描述
							answerBean.setProblemContext(temp.get("describe")
									.toString());
							// 获取用户信息
							JSONObject jsonObject = new JSONObject(temp.get(
									"user").toString());
							// 回复者用户名
							answerBean.setAnswerUser(jsonObject.get("uname")
									.toString());
							// 回复者头像
							if (!jsonObject.get("headUrl").toString()
									.equals("")
									&& jsonObject.get("headUrl").toString() != null) {
								// The avatar path is relative, so prefix is put in front of it; an
								// empty path leaves the URL unset and the bitmap null.
								String urlString = prefix
										+ jsonObject.get("headUrl").toString();
								answerBean.setUserHeadUrl(urlString);
							} else {
								// 设置默认的头像，暂定为null
								answerBean.setUserHeadBitmap(null);
							}
							answerList.add(answerBean);
						}
						Message msg = new Message();
						msg.what = 1;
						// The parsed page travels in msg.obj, which answerHandler casts back to
						// List<AnswerBean>.
						msg.obj = answerList;
						answerHandler.sendMessage(msg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					answerHandler.sendEmptyMessage(-1);
				}
			}
		}.start();
	}

	/**
	 * Created during field initialization, so it is bound to the looper of the thread that
	 * constructs the fragment; worker threads post here, so newAnswerList and the adapter change
	 * on that thread. Every message first dismisses the loading dialog.
	 */
	@SuppressLint("HandlerLeak")
	private Handler answerHandler = new Handler() {
		@SuppressLint("ShowToast")
		public void handleMessage(android.os.Message message) {
			if (commonLoading != null) {
				commonLoading.dismiss();
			}
			super.handleMessage(message);
			switch (message.what) {
			// 网络连接失败
			case -1:
				if (getActivity() != null) {
					Toast.makeText(getActivity(), "链接服务器失败",
							Toast.LENGTH_SHORT).show();
				}
				// Undoes the increment made before the request, so a failure on page 3 leaves
				// index at 2 and the next load-more asks for page 3 again. If the initial load
				// fails, index falls to 0, and the first load-more then requests page 1.
				index--;
				onLoad();
				break;
			// 客户回复信息
			case 1:
				List<AnswerBean> answerList = (List<AnswerBean>) message.obj;
				// An empty array means there are no more pages. index is rolled back the same way,
				// and the list is left as it was, with isClear still set if it was set.
				if (answerList.size() == 0) {
					index--;
					if (getActivity() != null) {
						Toast.makeText(getActivity(), "已是最后一页", 2000).show();
					}
					onLoad();
					break;
				}
				if (isClear) {
					isClear = false;
					newAnswerList.clear();
				}
				for (int i = 0; i < answerList.size(); i++) {
					newAnswerList.add(answerList.get(i));
				}
				if (answerProblemAdapter != null) {
					answerProblemAdapter.notifyDataSetChanged();
				}
				onLoad();
				break;
			}
		}
	};

	/**
	 * 停止刷新
	 */
	private void onLoad() {
		// Hides both the refresh and load-more progress indicators and releases the isLoading
		// guard; every request outcome ends here.
		answerListView.stopRefresh();
		answerListView.stopLoadMore();
		answerListView.setRefreshTime("");
		isLoading = false;
	}

	@Override
	public void onRefresh() {
		// Pull-down refresh does not reload data; it only ends the refresh indicator.
		onLoad();
	}

	@Override
	public void onLoadMore() {
		// The work runs after a fixed 2000 ms delay on the main thread.
		if (!isLoading) {
			isLoading = true;
			answerListHandler.postDelayed(new Runnable() {
				public void run() {
					// index is advanced before the request, and each failure path decrements it
					// again.
					index++;
					if (getActivity() != null) {
						// 是否有可用网络
						if (available.isNetworkAvailable(getActivity())) {
							Log.v("Msg", "获取新闻公告");
							// 获取对应的数据
							getInfo(index);
						} else {
							Toast.makeText(getActivity(), "当前没有可用网络",
									Toast.LENGTH_SHORT).show();
							index--;
							onLoad();
						}
					}
				}
			}, 2000);
		}
	}

	/**
	 * 获取年级和学科信息
	 */
	@SuppressLint("UseValueOf")
	private void getGradeAndSubjectInfo() {
		// Fetches the grade/subject catalogue in the background, parses each course's name, id and
		// phases into courseBeans, then posts to listHandler.
		if (getActivity() != null) {
			// 创建提示框
			commonLoading.createLoading(getActivity(), "获取信息中...");
			commonLoading.setCancelable(true);

			new Thread() {
				public void run() {
					try {
						// 链接年级与科目的服务器
						String url = prefix;
						String result = CommanHttpPostOrGet.doGet(url
								+ "course/courseAll");

						// Json对象
						JSONObject jsonObj;
						// On "{}" it posts -1 and then still falls through to post 1, so the
						// question list is requested even with an empty catalogue.
						if ("{}".equals(result)) {
							Message message = new Message();
							message.what = -1;
							listHandler.sendMessage(message);
						} else {
							JSONArray array = new JSONArray(result);
							for (int i = 0; i < array.length(); i++) {
								jsonObj = new JSONObject(array.get(i).toString());
								// 课程种类和课程种类的id
								CourseBean courseBean = new CourseBean();
								courseBean.setCourseName(jsonObj.get("name")
										.toString());
								courseBean.setCourseId(jsonObj.get("id")
										.toString());
								// 课程种类对应的科目
								List<CoursePhase> coursePhases = new ArrayList<CoursePhase>();
								JSONArray jsonAry = jsonObj
										.getJSONArray("phases");
								for (int j = 0; j < jsonAry.length(); j++) {
									JSONObject jsonObj1 = jsonAry
											.getJSONObject(j);
									CoursePhase coursePhase = new CoursePhase();
									coursePhase.setName(jsonObj1.get("name")
											.toString());
									coursePhase.setId(jsonObj1.get("id")
											.toString());
									coursePhases.add(coursePhase);
								}
								courseBean.setCoursePhases(coursePhases);
								// courseBeans is filled on this worker thread and handed to
								// userInfo afterwards by listHandler.
								courseBeans.add(courseBean);
							}
						}
						Message message = new Message();
						message.what = 1;
						listHandler.sendMessage(message);
					} catch (JSONException e) {
						e.printStackTrace();
						// 与"{}"时一样：提示失败，仍加载问题列表
						listHandler.sendEmptyMessage(-1);
						listHandler.sendEmptyMessage(1);
					}
				}
			}.start();

		}
	}

	@SuppressLint("HandlerLeak")
	private Handler listHandler = new Handler() {
		// -1 only shows a toast; 1 publishes the catalogue and starts the first question request
		// with the current index.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case -1:
				if (getActivity() != null) {
					Toast.makeText(getActivity(), "无法连接服务器",
							Toast.LENGTH_SHORT).show();
				}
				break;
			case 1:
				userInfo.setCourseBeans(courseBeans);
				getInfo(index);
				break;
			}
		}
	};

	/**
	 * Callback from ClassSubjectDialog with the chosen grade and course ids. It empties the list
	 * at once, shows the loading dialog and requests page 1 with the new filters. isClear is set
	 * so that the next non-empty page replaces anything appended in the meantime.
	 */
	private ClassSubjectListener listener = new ClassSubjectListener() {

		@Override
		public void refreshActivity(String classId, String courseId) {
			if (getActivity() != null) {
				InteractFragment.this.classId = classId;
				InteractFragment.this.phaseId = courseId;
				InteractFragment.this.index = 1;
				// 重新设置答问题的内容
				newAnswerList.clear();
				answerProblemAdapter.notifyDataSetChanged();
				if (commonLoading == null) {
					commonLoading = new CommonLoading();
				}
				commonLoading.createLoading(getActivity(), "获取信息中...");
				commonLoading.setCancelable(true);

				isClear = true;
				getInfo(index);
			}

		}
	};

	@Override
	public void onClick(View key) {
		if (getActivity() != null) {
			switch (key.getId()) {
			case R.id.btnRight:
				Dialog dialog = new ClassSubjectDialog(getActivity(), listener);

				Window window = dialog.getWindow();
				WindowManager.LayoutParams wl = window.getAttributes();
				// The dialog is pinned to the top of the screen, 75 pixels down, and stretched to
				// the display width.
				wl.y = 75;
				// 以下这两句是为了保证按钮可以水平满屏
				DisplayMetrics dm = new DisplayMetrics();
				getActivity().getWindowManager().getDefaultDisplay()
						.getMetrics(dm);

				// 设置宽度
				wl.width = dm.widthPixels;

				window.setAttributes(wl);
				// 设置位置
				window.setGravity(Gravity.TOP);

				// 显示对话框
				dialog.show();
				break;
			case R.id.answerBtn:
				// Empties the shared Base64 image held in userInfo before the search activity
				// starts.
				userInfo.setBase64Img("");
				Intent intent = new Intent(getActivity(),
						OnlineSearchProblemActivity.class);
				startActivity(intent);
				break;
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
