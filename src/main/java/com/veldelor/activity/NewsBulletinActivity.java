/*
 * Shows a paged list of news notices fetched from the server, ten per page, and opens a detail
 * screen for the tapped one. A background thread builds NewsBulletinBean objects from the JSON
 * response and posts them to newsHandler, which runs on the UI thread and appends them to newsList
 * behind the adapter. Pulling up to load more advances the shared page counter `index`; a failure
 * or an empty page steps it back so the same page is asked for again. The `isLoading` flag,
 * cleared in onLoad, keeps only one load-more request running at a time.
 */
package com.veldelor.activity;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.content.Intent;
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

import com.veldelor.adapter.NewsBulletinAdapter;
import com.veldelor.bean.NewsBulletinBean;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.common.CommonLoading;
import com.veldelor.common.JudgeNetworkIsAvailable;
import com.veldelor.common.ScreenStopManager;
import com.veldelor.view.NewsShowView;
import com.veldelor.xview.XListView;
import com.veldelor.yiquatutor.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsBulletinActivity extends ListActivity implements XListView.IXListViewListener {
	private ImageButton btnNewsBulletinBack;							//返回按钮
	private XListView newsListView;										//新闻公告列表
	private CommonLoading commonLoading;								//加载动画
	/**
	 * Overwritten by each background fetch and only read within that fetch.
	 */
	private JSONArray arr;												//jsonArray对象
	/**
	 * One-based page number; it always names the last page requested and kept.
	 */
	private int index=1;												//查询页码
	private Handler newsListHandler;									//刷新Handler
	private boolean isLoading = false;  								//刷新事件
	private NewsBulletinAdapter  newsBulletinAdapter;  					//新闻公告适配器
	private List<NewsBulletinBean> newsList=new ArrayList<NewsBulletinBean>();
	/**
	 * True until the first server response arrives, so the loading dialog shown in onCreate is
	 * dismissed only once.
	 */
	private boolean isLoad=true;										//是否刚进入加载	
	/**
	 * Together with scrollTop, recorded while scrolling and replayed through setSelectionFromTop
	 * after new rows are appended, so the list stays where the user left it.
	 */
	private int scrollPos;  											//listview当前id位置    
	private int scrollTop;  											//listview当前位置头 
	/**
	 * Holds the instance from onResume until onDestroy; null at any other time.
	 */
	public static NewsBulletinActivity newsBulletinActivity;					//NewsBulletinActivity对象      
	private JudgeNetworkIsAvailable available;						//判断网络是否连通
	private NewsShowView slideShowView;                                     //新闻轮播图
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.news_bulletin);
		
		// Registered here and popped in onDestroy; the two calls must stay paired.
		ScreenStopManager.getScreenStopManager().pushActivity(this);
		
		newsBulletinGetId();
		
		btnNewsBulletinBack.setImageDrawable(getResources().getDrawable(R.drawable.back_bg));
		btnNewsBulletinBack.setOnClickListener(new NewsBulleListener());
		newsListHandler=new Handler();
		commonLoading=new CommonLoading();
		available=new JudgeNetworkIsAvailable();
		newsListView=(XListView) findViewById(android.R.id.list);
		newsListView.setPullLoadEnable(true);										//当加载更多时，才请求网络        
		newsListView.setXListViewListener(this);
		newsListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    scrollPos = newsListView.getFirstVisiblePosition();
                }
                // The top offset is taken from the first child on every state change, not only
                // when idle, and is 0 when the list has no children.
                View itemView = newsListView.getChildAt(0);
                scrollTop = itemView == null ? 0 : itemView.getTop();
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
            }
        });
		// The first page is fetched only when a network is present; otherwise no dialog is shown
		// and the list stays empty until load-more.
		if (available.isNetworkAvailable(NewsBulletinActivity.this)) {
			Log.v("Msg", "获取新闻公告");
			commonLoading.createLoading(NewsBulletinActivity.this, "获取数据中...");
			getNewsBulletin(index);
		}else {
			Toast.makeText(NewsBulletinActivity.this, "当前没有可用网络", Toast.LENGTH_SHORT).show();
		}
		
		//ListView点击事件
		newsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				Intent intent=new Intent(NewsBulletinActivity.this, NewsDetailsActivity.class);
				// The clicked position is shifted down by one to index newsList, so position 1
				// opens newsList.get(0).
				intent.putExtra("title", newsList.get(arg2-1).getsTitle());
				intent.putExtra("date", newsList.get(arg2-1).getsNoticeDate());
				intent.putExtra("content", newsList.get(arg2-1).getsNotice());
				intent.putExtra("subtitle", newsList.get(arg2-1).getSubTitle());
				intent.putExtra("noticeImgs", newsList.get(arg2-1).getNoticeImgs());
				startActivity(intent);
			}
		});
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		newsBulletinActivity=NewsBulletinActivity.this;
	}
	
	/**
	 * 获取控件
	 */
	private void newsBulletinGetId() {
		btnNewsBulletinBack=(ImageButton)findViewById(R.id.news_bulletin_back_btn);
		slideShowView=(NewsShowView) findViewById(R.id.newBulletinSlideShowView);
	}
	
	
	/**
	 * 通过Url，用get方式获取数据
	 */
	private void getNewsBulletin(final int index) {
		new Thread() {
			public void run() {
				// Page size is fixed at 10, so page 3 asks for items 21 to 30.
				String url =getResources().getString(R.string.prefix)+"notice/noticeAll?pageNumber="+index+"&pageSize=10";
				String result =CommanHttpPostOrGet.doGet(url);
				// A bare "{}" body is treated like a failed connection and reported with what =
				// -1.
				if ("{}".equals(result)) {
					Message msg=new Message();
					msg.what=-1;
					newsHandler.sendMessage(msg);
				}else {
					try {
						List<NewsBulletinBean> list=new ArrayList<NewsBulletinBean>();
						arr=new JSONArray(result);
						for (int i = 0; i < arr.length(); i++) {
							JSONObject temp=(JSONObject)arr.get(i);
							NewsBulletinBean bulletinBean=new NewsBulletinBean();
							// getString throws when a key is missing, so one incomplete item makes
							// the whole page fail with what = -1.
							bulletinBean.setsId(temp.getString("id"));
							bulletinBean.setsTitle(temp.getString("title"));
							bulletinBean.setsNotice(temp.getString("notice"));
							bulletinBean.setsNoticeDate(temp.getString("noticeDate"));
							bulletinBean.setPreview(temp.getString("previewImg"));
							bulletinBean.setSubTitle(temp.getString("subtitle"));
							bulletinBean.setNoticeImgs(temp.getString("noticeImgs"));
							list.add(bulletinBean);
						}
						Message msg=new Message();
						msg.what=1;
						msg.obj=list;
						newsHandler.sendMessage(msg);
					} catch (JSONException e) {
						e.printStackTrace();
						newsHandler.sendEmptyMessage(-1);
					}
				}
			};
		}.start();
	}
	
	
	/**
	 * 消息处理
	 */
	@SuppressLint("HandlerLeak")
	private Handler newsHandler=new  Handler(){
		@SuppressLint("ShowToast")
		public void handleMessage(android.os.Message msg) {
			if (isLoad) {
				isLoad=false;
				commonLoading.dismiss();
			}
			super.handleMessage(msg);
			switch (msg.what) {
			case -1:
				Toast.makeText(NewsBulletinActivity.this, "链接服务器失败", Toast.LENGTH_SHORT).show();
				// Rolls the page back so the next load-more asks for the page that failed, for
				// example back from 3 to 2.
				index--;
				onLoad();
				break;
			case 1:
				List<NewsBulletinBean> list=(List<NewsBulletinBean>) msg.obj;
				// An empty page means no more notices; the counter is rolled back so a later pull
				// asks for the same page again.
				if (list.size()==0) {
					index--;
					Toast.makeText(NewsBulletinActivity.this, "已是最后一页", 2000).show();
					onLoad();
				}else {
					newsList.addAll(list);
					// The adapter is created on the first non-empty page and only notified
					// afterwards, because it is given newsList itself and sees the appended items.
					if (newsBulletinAdapter == null) {
						newsBulletinAdapter = new NewsBulletinAdapter(NewsBulletinActivity.this, newsList);
						newsListView.setAdapter(newsBulletinAdapter);
					} else {
						newsBulletinAdapter.notifyDataSetChanged();
					}
					newsListView.setSelectionFromTop(scrollPos,scrollTop);
					onLoad();
				}
				break;
			default:
				break;
			}
		}
	};
	
	
	
	/**
	 * 停止刷新，设置刷新时间
	 */
	private void onLoad() {
		newsListView.stopRefresh();
		newsListView.stopLoadMore();
		newsListView.setRefreshTime("");
		isLoading = false;
	}

	/**
	 * 下拉刷新
	 */
	@Override
	public void onRefresh() {
		// Pull-down only stops the indicator; loaded pages are kept and nothing is fetched again.
		onLoad();
	}

	/**
	 * 上拉加载
	 */
	@Override
	public void onLoadMore() {
		if (!isLoading) {  
			isLoading = true; 
			// The request starts two seconds after the pull, and index is advanced inside the
			// delayed task, not at pull time.
			newsListHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					index++;
					if (available.isNetworkAvailable(NewsBulletinActivity.this)) {
						Log.v("Msg", "获取新闻公告");
						getNewsBulletin(index);
					}else {
						Toast.makeText(NewsBulletinActivity.this, "当前没有可用网络", Toast.LENGTH_SHORT).show();
						// With no network, the counter is restored and onLoad called right away,
						// because no handler message will arrive.
						index--;
						onLoad();
					}
				}
			}, 2000);
		}
	}
	
	
	private class NewsBulleListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.news_bulletin_back_btn:
				finish();
				break;
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// Releases the bitmaps held by the slideshow view before the activity is unregistered.
		slideShowView.destoryBitmaps();
		ScreenStopManager.getScreenStopManager().popActivity(this);
		newsBulletinActivity=null;
		super.onDestroy();
	}
}
