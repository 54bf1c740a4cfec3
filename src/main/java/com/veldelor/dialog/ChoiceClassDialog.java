/*
 * Shows a list of courses in a dialog; when a row is tapped, it writes that course's name and id
 * into static fields of OnlineSearchProblemActivity and closes. The list comes from the
 * constructor, and onCreate posts a message to subjectInfoHandle, which builds the adapter from
 * it. getGradeInfo is a second path: it fetches entries over HTTP on a worker thread, appends them
 * to the same list and posts the same message, or posts -1 when the response is "{}".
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
import com.veldelor.adapter.ChoiceSubjectAdapter;
import com.veldelor.bean.CourseBean;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.common.CommonLoading;
import com.veldelor.common.JudgeNetworkIsAvailable;
import com.veldelor.yiquatutor.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 
 * @Description 选择课程弹出框
 * 
 */
public class ChoiceClassDialog extends Dialog {

	/**
	 * Built with the no-argument Handler constructor during field initialization, so messages run
	 * on the thread that constructs the dialog. It calls commonLoading.dismiss first, which does
	 * nothing when no loading dialog was created.
	 */
	@SuppressLint("HandlerLeak")
	private Handler subjectInfoHandle = new Handler(){
		public void handleMessage(android.os.Message msg) {
			commonLoading.dismiss();//取消对话框
			super.handleMessage(msg);
			switch (msg.what) {
			case -1:
				Toast.makeText(context, "当前没有可用网络", Toast.LENGTH_SHORT).show();
				break;

			case 1:
				subjectAdapter = new ChoiceSubjectAdapter(context, subjectList);
				choiceSubject.setAdapter(subjectAdapter);
				break;
			
			default:
				break;
			}
		};
	};
	
	
	private CommonLoading commonLoading;
	private Activity context;
	private ListView choiceSubject;
	private JudgeNetworkIsAvailable available;
	private List<CourseBean> subjectList;
	private ChoiceSubjectAdapter subjectAdapter;

	public ChoiceClassDialog(Activity context,List<CourseBean> subjectList) {
		super(context);
		this.context = context;
		this.subjectList = subjectList;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.choice_time_pop);
		choiceSubject = (ListView) findViewById(R.id.choice_time_lv);

		available = new JudgeNetworkIsAvailable();
		commonLoading = new CommonLoading();

		choiceSubject.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {

				// arg2 is the tapped row's position and indexes subjectList directly, which works
				// because the adapter was built from the same list.
				OnlineSearchProblemActivity.tvUserClass.setText("        "+subjectList.get(arg2).getCourseName()+":");
				//记录选择的 课程ID
				OnlineSearchProblemActivity.tvUserClassId = subjectList.get(arg2).getCourseId();
				dismiss();
			}
		});
		
		
		// Posting what=1, instead of setting the adapter here, puts list setup on the handler
		// after onCreate returns.
		Message msg = new Message();
		msg.what = 1;
		subjectInfoHandle.sendMessage(msg);
		
	}

	
	
	
	/**
	 *  获取年级信息
	 */
	private void getGradeInfo() {
		commonLoading.createLoading(context, "获取信息中...");
		Thread th = new Thread() {
			public void run() {
				String url = context.getResources().getString(R.string.prefix)+"grade/getGradeAll";
				String result = CommanHttpPostOrGet.doGet(url);
				// A body of exactly "{}" is treated as no network and leads to the -1 toast.
				if("{}".equals(result)){
					Message msg = new Message();
					msg.what = -1;
					subjectInfoHandle.sendMessage(msg);
				}else{
					try {
						JSONArray arr = new JSONArray(result);
						for (int i = 0; i < arr.length(); i++) {
							JSONObject temp = (JSONObject) arr.get(i);
							CourseBean bean = new CourseBean();
							bean.setCourseName(temp.get("name").toString());
							bean.setCourseId(temp.get("id").toString());
							subjectList.add(bean);
					    }
						Message msg = new Message();
						msg.what = 1;
						subjectInfoHandle.sendMessage(msg);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}
			}
		};
		th.start();
	}

}
