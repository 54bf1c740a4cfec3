/*
 * Shows a bitmap kept on the application object in a full-window TouchImageView, with no title
 * bar.
 */
package com.veldelor.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.veldelor.application.UserInfoApplication;
import com.veldelor.view.TouchImageView;

/**
 * 描述 ：查看大图
 */
public class TouchImageActivity extends Activity {
	private UserInfoApplication application;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Has to come before setContentView, because window features cannot be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        application = (UserInfoApplication)TouchImageActivity.this.getApplicationContext();
        // When no bitmap is stored, no content view is set and the activity shows an empty window.
        if(application.getSearchProblemOriginalBitmap() != null){
            TouchImageView img = new TouchImageView(this, application.getSearchProblemOriginalBitmap());
            setContentView(img);
        }
	}

}
