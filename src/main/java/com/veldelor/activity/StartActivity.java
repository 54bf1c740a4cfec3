/*
 * Loads up to five remembered username and password pairs from preferences into the static
 * autoLoginInfo list. It then starts LoadingActivity and closes itself, so this screen never stays
 * on the back stack.
 */
package com.veldelor.activity;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.veldelor.bean.AutoLoginInfo;
import com.veldelor.common.SharedPreferencesUtil;

/**
 * 启动页: 读取保存的账号, 进入登录页
 */
public class StartActivity extends Activity {

	public static List<AutoLoginInfo> autoLoginInfo = new ArrayList<AutoLoginInfo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The list is static, so it is cleared first; otherwise each relaunch would append
		// duplicates.
		autoLoginInfo.clear();
		for (int i = 0; i < 5; i++) {
			String username = SharedPreferencesUtil.getValue(this, "username" + i);
			// Slots are read in order 0 to 4, and the first empty username ends the scan. For
			// example, if username0 and username2 are set but username1 is empty, only slot 0 is
			// loaded.
			if (username.length() == 0) {
				break;
			}
			autoLoginInfo.add(new AutoLoginInfo(username, SharedPreferencesUtil.getValue(this, "password" + i)));
		}
		startActivity(new Intent(this, LoadingActivity.class));
		finish();
	}
}
