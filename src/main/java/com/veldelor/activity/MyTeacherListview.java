/*
 * Shows a swipe-to-delete list of teachers in one of two modes, chosen by whether the starting
 * intent has extras. Without extras it loads the user's friend list, and deleting a row also sends
 * a delete request to the server. With extras it pages through online teachers for a phase and
 * course, ten per page, and loads the next page when the list is scrolled to its last row.
 * getMyTeacherList runs the HTTP request on a background thread, fills infoBeansList and beansList
 * from the JSON array, then posts what=1 or what=-1 to myTeacherHandler. On the main thread the
 * handler rebuilds newInfoBeansList, the adapter's list, and restores the scroll position.
 */
package com.veldelor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ImageButton;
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
import com.veldelor.common.ScreenStopManager;
import com.veldelor.swipemenulistview.SwipeMenu;
import com.veldelor.swipemenulistview.SwipeMenuCreator;
import com.veldelor.swipemenulistview.SwipeMenuItem;
import com.veldelor.swipemenulistview.SwipeMenuListView;
import com.veldelor.uri.ChangeBitmapUtil;
import com.veldelor.yiquatutor.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyTeacherListview extends Activity {
	
	/**
	 * Cast from getApplicationContext in onCreate; supplies the user id, and in friend mode the
	 * course and phase ids.
	 */
	private UserInfoApplication application; 
	@ViewInject(R.id.my_teacher_back_btn)
	private ImageButton imgBtnBack;
	@ViewInject(R.id.right_btn)
	private ImageButton btnRight;
	@ViewInject(R.id.my_teacher_title_tv)
	private TextView tvTitle;
	/**
	 * Filled from the application in friend mode or from the "phasesId"/"courseId" extras
	 * otherwise; both go into the online-teacher query string.
	 */
	private String phasesId;
	private String courseId;
	/**
	 * One-based page sent as pageNumber; raised before a load-more and lowered again when that
	 * page comes back empty or fails, so the next scroll retries the same page.
	 */
	private int page = 1;
	private String subjectPrice;
    private SwipeMenuListView mListView;
    private MyTeacherAdapter myTeacherAdapter;
    /**
     * Working list written by the background thread; after each refresh it holds the same beans in
     * the same order as newInfoBeansList, which the delete handler relies on.
     */
    private List<TeacherInfoBean> infoBeansList = new ArrayList<TeacherInfoBean>();
    /**
     * The list the adapter displays; it is only rebuilt inside myTeacherHandler on the main
     * thread.
     */
    private List<TeacherInfoBean> newInfoBeansList = new ArrayList<TeacherInfoBean>();
    /**
     * Collects beans whose onLineStatus is "2" during one parse so the handler can append them
     * after the rest.
     */
    private List<TeacherInfoBean> beansList = new ArrayList<TeacherInfoBean>();
    /**
     * Null selects friend mode; the delete, scroll and load code all branch on it.
     */
    private Bundle bundle;
    private JudgeNetworkIsAvailable available;
    private CommonLoading commonLoading;
    /**
     * Millisecond time of the last load started by onResume; starting at 0 makes the first
     * onResume always load.
     */
    private long beginLoadTime;
    /**
     * Cleared when onResume starts a load and set again by the handler, so a resume during a
     * running load does not start a second one.
     */
    private boolean isGetMyTeacherList;
    /**
     * Last parsed response, shared with the handler, which reads its length to detect an empty
     * page.
     */
    private JSONArray array ;
    private int scrollPos;     // 滑动的位置 
    private int scrollTop;    // 首个可见项的顶部偏移
    /**
     * False while a load-more is running; the scroll listener ignores all events until the handler
     * sets it back.
     */
    private boolean isRefreshing = true;
    /**
     * Passed to the adapter; true only in friend mode.
     */
    private boolean isAnswer = false;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_teacher_listview);
		ViewUtils.inject(this);
		// Registered here and popped in onDestroy.
		ScreenStopManager.getScreenStopManager().pushActivity(this);
		// Static reference to this screen, cleared in onDestroy.
		UserInfoApplication.myTeacherListview = this;
		imgBtnBack.setImageDrawable(getResources().getDrawable(R.drawable.back_bg));
		application = (UserInfoApplication) getApplicationContext();
		isGetMyTeacherList = true ;
		bundle = getIntent().getExtras();
		//bundle为空，我的老师
		if(bundle == null)
		{
			isAnswer = true;
			courseId = application.getUserCourseId();
			phasesId = application.getUserPhaseId();
			btnRight.setImageDrawable(getResources().getDrawable(R.drawable.add_teacher));
		}
		else{
			tvTitle.setText("在线老师");//找老师
			courseId = bundle.getString("courseId");
			phasesId = bundle.getString("phasesId");
			subjectPrice = bundle.getString("subjectPrice");
			btnRight.setVisibility(View.GONE);
		}
		mListView = (SwipeMenuListView) findViewById(android.R.id.list);
		// The adapter is bound to newInfoBeansList, not infoBeansList, so background parsing never
		// changes what is on screen until the handler copies it.
		myTeacherAdapter = new MyTeacherAdapter(MyTeacherListview.this, newInfoBeansList,isAnswer);
		mListView.setAdapter(myTeacherAdapter);
		available = new JudgeNetworkIsAvailable();
		commonLoading = new CommonLoading();

        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getApplicationContext());
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.rgb(249, 63, 37)));
                // set item width
                deleteItem.setWidth(dp2px(90));
                // set a icon
                deleteItem.setIcon(R.drawable.ic_delete);
                deleteItem.setTitle("删除");
                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };
        mListView.setMenuCreator(creator);

        mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final int position, SwipeMenu menu, int index) {
                switch (index) {
                    case 0:
                        // delete
                    	
                    	System.out.println(position+"--------position-----------");
                    	// Only friend mode tells the server; in online mode the row is just
                    	// removed locally.
                    	if(bundle == null)
                			{
                			//发送服务器，删除好友
		                        final TeacherInfoBean tBean = infoBeansList.get(position);
		                        System.out.println(position+"---------TeacherId----------"+infoBeansList.get(position).getTeacherId());
		               			new Thread(){
									public void run() {
										String url = getString(R.string.prefix)+"friend/deleteFriend?userId="+
												 application.getsUserId()+"&friendId="+tBean.getTeacherId();
										
										// The response is ignored, and the local removal below
										// happens whatever the server returns.
										CommanHttpPostOrGet.doGet(url);
									}
								}.start();
                			}
                    	
                        // remove(position) returns the bean taken from infoBeansList, which is
                        // then removed from newInfoBeansList by equality; this works because both
                        // lists hold the same beans at the same positions.
                        newInfoBeansList.remove(infoBeansList.remove(position));// 列表显示的是newInfoBeansList
                        myTeacherAdapter.notifyDataSetChanged();
                        break;
                }
                // false : close the menu; true : not close the menu
                return false;
            }
        });
        
        mListView.setOnScrollListener(new AbsListView.OnScrollListener(){

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if(isRefreshing){
					if (scrollState == SCROLL_STATE_IDLE) {
						// The first visible row and its top offset are saved so the handler can
						// put the list back with setSelectionFromTop after notifyDataSetChanged.
						scrollPos=mListView.getFirstVisiblePosition();
					}
					View v = mListView.getChildAt(0);
					scrollTop = (v==null)?0:v.getTop();
					
					if (scrollState == SCROLL_STATE_IDLE) {
						//判断是否滚动到底部  
						if (view.getLastVisiblePosition() == view.getCount()-1) { 
							//加载更多功能的代码
							if(infoBeansList.size()>9&&(bundle != null))
							{
								// Cleared before the request so further idle events cannot start
								// the same page twice.
								isRefreshing = false;
								page ++;
								getMyTeacherList(page);
							}
						}else{
							int LastVisitPosition = view.getFirstVisiblePosition();
						}
					}
				}
				
				
			}
        });
        
        imgBtnBack.setOnClickListener(new ShakeOnClickListener());
        btnRight.setOnClickListener(new ShakeOnClickListener());
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        long loadTime = System.currentTimeMillis();
        // Reloads page 1 only if 15 000 ms have passed since the last such load; a resume 5 s
        // after the last one does nothing.
        if(loadTime-beginLoadTime >= 15*1000){
			beginLoadTime = loadTime;
			if(available.isNetworkAvailable(this)){
				if(isGetMyTeacherList){
					isGetMyTeacherList = false ;
					page = 1;
					getMyTeacherList(page);
				}
			}else{
				Toast.makeText(this, "当前没有可用网络", Toast.LENGTH_SHORT).show();
			}
		}
    }
	
	/**请求网络数据*/
	private void getMyTeacherList(final int page)
	{
			// The loading dialog is dismissed by the handler when either result arrives.
			commonLoading.createLoading(this, "获取数据中...");
			commonLoading.setCancelable(true);
			
			 	new Thread(){
					public	void run() {
						//我的老师
						if(bundle == null)
						{
									String url = getString(R.string.prefix)+"friend/findFriendByUserId?userId="+application.getsUserId();
									String result = CommanHttpPostOrGet.doGet(url);
									Message message = new Message();
									System.out.println(result);
									// A reply of "{}" is treated like a failure and reported as
									// what=-1.
									if("{}".equals(result)){
										message.what = -1;
										myTeacherHandler.sendMessage(message);
									}else{
										try {
											array = new JSONArray(result);
											// Lists are cleared only for a non-empty reply, so an
											// empty one leaves the current rows; the handler then
											// reports that there is no more data.
											if(array.length()!=0){
												infoBeansList.clear();
												beansList.clear();
											}
											
											for(int i=0;i<array.length();i++){
													
												System.out.println(array.get(i)+"///");
												JSONObject jsonObject = new JSONObject(array.get(i).toString());
												TeacherInfoBean teacherInfoBean = new TeacherInfoBean();
												
												// Any key missing from the response makes get throw
												// JSONException; the catch turns it into what=-1,
												// and beans added before the failure stay in the
												// lists.
												JSONObject userInfoObject = new JSONObject(jsonObject.get("user").toString());
												String userName = userInfoObject.get("uname").toString();
												// The name is cut at the first backslash, e.g.
												// "Wang\\x" becomes "Wang".
												if(userName.contains("\\")){
													int lastPoint = userName.indexOf("\\");
													userName = userName.substring(0, lastPoint);
												}
												teacherInfoBean.setTeacherName(userName);
												if(!"".equals(userInfoObject.get("headUrl").toString())
														&& userInfoObject.get("headUrl").toString() != null){
													// The avatar is downloaded here on the worker thread
													// from the prefix plus the relative headUrl.
													teacherInfoBean.setTeacherHead(ChangeBitmapUtil.getBitmap((getString(R.string.prefix)+userInfoObject.get("headUrl").toString())));
												}else{
													teacherInfoBean.setTeacherHead(null);
												}
												teacherInfoBean.setTeacherId(userInfoObject.get("id").toString());
												 // JSON null prints as the text "null", so it is
												 // checked together with ""; with no phase the bean
												 // gets class "", phase "0" and price "0".
												 if(!"".equals(userInfoObject.get("curriculumPhase").toString())
												    	&& userInfoObject.get("curriculumPhase").toString() != null &&
												    	!userInfoObject.get("curriculumPhase").toString().equals("null")){
												    	Map<String, String> map = CommomJson.jsonToMap(userInfoObject.get("curriculumPhase").toString());
												    	teacherInfoBean.setTeacherClass(map.get("name"));
												    	teacherInfoBean.setPhaseId(map.get("id"));
												    	teacherInfoBean.setSubjectPrice(map.get("price"));
												    }else{
												    	teacherInfoBean.setTeacherClass("") ;
												    	teacherInfoBean.setPhaseId("0");
												    	teacherInfoBean.setSubjectPrice("0");
												    }
												 if((userInfoObject.get("curriculum").toString() != null) && 
												    		(!userInfoObject.get("curriculum").toString().equals("")&& 
												    				!userInfoObject.get("curriculum").toString().equals("null"))){
												    	// The course id comes from the nested curriculum
												    	// object's id, or "0" when there is none.
												    	teacherInfoBean.setCourseId(new JSONObject(userInfoObject.get("curriculum").toString()).get("id").toString());
												    }else{
												    	teacherInfoBean.setCourseId("0");
												    }
												 teacherInfoBean.setOnLineStart(userInfoObject.get("onLineStatus").toString());
												 // 状态为 "2" 的先放入 beansList，之后追加到列表末尾
												 if(userInfoObject.get("onLineStatus").toString().equals("2")){
													 beansList.add(teacherInfoBean);
												 }else
												infoBeansList.add(teacherInfoBean);
											}
											
											message.what = 1;
											myTeacherHandler.sendMessage(message);
										} catch (JSONException e) {
											e.printStackTrace();
											message.what = -1;
											myTeacherHandler.sendMessage(message);
										}
									}		
								}
												
									//找老师 ，请求返回执行
						else{
									String url = getString(R.string.prefix)+"user/findCourseOnLineTeacher?phaseId="+phasesId+"&courseId="
											+courseId+"&pageNumber="+page+"&pageSize=10";
									String result = CommanHttpPostOrGet.doGet(url);
									Message message = new Message();
									System.out.println(result);
									if("{}".equals(result)){
										message.what = -1;
										myTeacherHandler.sendMessage(message);
									}else{
										try {
											array = new JSONArray(result);

											if(array.length()!=0){
												if(page == 1){// 加载更多时追加在已有的老师之后
													infoBeansList.clear();
												}
												beansList.clear();
											
											}
											
											for(int i=0;i<array.length();i++){
												
												JSONObject jsonObject = new JSONObject(array.get(i).toString());
												TeacherInfoBean teacherInfoBean = new TeacherInfoBean();
												
												String userName = jsonObject.get("uname").toString();
												if(userName.contains("\\")){
													int lastPoint = userName.indexOf("\\");
													userName = userName.substring(0, lastPoint);
												}
												if(!"".equals(jsonObject.get("headUrl").toString())
														&& jsonObject.get("headUrl").toString() != null){  
													teacherInfoBean.setTeacherHead(ChangeBitmapUtil.getBitmap((getString(R.string.prefix)+jsonObject.get("headUrl").toString())));
												}else{
													teacherInfoBean.setTeacherHead(null);
												}
												teacherInfoBean.setTeacherName(userName);
												teacherInfoBean.setTeacherId(jsonObject.get("id").toString());
												 if(!"".equals(jsonObject.get("curriculumPhase").toString())
												    	&& jsonObject.get("curriculumPhase").toString() != null &&
												    	!jsonObject.get("curriculumPhase").toString().equals("null")){
												    	Map<String, String> map = CommomJson.jsonToMap(jsonObject.get("curriculumPhase").toString());
												    	teacherInfoBean.setTeacherClass(map.get("name"));
												    	teacherInfoBean.setSubjectPrice(map.get("price"));
												    }else{
												    	teacherInfoBean.setTeacherClass("") ;
												    	teacherInfoBean.setSubjectPrice("0");
												    }
												  // Online-mode beans take course and phase from this
												  // screen's query rather than from the response.
												  teacherInfoBean.setCourseId(courseId);
												  teacherInfoBean.setPhaseId(phasesId);
												  teacherInfoBean.setOnLineStart(jsonObject.get("onLineStatus").toString());
												  if(jsonObject.get("onLineStatus").toString().equals("2")){
														 beansList.add(teacherInfoBean);
												  }else
												infoBeansList.add(teacherInfoBean);
											}
											
											message.what = 1;
											myTeacherHandler.sendMessage(message);
											
										} catch (JSONException e) {
											e.printStackTrace();
											message.what = -1;
											myTeacherHandler.sendMessage(message);
										}
									}  	
								}
					}
				}.start();
	}
	
	@SuppressLint("HandlerLeak")
	private Handler myTeacherHandler = new Handler(){
	    	public void handleMessage(Message msg) {
	    		commonLoading.dismiss() ;
	    		isGetMyTeacherList = true ;
				switch(msg.what){
					case 1:
					// An empty page undoes the page++ of the load-more; e.g. a request for page 3
					// that returns [] sets page back to 2, so the next scroll asks for 3 again.
					if(array.length()==0)  
					{
						page --;
						isRefreshing = true;
						Toast.makeText(MyTeacherListview.this, "已经没有数据了", Toast.LENGTH_SHORT).show();
					}
					else{

						// Status "2" beans go after the others from the same response, e.g. page 1
						// [A(2), B] gives [B, A], and page 2 [C(2), D] then gives [B, A, D, C].
						for(int i=0;i<beansList.size();i++){
							infoBeansList.add(beansList.get(i));
						}
						
						if(newInfoBeansList != null){
							newInfoBeansList.clear();
						}
						
						// newInfoBeansList becomes a full copy of infoBeansList, so both keep the
						// same order for the delete handler.
						for(int j=0;j<infoBeansList.size();j++){
							newInfoBeansList.add(infoBeansList.get(j));
						}
						if(myTeacherAdapter!=null)
	    				myTeacherAdapter.notifyDataSetChanged();
	    				mListView.setSelectionFromTop(scrollPos, scrollTop); //滚到指定位置
	    				isRefreshing = true;
					}
					break;
					case -1:
						if(!isRefreshing){// 加载更多失败：退回页码，可再次加载
							page --;
							isRefreshing = true;
						}
						Toast.makeText(MyTeacherListview.this, "无法连接服务器", Toast.LENGTH_SHORT).show();
						break;
				}
			};
	};

    /*将dip或dp值转换为px值，保证尺寸大小不变 */
    private int dp2px(int dp) {
        // Scales by the screen density and truncates, e.g. 90 dp at density 2.0 gives 180 px.
        return (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources()
                        .getDisplayMetrics());
    }
    
    /**
     * Back closes the screen and the right button opens SearchTeacherActivity; only the
     * friend-mode button is visible.
     */
    private class ShakeOnClickListener implements View.OnClickListener{
    	@Override
    	public void onClick(View view) {
    		switch(view.getId())
    		{
    		case R.id.my_teacher_back_btn:
    			finish();
    			break;
    		case R.id.right_btn:
    			Intent intent = new Intent(MyTeacherListview.this, SearchTeacherActivity.class);
                startActivity(intent);
                break;
    		default:
    			break;
    		}
    		
    	}
    }
    
    
    @Override
    public void onBackPressed() {
    	System.out.println("********操作取消********");
    	// The confirmation dialog appears only while an answer request is pending, and
    	// super.onBackPressed is called either way.
    	if(UserInfoApplication.isRequestAnswer){
        		new AlertDialog.Builder(this)
    			.setTitle("确认取消答疑吗？").setIcon(
    			android.R.drawable.ic_dialog_info).setPositiveButton(
    			"确定", new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {
    					// Builds the command with command byte 32 from this user to the requested
    					// teacher, then sends it on the main thread, and only if a sender exists.
    					byte[] message =CommandHeader.GetMessageString((byte) 32,application.getsUserId(),
    			    			 UserInfoApplication.requestAnswerTeacherId,"");
    					if(UserInfoApplication.sendChat != null){
    						UserInfoApplication.sendChat.sendDataWrap(message);
    					}
    					UserInfoApplication.isRequestAnswer = false;
    				}
    			}).setNegativeButton("取消",
    			new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {

    				}
    			}).show();
    	}
    		super.onBackPressed();
    }
    
    // 拦截返回键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For the back key, finishes directly when no answer request is pending and returns false
        // without calling super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	if(!UserInfoApplication.isRequestAnswer){
        		finish();
        	}
        	
        	return false;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK: // 返回
		    System.out.println("********取消键********");
		    // On back-key release, asks to cancel a pending answer request.
		    cancel();
            break;
        default:
            break;
        }
        return super.onKeyUp(keyCode, event);
    }
    
    /**
     * Same confirmation as onBackPressed, but the cancel command is sent on a new thread.
     */
    private void cancel() {
    	if(UserInfoApplication.isRequestAnswer){
    		new AlertDialog.Builder(this)
			.setTitle("确认取消答疑吗？").setIcon(
			android.R.drawable.ic_dialog_info).setPositiveButton(
			"确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					new Thread(){
						public void run() {
		        			byte[] message =CommandHeader.GetMessageString((byte) 32,application.getsUserId(),
		        	    			 UserInfoApplication.requestAnswerTeacherId,"");
		        			if(UserInfoApplication.sendChat != null){
	        					UserInfoApplication.sendChat.sendDataWrap(message);
	        				}
						};
					}.start();
					// The flag is cleared right away on the main thread, without waiting for the
					// send on the worker thread.
					UserInfoApplication.isRequestAnswer = false;
				}
			}).setNegativeButton("取消",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

				}
			}).show();
	}
    }
    
    @Override
	protected void onDestroy() {
		// Clears the application's static references to this screen and its adapter so they do not
		// outlive it.
		UserInfoApplication.myTeacherAdapter = null;
		UserInfoApplication.myTeacherListview = null;
		if(commonLoading !=null){
			commonLoading.dismiss();
		}
		ScreenStopManager.getScreenStopManager().popActivity(this);
		infoBeansList.clear();
		super.onDestroy();
	}
}
