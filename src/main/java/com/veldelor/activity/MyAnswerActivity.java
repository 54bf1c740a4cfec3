/*
 * Shows a paged list of notice items fetched from the server ten at a time, with pull-up loading
 * of further pages. onCreate opens a loading dialog and requests page 1. getNewsBulletin fetches
 * and parses a page on a worker thread and posts the result to newsHandler, which appends it to
 * newsList, binds or refreshes the adapter and restores the scroll position. onLoadMore advances
 * the shared page counter after a two-second delay, and a failed or empty page steps it back.
 * Every load path ends in onLoad, which closes the list's indicators and clears the isLoading
 * guard.
 */
package com.veldelor.activity;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.veldelor.adapter.NewsBulletinAdapter;
import com.veldelor.bean.NewsBulletinBean;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.common.CommonLoading;
import com.veldelor.common.JudgeNetworkIsAvailable;
import com.veldelor.common.ScreenStopManager;
import com.veldelor.xview.XListView;
import com.veldelor.yiquatutor.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的回答
 */
@SuppressLint({ "HandlerLeak", "InlinedApi" })
public class MyAnswerActivity extends ListActivity implements XListView.IXListViewListener,View.OnClickListener {

	@ViewInject(R.id.imgBtnMyProblemBack)
	private ImageButton imgBtnMyProblemBack;
	// One-based number of the page last requested; a failed or empty page decrements it, so the
	// next pull asks for the same page again.
	private int index = 1;
	// Stops a second load-more from starting while one is pending; only onLoad clears it.
	private boolean isLoading = false;
	private XListView myProblemListView;
	private int scrollTop;
	private int scrollPos;

	private Handler myProblemListHandler;
	// Stays true until the first handler message, so the loading dialog opened in onCreate is
	// dismissed only once.
	private boolean isLoad = true;
	private List<NewsBulletinBean> newsList = new ArrayList<NewsBulletinBean>();
	private NewsBulletinAdapter newsBulletinAdapter;

	private CommonLoading commonLoading;
	private JSONArray arr;
	private JudgeNetworkIsAvailable available;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.my_answer);
		ViewUtils.inject(this);
		ScreenStopManager.getScreenStopManager().pushActivity(this);

		imgBtnMyProblemBack.setImageDrawable(getResources().getDrawable(R.drawable.back_bg));
		imgBtnMyProblemBack.setOnClickListener(this);

		myProblemListHandler = new Handler();
		commonLoading = new CommonLoading();
		available = new JudgeNetworkIsAvailable();
		commonLoading.createLoading(this, "获取数据中...");
		// The fetch starts before the list view is looked up below. This works because its result
		// is handled on the main thread only after onCreate returns, by which time
		// myProblemListView is set.
		getNewsBulletin(index);

		// 获取ListView
		myProblemListView = (XListView) findViewById(android.R.id.list);
		myProblemListView.setPullLoadEnable(true);
		myProblemListView.setXListViewListener(this);

		// 设置滑动监听器
		myProblemListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The first visible position is saved only when scrolling comes to rest, but the
				// top offset is refreshed on every state change; an empty list has no child 0 and
				// gives an offset of 0.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					scrollPos = myProblemListView.getFirstVisiblePosition();
				}
				View v = myProblemListView.getChildAt(0);
				scrollTop = (v == null) ? 0 : v.getTop() ;
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

		myProblemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,int position, long arg3) {

			}
		});
		
	}
	
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgBtnMyProblemBack:
			finish();
			break;

		default:
			break;
		}
		
	}



	/**
	 * 获取新闻公告
	 */
	@SuppressLint("ShowToast")
	private void getNewsBulletin(final int index) {
		new Thread() {
			@Override
			public void run() {
				// For page 2 this requests the prefix string followed by
				// notice/noticeAll?pageNumber=2&pageSize=10.
				String result = CommanHttpPostOrGet.doGet(MyAnswerActivity.this.getResources().getString(R.string.prefix)+"notice/noticeAll?pageNumber=" + index
    					+ "&pageSize=10");

				if ("{}".equals(result)) {
					Message message = new Message();
					message.what = -1;
					newsHandler.sendMessage(message);
				} else {
					try {
						List<NewsBulletinBean> list = new ArrayList<NewsBulletinBean>();
						// The body must be a JSON array of objects with id, title, notice and
						// noticeDate; any parse error or missing key drops the whole page and
						// sends -1.
						arr = new JSONArray(result);
						for (int i = 0; i < arr.length(); i++) {
							JSONObject temp = (JSONObject) arr.get(i);

							NewsBulletinBean newsBulletinBean = new NewsBulletinBean();
							newsBulletinBean.setsId(temp.getString("id"));
							newsBulletinBean.setsTitle(temp.getString("title"));
							newsBulletinBean.setsNotice(temp
									.getString("notice"));
							newsBulletinBean.setsNoticeDate(temp.getString("noticeDate"));
							list.add(newsBulletinBean);
						}
						Message msg = new Message();
						msg.what = 1;
						msg.obj = list;
						newsHandler.sendMessage(msg);
					} catch (JSONException e) {
						e.printStackTrace();
						newsHandler.sendEmptyMessage(-1);
					}
				}
			}
		}.start();
	}

	@SuppressLint("ShowToast")
	private Handler newsHandler = new Handler() {
		@SuppressLint("ShowToast")
		public void handleMessage(android.os.Message msg) {
			if (isLoad) {
				isLoad = false;
				commonLoading.dismiss();
			}
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				List<NewsBulletinBean> list = (List<NewsBulletinBean>) msg.obj;
				// An empty page means paging ran past the end: with pages 1 to 3 loaded, load-more
				// asks for page 4, gets nothing, and index returns to 3.
				if (list.size() == 0) {
					index--;
					Toast.makeText(MyAnswerActivity.this, "已是最后一页", 2000).show();
					onLoad();
				} else {
					newsList.addAll(list);
					// The adapter wraps newsList itself, so later pages need only addAll plus
					// notifyDataSetChanged.
					if (newsBulletinAdapter == null) {
						newsBulletinAdapter = new NewsBulletinAdapter(
								MyAnswerActivity.this, newsList);
						myProblemListView.setAdapter(newsBulletinAdapter);
					} else {
						newsBulletinAdapter.notifyDataSetChanged();
					}
					myProblemListView.setSelectionFromTop(scrollPos, scrollTop);
					onLoad();
				}
				break;

			case -1:
				Toast.makeText(MyAnswerActivity.this, "链接服务器失败", Toast.LENGTH_SHORT).show();
				index--;
				onLoad();
				break;
			}
		}
	};

	// 停止刷新
	private void onLoad() {
		myProblemListView.stopRefresh();
		myProblemListView.stopLoadMore();
		myProblemListView.setRefreshTime("");
		isLoading = false;
	}

	// Pull-down refresh fetches nothing; it only closes the header indicator through onLoad.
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
			// The counter is advanced inside the delayed task, two seconds after the pull. If no
			// network is available it is rolled back at once and no request is made.
			myProblemListHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					index++;
					if (available.isNetworkAvailable(MyAnswerActivity.this)) {
						Log.v("Msg", "获取新闻公告");
						getNewsBulletin(index);
					} else {
						Toast.makeText(MyAnswerActivity.this, "当前没有可用网络", Toast.LENGTH_SHORT)
								.show();
						index--;
						onLoad();
					}
				}
			}, 2000);
		}
	}
	
	@Override
	protected void onDestroy() {
		ScreenStopManager.getScreenStopManager().popActivity(this);
		super.onDestroy();
	}

}
