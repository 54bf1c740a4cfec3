/*
 * Lets the user submit a star rating with a written evaluation. Views are injected by xUtils into
 * the annotated fields, and the finish button checks for non-empty text and a network before
 * evaluationTeacher runs. That method shows a loading dialog and posts the user id, text and
 * rating on a background thread, then reads errmsg and errcode from the JSON reply. errMsg is
 * stored in a field and the code picks the message sent to evaluatiionHandler, which ends the
 * dialog and shows a toast.
 */
package com.veldelor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.common.CommomJson;
import com.veldelor.common.CommonLoading;
import com.veldelor.common.JudgeNetworkIsAvailable;
import com.veldelor.common.ScreenStopManager;
import com.veldelor.utils.Utils;
import com.veldelor.yiquatutor.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 评价老师的界面
 * 
 */
public class EvaluationTeacherActivity extends Activity {
	/**
	 * Filled by ViewUtils.inject from the layout id in the annotation; null until onCreate reaches
	 * that call.
	 */
	@ViewInject(R.id.he_message_et)
	private EditText etTheMessage;
	@ViewInject(R.id.evaluation_ratingBar)
	private RatingBar ratingBar;
	@ViewInject(R.id.evaluation_teacher_finish_btn)
	private Button btnEvaluationTeacherFinish;
	private CommonLoading commonLoading;
	/**
	 * Written by the worker thread before it sends a message and read by the handler for codes 0
	 * and 1.
	 */
	private String errMsg = "";
	private UserInfoApplication application;
	private JudgeNetworkIsAvailable available;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.evaluation_teacher);
		// Injection looks the ids up in the current layout, so it must follow setContentView and
		// precede any use of the annotated fields.
		ViewUtils.inject(this);
		// Registered here and removed in onDestroy, so the two calls must stay paired.
		ScreenStopManager.getScreenStopManager().pushActivity(this);
		available = new JudgeNetworkIsAvailable();
		commonLoading = new CommonLoading();
		application = (UserInfoApplication) getApplicationContext();
		btnEvaluationTeacherFinish.setOnClickListener(new EvalTchOnClickListener());
	}

	@SuppressLint("HandlerLeak")
	private Handler evaluatiionHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The dialog opened by evaluationTeacher is closed for every outcome before the toast
			// is shown.
			commonLoading.dismiss();
			super.handleMessage(msg);
			switch (msg.what) {
				// Both 0 and 1 show the text the server returned in errmsg; only -1 shows a fixed
				// connection-failure text.
				case 0:
					Toast.makeText(EvaluationTeacherActivity.this, errMsg, Toast.LENGTH_SHORT).show();
					break;
				case -1:
					Toast.makeText(EvaluationTeacherActivity.this, "连接服务器失败", Toast.LENGTH_SHORT).show();
					break;
				case 1:
					Toast.makeText(EvaluationTeacherActivity.this, errMsg, Toast.LENGTH_SHORT).show();
					break;
			}
		};
	};

	/**
	 * 提交评价
	 */
	private void evaluationTeacher() {
		commonLoading.createLoading(this, "提交评价中...");
		new Thread() {
			@SuppressLint("NewApi")
			public void run() {
				System.out.println(ratingBar.getRating() + "--------ratingBar.getAlpha()--------");
				String url = getString(R.string.prefix) + "user/evaluate";
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				// The user id comes from the application object, not from this screen.
				pairs.add(new BasicNameValuePair("id", application.getsUserId()));
				pairs.add(new BasicNameValuePair("evaluateInfo", etTheMessage.getText().toString()));
				// The rating float is sent in its string form, e.g. three and a half stars becomes
				// "3.5".
				pairs.add(new BasicNameValuePair("evaluateNum", String.valueOf(ratingBar.getRating())));
				String result = CommanHttpPostOrGet.doPost(url, pairs);
				System.out.println(result + "---result-");
				Message msg = new Message();
				// A result of exactly "{}" is treated as a failed request and skips parsing.
				if ("{}".equals(result)) {
					msg.what = -1;
					evaluatiionHandler.sendMessage(msg);
				} else {
					Map<String, String> map = CommomJson.jsonToMap(result);
					errMsg = map.get("errmsg");
					// errcode 1 becomes message 1 and any other number becomes message 0; a text
					// that is not a number makes Integer.valueOf throw on this worker thread.
					int resultCode = Integer.valueOf(map.get("errcode"));
					switch (resultCode) {
						case 1:
							msg.what = 1;
							evaluatiionHandler.sendMessage(msg);
							break;
						default:
							msg.what = 0;
							evaluatiionHandler.sendMessage(msg);
							break;
					}
				}
			}
		}.start();
	}

	/**
	 * 当输入框以外区域触摸时隐藏输入法
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Closes the soft keyboard for touches that reach the activity, which are those no view
		// consumed.
		Utils.closeSoftInput(this);
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDestroy() {
		// Ending the dialog here keeps it from outliving the activity if the screen closes during
		// a submit.
		if (commonLoading != null) {
			commonLoading.dismiss();
		}
		ScreenStopManager.getScreenStopManager().popActivity(this);
		super.onDestroy();
	}

	private class EvalTchOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.evaluation_teacher_finish_btn:
					// 输入框不为空时提交评价
					if (!etTheMessage.getText().toString().equals("")) {
						// The network check runs only after the text check, so an empty evaluation
						// is reported even when offline.
						if (available.isNetworkAvailable(EvaluationTeacherActivity.this)) {
							evaluationTeacher();
						} else {
							Toast.makeText(EvaluationTeacherActivity.this, "当前没有可用网络", Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(EvaluationTeacherActivity.this, "请添写评价内容", Toast.LENGTH_SHORT).show();
					}
					break;
				default:
					break;
			}
		}

	}

}
