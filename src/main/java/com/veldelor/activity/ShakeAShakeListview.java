/*
 * Lists the signed-in user's saved .fyz recordings, sorted by name in descending order. onCreate
 * builds a per-user folder under external storage from the user's phone number, keeps only entries
 * ending in .fyz, sorts them and hands the bare names to ShakeAShakeAdapter. The list is built
 * once on create and is not refreshed while the screen is open.
 */
package com.veldelor.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;

import com.veldelor.adapter.ShakeAShakeAdapter;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.common.ScreenStopManager;
import com.veldelor.yiquatutor.R;

import java.io.File;
import java.util.Collections;
import java.util.Vector;

/**
 * 摇一摇之后：列出本用户本地保存的答疑录制（/Atutor/手机号/ 下的 .fyz 文件）
 */
public class ShakeAShakeListview extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.shake_a_shake_listview);
		ScreenStopManager.getScreenStopManager().pushActivity(this);
		ImageButton imgBtnBack = (ImageButton) findViewById(R.id.shake_listview_back_btn);
		imgBtnBack.setImageDrawable(getResources().getDrawable(R.drawable.back_bg));
		imgBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		UserInfoApplication application = (UserInfoApplication) getApplicationContext();
		// For a phone value of "123" this gives <external storage>/Atutor/123/. The trailing slash
		// is part of the path.
		String dir = Environment.getExternalStorageDirectory().getPath() + "/Atutor/" + application.getUserPhone() + "/";
		Vector<String> vecFile = new Vector<String>();
		String[] names = new File(dir).list();
		// File.list returns null when the folder is missing or unreadable, which here gives an
		// empty list instead of a crash.
		if (names != null) {
			for (String name : names) {
				if (name.endsWith(".fyz")) {
					vecFile.add(name);
				}
			}
		}
		// Names are sorted in reverse lexical order, for example "b.fyz" comes before "a.fyz".
		Collections.sort(vecFile, Collections.reverseOrder());
		ListView listView = (ListView) findViewById(R.id.shakeListView);
		// The adapter gets file names only, without the folder, so it must rebuild the path
		// itself.
		listView.setAdapter(new ShakeAShakeAdapter(this, vecFile));
	}

	@Override
	protected void onDestroy() {
		ScreenStopManager.getScreenStopManager().popActivity(this);
		super.onDestroy();
	}
}
