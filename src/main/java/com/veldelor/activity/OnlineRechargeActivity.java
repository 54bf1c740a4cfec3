/*
 * Hosts RechargeFragment full-screen without a title bar, and stays registered with
 * ScreenStopManager for the activity's lifetime. price is static, so every screen in the process
 * shares it; this class never sets it.
 */
package com.veldelor.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

import com.veldelor.common.ScreenStopManager;
import com.veldelor.fragment.RechargeFragment;

/**
 * 在线充值（Activity形式），显示RechargeFragment
 */
public class OnlineRechargeActivity extends FragmentActivity {

	/** 每分钟单价（ChoiceTimeDialog读取） */
	public static double price;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ScreenStopManager.getScreenStopManager().pushActivity(this);
		// The fragment is added only on first creation. After a recreate, the fragment manager
		// restores the fragment itself, so adding it again would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, new RechargeFragment()).commit();
		}
	}

	@Override
	protected void onDestroy() {
		ScreenStopManager.getScreenStopManager().popActivity(this);
		super.onDestroy();
	}
}
