/*
 * Shows one teacher's profile. If the network is up, onCreate takes "teacherId" from the launching
 * intent, and a background thread records a browse and then fetches the browse count, the
 * teacher's answer records, friend list and user record. The parsed values go into the shared
 * detailsBean and brief fields. The thread then posts message 2, or -1 on a "{}" or unparsable
 * reply, to collectionTeacherHdl, which hides the loading dialog on the main thread and calls
 * setTeacherInfo to fill the views. The collect and add-friend buttons use the same
 * thread-then-handler pattern, storing the server's errmsg and posting message 1.
 */
package com.veldelor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.bean.TeacherDetailsBean;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.common.CommomJson;
import com.veldelor.common.CommonLoading;
import com.veldelor.common.JudgeNetworkIsAvailable;
import com.veldelor.uri.ChangeBitmapUtil;
import com.veldelor.utils.ChangeCircularBitmap;
import com.veldelor.yiquatutor.R;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述 ：老师详情
 */
public class TeacherDetailsActivity extends Activity{
	/**
	 * Supplies the signed-in user's id, which goes into the browse, collect and add-friend URLs.
	 */
	private UserInfoApplication application;
	@ViewInject(R.id.teacher_details_back_btn)
 	private ImageButton btnBack;

	@ViewInject(R.id.add_teacher_ib)
 	private ImageButton imgBtnAddTeacher;

	@ViewInject(R.id.teacher_head_iv)
 	private ImageView imgViewTeaHead;

	@ViewInject(R.id.browse_number_tv)
 	private TextView tvbrowseNumber;

	@ViewInject(R.id.collection_number_tv)
 	private TextView tvCollectionNumber;

	@ViewInject(R.id.date_tv)
 	private TextView tvDate;

	@ViewInject(R.id.teacher_id_tv)
 	private TextView tvTeacherId;
	
	@ViewInject(R.id.teacher_name_tv)
 	private TextView tvTeacherName;

	@ViewInject(R.id.class_subject_tv)
 	private TextView tvClassSubject;
	
	@ViewInject(R.id.main_business_tv)
 	private TextView tvMainBusiness;
		
	@ViewInject(R.id.brief_tv)
 	private TextView brief_tv;
	@ViewInject(R.id.fraction_tv)
 	private TextView tvFraction;
	
	@ViewInject(R.id.evaluation_teacher_ratingBar)
 	private RatingBar rbEvaluationTeacher;
	
	private JudgeNetworkIsAvailable available;
 
	private CommonLoading commonLoading;
	/**
	 * Written by the collect and add-friend threads before they post message 1; the handler reads
	 * it to build the toast.
	 */
	private String errMsg = "";
	/**
	 * Blocks a second collect or add-friend request while one is pending. Only message 1 or a
	 * failed network check sets it back to false.
	 */
	private boolean isLoading = false;
	/**
	 * Filled field by field on the loading thread and read by setTeacherInfo only after the thread
	 * posts its message, so the handler sees the finished values.
	 */
	private TeacherDetailsBean detailsBean = new TeacherDetailsBean();
	/**
	 * Raw "brief" text from the user record. setTeacherInfo swaps an empty or "null" value for a
	 * placeholder hint.
	 */
	private String brief;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.teacher_details_layout);
	    ViewUtils.inject(this);
	    imgBtnAddTeacher.setImageDrawable(getResources().getDrawable(R.drawable.collection_teacher));
	    btnBack.setImageDrawable(getResources().getDrawable(R.drawable.back_bg));
	    imgBtnAddTeacher.setVisibility(View.GONE);
	    application = (UserInfoApplication) getApplicationContext();
	    available = new JudgeNetworkIsAvailable();
		commonLoading = new CommonLoading();
		if (available.isNetworkAvailable(this)) {
			// Needs a "teacherId" extra; its value is turned into a string whatever type it was
			// stored as.
			getTeacherInfoById(getIntent().getExtras().get("teacherId").toString());
		} else {
			// With no network nothing is requested, and the views keep their layout defaults.
			Toast.makeText(TeacherDetailsActivity.this, "当前没有可用网络",
					Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * 根据对象的Id获取老师的信息
	 * @param teaId
	 */
	private void getTeacherInfoById(final String teaId){
		// The dialog opens here and is hidden by collectionTeacherHdl when the thread's message
		// arrives.
		commonLoading.createLoading(TeacherDetailsActivity.this, "获取信息中...");
		commonLoading.setCancelable(true);
		new Thread() {
			public void run() {

			String addBrowseUrl = new StringBuilder(
						TeacherDetailsActivity.this.getString(R.string.prefix))
						.append("userBrowse/addUserBrowse?browseUserId=")
						.append(application.getsUserId())
				.append("&beenBrowseUserId=").append(teaId).toString();
			// The reply to the browse-recording call is discarded; only the count fetched next is
			// shown.
			CommanHttpPostOrGet.doGet(addBrowseUrl);
			
			String browseNumberUrl = new StringBuilder(
						TeacherDetailsActivity.this.getString(R.string.prefix))
						.append("userBrowse/findUserBrowseNumber?beenBrowseUserId=")
				.append(teaId).toString();
				// The raw response body is later stored as the visitor number without any parsing.
				String browseNumberResult = CommanHttpPostOrGet.doGet(browseNumberUrl);
				
			String answersUrl = new StringBuilder(
						TeacherDetailsActivity.this.getString(R.string.prefix))
						.append("answer/findTeacherAnswerStudent?tid=")
				.append(teaId).toString();
				String answersResult = CommanHttpPostOrGet.doGet(answersUrl);
			 String friendsUrl = new StringBuilder(
						TeacherDetailsActivity.this.getString(R.string.prefix))
						.append("friend/findFriendByUserId?userId=")
						.append(teaId).toString();
				String friendsResult = CommanHttpPostOrGet.doGet(friendsUrl);
			 String sUrl = new StringBuilder(
						TeacherDetailsActivity.this.getString(R.string.prefix))
						.append("user/findUserById?id=")
						.append(teaId).toString();
				String result = CommanHttpPostOrGet.doGet(sUrl);
				// A "{}" reply is taken to mean no such teacher and becomes message -1.
				if("{}".equals(result)){
					Message message = new Message();
					message.what = -1;
					collectionTeacherHdl.sendMessage(message);
				}else{
					System.out.println(result);
					try {
						JSONObject teaInfo = new JSONObject(result);
						
						detailsBean.setTeacherId(teaInfo.getString("id"));
						brief=teaInfo.getString("brief");
						String userName = teaInfo.getString("uname").toString();
		  				// The name is cut at its first backslash: a uname of Wang\x1 becomes Wang.
		  				if(userName.contains("\\")){
		   					int lastPoint = userName.indexOf("\\");
		   					userName = userName.substring(0, lastPoint);
		   				}
						detailsBean.setTeacherName(userName);
						detailsBean.setInfoDescription(teaInfo.getString("evaluateInfo"));
						detailsBean.setVisitorsNumber(browseNumberResult);
						try {
							// The collection count is the length of the friend array. If the reply
							// is not a JSON array, the count falls back to "0".
							JSONArray jsonAry = new JSONArray(friendsResult);
							detailsBean.setCollectionNumber(String.valueOf(jsonAry.length()));
						} catch (Exception e) {
							   	e.printStackTrace();
							   	detailsBean.setCollectionNumber("0");
						}
						//获取老师的信誉度
						try {
							// Credit is the mean of the "score" fields. For scores 4, 5 and 3 that
							// is 12 / 3, stored as "4.0". On any parse error the credit stays
							// unset.
							JSONArray jsonAry = new JSONArray(answersResult);
							double averageScore=0.0;
							for (int i = 0; i < jsonAry.length(); i++) {
								JSONObject jsonObj = jsonAry.getJSONObject(i);
								averageScore+=Double.parseDouble(jsonObj.getString("score"));
							}
						detailsBean.setTeacherCredit(String.valueOf(averageScore/jsonAry.length()));
						} catch (Exception e) {
							   	e.printStackTrace();
						}
					if(teaInfo.getString("headUrl") != null){
						// The head image is loaded from the server prefix joined with the relative
						// headUrl.
						detailsBean.setTeacherHead(ChangeBitmapUtil.getBitmap(TeacherDetailsActivity.this.getString(R.string.prefix) + teaInfo.getString("headUrl")));
					}else{
						detailsBean.setTeacherHead(null);
					}
					// Grade and subject are joined with no separator: phase "Grade 7" and
					// curriculum "Math" give "Grade 7Math".
					StringBuffer subject = new StringBuffer();
					Map<String, String> phaseMap = CommomJson.jsonToMap(teaInfo.get("phase").toString());
					subject.append(phaseMap.get("name"));

					JSONObject jsonObject = new JSONObject(teaInfo.get("curriculum").toString());
					subject.append(jsonObject.get("name"));
					
					detailsBean.setClassSubject(subject.toString());
					Message message = new Message();
					message.what = 2;
					collectionTeacherHdl.sendMessage(message);
					} catch (JSONException e) {
						e.printStackTrace();
						// A missing key ends parsing early. Message -1 still runs setTeacherInfo
						// with whatever fields were already set.
						collectionTeacherHdl.sendEmptyMessage(-1);
					}
				}
			 }
		}.start();
	}
	
	
	/**
	 * xUtils sends taps on these three ids here, and tabOnClick branches on the id.
	 */
	@OnClick({R.id.teacher_details_back_btn, R.id.add_teacher_ib, R.id.add_friend_btn })
	private void viewOnClick(View v) {
		tabOnClick(v.getId());
	}

	private void tabOnClick(int id) {
		switch (id) {
		case R.id.teacher_details_back_btn:
			finish();
			break;
		case R.id.add_teacher_ib:
			if (!isLoading) {
				isLoading = true;
				if (available.isNetworkAvailable(this)) {
					collectionTeacher();	
				} else {
					// The flag is reset so the user can try again once the network returns.
					isLoading = false;
					Toast.makeText(TeacherDetailsActivity.this, "当前没有可用网络",
							Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case R.id.add_friend_btn:
			if (!isLoading) {
				isLoading = true;
				if (available.isNetworkAvailable(this)) {
				addFriends();
				} else {
					isLoading = false;
					Toast.makeText(TeacherDetailsActivity.this, "当前没有可用网络",
							Toast.LENGTH_SHORT).show();
				}
			}
			break;			
		default:
			break;
		}
	}
	
	/**
	 * 添加老师到我的列表
	 */
	private void collectionTeacher(){
		// Asks the server to add this teacher to the user's collection; the reply's errmsg is
		// shown through message 1.
		commonLoading.createLoading(TeacherDetailsActivity.this, "收藏中...");
		commonLoading.setCancelable(true);
			new Thread() {
				public void run() {
					Bundle bundle = TeacherDetailsActivity.this.getIntent().getExtras();
					String url = new StringBuilder(TeacherDetailsActivity.this
							.getString(R.string.prefix)).append(
							"user/collect?userId=").append(application.getsUserId()).append("&collectUserId=")
							.append(bundle.getString("teacherId")).toString();
					String result = CommanHttpPostOrGet.doGet(url);
					Message msg = new Message();
					// An empty reply posts -1, which the handler reports as "no such teacher" and
					// which leaves isLoading set.
					if ("{}".equals(result)) {
						msg.what = -1;
						collectionTeacherHdl.sendMessage(msg);
					} else {
		                Map<String, String> map = CommomJson.jsonToMap(result);
		                errMsg = map.get("errmsg");
						msg.what = 1;
						collectionTeacherHdl.sendMessage(msg);
					}
				}
	}.start();
	}
	/**
	 * 加好友
	 */  
	private void addFriends(){
		// Same flow as collectionTeacher, but against the friend/addFriend endpoint.
		commonLoading.createLoading(TeacherDetailsActivity.this, "收藏老师中...");
		commonLoading.setCancelable(true);
			new Thread() {
				public void run() {
					Bundle bundle = TeacherDetailsActivity.this
							.getIntent().getExtras();
					String url = new StringBuilder(TeacherDetailsActivity.this
							.getString(R.string.prefix)).append(
							"friend/addFriend?userId=")
							.append(application.getsUserId())
							.append("&friendId=")
							.append(bundle.getString("teacherId")).toString();

					String result = CommanHttpPostOrGet.doGet(url);
					Message msg = new Message();
					if ("{}".equals(result)) {
						msg.what = -1;
						collectionTeacherHdl.sendMessage(msg);
					} else {
		                Map<String, String> map = CommomJson.jsonToMap(result);
		                errMsg = map.get("errmsg");
						msg.what = 1;
						collectionTeacherHdl.sendMessage(msg);
					}
				}
	}.start();
	}	
	@SuppressLint("HandlerLeak")
	private Handler collectionTeacherHdl = new Handler() {
		public void handleMessage(Message msg) {
			// The dialog is hidden first, for every message code.
			commonLoading.hide();
			switch (msg.what) {
			case -1:
				setTeacherInfo();
				Toast.makeText(TeacherDetailsActivity.this, "没有该老师", Toast.LENGTH_SHORT).show();
				break;
				//收藏的方法
			case 1:
				isLoading = false;
				// One specific errmsg text is swapped for a fixed toast; any other errmsg is shown
				// as the server sent it.
				if("已经是好友".equals(errMsg)){
					Toast.makeText(TeacherDetailsActivity.this,"已经收藏过了", Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(TeacherDetailsActivity.this,errMsg, Toast.LENGTH_SHORT).show();
				}
				break;
			case 2:
				setTeacherInfo();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * 描述：设置老师信息
	 */
	private void setTeacherInfo(){
		System.out.println(detailsBean.getTeacherHead()+"-----detailsBean.getTeacherHead()-----");
		// The avatar is replaced, after cropping to a circle, only when a head bitmap was loaded.
		if(!"".equals(detailsBean.getTeacherHead()) && detailsBean.getTeacherHead() != null){
			imgViewTeaHead.setImageBitmap(ChangeCircularBitmap.changeToCircularBmp(detailsBean.getTeacherHead()));
		}
		// An empty count string is shown as "0" rather than left blank.
		if("".equals(detailsBean.getVisitorsNumber())){
			detailsBean.setVisitorsNumber("0");
		}
		tvbrowseNumber.setText(detailsBean.getVisitorsNumber() + "人浏览");
		if("".equals(detailsBean.getCollectionNumber())){
			detailsBean.setCollectionNumber("0");
		}		
			  tvCollectionNumber.setText(detailsBean.getCollectionNumber() + "人收藏");

			  tvDate.setText(detailsBean.getDate());
			  tvTeacherId.setText("ID:" + detailsBean.getTeacherId());
			  tvTeacherName.setText("姓名:" + detailsBean.getTeacherName());
			  tvClassSubject.setText("年级科目:" + detailsBean.getClassSubject());
			  if("".equals(detailsBean.getMainBusiness()) || "null".equals(detailsBean.getMainBusiness())){
				  detailsBean.setMainBusiness("无");
			  }
			  // getString returns the literal "null" for a JSON null, so both "" and "null" get
			  // the placeholder. It is set as a hint, which leaves the text empty.
			  if("".equals(brief) || "null".equals(brief)){
				  brief="无简介";
				  brief_tv.setHint(brief);
			  }else {
				  brief_tv.setText(brief);
			}
			  tvFraction.setText(detailsBean.getInfoDescription());
			  // An unset or empty credit shows zero stars; otherwise the string is parsed, so
			  // "4.0" gives four stars.
			  if("".equals(detailsBean.getTeacherCredit()) || detailsBean.getTeacherCredit() ==null){
				  rbEvaluationTeacher.setRating(Float.valueOf(0));
			  }else{
				  rbEvaluationTeacher.setRating(Float.valueOf(detailsBean.getTeacherCredit()));
			  }
	}
	
	@Override
	protected void onDestroy() {
		// Dismisses the dialog in case the activity closes while a request is still pending.
		if (commonLoading != null) {
			commonLoading.dismiss();
		}
		super.onDestroy();
	}



}
