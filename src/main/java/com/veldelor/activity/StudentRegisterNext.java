/*
 * Collects a student's phone number, password, confirmation, SMS code and optional referrer, and
 * registers the account with the server. Tapping the code button checks the phone, the network and
 * a one-minute throttle, then a background thread builds a six-digit code, posts it through an SMS
 * platform and records it in phoneCodeMap under the phone number. Tapping next checks the form
 * against that map, and a second thread posts the registration and hands the result to
 * theServerLinkHandler on the main thread. errMsg is written by both worker threads and shown by
 * either handler's default case.
 */
package com.veldelor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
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
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.http.message.BasicNameValuePair;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 角色为“学生”的注册补充信息页面
 *
 */
public class StudentRegisterNext extends Activity {
	/**
	 * Filled by ViewUtils.inject in onCreate, while the other views are looked up in
	 * registerNextGetId; it stays null until that call.
	 */
	@ViewInject(R.id.register_back_btn)
	private ImageButton imgBtnBack;
	/** 判断当前网络是否可用 */
	private JudgeNetworkIsAvailable available;
	/** 显示正在加载的对话框 */
	private CommonLoading commonLoading;

	/** 点击获取短信验证按钮 */
	private Button identifyingCodeBtn;
	/** 下一步按钮 */
	private Button registerNextBtn;
	/** 手机号、密码、确认密码、验证码 */
	private EditText registerUserPhone, registerUserPswd, registerUserQueryPswd, registerInputCode;

	// 输入的手机号在点击获取验证码后，对应的验证码
	private int phoneCode;
	// 服务器返回的提示信息
	private String errMsg = "";
	// 存储：手机号 + 接收到的验证码
	private Map<String, String> phoneCodeMap = new HashMap<String, String>();

	// 上次发送验证码的时间
	private long firstTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.student_register_next);

		// Must follow setContentView so the injected view exists, and precede the setImageDrawable
		// call that uses imgBtnBack.
		ViewUtils.inject(this);

		// Paired with popActivity in onDestroy, so the manager holds this activity only while it
		// is alive.
		ScreenStopManager.getScreenStopManager().pushActivity(this);

		// 设置返回按钮图片
		imgBtnBack.setImageDrawable(getResources().getDrawable(R.drawable.back_bg));
		// 网络监听对象
		available = new JudgeNetworkIsAvailable();
		// 显示正在加载的对象
		commonLoading = new CommonLoading();

		// Has to run before the listeners are attached below, otherwise the two buttons are still
		// null.
		registerNextGetId();

		// Each view gets its own listener instance; they share no state and branch only on the
		// clicked view's id.
		identifyingCodeBtn.setOnClickListener(new RegisterClickListener());
		registerNextBtn.setOnClickListener(new RegisterClickListener());
		imgBtnBack.setOnClickListener(new RegisterClickListener());
	}

	private void registerNextGetId() {
		identifyingCodeBtn = (Button) findViewById(R.id.change_btn);
		registerNextBtn = (Button) findViewById(R.id.register_next_btn);
		registerUserPhone = (EditText) findViewById(R.id.register_user_phone_et);
		registerUserPswd = (EditText) findViewById(R.id.register_user_pswd_et);
		registerUserQueryPswd = (EditText) findViewById(R.id.register_user_query_pswd_et);
		registerInputCode = (EditText) findViewById(R.id.register_input_code_et);
		recommend_et = (EditText) findViewById(R.id.register_user_query_recommend_et);
	}

	/** 推荐人 */
	private EditText recommend_et;

	private class RegisterClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// 点击"左箭头"按钮，退出当前页面
			case R.id.register_back_btn:
				finish();
				break;
			// 点击"获取验证码"按钮
			case R.id.change_btn:
				// The empty check comes first so a blank field gets its own message rather than
				// the invalid-number one.
				if ("".equals(registerUserPhone.getText().toString())) {
					Toast.makeText(StudentRegisterNext.this, "请输入手机号", Toast.LENGTH_SHORT).show();
				} else if (!JugdeIsNumberUtil.isPhoneNumberValid(registerUserPhone.getText().toString())) {
					Toast.makeText(StudentRegisterNext.this, "您输入的手机号不正确", Toast.LENGTH_SHORT).show();
				} else {
					if (available.isNetworkAvailable(StudentRegisterNext.this)) {
						// isTime stamps firstTime as soon as it returns true, before the SMS is
						// even sent, so any attempt, successful or not, starts the one-minute
						// wait.
						if (isTime()) {
							getPhoneCode();
						} else {
							Toast.makeText(StudentRegisterNext.this, "一分钟内不能重复提交", Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(StudentRegisterNext.this, "当前没有可用网络", Toast.LENGTH_SHORT).show();
					}
				}
				break;
			// 点击"下一步"按钮
			case R.id.register_next_btn:
				// 判断当前输入界面中，各项内容是否符合要求
				if (whetherOrNotComplete()) {
					if (available.isNetworkAvailable(StudentRegisterNext.this)) {
						// This dialog is closed by theServerLinkHandler, which dismisses it for
						// every message the thread sends.
						commonLoading.createLoading(StudentRegisterNext.this, "提交数据中...");
						new Thread() {
							public void run() {
								// The HttpCore NameValuePair is fully qualified because the
								// Commons HttpClient NameValuePair is imported for the SMS
								// request.
								List<org.apache.http.NameValuePair> params = new ArrayList<org.apache.http.NameValuePair>();
								params.add(new BasicNameValuePair("username", registerUserPhone.getText().toString()));
								params.add(new BasicNameValuePair("password", registerUserPswd.getText().toString()));
								// Only phone, password and referrer come from the form; the
								// remaining fields are fixed, with empty name and province and
								// zeros for city, phase and class.
								params.add(new BasicNameValuePair("uname", ""));
								params.add(new BasicNameValuePair("provinceId", ""));
								params.add(new BasicNameValuePair("cityId", "0"));
								params.add(new BasicNameValuePair("phaseId", "0"));
								params.add(new BasicNameValuePair("classId", "0"));
								params.add(new BasicNameValuePair("roleType", "2"));
								params.add(new BasicNameValuePair("recommendId", recommend_et.getText().toString()));
								String url_register = getResources().getString(R.string.prefix) + "user/register";
								String result = CommanHttpPostOrGet.doPost(url_register, params);
								// An empty JSON object from doPost is treated as a failed
								// connection and reported as what -1.
								if ("{}".equals(result)) {
									Message msg = new Message();
									msg.what = -1;
									theServerLinkHandler.sendMessage(msg);
								} else {
									System.out.println(result);
									Map<String, String> map = CommomJson.jsonToMap(result);
									// errMsg is set before any message is sent so the handler's
									// default case can read it.
									errMsg = map.get("errmsg").toString();
									int errcode = Integer.valueOf(map.get("errcode").toString());
									Message msg = new Message();
									// errcode 1 and 10 are passed through as what; any other code
									// leaves what at 0, so errcode 5, for example, reaches the
									// default case and shows errMsg.
									switch (errcode) {
									case 1:
										msg.what = 1;
										theServerLinkHandler.sendMessage(msg);
										break;
									case 10:
										msg.what = 10;
										theServerLinkHandler.sendMessage(msg);
										break;
									default:
										theServerLinkHandler.sendMessage(msg);
										break;
									}
								}
							}
						}.start();
					} else {
						Toast.makeText(StudentRegisterNext.this, "当前没有网络", Toast.LENGTH_SHORT).show();
					}
				}
				break;
			}
		}
	}

	@SuppressLint("HandlerLeak")
	Handler theServerLinkHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			commonLoading.dismiss();
			super.handleMessage(msg);
			switch (msg.what) {
			// 用户成功的注册到远程服务器并返回Json格式数据
			case 1:
				Toast.makeText(StudentRegisterNext.this, "注册成功", Toast.LENGTH_SHORT).show();
				// Clears the form before moving to LoadingActivity and finishing this page.
				registerUserPhone.setText("");
				registerUserPswd.setText("");
				registerUserQueryPswd.setText("");
				registerInputCode.setText("");
				Intent intent = new Intent();
				intent.setClass(StudentRegisterNext.this, LoadingActivity.class);
				startActivity(intent);
				finish();
				break;
			case -1:
				Toast.makeText(StudentRegisterNext.this, "链接服务器失败", Toast.LENGTH_SHORT).show();
				break;
			case 10:
				Toast.makeText(StudentRegisterNext.this, "该手机已注册", Toast.LENGTH_SHORT).show();
				break;
			default:
				Toast.makeText(StudentRegisterNext.this, errMsg, Toast.LENGTH_SHORT).show();
				break;
			}
		};
	};

	@SuppressLint("HandlerLeak")
	Handler registerHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			commonLoading.dismiss();
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				Toast.makeText(StudentRegisterNext.this, "短信已发送", Toast.LENGTH_SHORT).show();
				break;
			case -1:
				Toast.makeText(StudentRegisterNext.this, "无法连接服务器", Toast.LENGTH_SHORT).show();
				break;
			default:
				Toast.makeText(StudentRegisterNext.this, errMsg, Toast.LENGTH_SHORT).show();
				break;
			}
		};
	};

	/**
	 * 判断两次点击按钮，点击时间间隔不能小于一分钟
	 * 
	 * @return
	 */
	private boolean isTime() {
		// Because firstTime starts at 0, the first call always passes; a tap at t then t+30000 ms
		// fails (30000 is not over 60000), while t+60001 ms passes and resets firstTime.
		long secondTime = System.currentTimeMillis();
		if (secondTime - firstTime > 1000 * 60) {
			firstTime = secondTime;
			return true;
		}
		return false;
	}

	/**
	 * 判断当前界面中，各项内容是否符合要求
	 * 
	 * @return
	 */
	private boolean whetherOrNotComplete() {
		// Checks run in order and only the first failing one shows a toast; every failure falls
		// through to return false.
		if ("".equals(registerUserPhone.getText().toString())) {
			Toast.makeText(StudentRegisterNext.this, "请输入手机号", Toast.LENGTH_SHORT).show();
		} else if (!JugdeIsNumberUtil.isPhoneNumberValid(registerUserPhone.getText().toString())) {
			Toast.makeText(StudentRegisterNext.this, "您输入的手机号不正确", Toast.LENGTH_SHORT).show();
		} else if ("".equals(registerUserPswd.getText().toString())) {
			Toast.makeText(StudentRegisterNext.this, "请输入密码", Toast.LENGTH_SHORT).show();
		} else if (!(registerUserQueryPswd.getText().toString()).equals(registerUserPswd.getText().toString())) {
			Toast.makeText(StudentRegisterNext.this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
		} else if (registerInputCode.getText().toString().equals("" + phoneCodeMap.get(registerUserPhone.getText().toString()))) {
			return true;
		} else {
			Toast.makeText(StudentRegisterNext.this, "验证码不正确", Toast.LENGTH_SHORT).show();
		}
		return false;
	}

	/**
	 * 获取手机验证码
	 */
	private void getPhoneCode() {
		// All network work runs on this thread because Android disallows network calls on the main
		// thread.
		new Thread() {
			@Override
			public void run() {
				String Url	= getString(R.string.smsUrl);
				
				HttpClient client = new HttpClient();
				PostMethod method = new PostMethod(Url);

				// UTF-8 content charset so the Chinese message text is encoded correctly in the
				// form body.
				client.getParams().setContentCharset("UTF-8");

				// 以表单编码方式提交
				method.setRequestHeader("ContentType", "application/x-www-form-urlencoded;charset=UTF-8");

				// 随机生成六位验证码
				int mobile_code = 100000 + new SecureRandom().nextInt(900000);

				// nextInt(900000) yields 0 to 899999, so the code spans 100000 to 999999 and
				// always has six digits.
				String content = new String("您的验证码是：" + mobile_code + "。请不要把验证码泄露给其他人。");

				NameValuePair[] data = {//提交短信
				    new NameValuePair("account", "YOUR_SMS_ACCOUNT"), //短信平台账号
				    new NameValuePair("password", "YOUR_SMS_PASSWORD"), //短信平台密码
				    new NameValuePair("mobile", registerUserPhone.getText().toString()), 
				    new NameValuePair("content", content),
				};
				method.setRequestBody(data);

				try {
					client.executeMethod(method);

					// 解析XML文档
					String SubmitResult = method.getResponseBodyAsString();

					// The platform reply is read as XML with code, msg and smsid children; a parse
					// error is caught below.
					Document doc = DocumentHelper.parseText(SubmitResult);
					Element root = doc.getRootElement();
					// 读取返回结果的主要子节点

					String code = root.elementText("code");
					String msg = root.elementText("msg");
					String smsid = root.elementText("smsid");

					phoneCode = mobile_code;
					// Stored so registerHandler's default case shows the platform's own reason
					// when sending fails.
					errMsg = msg;

					System.out.println(code);
					System.out.println(msg);
					System.out.println(smsid);

					Message message = new Message();
					// Only code "2" counts as sent, and only then is the code saved in
					// phoneCodeMap under the phone number read at this moment.
					if (code.equals("2")) {
						message.what = 1;
					
						phoneCodeMap.put(registerUserPhone.getText().toString(), phoneCode + "");
					
						phoneCode = mobile_code;
						
						registerHandler.sendMessage(message);
						System.out.println("短信已发送");
					} else {
						// what stays 0 here, so the handler falls to its default case and shows
						// errMsg.
						registerHandler.sendMessage(message);
						System.out.println("短信发送失败");
					}

				} catch (HttpException e) {
					// Exceptions are only printed; no message reaches registerHandler, so the user
					// sees nothing and the throttle still applies.
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (DocumentException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 触屏时关闭软键盘
		Utils.closeSoftInput(StudentRegisterNext.this);
		// The keyboard is hidden first, then the normal touch handling continues unchanged.
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDestroy() {
		// Removed from the manager before the superclass teardown, matching the push in onCreate.
		ScreenStopManager.getScreenStopManager().popActivity(this);
		super.onDestroy();
	}
}
