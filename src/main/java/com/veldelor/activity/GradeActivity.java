/*
 * Fetches school phases with their grades and shows them in an expandable list, then returns the
 * tapped grade to the caller. onCreate registers the activity with ScreenStopManager, binds the
 * views and, when a network is available, starts a worker thread that GETs grade/getGradeAll. The
 * thread fills four parallel lists and posts to gradeHandler, which builds a ChoiceGradeAdapter
 * and expands every group. A "{}" body or a JSON error goes to theServerLinkHandler, which shows a
 * timeout toast. Tapping a child puts className, classId and phaseId into the result with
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
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.Toast;

import com.veldelor.adapter.ChoiceGradeAdapter;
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

public class GradeActivity extends Activity {

	private ImageButton choiceGradeBackBtn;

	private JudgeNetworkIsAvailable available;
	private ChoiceGradeAdapter adapter;
	private ExpandableListView expandableListView;

	/**
	 * Parallel lists: index i of groupList and groupIdList matches itemList.get(i) and
	 * itemIdList.get(i), whose inner indices pair grade names with ids. They are filled on the
	 * worker thread and handed to the adapter in gradeHandler.
	 */
	private List<String> groupList;
	private List<String> groupIdList;
	private List<List<String>> itemList;
	private List<List<String>> itemIdList;

	private Handler theServerLinkHandler;
	private CommonLoading commonLoading;

	@Override
	@SuppressLint({ "HandlerLeak", "NewApi" })
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.choice_grade);
		// Paired with popActivity in onDestroy.
		ScreenStopManager.getScreenStopManager().pushActivity(this);

		commonLoading = new CommonLoading();
		available = new JudgeNetworkIsAvailable();
		groupList = new ArrayList<String>();
		groupIdList = new ArrayList<String>();
		itemList = new ArrayList<List<String>>();
		itemIdList = new ArrayList<List<String>>();

		// Must run before the setImageDrawable call and the listeners below, because it assigns
		// the views they use.
		ChoiceGradeGetId();
		choiceGradeBackBtn.setImageDrawable(getResources().getDrawable(
				R.drawable.back_bg));
		if (available.isNetworkAvailable(this)) {
			gradeGetInfo();
		} else {
			Toast.makeText(this, "当前没有网络", Toast.LENGTH_SHORT).show();
		}

		this.theServerLinkHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					commonLoading.dismiss();
					Toast.makeText(GradeActivity.this, "链接服务器超时",
							Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};

		expandableListView
				.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

					@Override
					public boolean onChildClick(ExpandableListView parent,
							View v, int groupPosition, int childPosition,
							long id) {
						String className = adapter.getChild(groupPosition,
								childPosition).toString();
						// The adapter returns the ids as longs, and String.valueOf turns them into
						// the string extras the caller receives.
						String classId = String.valueOf(adapter.getChildId(
								groupPosition, childPosition));
						String phaseId = String.valueOf(adapter
								.getGroupId(groupPosition));
						Intent intent = new Intent();
						intent.putExtra("className", className);
						intent.putExtra("classId", classId);
						intent.putExtra("phaseId", phaseId);
						setResult(RESULT_OK, intent);
						finish();
						return false;
					}
				});
		choiceGradeBackBtn.setOnClickListener(new ChoiceGradeClick());
	}

	private void ChoiceGradeGetId() {
		choiceGradeBackBtn = (ImageButton) findViewById(R.id.choice_grade_back_btn);
		expandableListView = (ExpandableListView) findViewById(R.id.choice_grade_expendlist);
	}

	private void gradeGetInfo() {
		commonLoading.createLoading(this, "获取信息中...");
		new Thread() {
			public void run() {
				String result = CommanHttpPostOrGet
						.doGet(GradeActivity.this.getResources().getString(
								R.string.prefix)
								+ "grade/getGradeAll");
				// A body of exactly "{}" counts as a failed connection.
				if ("{}".equals(result)) {
					Message message = new Message();
					message.what = 1;
					theServerLinkHandler.sendMessage(message);
				} else {
					try {
						// Expects an array of phases, each with name, id and a grades array of
						// name and id objects;
						// [{"name":"P","id":"1","grades":[{"name":"G1","id":"11"}]}] gives
						// groupList ["P"] and itemList [["G1"]].
						JSONArray arr = new JSONArray(result);
						for (int i = 0; i < arr.length(); i++) {
							JSONObject temp = (JSONObject) arr.get(i);
							groupList.add(temp.get("name").toString());
							groupIdList.add(temp.get("id").toString());
							// The inner lists are added before the inner loop so that
							// itemList.get(i) exists when the grades are appended.
							itemList.add(new ArrayList<String>());
							itemIdList.add(new ArrayList<String>());
							JSONArray grade = (JSONArray) temp.get("grades");
							for (int j = 0; j < grade.length(); j++) {
								JSONObject grades = (JSONObject) grade.get(j);
								itemList.get(i).add(
										grades.get("name").toString());
								itemIdList.get(i).add(
										grades.get("id").toString());
							}
						}
						Message msg = new Message();
						msg.what = 1;
						gradeHandler.sendMessage(msg);
						return;
					} catch (JSONException e) {
						e.printStackTrace();
						// A parse error takes the same timeout-toast path; the lists may already
						// hold the entries parsed before the error.
						theServerLinkHandler.sendEmptyMessage(1);
					}
				}
			}
		}.start();
	}

	@SuppressLint("HandlerLeak")
	Handler gradeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			commonLoading.dismiss();
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				// Removes the default expand arrow from the group rows.
				expandableListView.setGroupIndicator(null);
				adapter = new ChoiceGradeAdapter(GradeActivity.this, groupList,
						groupIdList, itemList, itemIdList);
				expandableListView.setAdapter(adapter);
				// Read once before the loop; with every group still collapsed, the count equals
				// the number of groups, so each group is expanded exactly once.
				int groupCount = expandableListView.getCount();
				for (int i = 0; i < groupCount; i++) {
					expandableListView.expandGroup(i);
				}
				break;
			}
		}
	};

	private class ChoiceGradeClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.choice_grade_back_btn:
				GradeActivity.this.finish();
				break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		ScreenStopManager.getScreenStopManager().popActivity(this);
		super.onDestroy();
	}
}
