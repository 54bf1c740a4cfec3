/*
 * Shows a paged list of news bulletins and opens a detail screen for the item the user taps.
 * onCreateView sets up the list and requests page 1, and each later page is requested by
 * onLoadMore. getNewsBulletin fetches a page on a worker thread, parses it into newsList and arr,
 * then posts a message. newsHandler handles that message on the main thread, appends the page to
 * infromationList, restores the scroll position and ends the loading indicators through onLoad.
 * index is the page number to request and is moved back whenever a request fails or returns
 * nothing.
 */
package com.veldelor.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.veldelor.activity.NewsDetailsActivity;
import com.veldelor.adapter.NewsBulletinAdapter;
import com.veldelor.bean.NewsBulletinBean;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.common.CommonLoading;
import com.veldelor.common.JudgeNetworkIsAvailable;
import com.veldelor.view.NewsShowView;
import com.veldelor.xview.XListView;
import com.veldelor.yiquatutor.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InformationFragment extends Fragment implements XListView.IXListViewListener {
	private NewsShowView slideShowView;
	private XListView newsListView;
	private NewsBulletinAdapter newsBulletinAdapter;
    /**
     * Page number of the most recent request, starting at 1.
     */
    private int index = 1;
	/**
	 * The last parsed response, set on the worker thread and read by newsHandler to detect an
	 * empty page.
	 */
	private JSONArray arr;
	
	private JudgeNetworkIsAvailable available;
	/**
	 * Blocks a second load-more from being scheduled until onLoad clears it.
	 */
	private boolean isLoading = false;
	private Handler newsListHandler;
	/**
	 * Holds the hosting activity while this fragment is resumed, and is cleared in onDestroy.
	 */
	public static Activity newsBulletinActivity;
	
	private CommonLoading commonLoading;
	
	/**
	 * 新闻公告集合
	 */
	private List<NewsBulletinBean> newsList = new ArrayList<NewsBulletinBean>();
	/**
	 * Every page received so far, backing the adapter; newsList holds only the latest page.
	 */
	private List<NewsBulletinBean> infromationList = new ArrayList<NewsBulletinBean>();
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.news_bulletin, null);
		ViewUtils.inject(this,view);
        
		newsBulletinGetId(view);
		newsListHandler = new Handler();
		commonLoading = new CommonLoading();
		available = new JudgeNetworkIsAvailable();
		
		newsListView = (XListView) view.findViewById(android.R.id.list);
		newsListView.setPullLoadEnable(true);
		newsListView.setXListViewListener(this);
		
		newsBulletinAdapter = new NewsBulletinAdapter(getActivity(),infromationList);
		newsListView.setAdapter(newsBulletinAdapter);
		// Records the scroll offset so it can be restored after the adapter is refreshed with a
		// new page.
		newsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					scrollPos = newsListView.getFirstVisiblePosition();
				}
				
				View v = newsListView.getChildAt(0);
				scrollTop = (v == null) ? 0 : v.getTop();
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				
			}

		});
        
		// The loading dialog is shown only for this first request, and newsHandler dismisses it.
		if(available.isNetworkAvailable(getActivity())){
        	Log.v("Msg","获取新闻公告");
        	commonLoading.createLoading(getActivity(),"获取数据中...");
        	getNewsBulletin(index);
        }else{
        	Toast.makeText(getActivity(), "当前没有可用网络", Toast.LENGTH_SHORT).show();
        }
       
		newsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int point, long id) {
				Intent intent=new Intent(getActivity(),NewsDetailsActivity.class);
				// The click position is one greater than the matching index in infromationList, so
				// point-1 selects the bean.
				intent.putExtra("title",infromationList.get(point-1).getsTitle());
				intent.putExtra("date", infromationList.get(point-1).getsNoticeDate());
				intent.putExtra("content", infromationList.get(point-1).getsNotice());
				intent.putExtra("subtitle", infromationList.get(point-1).getSubTitle());
				intent.putExtra("noticeImgs", infromationList.get(point-1).getNoticeImgs());
				startActivity(intent);
			}
		});	
		return view;
	}
	private int scrollPos;		//ListView滚动时的最顶端的位置
	private int scrollTop;		//ListView滚动时，该项在顶端的偏移位置，比如隐藏了一半
	@Override 
	public void onResume() {
		super.onResume();
		newsBulletinActivity = getActivity();
	}
	
	/**
	 * 获取ID
	 * @param view
	 */
	private void newsBulletinGetId(View view) {
		slideShowView = (NewsShowView) view.findViewById(R.id.newBulletinSlideShowView);
	}
	
	
	/**
	 * 获取新闻公告
	 */
	private void getNewsBulletin(final int index) {
		// Marks a request in flight, so the next message received by newsHandler dismisses the
		// loading dialog.
		isLoad = true;
		new Thread() {
			@Override
			public void run() {
				// Requests pages of 10 items; for example, index 3 asks for items 21 to 30.
				final String result = CommanHttpPostOrGet.doGet(getActivity().getResources().getString(R.string.prefix)+"notice/noticeAll?pageNumber="+index+"&pageSize=10");
				// An empty JSON object is treated as a server failure and reported as message -1.
				if ("{}".equals(result)) {
					Message message = new Message();
					message.what = -1;
					newsHandler.sendMessage(message);
				} else {
					try {
						// arr and newsList are replaced here and read later on the main thread by
						// newsHandler.
						arr = new JSONArray(result);
						if (newsList != null) {
							newsList.clear();
						}
						
						for (int i = 0; i < arr.length(); i++) {
							JSONObject temp = (JSONObject) arr.get(i);

							NewsBulletinBean newsBulletinBean = new NewsBulletinBean();
							newsBulletinBean.setsId(temp.getString("id"));
							newsBulletinBean.setsTitle(temp.getString("title"));
							newsBulletinBean.setsNotice(temp.getString("notice"));
							newsBulletinBean.setsNoticeDate(temp.getString("noticeDate"));
							newsBulletinBean.setPreview(temp.getString("previewImg"));
							newsBulletinBean.setSubTitle(temp.getString("subtitle"));
							newsBulletinBean.setNoticeImgs(temp.getString("noticeImgs"));
							newsList.add(newsBulletinBean);
						}
						
						Message msg = new Message();
						msg.what = 1;
						newsHandler.sendMessage(msg);
					} catch (JSONException e) {
						e.printStackTrace();
						// A malformed response is reported the same way as a failed request.
						newsHandler.sendEmptyMessage(-1);
					}
				}
			}
		}.start();
	}

	private boolean isLoad = true;
	@SuppressLint("HandlerLeak")
	private Handler newsHandler = new Handler() {
		@SuppressLint("ShowToast")
		public void handleMessage(Message message) {
			if(isLoad){
				isLoad = false;
				commonLoading.dismiss();
			}
			// Messages that arrive after the fragment has detached are ignored, apart from
			// dismissing the dialog.
			if(getActivity()!=null){
				super.handleMessage(message);
				switch (message.what) {
				// 请求失败
				case -1:
					Toast.makeText(getActivity(),"链接服务器失败",Toast.LENGTH_SHORT).show();
					// Moves the page number back so the same page is requested again on the next
					// load-more.
					index-=1;
					onLoad();
					break;
				case 1:
					// An empty page means no more data; for example, index 4 with 0 items goes
					// back to 3, and the next load-more asks for page 4 again.
					if(arr.length()==0){
						index-=1;
						Toast.makeText(getActivity(), "已是最后一页", 2000).show();
						onLoad();
						return;
					}
					// Appends instead of replacing, so earlier pages stay in the list.
					for(int i = 0 ; i < newsList.size(); i++){
						infromationList.add(newsList.get(i));
					}
					if(newsBulletinAdapter!=null){
						newsBulletinAdapter.notifyDataSetChanged();
					}
					
					newsListView.setSelectionFromTop(scrollPos, scrollTop);
					onLoad();
					break;
				default:
					break;
				}
			}
		}
	};

	/**
	 * Ends both pull indicators and allows the next load-more.
	 */
	private void onLoad() {
		newsListView.stopRefresh();
		newsListView.stopLoadMore();
		newsListView.setRefreshTime("");
		isLoading = false;
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh only stops the indicator and fetches nothing.
		onLoad();
	}

	@Override
	public void onLoadMore() {

		if (getActivity() != null) {
			if (!isLoading) {
				isLoading = true;
				// Waits 2000 ms before incrementing index and starting the request.
				newsListHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						index+=1;
						if(available.isNetworkAvailable(getActivity())){
				        	Log.v("Msg","获取新闻公告");
				        	getNewsBulletin(index);
				        }else{
				        	Toast.makeText(getActivity(), "当前没有可用网络", Toast.LENGTH_SHORT).show();
				        	// Undoes the increment when offline, so the page number stays on the
				        	// last page that loaded.
				        	index-=1;
				        	onLoad();
				        }
					}
				}, 2000);
			}
		}
	}
	
	@Override
	public void onDestroy() {
		slideShowView.destoryBitmaps();
		newsBulletinActivity = null;
		if(commonLoading!=null){
			commonLoading.dismiss();
		}
		super.onDestroy();
	}
}
