/*
 * Fills a list view with one row per answer entry, showing its class name, problem text and, when
 * present, its bitmap. getView reuses recycled row views by keeping their child views in a holder
 * stored as the view's tag. Tapping a row's image stores that entry in the shared application
 * object, then opens the problem details screen with the problem id and reply text as extras.
 */
package com.veldelor.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldelor.activity.ProblemDetailsActivity;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.bean.AnswerBean;
import com.veldelor.yiquatutor.R;

import java.util.List;

public class MyProblemAdapter extends BaseAdapter {
	private List<AnswerBean> answerList;
	private Activity activity;
	private UserInfoApplication application;

	public MyProblemAdapter(Activity activity, List<AnswerBean> answerList) {
		this.activity = activity;
		this.answerList = answerList;
		// The cast requires the app's Application class to be UserInfoApplication, otherwise
		// construction throws ClassCastException.
		application = (UserInfoApplication) activity.getApplicationContext();
	}

	@Override
	public int getCount() {
		// The row count follows the list passed in, which is held by reference rather than copied
		// here.
		return answerList.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(final int point, View convertView, ViewGroup parent) {
		AnswerHotel answerHotel = null;
		// A fresh row inflates the layout and caches its child views in a holder tag; a recycled
		// row reads the tag back, skipping the findViewById lookups.
		if (convertView == null) {
			convertView = LinearLayout.inflate(activity,
					R.layout.answer_list_item, null);
			answerHotel = new AnswerHotel();
			answerHotel.tvClassDate = (TextView) convertView
					.findViewById(R.id.tvClassDate);
			answerHotel.tvAnswerProblem = (TextView) convertView
					.findViewById(R.id.tvAnswerProblem);
			answerHotel.imgProblem = (ImageView) convertView
					.findViewById(R.id.imgProblem);
			convertView.setTag(answerHotel);
		} else {
			answerHotel = (AnswerHotel) convertView.getTag();
		}
		answerHotel.tvClassDate.setText(answerList.get(point).getClassName());
		answerHotel.tvAnswerProblem.setText(answerList.get(point)
				.getProblemContext());
		if (answerList.get(point).getProblemBitmap() != null) {
			answerHotel.imgProblem.setImageBitmap(answerList.get(point)
					.getProblemBitmap());
		}
		// point is final so the listener captures this row's index; rebinding a recycled row
		// replaces the listener with one for the new index.
		answerHotel.imgProblem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The entry is stored in the application before the activity starts, so the
				// details screen can read it alongside the extras.
				application.setAnswerBean(answerList.get(point));
				Intent intent = new Intent(activity,ProblemDetailsActivity.class);
				intent.putExtra("problemId", answerList.get(point).getProblemId());
				// If getReply returns null, toString throws here and the details screen is not
				// opened.
				intent.putExtra("reply", answerList.get(point).getReply().toString());
				activity.startActivity(intent);
			}
		});
		return convertView;
	}

	class AnswerHotel {
		TextView tvClassDate;
		TextView tvAnswerProblem;// 问题内容
		ImageView imgProblem;
		Button btnOnclick;
	}
}
