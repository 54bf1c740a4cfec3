/*
 * Lets the signed-in user change their password. onclick runs isLegal, checks the network, then
 * calls updatePassWord, which posts the user id, the stored old password and the new one on a
 * background thread. The reply's errcode picks the message sent to uploadPsWdHandler. errcode 1
 * closes every activity tracked by ScreenStopManager except LoadingActivity; this activity joins
 * that stack in onCreate and leaves it in onDestroy.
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
import com.veldelor.utils.Utils;
import com.veldelor.yiquatutor.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 描述 ：修改密码
 */
public class UploadPassWordActivity extends Activity {
	@ViewInject(R.id.upload_pswd_back_btn)
	private ImageButton imgBtnUploadPswd;
	@ViewInject(R.id.edtOldPassWord)
	private EditText edtOldPassWord;
	@ViewInject(R.id.edtNewPassWord)
	private EditText edtNewPassWord;
	@ViewInject(R.id.edtQueryNewPassWord)
	private EditText edtQueryNewPassWord;

	private UserInfoApplication application;
	private CommonLoading commonLoading;
	private JudgeNetworkIsAvailable available;
	/**
	 * Set from the reply's errmsg on the worker thread before the message is posted, then shown by
	 * the handler.
	 */
	private String errMsg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.update_password);
		ViewUtils.inject(this);
		// Registered so that popAllActivityExceptOne can close this screen after a successful
		// change.
		ScreenStopManager.getScreenStopManager().pushActivity(this);
		application = (UserInfoApplication)getApplicationContext();
		available = new JudgeNetworkIsAvailable();
		commonLoading = new CommonLoading(); 
		imgBtnUploadPswd.setImageDrawable(getResources().getDrawable(R.drawable.back_bg));
	}

	@OnClick({R.id.upload_pswd_back_btn,R.id.register_next_btn})
	private void onclick(View v){
		switch (v.getId()) {
		case R.id.register_next_btn:
			if(isLegal()){
				if (available.isNetworkAvailable(this)) {
					updatePassWord();	
				} else {
					Toast.makeText(UploadPassWordActivity.this, "当前没有可用网络", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case R.id.upload_pswd_back_btn:
			finish();
			break;
		default:
			break;
		}
	}
	//判断输入的信息是否合法
	private boolean isLegal(){
		// Checks run in order and only the first failure is toasted: with the old field empty, no
		// other message appears.
		boolean isLegal = false;
		if("".equals(edtOldPassWord.getText().toString())){
			Toast.makeText(UploadPassWordActivity.this, "原密码不能为空", Toast.LENGTH_SHORT).show();
		}else if("".equals(edtNewPassWord.getText().toString())){
			Toast.makeText(UploadPassWordActivity.this, "新密码不能为空", Toast.LENGTH_SHORT).show();
		}else if(!edtNewPassWord.getText().toString().equals(edtQueryNewPassWord.getText().toString())){
			Toast.makeText(UploadPassWordActivity.this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
		}else if(!application.getUserPassWord().equals(edtOldPassWord.getText().toString())){
			Toast.makeText(UploadPassWordActivity.this, "原密码不正确", Toast.LENGTH_SHORT).show();
		}else{
			isLegal = true;
		}
		return isLegal;
	}
	//修改密码
	private void updatePassWord(){
		commonLoading.createLoading(UploadPassWordActivity.this, "提交数据中...");
		new Thread(){
			@Override
			public void run() {
				String url = getString(R.string.prefix) + "user/updatePassWord";
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("userId",application.getsUserId()));
				// Sends the application's stored password; isLegal has already confirmed it equals
				// the typed one.
				params.add(new BasicNameValuePair("oldPsWd",application.getUserPassWord()));
				params.add(new BasicNameValuePair("newPsWd",edtNewPassWord.getText().toString()));
				String result = CommanHttpPostOrGet.doPost(url, params);
				// A "{}" reply is reported as a failure to reach the server.
				if("{}".equals(result)){
					Message msg = new Message();
					msg.what = -1;
					uploadPsWdHandler.sendMessage(msg);
				}else{
					System.out.println(result);
	                Map<String, String> map = CommomJson.jsonToMap(result);
					errMsg = map.get("errmsg").toString();
					int errcode = Integer.valueOf(map.get("errcode").toString());
					Message msg = new Message();
					// errcode 1 means success. Any other code sends a new Message whose what is
					// still 0, so the handler's default branch shows errMsg.
					switch (errcode) {
					case 1:
						msg.what = 1;
						uploadPsWdHandler.sendMessage(msg);
						break;
					default:
						uploadPsWdHandler.sendMessage(msg);
						break;
					}
				}
			}
		}.start();
	}
	
	@SuppressLint("HandlerLeak")
	Handler uploadPsWdHandler = new Handler(){
		public void handleMessage(Message message) {
			// The dialog closes first for every outcome.
			commonLoading.dismiss();
			super.handleMessage(message);
			switch (message.what) {
			case -1:
				Toast.makeText(UploadPassWordActivity.this, "链接服务器失败", Toast.LENGTH_SHORT).show();
				break;
			case 1:
			Toast.makeText(UploadPassWordActivity.this, errMsg + " 密码已修改,请重新登录", Toast.LENGTH_SHORT).show();
			// After a change the user is sent back to LoadingActivity, with every other tracked
			// screen closed.
			ScreenStopManager.getScreenStopManager().popAllActivityExceptOne(LoadingActivity.class);
			break;
			default:
				Toast.makeText(UploadPassWordActivity.this, errMsg, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches that reach the activity itself hide the soft keyboard.
		Utils.closeSoftInput(this);
		return super.onTouchEvent(event);
	}

	 @Override
	protected void onDestroy() {
		// Removes this screen from the shared stack so later pops don't reach a destroyed
		// activity.
		ScreenStopManager.getScreenStopManager().popActivity(this);
		super.onDestroy();
	}
}
