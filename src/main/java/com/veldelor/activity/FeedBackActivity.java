/*
 * Lets a user send written feedback to the server. A click on the submit button checks that some
 * text was entered and that a network is available, then starts a worker thread. That thread posts
 * the text, the current time and the user id, and reads the JSON reply. It turns the reply into a
 * Message code for feedBackHandler, which runs on the main thread, shows a toast and closes the
 * screen on success. The worker writes errMsg before sending the message, and the handler reads it
 * in its default case.
 */
package com.veldelor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.common.CommomJson;
import com.veldelor.common.CommonLoading;
import com.veldelor.common.JudgeNetworkIsAvailable;
import com.veldelor.common.ScreenStopManager;
import com.veldelor.yiquatutor.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;


public class FeedBackActivity extends Activity {

	@ViewInject(R.id.feedback_content_edtTxt)
	private EditText edtFeedbackContent;
	@ViewInject(R.id.feed_back_btn)
	private ImageButton imgBtnBack;

	private JudgeNetworkIsAvailable available;
	private CommonLoading commonLoading;
	private UserInfoApplication application;

	/**
	 * Set by the worker thread only when the server returns a parsed reply; the handler shows it
	 * for any reply code other than 1 or -1.
	 */
	private String errMsg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.menu_feedback);
		ViewUtils.inject(this);
		// Registers this screen with the shared stack; onDestroy pops it, so the two calls must
		// stay paired.
		ScreenStopManager.getScreenStopManager().pushActivity(this);
		imgBtnBack.setImageDrawable(getResources()
				.getDrawable(R.drawable.back_bg));
		available = new JudgeNetworkIsAvailable();
		commonLoading = new CommonLoading();
		// The cast requires the manifest's application class to be UserInfoApplication, which
		// supplies the user id sent with the feedback.
		application = (UserInfoApplication) getApplicationContext();
	}

	@OnClick({ R.id.feed_back_btn, R.id.feedback_submit_btn })
	private void onclick(View view) {
		switch (view.getId()) {
		case R.id.feed_back_btn:
			finish();
			break;
		case R.id.feedback_submit_btn:
			// Only an exactly empty string is rejected; text made of spaces is still submitted.
			if ("".equals(edtFeedbackContent.getText().toString())) {
				Toast.makeText(this, "请填写您的意见内容", Toast.LENGTH_SHORT).show();
				break;
			} else {
				if (available.isNetworkAvailable(this)) {
					submitFeedBack();
				} else {
					Toast.makeText(this, "当前没有可用网络", Toast.LENGTH_SHORT)
							.show();
				}
				break;
			}

		}
	}

	private void submitFeedBack() {
		new Thread() {
			@SuppressLint("SimpleDateFormat")
			@Override
			public void run() {
				SimpleDateFormat df = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				System.out.println(df.format(new Date()));

				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("feedbackContent",
						edtFeedbackContent.getText().toString()));
				params.add(new BasicNameValuePair("feedbackDate", df
						.format(new Date())));
				params.add(new BasicNameValuePair("uid", application
						.getsUserId()));
				// The URL is the string resource prefix followed by "feedback/addFeedback"; this
				// blocking call is why the work runs off the main thread.
				String result = CommanHttpPostOrGet.doPost(FeedBackActivity.this
						.getResources().getString(R.string.prefix)
						+ "feedback/addFeedback", params);
				// A reply of exactly "{}" is treated as a failed connection and reported as code
				// -1.
				if ("{}".equals(result)) {
					Message msg = new Message();
					msg.what = -1;
					feedBackHandler.sendMessage(msg);
				} else {
					System.out.println(result);

					Map<String, String> map = CommomJson.jsonToMap(result);
					errMsg = map.get("errmsg").toString();
					// An errcode of 1 becomes message code 1 (success); any other value leaves
					// msg.what at its default 0, so the handler shows the server's errmsg.
					int errcode = Integer.valueOf(map.get("errcode").toString());
					Message msg = new Message();
					switch (errcode) {
					case 1:
						msg.what = 1;
						feedBackHandler.sendMessage(msg);
						break;
					default:
						feedBackHandler.sendMessage(msg);
						break;
					}
				}
			}
		}.start();
	}

	@SuppressLint("HandlerLeak")
	Handler feedBackHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The loading indicator is dismissed before the switch, so it is dismissed for every
			// outcome.
			commonLoading.dismiss();
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				Toast.makeText(FeedBackActivity.this, "反馈成功",
						Toast.LENGTH_SHORT).show();
				finish();
				break;
			case -1:
				Toast.makeText(FeedBackActivity.this, "链接服务器失败",
						Toast.LENGTH_SHORT).show();
				break;
			default:
				Toast.makeText(FeedBackActivity.this, errMsg,
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		ScreenStopManager.getScreenStopManager().popActivity(this);
		super.onDestroy();
	}
}
