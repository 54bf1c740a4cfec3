/*
 * Shows the image returned by the application object's getSearchProblemBitmap, with a back button
 * that closes the screen and a tap on the image that opens TouchImageActivity. Both buttons are
 * bound through the xUtils OnClick annotation, not through listeners set in code.
 */
package com.veldelor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.yiquatutor.R;

public class SearchResultActivity extends Activity {
	private UserInfoApplication application;
	@ViewInject(R.id.searchProlbem)
	private ImageView searchProlbem;
	@ViewInject(R.id.imgBtnSearchResultBack)
	private ImageButton imgBtnSearchResultBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search_problem_result);
		// Injection must come after setContentView, because the annotated fields stay null until
		// the layout exists, and the next lines dereference both of them.
		ViewUtils.inject(this);
		application=(UserInfoApplication) getApplicationContext();
		imgBtnSearchResultBack.setImageDrawable(this.getResources().getDrawable(R.drawable.back_bg));
		searchProlbem.setImageBitmap(application.getSearchProblemBitmap());
	}

	@OnClick({R.id.imgBtnSearchResultBack,R.id.searchProlbem})
	private void onClick(View v){
		switch (v.getId()) {
		case R.id.imgBtnSearchResultBack:
			finish();
			break;
		
		case R.id.searchProlbem:
			// The intent carries no extras, so nothing about the image is handed over here.
			Intent intent=new Intent(SearchResultActivity.this, TouchImageActivity.class);
			startActivity(intent);
		default:
			break;
		}

	}
}
