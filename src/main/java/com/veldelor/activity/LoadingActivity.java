/*
 * Login screen: it checks that a username and password were typed, posts them on a background
 * thread to the server's user/login address, and passes the outcome back to the UI thread through
 * two Handlers. It also shows a drop-down of saved accounts taken from
 * StartActivity.autoLoginInfo. Tapping one fills the fields, and a long press deletes it. After a
 * successful login the credentials go into up to five numbered username/password slots in
 * SharedPreferences, with the newest in slot 0. The adapter and the save and lookup loops read
 * autoLoginTotal rather than the list size, so the count must stay in step with the shared list.
 */
package com.veldelor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.veldelor.application.UserInfoApplication;
import com.veldelor.bean.AutoLoginInfo;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.common.JudgeNetworkIsAvailable;
import com.veldelor.common.Loading;
import com.veldelor.common.ScreenStopManager;
import com.veldelor.common.SharedPreferencesUtil;
import com.veldelor.utils.Utils;
import com.veldelor.yiquatutor.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadingActivity extends Activity {
	private Button loadingBtn;// 登陆
	private Button FogetPswdBtn;
	private Button RegisterBtn;// 注册按钮
	private EditText etUserName;// 用户名
	private EditText etUserPswd;// 用户密码
	private ImageButton ibVideoIcon;// 视频图标
	private Loading loading;
	private String errMsg;// 提示信息
	/**
	 * Public and static. loginHandler opens the next screen only while this is non-null, and shows
	 * a cancelled message otherwise.
	 */
	public static Thread loadinThread = null;// 登陆线程
	private JudgeNetworkIsAvailable available;// 判断网络是否可用
	private UserInfoApplication application; // 全局变量
	private Handler theServerLinkHandler;// 链接服务器消息

	private ListView auto_login_lv;
	private ImageButton auto_login_list_btn;
	private AutoLoginAdapter autoLoginAdapter;
	/**
	 * Read once when the activity instance is built, so StartActivity.autoLoginInfo must already
	 * exist by then. It is only refreshed after a saved account is deleted.
	 */
	private int autoLoginTotal = StartActivity.autoLoginInfo.size();

	@SuppressLint({ "HandlerLeak", "NewApi" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.loading_page);
		ScreenStopManager.getScreenStopManager().pushActivity(this);
		available = new JudgeNetworkIsAvailable();
		application = (UserInfoApplication) getApplicationContext();
		loading = new Loading();
		ibVideoIcon = (ImageButton) findViewById(R.id.video_lcon);
		auto_login_list_btn = (ImageButton) findViewById(R.id.auto_login_list_btn);
		loadingBtn = (Button) findViewById(R.id.loading_btn);
		FogetPswdBtn = (Button) findViewById(R.id.forget_pswd_btn);
		RegisterBtn = (Button) findViewById(R.id.register_btn);
		etUserName = (EditText) findViewById(R.id.user_name_et);
		etUserPswd = (EditText) findViewById(R.id.user_pswd_et);
		auto_login_lv = (ListView) findViewById(R.id.auto_login_lv);
		// With no saved accounts the list stays hidden, and no adapter or username focus/text
		// listeners are set up. onTouchEvent checks the same count so it never reveals the empty
		// list.
		if (autoLoginTotal == 0) {
			auto_login_lv.setVisibility(View.GONE);
		} else {
			autoLoginAdapter = new AutoLoginAdapter();
			auto_login_lv.setAdapter(autoLoginAdapter);
			auto_login_lv
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1,
								int arg2, long arg3) {
							// The clicked position indexes the shared list directly, matching what
							// the adapter's getItem returns. The list is hidden first, then the
							// saved credentials fill both fields.
							auto_login_lv.setVisibility(View.GONE);
							AutoLoginInfo info = StartActivity.autoLoginInfo
									.get(arg2);
							etUserName.setText(info.getUsername());
							etUserPswd.setText(info.getPassword());
						}
					});
			auto_login_lv.setOnItemLongClickListener(onItemLongClick);
			// Focusing the username field or typing in it hides the drop-down, so it does not
			// cover the inputs.
			etUserName.setOnFocusChangeListener(ofcl);
			etUserName.addTextChangedListener(tw);
		}
		loadingBtn.setOnClickListener(new LoadingClickListener());
		FogetPswdBtn.setOnClickListener(new LoadingClickListener());
		RegisterBtn.setOnClickListener(new LoadingClickListener());
		auto_login_list_btn.setOnClickListener(new LoadingClickListener());
		// Built on the main thread, so handleMessage runs there even when the login thread sends
		// to it. what == 1 means the server reply was the timeout marker or could not be parsed.
		theServerLinkHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					loading.dismiss();
					Toast.makeText(LoadingActivity.this, "链接服务器超时",
							Toast.LENGTH_SHORT).show();
					break;
				}
				super.handleMessage(msg);
			}

		};
	}

	/**
	 * 按钮点击事件
	 * 
	 */
	private class LoadingClickListener implements View.OnClickListener {
		/**
		 * Each button gets its own listener instance, and each instance reuses this one Intent.
		 * setClass replaces the target on every click.
		 */
		Intent intent = new Intent();

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.register_btn:
				intent.setClass(LoadingActivity.this, StudentRegisterNext.class);
				startActivity(intent);
				break;
			case R.id.forget_pswd_btn:
				intent.setClass(LoadingActivity.this,
						ForgetPassWordActivity.class);
				startActivity(intent);
				break;
			case R.id.auto_login_list_btn:
				if (auto_login_lv.getVisibility() == View.GONE) {
					auto_login_lv.setVisibility(View.VISIBLE);
				} else {
					auto_login_lv.setVisibility(View.GONE);
				}
				break;
			case R.id.loading_btn:
				// The soft keyboard is closed before validation, so any validation toast is not
				// hidden behind it.
				Utils.closeSoftInput(LoadingActivity.this);
				if (verificationInfo()) {
					if (available.isNetworkAvailable(LoadingActivity.this)) {
						loading.createLoading(LoadingActivity.this, "登录中...");
						loadinThread = new Thread() {
							@SuppressWarnings("deprecation")
							@Override
							public void run() {
								List<NameValuePair> params = new ArrayList<NameValuePair>();
								params.add(new BasicNameValuePair("username",
										etUserName.getText().toString()));
								params.add(new BasicNameValuePair("password",
										etUserPswd.getText().toString()));
								params.add(new BasicNameValuePair("roleType",
										"2"));
								// Blocking network call on the background thread. The base address
								// comes from the prefix string resource.
								String result = CommanHttpPostOrGet.doPost(
										getResources().getString(R.string.prefix)
												+ "user/login", params);
								// doPost's "{}" result is treated as a server timeout rather than
								// parsed as a reply.
								if ("{}".equals(result)) { // 链接服务器超时
									Message msg = new Message();
									msg.what = 1;
									theServerLinkHandler.sendMessage(msg);
								} else {
									System.out.println(result);
									try {
										JSONObject json = new JSONObject(
												result);// 获取消息返回码
										// errMsg is kept in a field so loginHandler can show it on
										// the main thread. The value is written before
										// sendMessage, which orders it ahead of the handler's
										// read.
										errMsg = json.getString("errmsg");
										int errorCoder = Integer.valueOf(json
												.getString("errcode"));
										// A new Message has what == 0. Any errcode other than 1
										// therefore reaches loginHandler's default branch, which
										// shows errMsg.
										Message msg = new Message();
										switch (errorCoder) {
										case 1:// 登陆成功
											// Only errcode 1 saves the credentials and stores the
											// returned id and the password in the application
											// object.
											saveUsernameOfPwd(
													etUserName.getText()
															.toString(),
													etUserPswd.getText()
															.toString());
											msg.what = 1;
											application.setsUserId(json
													.getString("id"));
											application
													.setUserPassWord(etUserPswd
															.getText()
															.toString());
											loginHandler.sendMessage(msg);
											break;
										default:
											loginHandler.sendMessage(msg);
											break;
										}
									} catch (JSONException e) {
										e.printStackTrace();
										// Malformed JSON is handled the same way as a timeout: the
										// spinner is dismissed and the timeout toast is shown.
										theServerLinkHandler.sendEmptyMessage(1);
									}
								}
							}
						};
						loadinThread.start();
					} else {
						Toast.makeText(LoadingActivity.this, "当前没有可用网络！",
								Toast.LENGTH_SHORT).show();
					}
				}
				break;
			}
		}
	}

	/********************************************************************** 
	 * auto login
	 * @param username
	 * @param password
	 **********************************************************************/
	public void saveUsernameOfPwd(String username, String password) {
		// A username that is already saved is left where it is and not moved to slot 0.
		if (checkUsername(username) == false) {
			// No saved accounts: only slot 0 is written.
			if (autoLoginTotal == 0) {
				SharedPreferencesUtil.setValue(LoadingActivity.this,
						"username" + 0, username);
				SharedPreferencesUtil.setValue(LoadingActivity.this,
						"password" + 0, password);
			} else if (autoLoginTotal == 5) {
				// List full at five. The new account takes slot 0 and the first four saved ones
				// shift to slots 1 to 4, dropping the last. For example, a,b,c,d,e plus f gives
				// f,a,b,c,d.
				SharedPreferencesUtil.setValue(LoadingActivity.this,
						"username" + 0, username);
				SharedPreferencesUtil.setValue(LoadingActivity.this,
						"password" + 0, password);
				for (int i = 0; i < autoLoginTotal - 1; i++) {
					AutoLoginInfo info = StartActivity.autoLoginInfo.get(i);
					SharedPreferencesUtil.setValue(LoadingActivity.this,
							"username" + (i + 1), info.getUsername());
					SharedPreferencesUtil.setValue(LoadingActivity.this,
							"password" + (i + 1), info.getPassword());
				}
			} else {
				// One to four saved accounts all shift down one slot. For example, a,b plus c
				// gives c,a,b in slots 0 to 2. Only preferences are written here;
				// StartActivity.autoLoginInfo and autoLoginTotal are left unchanged.
				SharedPreferencesUtil.setValue(LoadingActivity.this,
						"username" + 0, username);
				SharedPreferencesUtil.setValue(LoadingActivity.this,
						"password" + 0, password);
				for (int i = 0; i < autoLoginTotal; i++) {
					AutoLoginInfo info = StartActivity.autoLoginInfo.get(i);
					SharedPreferencesUtil.setValue(LoadingActivity.this,
							"username" + (i + 1), info.getUsername());
					SharedPreferencesUtil.setValue(LoadingActivity.this,
							"password" + (i + 1), info.getPassword());
				}
			}
		}
	}

	/**
	 * Exact, case-sensitive match against the first autoLoginTotal entries. It stops at the first
	 * hit.
	 */
	public boolean checkUsername(String username) {
		boolean result = false;
		for (int i = 0; i < autoLoginTotal; i++) {
			AutoLoginInfo info = StartActivity.autoLoginInfo.get(i);
			if (info.getUsername().equals(username)) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * 效验登陆信息
	 * 
	 * @return
	 */
	private boolean verificationInfo() {
		boolean flag = false; // 信息是否全

		// Only a completely empty field fails; whitespace passes. Just the first missing field is
		// reported.
		if ("".equals(etUserName.getText().toString())) {
			Toast.makeText(LoadingActivity.this, "请输入用户名", Toast.LENGTH_SHORT)
					.show();
		} else if ("".equals(etUserPswd.getText().toString())) {
			Toast.makeText(LoadingActivity.this, "请输入密码", Toast.LENGTH_SHORT)
					.show();
		} else {
			flag = true;
		}

		return flag;
	}

	/**
	 * 登录消息处理
	 */
	@SuppressLint("HandlerLeak")
	Handler loginHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The loading dialog is dismissed for every outcome before branching.
			loading.dismiss();
			switch (msg.what) {
			case 1:// 成功
				if (loadinThread != null) {
					// The video icon's measured size is stored in the application object before
					// leaving this screen.
					application.setVideoThumbnailWidth(ibVideoIcon.getWidth());
					application
							.setVideoThumbnailHeight(ibVideoIcon.getHeight());
					// The username "test2" goes to RecordingListActivity and skips the toast, the
					// stored phone and the field clearing.
					if (etUserName.getText().toString().equals("test2")) {
						Intent videoList = new Intent();
						videoList.setClass(LoadingActivity.this,
								RecordingListActivity.class);
						startActivity(videoList);
					} else {
						Toast.makeText(LoadingActivity.this, errMsg,
								Toast.LENGTH_SHORT).show();
						application.setUserPhone(etUserName.getText()
								.toString());
						Intent home = new Intent();
						home.setClass(LoadingActivity.this, HomeActivity.class);
						startActivity(home);
						// The fields are cleared after HomeActivity starts, so returning here
						// shows an empty form.
						etUserName.setText("");
						etUserPswd.setText("");
					}
				} else {
					Toast.makeText(LoadingActivity.this, "用户已取消登陆！",
							Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				System.out.println("**-------*");
				Toast.makeText(LoadingActivity.this, errMsg,
						Toast.LENGTH_SHORT).show();
				break;
			}
		};
	};

	/**********************************************************************
	 * 长按删除已保存的账号
	 **********************************************************************/
	private AdapterView.OnItemLongClickListener onItemLongClick = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
				final int arg2, long arg3) {
			// Deletion only happens after the user confirms in this dialog. "否" just closes it.
			AlertDialog.Builder window = new AlertDialog.Builder(
					LoadingActivity.this);
			window.setTitle("确认")
					.setMessage(
							"是否删除\""
									+ StartActivity.autoLoginInfo.get(arg2)
											.getUsername() + "\"账号")
					.setPositiveButton("是", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							// arg2 is final so this callback can use it. The adapter is notified
							// after the count is refreshed, because getCount reads autoLoginTotal.
							StartActivity.autoLoginInfo.remove(arg2);
							autoLoginTotal = StartActivity.autoLoginInfo.size();
							autoLoginAdapter.notifyDataSetChanged();
							// All five preference slots are rewritten from the updated list, and
							// the slots past the new count are blanked. For example, three saved
							// accounts with index 1 deleted leaves two: slots 0 and 1 get the
							// remaining accounts, and slots 2 to 4 become "".
							for (int i = 0; i < 5; i++) {
								if (i >= autoLoginTotal) {
									SharedPreferencesUtil.setValue(
											LoadingActivity.this,
											"username" + i, "");
									SharedPreferencesUtil.setValue(
											LoadingActivity.this,
											"password" + i, "");
								} else {
									AutoLoginInfo info = StartActivity.autoLoginInfo
											.get(i);
									SharedPreferencesUtil.setValue(
											LoadingActivity.this, "username"
													+ i, info.getUsername());
									SharedPreferencesUtil.setValue(
											LoadingActivity.this, "password"
													+ i, info.getPassword());
								}
							}
						}
					}).setNegativeButton("否", null).show();
			// Returning true consumes the long press, so the item click that fills the fields does
			// not also fire.
			return true;
		}
	};

	private class AutoLoginAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Uses autoLoginTotal rather than the list size, so both must be updated together.
			return autoLoginTotal;
		}

		@Override
		public Object getItem(int arg0) {
			return StartActivity.autoLoginInfo.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) {
			AutoLoginInfo info = StartActivity.autoLoginInfo.get(arg0);

			// A fresh row is inflated on every call; the recycled view in arg1 is not reused.
			View view = LayoutInflater.from(LoadingActivity.this).inflate(
					R.layout.auto_login_item, null);
			TextView username = (TextView) view
					.findViewById(R.id.auto_login_tv);
			username.setText(info.getUsername());
			return view;
		}
	}

	private View.OnFocusChangeListener ofcl = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				auto_login_lv.setVisibility(View.GONE);
			}
		}
	};

	private TextWatcher tw = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable arg0) {
			auto_login_lv.setVisibility(View.GONE);
		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
		}

		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The activity receives this only for touches no child view consumed. Each finger lift
		// closes the keyboard and, if any accounts are saved, toggles the drop-down.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			Utils.closeSoftInput(LoadingActivity.this);
			if (autoLoginTotal != 0) {
				if (auto_login_lv.getVisibility() == View.GONE) {
					auto_login_lv.setVisibility(View.VISIBLE);
				} else {
					auto_login_lv.setVisibility(View.GONE);
				}
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDestroy() {
		// Paired with the pushActivity call in onCreate, so the manager drops this instance when
		// it is destroyed.
		ScreenStopManager.getScreenStopManager().popActivity(this);
		super.onDestroy();
	}
}
