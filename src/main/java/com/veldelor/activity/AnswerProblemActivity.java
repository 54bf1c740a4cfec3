/*
 * A list page driven by a host activity and root view rather than started on its own: onLoadView
 * resets paging, shows a loading dialog, starts fetching page 1 and wires the XListView load-more
 * and scroll listeners. getInfo posts the query on a background thread, turns the JSON array into
 * AnswerBean objects (downloading images on that same thread) and sends them to answerHandler. The
 * handler appends them to answerList, creates or refreshes the adapter and restores the scroll
 * position. The page number in index is shared by onLoadMore, which raises it, and the handler,
 * which lowers it again on failure or an empty page, while isLoading blocks overlapping load-more
 * requests until onLoad clears it.
 */
package com.veldelor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ListActivity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Toast;

import com.veldelor.adapter.AnswerProblemAdapter;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.bean.AnswerBean;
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

public class AnswerProblemActivity extends ListActivity implements XListView.IXListViewListener, View.OnClickListener {
	private XListView answerListView;
	private AnswerProblemAdapter answerProblemAdapter;
	private Handler answerListHandler;
	private CommonLoading commonLoading;
	private UserInfoApplication application;
	private JudgeNetworkIsAvailable available;
	/**
	 * Page number sent as the page parameter; starts at 1 and every path that fails to deliver
	 * rows undoes its increment.
	 */
	private int index = 1;
	/**
	 * Set by onLoadMore before the delayed fetch and cleared only in onLoad, so a second pull
	 * while one is pending does nothing.
	 */
	private boolean isLoading = false;
	private boolean isLoad = true;
	/**
	 * Position of the first visible row and its pixel offset, recorded while scrolling and passed
	 * to setSelectionFromTop after each update.
	 */
	private int scrollPos;
	private int scrollTop;
	/**
	 * The adapter is built on this same list, so addAll followed by notifyDataSetChanged is enough
	 * to show a new page.
	 */
	private List<AnswerBean> answerList = new ArrayList<AnswerBean>();
	private String classId = "1";
	private String phaseId = "4";
	private JSONArray arr;
	private Activity activity;
	private View view;

	/**
	 * Keeps the inflated root view, where all widgets are looked up, and the activity used for
	 * resources, toasts and the application object.
	 */
	public AnswerProblemActivity(View view, Activity activity) {
		this.view = view;
		this.activity = activity;
	}

	public void onLoadView(String classId, String phaseId) {
		answerListHandler = new Handler();
		commonLoading = new CommonLoading();
		available = new JudgeNetworkIsAvailable();
		application = (UserInfoApplication) activity.getApplicationContext();
		// Clearing the list and rewinding to page 1 lets a new class and phase selection start a
		// fresh listing instead of appending to the old one.
		index = 1;
		answerList.clear();
		this.classId = classId;
		this.phaseId = phaseId;
		commonLoading.createLoading(activity, "获取数据中...");
		getInfo(index);
		answerListView = (XListView) view.findViewById(android.R.id.list);
		answerListView.setPullLoadEnable(true);
		answerListView.setXListViewListener(this);
		answerListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {
				// The position is only updated once scrolling settles, but the top offset of child
				// 0 is read on every state change, and is 0 when no row is on screen.
				if (arg1 == SCROLL_STATE_IDLE) {
					scrollPos = answerListView.getFirstVisiblePosition();
				}
				View itemView = answerListView.getChildAt(0);
				scrollTop = itemView == null ? 0 : itemView.getTop();
			}

			@Override
			public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
			}
		});
		answerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, final int arg2, long arg3) {

			}

		});
	}

	@Override
	protected void onResume() {
		Log.v("TAG", "刷新列表");
		getInfo(index);
		super.onResume();
	}

	/**
	 * Checks every class against every course and joins the matching class name and course name, a
	 * later match replacing an earlier one; if either id has no match the result stays an empty
	 * string.
	 */
	private String getClassAndSubject(String classId, String subjectId) {
		String resultString = "";
		for (int i = 0; i < application.getClassBeans().size(); i++) {
			for (int j = 0; j < application.getCourseBeans().size(); j++) {
				if (application.getClassBeans().get(i).getClassId().equals(classId) && application.getCourseBeans().get(j).getCourseId().equals(subjectId)) {
					resultString = application.getClassBeans().get(i).getClassName() + application.getCourseBeans().get(j).getCourseName();
				}
			}
		}
		return resultString;
	}

	@SuppressLint("HandlerLeak")
	private Handler answerHandler = new Handler() {
		@SuppressLint("ShowToast")
		public void handleMessage(android.os.Message msg) {
			// Every outcome ends the loading dialog, whether it came from onLoadView or a later
			// page.
			if (commonLoading != null) {
				commonLoading.dismiss();
			}
			super.handleMessage(msg);
			switch (msg.what) {
				case -1:
					Toast.makeText(activity, "链接服务器失败", Toast.LENGTH_SHORT).show();
					// Undoing the increment makes the next pull ask for the same page again, e.g.
					// a failed page 3 leaves index at 2 so onLoadMore retries 3.
					index--;
					onLoad();
					break;
				case 1:
					List<AnswerBean> list = (List<AnswerBean>) msg.obj;
					// An empty page is taken as the end of the data: the page number goes back and
					// nothing is appended.
					if (list.size() == 0) {
						index--;
						Toast.makeText(activity, "已是最后一页", 2000).show();
						onLoad();
						break;
					}

					answerList.addAll(list);
					// The first non-empty page creates the adapter; later pages only notify it of
					// the grown list.
					if (answerProblemAdapter == null) {
						answerProblemAdapter = new AnswerProblemAdapter(activity, answerList);
						answerListView.setAdapter(answerProblemAdapter);
					} else {
						answerProblemAdapter.notifyDataSetChanged();
					}
					answerListView.setSelectionFromTop(scrollPos, scrollTop);
					onLoad();
			}
		}

	};

	/**
	 * 获取网络数据
	 * 
	 * @param index
	 */
	private void getInfo(int index) {
		new Thread() {
			public void run() {
				String url = activity.getString(R.string.prefix) + "problem/findProblem";
				List<NameValuePair> valuePairs = new ArrayList<NameValuePair>();
				valuePairs.add(new BasicNameValuePair("page", String.valueOf(index)));
				// Ten rows per page; state, reward and degree are always sent as "0", and classId
				// and courseId come from onLoadView.
				valuePairs.add(new BasicNameValuePair("pageSize", "10"));
				valuePairs.add(new BasicNameValuePair("classId", classId));
				valuePairs.add(new BasicNameValuePair("courseId", phaseId));
				valuePairs.add(new BasicNameValuePair("state", "0"));
				valuePairs.add(new BasicNameValuePair("reward", "0"));
				valuePairs.add(new BasicNameValuePair("degree", "0"));
				String result = CommanHttpPostOrGet.doPost(url, valuePairs);
				System.out.println(result + "---------result------------");
				// A result of exactly "{}" is treated as a failed request; anything else is parsed
				// as a JSON array, and a parse error also ends in message -1.
				if ("{}".equals(result)) {
					Message msg = new Message();
					msg.what = -1;
					answerHandler.sendMessage(msg);
				} else {
					JSONObject jsonObject;
					try {
						List<AnswerBean> list = new ArrayList<AnswerBean>();
						arr = new JSONArray(result);
						for (int i = 0; i < arr.length(); i++) {
							JSONObject temp = (JSONObject) arr.get(i);
							AnswerBean answerBean = new AnswerBean();
							answerBean.setCreateDate(temp.getString("createDate"));
							answerBean.setReply(temp.getJSONArray("problemReplys"));
							answerBean.setClassName(getClassAndSubject(temp.get("classId").toString(), temp.get("courseId").toString()));
							answerBean.setProblemId(temp.get("id").toString());
							// The image is only fetched when problemImg is non-empty; its path is
							// appended to the server prefix and downloaded here, so each row's
							// bitmaps block this thread in turn.
							if (!temp.get("problemImg").toString().equals("") && temp.get("problemImg").toString() != null) {
								answerBean.setProblemBitmap(ChangeBitmapUtil.getBitmap(activity.getString(R.string.prefix) + temp.get("problemImg").toString()));
							} else {
								answerBean.setProblemBitmap(null);
							}
							answerBean.setProblemContext(temp.get("describe").toString());
							// The nested user field is read back from its string form into its own
							// JSONObject to get the name and head image path.
							jsonObject = new JSONObject(temp.get("user").toString());
							answerBean.setAnswerUser(jsonObject.get("uname").toString());
							if (!jsonObject.get("headUrl").toString().equals("") && jsonObject.get("headUrl").toString() != null) {
								String urlString = activity.getString(R.string.prefix) + jsonObject.get("headUrl").toString();
								answerBean.setUserHeadBitmap(ChangeBitmapUtil.getBitmap(urlString));
							} else {
								answerBean.setUserHeadBitmap(null);
							}
							list.add(answerBean);
						}
						Message msg = new Message();
						msg.what = 1;
						msg.obj = list;
						answerHandler.sendMessage(msg);
					} catch (JSONException e) {
						e.printStackTrace();
						answerHandler.sendEmptyMessage(-1);
					}
				}
			};
		}.start();
	}

	/**
	 * Called on every outcome to stop both the refresh header and the load-more footer and to
	 * release the isLoading guard.
	 */
	private void onLoad() {
		answerListView.stopRefresh();
		answerListView.stopLoadMore();
		answerListView.setRefreshTime("");
		isLoading = false;
	}

	@Override
	public void onRefresh() {
		onLoad();
	}

	@Override
	public void onLoadMore() {
		if (!isLoading) {
			isLoading = true;
			// After a 2000 ms delay the next page is requested; without a network the page number
			// is rolled back and onLoad releases the guard.
			answerListHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					index++;
					if (available.isNetworkAvailable(activity)) {
						Log.v("Msg", "获取新闻公告");
						getInfo(index);
					} else {
						Toast.makeText(activity, "当前没有可用网络", Toast.LENGTH_SHORT).show();
						index--;
						onLoad();
					}
				}
			}, 2000);
		}
	}

	@Override
	public void onClick(View v) {
	}

}
