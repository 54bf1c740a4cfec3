/*
 * Lets a user reset the password for a phone number after proving ownership with an SMS code.
 * Tapping the code button checks the phone, the network and a one-minute throttle. A background
 * thread then posts a random six-digit code to the SMS gateway, and only an accepted send stores
 * the code and phone in fields. Tapping next validates the form against those fields, and another
 * thread sends the new password with a GET. Both threads set errMsg and post a message to a
 * handler, which shows toasts on the main thread; a successful update calls
 * ScreenStopManager.popAllActivityExceptOne with LoadingActivity and finishes.
 */
package com.veldelor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.common.CommomJson;
import com.veldelor.common.CommonLoading;
import com.veldelor.common.JudgeNetworkIsAvailable;
import com.veldelor.common.ScreenStopManager;
import com.veldelor.utils.JugdeIsNumberUtil;
import com.veldelor.utils.Utils;
import com.veldelor.yiquatutor.R;

import java.io.IOException;
import java.io.StringReader;
import java.security.SecureRandom;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class ForgetPassWordActivity extends Activity {

	@ViewInject(R.id.forget_user_phone_et)
	private EditText registerUserPhone;
	@ViewInject(R.id.forget_user_pswd_et)
	private EditText registerUserPswd;
	@ViewInject(R.id.forget_user_query_pswd_et)
	private EditText registerUserQueryPswd;
	@ViewInject(R.id.forget_input_code_et)
	private EditText registerInputCode;
	@ViewInject(R.id.forget_change_btn)
	private Button identifyingCodeBtn;
	@ViewInject(R.id.forget_back_btn)
	private ImageButton imgBtnBack;
	@ViewInject(R.id.next_btn)
	private Button updateBtn;

	/**
	 * Written by the worker threads just before they post a message, and read by both handlers to
	 * fill their toasts.
	 */
	private String errMsg = "";

	private JudgeNetworkIsAvailable available;
	private CommonLoading commonLoading;

	/**
	 * Holds the last code the gateway accepted and stays 0 until a send succeeds; codePhone is set
	 * at the same moment.
	 */
	private int phoneCode;
	private String codePhone;// 验证码发往的手机号

	/**
	 * Millis of the last accepted code request; starting at 0 lets the first request through,
	 * since the current time is far past 60 seconds.
	 */
	private long firstTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.forget_password);
		ViewUtils.inject(this);
		imgBtnBack.setImageDrawable(getResources().getDrawable(
				R.drawable.back_bg));
		available = new JudgeNetworkIsAvailable();
		commonLoading = new CommonLoading();

		// One listener class dispatches on the view id; each button gets its own instance.
		identifyingCodeBtn.setOnClickListener(new RegisterClickListener());
		imgBtnBack.setOnClickListener(new RegisterClickListener());
		updateBtn.setOnClickListener(new RegisterClickListener());
	}

	private void updatePassWord() {
		commonLoading.createLoading(this, "提交数据中...");
		new Thread() {
			@Override
			public void run() {

				// Only the new password goes through Uri.encode, so characters such as & or + in
				// it cannot split the query string.
				String url = ForgetPassWordActivity.this
						.getString(R.string.prefix)
						+ "user/updatePwdByUsername?username="
						+ registerUserPhone.getText().toString()
						+ "&newPsWd="
						+ Uri.encode(registerUserPswd.getText().toString());
				String result = CommanHttpPostOrGet.doGet(url);
				// A body of exactly "{}" is treated as a failed connection and mapped to what =
				// -1.
				if ("{}".equals(result)) {
					Message msg = new Message();
					msg.what = -1;
					uploadPsWdHandler.sendMessage(msg);
				} else {
					System.out.println(result);

					Map<String, String> map = CommomJson.jsonToMap(result);
					errMsg = map.get("errmsg").toString();
					int errcode = Integer.valueOf(map.get("errcode").toString());
					Message msg = new Message();
					// Only errcode 1 sets what = 1; any other code leaves what at 0, so the
					// handler's default case shows the server's errmsg.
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
	Handler uploadPsWdHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs on the main thread and dismisses the loading dialog first, whatever the
			// outcome.
			commonLoading.dismiss();
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				Toast.makeText(ForgetPassWordActivity.this, errMsg,
						Toast.LENGTH_SHORT).show();
				ScreenStopManager.getScreenStopManager()
						.popAllActivityExceptOne(LoadingActivity.class);
				finish();// 本页未入栈
				break;
			case -1:
				Toast.makeText(ForgetPassWordActivity.this, "链接服务器失败",
						Toast.LENGTH_SHORT).show();
				break;
			default:
				Toast.makeText(ForgetPassWordActivity.this, errMsg,
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * Returns true at most once per 60 seconds and moves firstTime only on success, so a rejected
	 * tap does not restart the wait: a pass at 100000 ms rejects a tap at 130000 and accepts one
	 * at 160001.
	 */
	private boolean isTime() {
		boolean flag = false;
		long secondTime = System.currentTimeMillis();

		if (secondTime - firstTime > 60 * 1000) {
			flag = true;
			firstTime = secondTime;
		}
		return flag;

	}

	/**
	 * Runs the checks in order and toasts only the first failure. The code check needs the phone
	 * field still equal to the phone the code went to, and the typed code equal to phoneCode as a
	 * decimal string, e.g. 123456 matches "123456".
	 */
	private boolean whetherOrNotComplete() {
		boolean flag = false;
		if ("".equals(registerUserPhone.getText().toString())) {
			Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
		} else if (!JugdeIsNumberUtil.isPhoneNumberValid(registerUserPhone
				.getText().toString())) {
			Toast.makeText(this, "您输入的手机号不正确", Toast.LENGTH_SHORT).show();
		} else if ("".equals(registerUserPswd.getText().toString())) {

			Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
		} else if (!registerUserQueryPswd.getText().toString()
				.equals(registerUserPswd.getText().toString())) {
			Toast.makeText(this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
		} else if (!registerUserPhone.getText().toString().equals(codePhone)
				|| !registerInputCode.getText().toString()
						.equals(phoneCode + "")) {
			Toast.makeText(this, "验证码不正确", Toast.LENGTH_SHORT).show();
		} else {
			flag = true;
		}
		return flag;
	}

	private void getPhoneCode() {
		new Thread() {
			@Override
			public void run() {
				String httpUrl = getString(R.string.smsUrl);
				HttpClient client = new HttpClient();
				PostMethod method = new PostMethod(httpUrl);
				client.getParams().setContentCharset("UTF-8");
				method.setRequestHeader("ContentType",
						"application/x-www-form-urlencoded;charset=UTF-8");
				// six-digit verification code
				int mobile_code = 100000 + new SecureRandom().nextInt(900000);
				String content = new String("您的验证码是：" + mobile_code
						+ "。请不要把验证码泄露给其他人。");
				NameValuePair[] data = {
						new NameValuePair("account", "YOUR_SMS_ACCOUNT"),
						new NameValuePair("password", "YOUR_SMS_PASSWORD"),
						new NameValuePair("mobile", registerUserPhone.getText()
								.toString()), new NameValuePair("content",
								content) };

				method.setRequestBody(data);

				try {
					client.executeMethod(method);

					String SubmitResult = method.getResponseBodyAsString();

					SAXReader reader = new SAXReader();
					// external entities are never resolved
					reader.setEntityResolver(new EntityResolver() {
						@Override
						public InputSource resolveEntity(String publicId,
								String systemId) {
							return new InputSource(new StringReader(""));
						}
					});
					// The gateway reply is parsed as XML with code, msg and smsid children of the
					// root.
					Document doc = reader.read(new StringReader(SubmitResult));
					Element root = doc.getRootElement();

					String code = root.elementText("code");
					String msg = root.elementText("msg");
					String smsid = root.elementText("smsid");
					errMsg = msg;

					System.out.println(code);
					System.out.println(msg);
					System.out.println(smsid);

					Message message = new Message();
					// A code of "2" counts as accepted. data[2] is the mobile pair, so codePhone
					// holds the number actually sent, even if the field is edited later.
					if (code.equals("2")) {
						message.what = 1;
						phoneCode = mobile_code;
						codePhone = data[2].getValue();
						registerHandler.sendMessage(message);
						System.out.println("短信提交成功");
					} else {
						// On rejection what stays 0, and the handler toasts the gateway's msg from
						// errMsg.
						registerHandler.sendMessage(message);
						System.out.println("短信提交失败");
					}

				} catch (HttpException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (DocumentException e) {
					e.printStackTrace();
				}

			}
		}.start();
	}

	@SuppressLint("HandlerLeak")
	Handler registerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				Toast.makeText(ForgetPassWordActivity.this, "短信提交成功",
						Toast.LENGTH_SHORT).show();
				break;
			case -1:
				Toast.makeText(ForgetPassWordActivity.this, "无法连接服务器",
						Toast.LENGTH_SHORT).show();
				break;
			default:
				Toast.makeText(ForgetPassWordActivity.this, errMsg,
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	private class RegisterClickListener implements View.OnClickListener {
		Intent intent = new Intent();

		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			case R.id.forget_back_btn:
				ForgetPassWordActivity.this.finish();
				break;
			case R.id.forget_change_btn:
				// Applies the same two phone checks as whetherOrNotComplete, then the network
				// check. The throttle is consulted only when a network is available, so taps made
				// offline do not use up the minute.
				if ("".equals(registerUserPhone.getText().toString())) {
					Toast.makeText(ForgetPassWordActivity.this, "请输入手机号",
							Toast.LENGTH_SHORT).show();
				} else if (!JugdeIsNumberUtil
						.isPhoneNumberValid(registerUserPhone.getText()
								.toString())) {
					Toast.makeText(ForgetPassWordActivity.this, "您输入的手机号不正确",
							Toast.LENGTH_SHORT).show();
				} else {
					if (available.isNetworkAvailable(ForgetPassWordActivity.this)) {
						if (isTime()) {
							getPhoneCode();
						} else {
							Toast.makeText(ForgetPassWordActivity.this,
									"一分钟内不能重复提交", Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(ForgetPassWordActivity.this, "当前没有可用网络",
								Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case R.id.next_btn:
				if (whetherOrNotComplete()) {
					updatePassWord();
				}
				break;
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches that no child view consumes hide the soft keyboard.
		Utils.closeSoftInput(this);
		return super.onTouchEvent(event);
	}
}
