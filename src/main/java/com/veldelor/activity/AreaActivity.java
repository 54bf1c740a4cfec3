/*
 * Shows the province list from the server and returns the picked province to the calling activity.
 * onCreate sets up the views and, when a network is available, GetAddress fetches the list on a
 * background thread, filling two parallel lists of names and ids. provinceHandler then sets the
 * adapter, while failures go to theServerLinkHandler, which shows a toast and ends the loading
 * dialog. Tapping a row puts the name and id at that position into the result intent with
 * RESULT_OK and finishes.
 */
package com.veldelor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.veldelor.adapter.ChoiceAreaAdapter;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.common.CommonLoading;
import com.veldelor.common.JudgeNetworkIsAvailable;
import com.veldelor.common.ScreenStopManager;
import com.veldelor.yiquatutor.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AreaActivity extends Activity {
	private ListView areaListView;
	private ImageButton choiceAreaBack;
    private JudgeNetworkIsAvailable available;
	private CommonLoading commonLoading;
	private Handler theServerLinkHandler;
	/**
	 * Parallel lists: entry i of the names and entry i of the ids describe the same province, and
	 * the adapter shows the names, so a row position also selects the matching id.
	 */
	private List<String> provinceNameList = new ArrayList<String>();
	private List<String> provinceIdList = new ArrayList<String>();
	
	@SuppressLint({ "HandlerLeak", "NewApi" })
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.choice_area);
		// Registered with ScreenStopManager here and removed in onDestroy, so the two calls must
		// stay paired.
		ScreenStopManager.getScreenStopManager().pushActivity(this);
		available = new JudgeNetworkIsAvailable();
		commonLoading = new CommonLoading();
		areaListView = (ListView) findViewById(R.id.choice_area_listview);
		choiceAreaBack = (ImageButton) findViewById(R.id.choice_area_back_btn);
		choiceAreaBack.setImageDrawable(getResources().getDrawable(R.drawable.back_bg));
		if (available.isNetworkAvailable(AreaActivity.this)) {
			GetAddress();
		} else {
			Toast.makeText(this, "当前没有网络", Toast.LENGTH_SHORT).show();
		}
		// Message 1 here means the request or the parse failed: it shows a toast and ends the
		// loading dialog.
		theServerLinkHandler = new Handler() {

			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case 1:
					Toast.makeText(AreaActivity.this, "链接服务器超时", Toast.LENGTH_SHORT).show();
					if (commonLoading != null) {
						commonLoading.dismiss();
					}
					break;
				}
				super.handleMessage(msg);
			};
		};
		areaListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				Intent intent = new Intent();
				intent.putExtra("provinceName", provinceNameList.get(arg2));
				intent.putExtra("provinceId", provinceIdList.get(arg2));
				setResult(RESULT_OK, intent);
				// Both lists are emptied once the result intent already holds copies of the chosen
				// strings.
				provinceNameList.clear();
				provinceIdList.clear();
				AreaActivity.this.finish();
			}
		});
		
		choiceAreaBack.setOnClickListener(new AreaOnClickListener());
	}

    @Override
   	protected void onDestroy() {
       	ScreenStopManager.getScreenStopManager().popActivity(this);
   		super.onDestroy();
   	}    
	
	@SuppressLint("HandlerLeak")
	Handler provinceHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The loading dialog is hidden before the adapter is set; message 1 on this handler
			// means the lists are fully filled.
			commonLoading.hide();
			switch (msg.what) {
			case 1:
				areaListView.setAdapter(new ChoiceAreaAdapter(AreaActivity.this, provinceNameList));
				break;
			}
		}
	};

	private void GetAddress() {
		commonLoading.createLoading(AreaActivity.this, "获取数据中...");
		new Thread() {
			public void run() {
				String url = getResources().getString(R.string.prefix) + "province/getProvinceAll";
				String result = CommanHttpPostOrGet.doGet(url);
				// A result of exactly "{}" is treated as a failed request and reported through
				// theServerLinkHandler.
				if ("{}".equals(result)) {
					Message message = new Message();
					message.what = 1;
					theServerLinkHandler.sendMessage(message);
				} else {
					JSONArray arr;
					try {
						arr = new JSONArray(result);
						for (int i = 0; i < arr.length(); i++) {
							JSONObject temp = (JSONObject) arr.get(i);
							// The lists are filled on this worker thread and the adapter is only
							// created after the loop ends and the message is handled.
							provinceNameList.add(temp.getString("name"));
							provinceIdList.add(temp.getString("id"));
						}
						Message msg = new Message();
						msg.what = 1;
						provinceHandler.sendMessage(msg);
					} catch (JSONException e) {
						e.printStackTrace();
						theServerLinkHandler.sendEmptyMessage(1);
					}
				}
			};
		}.start();
	}

	/**
	 * The back button finishes without setResult, so the caller receives RESULT_CANCELED and no
	 * province.
	 */
	private class AreaOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.choice_area_back_btn:
				AreaActivity.this.finish();
				break;
			default:
				break;
			}
		}
	}

}
