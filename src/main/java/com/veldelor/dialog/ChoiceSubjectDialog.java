/*
 * Lets the user pick a phase of the course already chosen on the search screen, and writes the
 * choice back into static fields of OnlineSearchProblemActivity. onCreate finds that course's
 * phases in the list passed to the constructor and fills the ListView by sending message 1 to
 * subjectInfoHandle. getSubject is a separate path: it loads courses on a background thread and
 * reports back through the same handler.
 */
package com.veldelor.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.veldelor.activity.OnlineSearchProblemActivity;
import com.veldelor.adapter.ChoiceAdapter;
import com.veldelor.bean.CourseBean;
import com.veldelor.bean.CoursePhase;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.common.CommonLoading;
import com.veldelor.common.JudgeNetworkIsAvailable;
import com.veldelor.yiquatutor.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//课程的dialog
public class ChoiceSubjectDialog extends Dialog {

	private Activity context;
	private List<CourseBean> subjectList;
	private ListView choiceSubject;
	private ChoiceAdapter subjectAdapter;
	private JudgeNetworkIsAvailable available;
	private CommonLoading commonLoading;
	/**
	 * Phases of the matching course. The adapter and the click handler both read this list, so a
	 * row position is also an index into it.
	 */
	private List<CoursePhase> coursePhases;
	
	public ChoiceSubjectDialog(Activity context,List<CourseBean> list) {
		super(context);
		this.context = context;
		this.subjectList = list;
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.choice_time_pop);
		choiceSubject = (ListView) findViewById(R.id.choice_time_lv);
		
		available = new JudgeNetworkIsAvailable();
		commonLoading = new CommonLoading();
		
		// Linear search on course id. It stops at the first match. If no id matches, coursePhases
		// stays null.
		for (int i = 0; i < subjectList.size(); i++) {
			if(OnlineSearchProblemActivity.tvUserClassId.equals(subjectList.get(i).getCourseId())){
				coursePhases = subjectList.get(i).getCoursePhases();
				break;
			}
		}
		
		
		choiceSubject.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The write-back runs only when the activity's tvUserClass is set. The dialog
				// closes on every click either way.
				if(OnlineSearchProblemActivity.tvUserClass != null){
					CoursePhase subjectBean = coursePhases.get(position);
					// The leading spaces and trailing colon are part of the label shown in the
					// activity. The phase id is stored next to it for later use.
					OnlineSearchProblemActivity.tvUserSubject.setText("        "+subjectBean.getName()+":");
					OnlineSearchProblemActivity.tvUserSubjectId = subjectBean.getId();
				}
				dismiss();
			}
		});
		
		// The adapter is not built here. The message is handled on the thread that created the
		// handler, after onCreate returns.
		Message msg = new Message();
		msg.what = 1;
		subjectInfoHandle.sendMessage(msg);
	}
	
	
	/**
	 * Shows a loading indicator, then GETs "course/courseAll" under the prefix string resource on
	 * a new thread. Each array element's "name" and "id" are appended to subjectList as a
	 * CourseBean. All results return through subjectInfoHandle as message -1 or 1.
	 */
	private void getSubject() {
		commonLoading.createLoading(context, "获取信息中...");
		new Thread(){
			public void run() {
				String prefix = context.getString(R.string.prefix);
				String json = CommanHttpPostOrGet.doGet(prefix + "course/courseAll");
				System.out.println(json);
				// A response of exactly "{}" is reported as message -1, which the handler shows as
				// a no-network toast.
				if("{}".equals(json)){
					Message msg = new Message();
					msg.what = -1;
					subjectInfoHandle.sendMessage(msg);
				}else{
					try {
						JSONArray array = new JSONArray(json);
						for (int i = 0; i < array.length(); i++) {
							JSONObject object = new JSONObject(array.get(i).toString());
							CourseBean subjectBean = new CourseBean();
							subjectBean.setCourseName(object.get("name").toString());
							subjectBean.setCourseId(object.get("id").toString());
							subjectList.add(subjectBean);
						}
						Message msg = new Message();
						msg.what = 1;
						subjectInfoHandle.sendMessage(msg);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			};
		}.start();
	}

	
	@SuppressLint("HandlerLeak")
	private Handler subjectInfoHandle = new Handler(){
		// Every message first dismisses the loading indicator. Case 1 rebuilds the adapter from
		// coursePhases. It does not use subjectList.
		public void handleMessage(android.os.Message msg) {
			commonLoading.dismiss();
			super.handleMessage(msg);
			switch(msg.what){
			case -1:
				Toast.makeText(context, "当前没有可用网络", Toast.LENGTH_SHORT).show();
				break;
			case 1:
				subjectAdapter = new ChoiceAdapter(context, coursePhases);
				choiceSubject.setAdapter(subjectAdapter);
				break;
			}
		};
	};

}
