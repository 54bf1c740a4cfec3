/*
 * Builds one row per AnswerBean in a question list. Each row shows the class name, question text,
 * asker, relative post time, reply count, asker avatar and an optional question image. getView
 * inflates a new answer_item row and binds the bean at that position, loading images through the
 * BitmapUtils from BitmapHelp. Tapping the question image passes its drawn bitmap to
 * UserInfoApplication and opens TouchImageActivity. Tapping the answer button stores the bean on
 * UserInfoApplication and opens AnswerDetailsActivity with extras.
 */
package com.veldelor.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.veldelor.activity.AnswerDetailsActivity;
import com.veldelor.activity.TouchImageActivity;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.bean.AnswerBean;
import com.veldelor.utils.DateUtil;
import com.veldelor.xutils.BitmapHelp;
import com.veldelor.yiquatutor.R;

import java.util.List;

/**
 * 答疑问题
 * 
 */
public class AnswerProblemAdapter extends BaseAdapter{

	
	/**
	 * Kept by reference, not copied, so getCount and every bind read the caller's current
	 * contents.
	 */
	private List<AnswerBean> answerList;
	private Activity  activity;
	private BitmapUtils  bitmapUtils;
	private UserInfoApplication application;
	
	public AnswerProblemAdapter(Activity activity,List<AnswerBean>  answerList){
		
		this.activity = activity;
		this.answerList = answerList;
		this.bitmapUtils = BitmapHelp.getBitmapUtils(activity);
		// The cast requires the app's Application to be a UserInfoApplication; any other type
		// throws ClassCastException here.
		this.application = (UserInfoApplication)activity.getApplicationContext();
	}
	
	@Override
	public int getCount() {
		return answerList.size();
	}

	/**
	 * Returns null for every position, so callers must index answerList directly.
	 */
	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(final int point, View arg1, ViewGroup arg2) {
		// A fresh row is inflated on every call and arg1 is not reused, so each row gets its own
		// holder, which the click listeners below capture.
		View  mView = View.inflate(activity, R.layout.answer_item, null);
		final AnswerHotel answerHotel = new AnswerHotel();
		answerHotel.tvClass = (TextView) mView.findViewById(R.id.className);
		answerHotel.tvContext = (TextView) mView.findViewById(R.id.answerContext);
		answerHotel.tvUserName = (TextView) mView.findViewById(R.id.userNameTv);
		answerHotel.problem_date=(TextView) mView.findViewById(R.id.problem_date);
		answerHotel.reply_num=(TextView) mView.findViewById(R.id.reply_num);
		answerHotel.imgViewUserHead = (ImageView) mView.findViewById(R.id.userHeadImgView);
		answerHotel.btnAnswer = (ImageButton) mView.findViewById(R.id.problemAnswerImgView);
		answerHotel.imgViewProblem = (ImageView) mView.findViewById(R.id.probleImg);
		answerHotel.tvClass.setText(answerList.get(point).getClassName());
		// Text is the length of getReply() followed by 回答; for example, a length of 3 shows "3回答".
		answerHotel.reply_num.setText(answerList.get(point).getReply().length()+"回答");
		answerHotel.tvContext.setText(answerList.get(point).getProblemContext());
		answerHotel.tvUserName.setText(answerList.get(point).getAnswerUser());
		// getCreateDate must be a decimal long string, or Long.parseLong throws
		// NumberFormatException. DateUtil then turns the value into a relative label.
		long cDate=Long.parseLong(answerList.get(point).getCreateDate());
		answerHotel.problem_date.setText(DateUtil.timeToMinOrHourOrDay(cDate));

		// Enabled so that getDrawingCache in the click handler below can return the rendered
		// image.
		answerHotel.imgViewProblem.setDrawingCacheEnabled(true);
		if(answerList.get(point).getProblemUrl()!=null){
			bitmapUtils.display(answerHotel.imgViewProblem, answerList.get(point).getProblemUrl());

			answerHotel.imgViewProblem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Bitmap bitmapCache = answerHotel.imgViewProblem.getDrawingCache();
					// The bitmap goes through the application object, not the Intent, and it is
					// stored before TouchImageActivity starts.
					application.setSearchProblemOriginalBitmap(bitmapCache);
	 				Intent it = new Intent(activity, TouchImageActivity.class);  
	 				activity.startActivity(it);
				}
			});
		}else{
			// With no URL the image is cleared and set to GONE, so the row shrinks to its text.
			answerHotel.imgViewProblem.setImageBitmap(null);
			answerHotel.imgViewProblem.setVisibility(View.GONE);
		}
		
		// A null avatar URL falls back to the bundled student_head drawable.
		if(answerList.get(point).getUserHeadUrl() != null){
			bitmapUtils.display(answerHotel.imgViewUserHead, answerList.get(point).getUserHeadUrl());
		}else{
			answerHotel.imgViewUserHead.setImageResource(R.drawable.student_head);
		}
		
		answerHotel.btnAnswer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// point was captured at bind time, so the click is ignored if the list has since
				// shrunk below it.
				if(point < answerList.size()){
					// The whole bean travels through UserInfoApplication, while only the id, the
					// reply's toString text and the avatar URL go as Intent extras.
					application.setAnswerBean(answerList.get(point));
					
					Intent intent = new Intent(activity, AnswerDetailsActivity.class);
					intent.putExtra("problemId", answerList.get(point).getProblemId());
					intent.putExtra("reply", answerList.get(point).getReply().toString());
					
					intent.putExtra("userUrl", answerList.get(point).getUserHeadUrl());
					activity.startActivity(intent);
				}
			}
		});
		
		return mView;
	}
	
	/**
	 * Holds the views of one row. It is filled in getView and captured by that row's listeners.
	 */
	class AnswerHotel {
		TextView tvClass;
		TextView tvContext;
		TextView tvUserName;
		ImageView imgViewUserHead;
		ImageButton btnAnswer;
		ImageView imgViewProblem;
		TextView problem_date;
		TextView reply_num;
		
	}

}
