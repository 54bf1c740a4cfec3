/*
 * Shows a paged list of screen-recording entries fetched from the server, and loads more pages
 * when the user pulls up. getRecordingList fetches one page of ten on a background thread, parses
 * the JSON into RecordingBean objects and posts the page to recordingPageHandler. That handler
 * appends the page to recordingList on the UI thread, refreshes the adapter and restores the
 * scroll position. The page number index is raised before each load-more request and lowered again
 * when a request fails or returns an empty page. The static downLoadVideo either plays a video
 * already on the SD card or opens a dialog to download it.
 */
package com.veldelor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.veldelor.adapter.RecordingListAdapter;
import com.veldelor.bean.RecordingBean;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.common.CommonLoading;
import com.veldelor.common.JudgeNetworkIsAvailable;
import com.veldelor.common.ScreenStopManager;
import com.veldelor.dialog.DownLoadLuPingDialog;
import com.veldelor.utils.GetAllMp4FileUtil;
import com.veldelor.utils.URLAvailability;
import com.veldelor.xview.XListView;
import com.veldelor.yiquatutor.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordingListActivity extends ListActivity implements XListView.IXListViewListener {
	
	@ViewInject(R.id.recording_back_btn)     // 获取ImageButton控件
	private ImageButton recordingBack;
	
	private Handler recordingHandler;
	private CommonLoading commonLoading;  // 自定义动画加载
	private JudgeNetworkIsAvailable available;
	private int index = 1;   // 分页参数
	private boolean isLoading = false;     // 是否正在加载
	private XListView recordingListView;
	/**
	 * Written by the fetch thread on each request and only read there while building the page.
	 */
	private JSONArray arr;
	private List<RecordingBean> recordingList = new ArrayList<RecordingBean>();   // 录屏公告列表
	private RecordingListAdapter recordingAdapter;
	/**
	 * Stays true until the first server reply of any kind, so the loading animation is dismissed
	 * only once.
	 */
	private boolean isLoad = true;
	/**
	 * The first visible row and its pixel offset, captured by the scroll listener and re-applied
	 * after rows are added so the list keeps its place.
	 */
	private int scrollPos;
	private int scrollTop;
	
	@SuppressLint({ "HandlerLeak", "NewApi" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.recording_list_page);
		
		ViewUtils.inject(this);     // 注入要用的控件
		// Registered here and removed in onDestroy, so these two calls must stay paired.
		ScreenStopManager.getScreenStopManager().pushActivity(this);
		recordingBack.setImageDrawable((getResources().getDrawable(R.drawable.back_bg))); 
		
		recordingHandler = new Handler();
		commonLoading = new CommonLoading();
		 
		available = new JudgeNetworkIsAvailable();
		
		recordingListView = (XListView)findViewById(android.R.id.list);  // 获取列表控件
		recordingListView.setPullLoadEnable(true);
		recordingListView.setXListViewListener(this);
		recordingListView.setOnScrollListener(new AbsListView.OnScrollListener(){
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The row is recorded only when scrolling stops, but its offset is read on every
				// state change; with no child views the offset falls back to 0.
				if (scrollState == SCROLL_STATE_IDLE) {
					scrollPos = recordingListView.getFirstVisiblePosition();
				}
				View v = recordingListView.getChildAt(0);
				scrollTop = (v == null)? 0: v.getTop();						
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				
			}
		});
		
		// 判断网络是否可用
		if (available.isNetworkAvailable(this)) {
			Log.v("Msg", "获取录屏公告");
			// Only the first page is requested at start; later pages come from onLoadMore.
			getRecordingList(index);
		} else {
			Toast.makeText(RecordingListActivity.this, "当前没有可用网络", Toast.LENGTH_SHORT).show();
		}

	}
	
	
	/**
	 * 获取课程录屏列表信息
	 * @param index
	 */
	private void getRecordingList(final int index) {
		new Thread() {
			public void run() {
				// This network call blocks, which is why it runs off the UI thread; with index 3
				// it asks for pageNumber=3&pageSize=10.
				String result = CommanHttpPostOrGet.doGet(getResources().getString(R.string.prefix)
						+ "answer/findAnswerAll?pageNumber=" + index + "&pageSize=10");		
				System.out.println(result + "----result---");
				if ("{}".equals(result)) { // 请求失败
					Message msg = new Message();
					msg.what = -1;
					recordingPageHandler.sendMessage(msg);
				} else {
					try {
						arr = new JSONArray(result);
						List<RecordingBean> page = new ArrayList<RecordingBean>();   // 本页，交给界面线程加入列表
						for (int i = 0; i < arr.length(); i++) {
							JSONObject temp = (JSONObject) arr.get(i);
							RecordingBean recording = new RecordingBean();
							recording.setRecordingDate(temp.getString("beginDate"));
							recording.setRecordingUrl(temp.getString("url"));
							// suser and tuser hold nested JSON as strings, so each is parsed again
							// to read uname; a missing key throws JSONException and the whole page
							// is reported as a failure.
							recording.setStudentName(new JSONObject(temp.getString("suser")).getString("uname"));
							recording.setTeacherName(new JSONObject(temp.getString("tuser")).getString("uname"));
							page.add(recording);
						}
						Message msg = new Message();
						msg.what = 1;
						msg.obj = page;
						recordingPageHandler.sendMessage(msg);
					} catch (JSONException e) {
						e.printStackTrace();
						recordingPageHandler.sendEmptyMessage(-1);
					}
				}
			};
		}.start();
	}
	
	@SuppressLint("HandlerLeak") 
	private Handler recordingPageHandler = new Handler() {
		@SuppressLint("ShowToast")
		@Override
		public void handleMessage(Message msg) {
			// Runs on the thread that created the activity, so recordingList and the adapter are
			// only changed here and never by the fetch thread.
			if (isLoad) {
				isLoad = false;
				commonLoading.dismiss();		
			}
			super.handleMessage(msg);
			switch (msg.what) {		
			case -1:
				Toast.makeText(RecordingListActivity.this, "链接服务器失败", Toast.LENGTH_SHORT).show();		
				// Undoes the increment from onLoadMore so the same page is asked for next time; a
				// failed first load drops index from 1 to 0, and the next pull asks for page 1
				// again.
				index--;
				onLoad();
				break;
			case 1:
				List<RecordingBean> page = (List<RecordingBean>) msg.obj;
				// An empty page means the server has no more entries: if page 4 comes back empty,
				// index returns to 3 and another pull retries page 4.
				if (page.isEmpty()) {
					index--;
					Toast.makeText(RecordingListActivity.this, "已是最后一页", 2000).show();
					onLoad();
				} else {
					recordingList.addAll(page);
					// The adapter wraps this same recordingList, so later pages only need
					// notifyDataSetChanged.
					if (recordingAdapter == null) {
						recordingAdapter = new RecordingListAdapter(RecordingListActivity.this, recordingList);
						recordingListView.setAdapter(recordingAdapter);
					} else {
						recordingAdapter.notifyDataSetChanged();
					}
					recordingListView.setSelectionFromTop(scrollPos, scrollTop);
					onLoad();
				}
				break;
			}
		}
	};
	
	/**
	 *  停止刷新和加载
	 */
	private void onLoad() {
		// Called after every outcome, so the pull indicators close and isLoading is cleared for
		// the next load-more.
		recordingListView.stopRefresh();
		recordingListView.stopLoadMore();
		recordingListView.setRefreshTime("");
		isLoading = false;
	}
	
	@Override
	public void onRefresh() {
		 // A pull-down refresh reloads nothing; it only closes the indicator.
		 onLoad();
	}

	@Override
	public void onLoadMore() {
		// Further pull-ups are ignored until onLoad clears the flag, so only one page request runs
		// at a time.
		if (isLoading) {
			return;
		}
		isLoading = true;
		// The page request starts 2000 ms later, posted through recordingHandler.
		recordingHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				index++;
				if (available.isNetworkAvailable(RecordingListActivity.this)) {
					Log.v("Msg", "获取新闻公告");
					getRecordingList(index);
				} else {
					Toast.makeText(RecordingListActivity.this, "当前没有可用网络", Toast.LENGTH_SHORT).show();
					index--;
					onLoad();
				}
			}
		}, 2000);
	}
	

	
	@OnClick(R.id.recording_back_btn)
	private void onClick(View v) {
		switch (v.getId()) {
		case R.id.recording_back_btn:
			finish();
			break;
		default:
			break;
		}
	}
	
	
    /**
     * 下载视频 播放视频
     * @param context
     * @param url
     */
    public static void downLoadVideo(Activity context, String url) {
    	boolean isHaveVideo = false;  // 默认没有视频
		if (URLAvailability.isConnect(url)) {
			// For a URL ending in /b%20c.mp4, fileName is "b%20c.mp4" and the stem below is
			// "b%20c"; a name without '.' makes that substring throw.
			String fileName = url.substring(url.lastIndexOf('/') + 1);
			// 获取sd卡指定目录下的所有视频文件
	    	Vector<String> vecFile  = GetAllMp4FileUtil.GetVideoAll(Environment.getExternalStorageDirectory().getPath() + "/Atutor/DownLoad/");
	    	// 判断本地是否存在改视频文件
	    	String sVideoName = fileName.substring(0, fileName.indexOf("."));  // 取得下载视频文件的文件名去除后缀名
			// Any stored file path that contains the still-encoded stem counts as a match.
			for (int i = 0; i < vecFile.size(); i++) {
				if (vecFile.get(i).contains(sVideoName)) {  // 判断视频文件名是否相等
					isHaveVideo = true;
				}
			}
			if (isHaveVideo) {
				// 直接跳转到播放视频的界面
				Intent intent = new Intent(context, AnswerRecordingPlaybackActivity.class);
				intent.putExtra("video", "录屏");
				try {
					// The player is given the URL-decoded stem, so "b%20c" becomes "b c".
					intent.putExtra("videoName", URLDecoder.decode(sVideoName, "utf-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				context.startActivity(intent);	
			} else { // 没有下载直接下载
				// 创建文件夹
				File file = new File(Environment.getExternalStorageDirectory() + "/Atutor/DownLoad/");
				// The download folder is created before the dialog is given it to write into.
				if (!file.isDirectory()) {
					file.mkdirs(); // 创建文件夹
				}
				Dialog downloadDialod = new DownLoadLuPingDialog(context, url, file);
				downloadDialod.show();			
			}
		} else {
			Toast.makeText(context, "视频地址不正确", Toast.LENGTH_SHORT).show();
		}
	}


	@Override
	protected void onDestroy() {
		ScreenStopManager.getScreenStopManager().popActivity(this);
		super.onDestroy();
	}
	
}
