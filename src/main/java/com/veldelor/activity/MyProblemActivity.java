/*
 * Shows the current user's own questions ten per page, each with the replies it has received, and
 * supports pull-up loading of further pages. If the network is up, onCreate opens a loading dialog
 * and requests page 1. getMyProblems posts the user id and page number on a worker thread, builds
 * one AnswerBean per question with a child bean per reply, and hands the list to problemHandler.
 * The handler appends it to answerList, binds or refreshes the adapter and restores the scroll
 * position. onLoadMore advances the shared page counter, and failed or empty pages step it back.
 */
package com.veldelor.activity;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.veldelor.adapter.MyProblemAdapter;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.bean.AnswerBean;
import com.veldelor.bean.CourseBean;
import com.veldelor.bean.CoursePhase;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.common.CommonLoading;
import com.veldelor.common.JudgeNetworkIsAvailable;
import com.veldelor.uri.ChangeBitmapUtil;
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
 * 我的提问
 */
@SuppressLint({ "HandlerLeak", "InlinedApi" })
public class MyProblemActivity extends ListActivity implements
		XListView.IXListViewListener, View.OnClickListener {

	@ViewInject(R.id.myProblemBack)
	private ImageButton imgBtnMyProblemBack;
	// One-based page last requested; the handler decrements it after a failed or empty page and
	// onLoadMore does so when offline, so the next pull repeats that page.
	private int index = 1;
	private boolean isLoading = false;
	private XListView myProblemListView;
	private int scrollTop;
	private int scrollPos;
	// Application object that supplies the user id and course catalogue and receives the bean of a
	// tapped row.
	private UserInfoApplication application;
	private Handler myProblemListHandler;
	private boolean isLoad = true;
	private List<AnswerBean> answerList = new ArrayList<AnswerBean>();
	private MyProblemAdapter myProblemAdapter;

	private CommonLoading commonLoading;
	private JSONArray arr;
	private JudgeNetworkIsAvailable available;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.my_problem);
		ViewUtils.inject(this);

		imgBtnMyProblemBack.setImageDrawable(getResources().getDrawable(
				R.drawable.back_bg));

		myProblemListHandler = new Handler();
		commonLoading = new CommonLoading();

		application = (UserInfoApplication) this.getApplicationContext();

		available = new JudgeNetworkIsAvailable();
		// When offline, no dialog is opened and nothing is fetched; the list stays empty until a
		// later load-more succeeds.
		if (available.isNetworkAvailable(MyProblemActivity.this)) {
			commonLoading.createLoading(this, "获取数据中...");
			getMyProblems(index);
		} else {
			Toast.makeText(MyProblemActivity.this, "当前无可用网络", Toast.LENGTH_SHORT).show();
		}

		// 获取ListView
		myProblemListView = (XListView) findViewById(android.R.id.list);
		myProblemListView.setPullLoadEnable(true);
		myProblemListView.setXListViewListener(this);

		// 设置滑动监听器
		myProblemListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					scrollPos = myProblemListView.getFirstVisiblePosition();
				}
				View v = myProblemListView.getChildAt(0);
				scrollTop = (v == null) ? 0 : v.getTop();
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

		// 进入答案
		myProblemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int point,
					long arg3) {
				System.out.println("--" + point + "--");
				// The tapped position is reduced by one before indexing answerList, so position 1
				// selects the first loaded question.
				application.setAnswerBean(answerList.get(point - 1));
			}
		});

		imgBtnMyProblemBack.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.myProblemBack:
			finish();
			break;

		default:
			break;
		}

	}

	// Builds a display label by scanning every course and each of its phases. On a match it joins
	// the course name and phase name, so course "A" with phase "B" gives "AB". With no match it
	// returns the empty string, and if several pairs match, the last one wins.
	private String getClassAndSubject(String classId, String subjectId) {
		String resultString = "";
		for (int i = 0; i < application.getCourseBeans().size(); i++) {
			for (int j = 0; j < application.getCourseBeans().get(i)
					.getCoursePhases().size(); j++) {
				if (application.getCourseBeans().get(i).getCourseId()
						.equals(classId)
						&& application.getCourseBeans().get(i)
								.getCoursePhases().get(j).getId()
								.equals(subjectId)) {
					resultString = application.getCourseBeans().get(i)
							.getCourseName()
							+ application.getCourseBeans().get(i)
									.getCoursePhases().get(j).getName();
				}
			}
		}
		return resultString;
	}

	/**
	 * 获取我的提问
	 */
	private void getMyProblems(final int index) {
		new Thread() {
			@Override
			public void run() {
				String url = getString(R.string.prefix)
						+ "problem/findProblemByUserId";

				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// Sends form fields uid, page and pageSize=10 by POST to
				// problem/findProblemByUserId under the prefix string.
				params.add(new BasicNameValuePair("uid", application
						.getsUserId()));
				params.add(new BasicNameValuePair("page", index + ""));
				params.add(new BasicNameValuePair("pageSize", "10"));

				String result = CommanHttpPostOrGet.doPost(url, params);
				System.out.println(result + "---------result------------");

				if ("{}".equals(result)) {
					Message message = new Message();
					message.what = -1;
					problemHandler.sendMessage(message);
				} else {
					try {
						List<AnswerBean> list = new ArrayList<AnswerBean>();
						// The body must be a JSON array; a missing key or a malformed nested
						// object throws JSONException, which discards the whole page and sends -1.
						arr = new JSONArray(result);

						for (int i = 0; i < arr.length(); i++) {
							JSONObject temp = (JSONObject) arr.get(i);

							AnswerBean answerBean = new AnswerBean();
							answerBean.setGrade(temp.getString("grade"));
							answerBean.setCreateDate(temp
									.getString("createDate"));
							answerBean.setReply(temp
									.getJSONArray("problemReplys"));
							// The question's classId and courseId become a label through
							// getClassAndSubject, which reads the application's course list on
							// this worker thread.
							answerBean.setClassName(getClassAndSubject(temp.get(
									"classId").toString(), temp.get("courseId")
									.toString()));

							// The question image value is passed to ChangeBitmapUtil as it is,
							// whereas head and reply image paths below are first prefixed with the
							// server prefix string.
							if (!temp.get("problemImg").toString().equals("")
									&& temp.get("problemImg").toString() != null) {
								answerBean.setProblemBitmap(ChangeBitmapUtil
										.getBitmap(temp.get("problemImg")
												.toString()));
							} else {
								answerBean.setProblemBitmap(null);
							}

							answerBean.setProblemContext(temp.get("describe")
									.toString());

							// The nested user object is re-parsed from its string form, and its
							// uname becomes the asker's name.
							JSONObject json = new JSONObject(temp.get("user")
									.toString());
							answerBean.setAnswerUser(json.get("uname")
									.toString());

							if (!json.get("headUrl").toString().equals("")
									&& json.get("headUrl").toString() != null) {
								answerBean
										.setUserHeadBitmap(ChangeBitmapUtil
												.getBitmap(getString(R.string.prefix)
														+ json.get("headUrl")
																.toString()));
							} else {
								answerBean.setUserHeadBitmap(null);
							}

							// A question without replies gets an empty time and text. Otherwise
							// each reply becomes a child AnswerBean added to this bean's list, in
							// array order.
							if (temp.get("problemReplys").toString()
									.equals("[]")) {
								answerBean.setTime("");
								answerBean.setContext("");
							} else {
								JSONArray array = new JSONArray(temp.get(
										"problemReplys").toString());
								for (int j = 0; j < array.length(); j++) {

									JSONObject jsonObject = new JSONObject(array
											.get(j).toString());
									AnswerBean bean = new AnswerBean();

									bean.setTime(jsonObject.get("replyDate")
											.toString());

									if (!jsonObject.get("url").toString()
											.equals("")
											&& jsonObject.get("url").toString() != null) {
										bean.setAnswerBitmap(ChangeBitmapUtil
												.getBitmap(getString(R.string.prefix)
														+ jsonObject.get("url")
																.toString()));
									} else {
										bean.setAnswerBitmap(null);
									}

									JSONObject js = new JSONObject(jsonObject
											.get("user").toString());
									String answerName = js.get("uname")
											.toString();
									// Reply user names are cut at the first backslash, so
									// "Tom\extra" becomes "Tom"; names without one are kept whole.
									if (answerName.contains("\\")) {
										int lastPoint = answerName
												.indexOf("\\");
										answerName = answerName.substring(0,
												lastPoint);
									}
									bean.setAnswerName(answerName);

									if (!js.get("headUrl").toString()
											.equals("")
											&& js.get("headUrl").toString() != null) {
										bean.setAnswerUserBitmap(ChangeBitmapUtil
												.getBitmap(getString(R.string.prefix)
														+ js.get("headUrl")
																.toString()));
									} else {
										bean.setUserHeadBitmap(null);
									}

									bean.setId(jsonObject.get("problemId")
											.toString());

									String userName = jsonObject.get("content")
											.toString();

									// Reply text is cut at the first backslash in the same way.
									if (userName.contains("\\")) {
										int lastPoint = userName.indexOf("\\");
										userName = userName.substring(0,
												lastPoint);
									}
									bean.setContext(userName);
									answerBean.getListBeans().add(bean);
								}
							}
							list.add(answerBean);
						}

						Message msg = new Message();
						msg.what = 1;
						msg.obj = list;
						problemHandler.sendMessage(msg);
					} catch (JSONException e) {
						e.printStackTrace();
						problemHandler.sendEmptyMessage(-1);
					}
				}
			}
		}.start();
	}

	@SuppressLint("ShowToast")
	private Handler problemHandler = new Handler() {
		@SuppressLint("ShowToast")
		public void handleMessage(android.os.Message msg) {
			if (isLoad) {
				isLoad = false;
				commonLoading.dismiss();
			}
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				List<AnswerBean> list = (List<AnswerBean>) msg.obj;
				// An empty page means paging passed the end: if pages 1 and 2 loaded and page 3
				// came back empty, index returns to 2.
				if (list.size() == 0) {
					index--;
					Toast.makeText(MyProblemActivity.this, "已是最后一页", 2000).show();
					onLoad();
				} else {
					answerList.addAll(list);
					// The adapter wraps answerList itself, so later pages need only addAll and
					// notifyDataSetChanged.
					if (myProblemAdapter == null) {
						myProblemAdapter = new MyProblemAdapter(
								MyProblemActivity.this, answerList);
						myProblemListView.setAdapter(myProblemAdapter);
					} else {
						myProblemAdapter.notifyDataSetChanged();
					}
					// Reapplies the first visible position and pixel offset saved by the scroll
					// listener, so appending rows does not jump the list back to the top.
					myProblemListView.setSelectionFromTop(scrollPos, scrollTop);
					myProblemListView.setFocusable(false);
					onLoad();
				}
				break;

			case -1:
				Toast.makeText(MyProblemActivity.this, "链接服务器失败", Toast.LENGTH_SHORT).show();
				index--;
				onLoad();
				break;
			}
		}
	};

	// 停止刷新
	private void onLoad() {
		// Closes both the pull-down header and the pull-up footer and clears isLoading. Every load
		// path, whether it succeeds or fails, ends here so that the next load-more is accepted.
		myProblemListView.stopRefresh();
		myProblemListView.stopLoadMore();
		myProblemListView.setRefreshTime("");
		isLoading = false;
	}

	// Pull-down refresh reloads nothing; it only closes the indicators.
	@Override
	public void onRefresh() {
		onLoad();
	}

	/**
	 * 加载更多
	 */
	@Override
	public void onLoadMore() {
		if (!isLoading) {
			isLoading = true;
			// The page counter moves on two seconds after the pull, inside the delayed task. When
			// offline it is rolled back at once and no request is made.
			myProblemListHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					index++;
					if (available.isNetworkAvailable(MyProblemActivity.this)) {
						getMyProblems(index);
					} else {
						Toast.makeText(MyProblemActivity.this, "当前没有可用网络", Toast.LENGTH_SHORT)
								.show();
						index--;
						onLoad();
					}
				}
			}, 2000);
		}
	}
}
