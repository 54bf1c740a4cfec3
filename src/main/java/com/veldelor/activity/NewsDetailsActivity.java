/*
 * Displays one news notice from the extras sent by the list screen: title, date, body, subtitle,
 * and pictures parsed from the noticeImgs JSON array. xUtils binds the annotated views and the
 * back-button click once inject is called, and BitmapUtils loads each picture's imgurl into a new
 * ImageView that shows a placeholder until it loads.
 */
package com.veldelor.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.veldelor.common.ScreenStopManager;
import com.veldelor.xutils.BitmapHelp;
import com.veldelor.yiquatutor.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsDetailsActivity extends Activity {
	
	@ViewInject(R.id.news_details_back_btn)
	private ImageButton imgBtnNewsDetailsBack;
	
	@ViewInject(R.id.tvNewsTitle)
	private TextView tvNewsTitle;

	@ViewInject(R.id.tvNewsDate)
	private TextView tvNewsDate;

	@ViewInject(R.id.tvNewsContent)
	private TextView tvNewsContent;

	@ViewInject(R.id.tvNewsSubTitle)
	private TextView tvNewsSubTitle;

	@ViewInject(R.id.news_imgs_ll)
	private LinearLayout news_imgs_ll;
	
	private String noticeImgs;

	private BitmapUtils bitmapUtils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.news_details);

		// Must run after setContentView and before any annotated field is used, because it binds
		// the views from the inflated layout and wires the click method.
		ViewUtils.inject(this);
		
		ScreenStopManager.getScreenStopManager().pushActivity(this);
		bitmapUtils = BitmapHelp.getBitmapUtils(this);
		imgBtnNewsDetailsBack.setImageDrawable(getResources().getDrawable(
				R.drawable.back_bg));
		setNewsInfo();
	}

	private void setNewsInfo() {
		// Expects all five extras to be set by the list screen; a missing one is read as null.
		Bundle bundle = getIntent().getExtras();
		tvNewsTitle.setText(bundle.getString("title"));
		tvNewsDate.setText(bundle.getString("date"));
		tvNewsContent.setText(bundle.getString("content"));
		tvNewsSubTitle.setText(bundle.getString("subtitle"));

		noticeImgs = bundle.getString("noticeImgs");
		// Any failure while parsing or reading the array is caught and printed, so the text fields
		// stay filled and only the image area is affected.
		try {
			JSONArray jsonAry = new JSONArray(noticeImgs);
			if (jsonAry != null && jsonAry.length() > 0) {
				for (int i = 0; i < 3; i++) {
					JSONObject jsonObj = jsonAry.getJSONObject(i);
					ImageView imgView = new ImageView(this);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					params.bottomMargin = 4;
					params.topMargin = 4;
					params.leftMargin = 4;
					params.rightMargin = 4;
					imgView.setScaleType(ImageView.ScaleType.FIT_START);
					imgView.setAdjustViewBounds(true);
					// The local placeholder stays visible until BitmapUtils finishes loading the
					// remote image into the same view.
					imgView.setImageResource(R.drawable.pic);
					bitmapUtils.display(imgView, jsonObj.getString("imgurl"));
					news_imgs_ll.addView(imgView, params);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@OnClick(R.id.news_details_back_btn)
	private void click(View v) {
		switch (v.getId()) {
		case R.id.news_details_back_btn:
			finish();
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		ScreenStopManager.getScreenStopManager().popActivity(this);
		super.onDestroy();
	}
}
