/*
 * Hosts LearningRecordFragment full-screen without a title bar. It registers with
 * ScreenStopManager in onCreate and unregisters in onDestroy.
 */
package com.veldelor.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

import com.veldelor.common.ScreenStopManager;
import com.veldelor.fragment.LearningRecordFragment;

/**
 * 摇一摇（Activity形式），显示LearningRecordFragment
 */
public class ShakeAShakeActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ScreenStopManager.getScreenStopManager().pushActivity(this);
		// Adding only when there is no saved state avoids a duplicate fragment after recreation,
		// because the restored one is already attached.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, new LearningRecordFragment()).commit();
		}
	}

	@Override
	protected void onDestroy() {
		ScreenStopManager.getScreenStopManager().popActivity(this);
		super.onDestroy();
	}
}
