/*
 * Shows a paged list of posted problems fetched from the server, filtered by a class id and a
 * course-phase id. onCreate starts a worker thread that downloads the course catalogue; on success
 * listHandler stores it in the application object and requests the current page through getInfo.
 * getInfo parses each page into AnswerBean objects on its own thread and hands them to
 * answerHandler, which appends them to answerList and refreshes the adapter. Scrolling to the end
 * triggers onLoadMore, which advances index, and the filter dialog resets index and the list.
 * Empty or failed pages step index back.
 */
package com.veldelor.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.veldelor.adapter.AnswerProblemAdapter;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.bean.AnswerBean;
import com.veldelor.bean.ClassBean;
import com.veldelor.bean.CourseBean;
import com.veldelor.bean.CoursePhase;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.common.CommonLoading;
import com.veldelor.common.JudgeNetworkIsAvailable;
import com.veldelor.common.ScreenStopManager;
import com.veldelor.dialog.ClassSubjectDialog;
import com.veldelor.listener.ClassSubjectListener;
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

public class SearchProblemActivity extends ListActivity implements XListView.IXListViewListener, View.OnClickListener{
	private XListView answerListView;// 回复列表
	/**
	 * Current page number, starting at 1; raised before each load-more request and lowered again
	 * when that page is empty or fails, so it ends on the last page that returned data.
	 */
	private int index = 1;
	/**
	 * Lets only one delayed load-more request be scheduled at a time; onLoad clears it whatever
	 * the outcome.
	 */
	private boolean isLoading = false;
	/**
	 * Backing list shared with the adapter; only changed on the main thread (appended in
	 * answerHandler, cleared in the filter listener).
	 */
	private List<AnswerBean> answerList = new ArrayList<AnswerBean>();
	/**
	 * Saved by the scroll listener and restored after a page is appended, so the list keeps its
	 * place.
	 */
	private int scrollPos, scrollTop; // 下拉刷新事吧所需参数
	private AnswerProblemAdapter answerProblemAdapter;
	private CommonLoading commonLoading;
	/**
	 * Main-thread handler used only to delay onLoadMore's request by 2000 ms.
	 */
	private Handler answerListHandler;
	@ViewInject(R.id.btnRight)
	private Button btnRight;
	@ViewInject(R.id.answerBtn)
	private ImageButton btnAnswer;// 右上角回复按钮
	/**
	 * "0" is sent as the filter until the dialog supplies a selection; phaseId goes out as the
	 * "courseId" parameter.
	 */
	private String classId="0";
	private String phaseId="0";
	private List<ClassBean> classBeans=new ArrayList<ClassBean>();
	/**
	 * Filled by the catalogue thread and published to the application in listHandler;
	 * getClassAndSubject reads it back from there.
	 */
	private List<CourseBean> courseBeans=new ArrayList<CourseBean>();
	private UserInfoApplication application;
	private JudgeNetworkIsAvailable available;
	private JSONArray arr;

	@SuppressLint("HandlerLeak")
	private Handler answerHandler=new Handler(){
		@SuppressLint("ShowToast")
		@Override
		public void handleMessage(Message msg) {
			// Dismissed for every message, success or failure, because both the startup path and
			// the filter path show the loading dialog before fetching.
			if (commonLoading != null) {
				commonLoading.dismiss();
			}
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				List<AnswerBean> list=(List<AnswerBean>) msg.obj;
				// An empty page rolls index back, so the same page is asked for again next time;
				// e.g. index 3 returns nothing, becomes 2, and the next load-more requests 3
				// again. The adapter is still created here so an empty first page leaves the list
				// with an adapter.
				if(list.size()==0){
					index-=1;
					Toast.makeText(SearchProblemActivity.this, "已是最后一页", 2000).show();
					if (answerProblemAdapter == null) {
					answerProblemAdapter = new AnswerProblemAdapter(SearchProblemActivity.this,answerList);
					answerListView.setAdapter(answerProblemAdapter);
					}else {
						answerProblemAdapter.notifyDataSetChanged();
					}
					onLoad();
				}else {
					answerList.addAll(list);
					if (answerProblemAdapter == null) {
						answerProblemAdapter = new AnswerProblemAdapter(SearchProblemActivity.this,answerList);
						answerListView.setAdapter(answerProblemAdapter);
					}else {
						answerProblemAdapter.notifyDataSetChanged();
					}
					answerListView.setSelectionFromTop(scrollPos, scrollTop);
					onLoad();
				}
				break;
			case -1:
				Toast.makeText(SearchProblemActivity.this, "链接服务器失败", Toast.LENGTH_SHORT).show();	
				// Failure also rolls the page back, so the page that failed is requested again on
				// the next load-more.
				index--;
				onLoad();
				break;	
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or the window feature request is rejected.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search_problem_main);
		// Fills the @ViewInject fields; it has to follow setContentView and precede any use of
		// btnRight or btnAnswer.
		ViewUtils.inject(this);
		// Registered here and popped in onDestroy.
		ScreenStopManager.getScreenStopManager().pushActivity(SearchProblemActivity.this);
		btnRight.setText("搜题条件");
		answerListHandler = new Handler();
		commonLoading=new CommonLoading();
		available=new JudgeNetworkIsAvailable();
		application=(UserInfoApplication) getApplicationContext();
		// The first page load waits for the catalogue: listHandler calls getInfo on the main
		// thread, which cannot happen before onCreate returns, so answerListView is already
		// assigned by then.
		getGradeAndSubjectInfo();
		answerListView= (XListView) findViewById(android.R.id.list);
		answerListView.setPullLoadEnable(true);
		answerListView.setXListViewListener(this);
		answerListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Only the idle position is saved, while the child's top offset is taken on every
				// state change; a missing child gives offset 0.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					scrollPos = answerListView.getFirstVisiblePosition();
				}
				View v = answerListView.getChildAt(0);
				scrollTop = (v == null) ? 0 : v.getTop();
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		btnRight.setOnClickListener(this);
		btnAnswer.setOnClickListener(this);
	}
	// 根据年级id和学科id拼接年级学科名称
	private String getClassAndSubject(String classId,String courseId){
		String classAndSubject="";
		for (int i = 0; i < application.getCourseBeans().size(); i++) {
			for (int j = 0; j < application.getCourseBeans().get(i).getCoursePhases().size(); j++) {
				if((application.getCourseBeans().get(i).getCourseId()).equals(classId)){
					if((application.getCourseBeans().get(i).getCoursePhases().get(j).getId()).equals(courseId)){
						classAndSubject=application.getCourseBeans().get(i).getCourseName()+application.getCourseBeans().get(i).getCoursePhases().get(j).getName();
					}
				}
			}
		}
		return classAndSubject;
	}
	// 获取回复列表信息
	private void getInfo(final int index) {
		new Thread() {
			@Override
			public void run() {
				String prefix=getString(R.string.prefix);
				String url= prefix+"problem/findProblem";
				final String state="0";
				final String reward="0";
				final String degree="0";
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("page", String.valueOf(index)));
				params.add(new BasicNameValuePair("pageSize","5"));
				params.add(new BasicNameValuePair("classId", classId));
				params.add(new BasicNameValuePair("courseId", phaseId));
				params.add(new BasicNameValuePair("state", state));
				params.add(new BasicNameValuePair("reward", reward));
				params.add(new BasicNameValuePair("degree", degree));

				String result = CommanHttpPostOrGet.doPost(url,params);
				// A "{}" response is treated as a failed request.
				if("{}".equals(result)){
					Message message = new Message();
					message.what = -1;
					answerHandler.sendMessage(message);
				}else{
					try {
						List<AnswerBean> list=new ArrayList<AnswerBean>();
						arr = new JSONArray(result);
						for (int i = 0; i < arr.length(); i++) {
							JSONObject temp = (JSONObject) arr.get(i);
							AnswerBean answerBean =new AnswerBean();
							answerBean.setGrade(temp.getString("grade"));
							answerBean.setCreateDate(temp.getString("createDate"));
							answerBean.setReply(temp.getJSONArray("problemReplys"));
							// Relies on listHandler having stored the catalogue in the application
							// before the first getInfo call; otherwise the name is "".
							answerBean.setClassName(getClassAndSubject(temp.get("classId").toString(), temp.get("courseId").toString()));
							//设置问题图片Bitmap
							answerBean.setProblemId(temp.get("id").toString());
							// problemImg is used as a full image URL, while headUrl below is
							// relative and gets the server prefix.
							if(!(temp.get("problemImg").toString()).equals("") && temp.get("problemImg").toString()!=null){
								Bitmap problemImgBitmap=ChangeBitmapUtil.getBitmap(temp.get("problemImg").toString());
								answerBean.setProblemBitmap(problemImgBitmap);
							}else {
								answerBean.setProblemBitmap(null);
							}
							//设置问题描述字符串
							answerBean.setProblemContext(temp.get("describe").toString());
							//设置问题提问用户头像及用户名
							JSONObject jsonObject=new JSONObject(temp.get("user").toString());
							//用户名
							answerBean.setAnswerUser(jsonObject.get("uname").toString());
							//用户头像
							if(!(jsonObject.get("headUrl").toString()).equals("") && jsonObject.get("headUrl").toString()!=null){
								String urlString=getString(R.string.prefix)+jsonObject.get("headUrl").toString();
								Bitmap userHeadBitmap=ChangeBitmapUtil.getBitmap(urlString);
								answerBean.setUserHeadBitmap(userHeadBitmap);
							}else {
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
						// Parse errors take the same path as connection failures, so the page
						// number is rolled back.
						answerHandler.sendEmptyMessage(-1);
					}
				}
			}
		}.start();
	}
	// 停止下拉刷新 加载更多数据 重置上拉加载
	private void onLoad() {
		answerListView.stopRefresh();
		answerListView.stopLoadMore();
		answerListView.setRefreshTime("");
		isLoading = false;
	}
	//重写onRefresh方法
	@Override
	public void onRefresh() {
		onLoad();
	}

	@Override
	public void onLoadMore() {
		if (!isLoading) {
			isLoading = true;
			answerListHandler.postDelayed(new Runnable() {
				public void run() {
					SearchProblemActivity.this.index++;
					if(available.isNetworkAvailable(SearchProblemActivity.this)){
						Log.v("Msg", "获取新闻公告");
						getInfo(index);
					}else {
						Toast.makeText(SearchProblemActivity.this, "当前没有可用网络", Toast.LENGTH_SHORT).show();
						index--;
						onLoad();
					}
				}
			}, 2000);
		}
	}
	@SuppressLint("HandlerLeak")
	private Handler listHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				application.setCourseBeans(courseBeans);
				getInfo(index);
				break;
			case -1:
				Toast.makeText(SearchProblemActivity.this, "无法连接服务器", Toast.LENGTH_SHORT).show();		
				break;	
			default:
				break;
			}
		}
	};


	/**
	 * Shows a cancelable loading dialog, which answerHandler dismisses once the first page
	 * arrives. It then fetches all courses, each with a "phases" array of id/name pairs, on a
	 * worker thread.
	 */
	private void getGradeAndSubjectInfo(){
		commonLoading.createLoading(this, "获取信息中...");
		commonLoading.setCancelable(true);
		new Thread(){
			@Override
			public void run() {
				try {
					String url=getString(R.string.prefix);
					//获取年级或学科
					String subjectResult = CommanHttpPostOrGet.doGet(url+"course/courseAll");
					if ("{}".equals(subjectResult)) {
						Message message=new Message();
						message.what=-1;
						listHandler.sendMessage(message);
					}else{
						JSONArray array=new JSONArray(subjectResult);
						for (int i = 0; i < array.length(); i++) {
							JSONObject object=new JSONObject(array.get(i).toString());
							CourseBean courseBean=new CourseBean();
							courseBean.setCourseName(object.get("name").toString());
							courseBean.setCourseId(object.get("id").toString());
							List<CoursePhase> coursePhases = new ArrayList<CoursePhase>();
							JSONArray jsonAry=object.getJSONArray("phases");
							for (int j = 0; j < jsonAry.length(); j++) {
								JSONObject jsonObj=jsonAry.getJSONObject(j);
								CoursePhase coursePhase=new CoursePhase();
								coursePhase.setName(jsonObj.get("name").toString());
								coursePhase.setId(jsonObj.get("id").toString());
								coursePhases.add(coursePhase);
							}
							courseBean.setCoursePhases(coursePhases);
							courseBeans.add(courseBean);
						}

					}
					Message message=new Message();
					message.what=1;
					listHandler.sendMessage(message);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnRight:
			// Opens the filter dialog at the top of the screen, 75 px down and as wide as the
			// display; its selection comes back through listener.
			Dialog dialog=new ClassSubjectDialog(SearchProblemActivity.this, listener);
			Window dialogWindow = dialog.getWindow();
			WindowManager.LayoutParams lp = dialogWindow.getAttributes();
			lp.y=75;
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			lp.width = dm.widthPixels;
			dialogWindow.setAttributes(lp);
			dialogWindow.setGravity(Gravity.TOP);
			dialog.show();
			break;
		case R.id.answerBtn:
			Intent intent=new Intent(SearchProblemActivity.this, OnlineSearchProblemActivity.class);
			startActivity(intent);
		default:
			break;
		}

	}
	/**
	 * A new filter starts paging over: index back to 1 and the list emptied before the fetch, so
	 * answerHandler appends only results for the new filter to the existing adapter.
	 */
	private ClassSubjectListener listener=new ClassSubjectListener() {

		@Override
		public void refreshActivity(String classid,String courseid) {
			classId=classid;
			phaseId=courseid;
			index=1;
			answerList.clear();
			if(commonLoading==null){
				commonLoading=new CommonLoading();
			}
			commonLoading.createLoading(SearchProblemActivity.this, "获取信息中...");
			commonLoading.setCancelable(true);
			getInfo(index);
		}
	};

	@Override
	protected void onDestroy() {
		// Removed from ScreenStopManager before the activity finishes tearing down.
		ScreenStopManager.getScreenStopManager().popActivity(SearchProblemActivity.this);
		super.onDestroy();
	}

}
