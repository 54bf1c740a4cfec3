package com.veldelor.account;

import static com.veldelor.TestSupport.follow;
import static com.veldelor.TestSupport.host;
import static com.veldelor.TestSupport.waitFor;
import static com.veldelor.TestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.veldelor.TestSupport;
import com.veldelor.activity.HomeActivity;
import com.veldelor.activity.LoadingActivity;
import com.veldelor.activity.RecordingListActivity;
import com.veldelor.activity.StartActivity;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.bean.AutoLoginInfo;
import com.veldelor.common.SharedPreferencesUtil;
import com.veldelor.yiquatutor.R;

/** A1: log in from the launcher; the account is kept for the next start. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void loggingInOpensHomeWithTheUsersDataAndKeepsTheAccount() throws Exception {
		String phone = TestSupport.newStudent("pw1");
		// The backend login is called directly only to learn the new user's id.
		String id = new JSONObject(host("/yiqu/user/login?roleType=2&password=pw1&username=" + phone)).getString("id");
		// This sets the name and balance that the home screen must show further down.
		host("/_stub/user?id=" + id + "&uname=%E5%B0%8F%E6%98%8E&money=12");
		// Five saved accounts fill every slot, so this login has to push the oldest one out.
		for (int i = 0; i < 5; i++) {
			SharedPreferencesUtil.setValue(context, "username" + i, "1380000000" + i);
			SharedPreferencesUtil.setValue(context, "password" + i, "old" + i);
		}
		LoadingActivity login = start();
		type(login, phone, "pw1");
		login.findViewById(R.id.loading_btn).performClick();
		final HomeActivity home = follow(login, HomeActivity.class);
		assertTrue(ShadowToast.showedToast("登录成功"));
		// The login screen clears its name field once it hands over to home.
		assertEquals("", text(login, R.id.user_name_et));
		assertEquals(id, ((UserInfoApplication) context.getApplicationContext()).getsUserId());
		// Home loads the user's data in the background, so the test waits instead of asserting at
		// once.
		waitFor("the user's data on the home screen", new Callable<Boolean>() {
			public Boolean call() {
				return ("ID:" + id).equals(text(home, R.id.main_page_user_id_tv));
			}
		});
		assertEquals("小明", text(home, R.id.main_page_user_name_tv));
		assertEquals("12", text(home, R.id.main_page_time_iv));

		// the next start lists it first; the oldest of five is dropped
		ListView accounts = (ListView) start().findViewById(R.id.auto_login_lv);
		// The count stays five after adding one: the list never grows past five.
		assertEquals(5, accounts.getAdapter().getCount());
		assertEquals(phone, ((AutoLoginInfo) accounts.getAdapter().getItem(0)).getUsername());
		assertEquals("pw1", ((AutoLoginInfo) accounts.getAdapter().getItem(0)).getPassword());
		// The old slots shift down by one. Old slot 3 ends up last, and old slot 4 is gone.
		assertEquals("13800000003", ((AutoLoginInfo) accounts.getAdapter().getItem(4)).getUsername());
	}

	@Test
	public void longPressDeletesASavedAccount() {
		SharedPreferencesUtil.setValue(context, "username0", "13800000001");
		SharedPreferencesUtil.setValue(context, "password0", "pw1");
		SharedPreferencesUtil.setValue(context, "username1", "13800000002");
		SharedPreferencesUtil.setValue(context, "password1", "pw2");
		ListView accounts = (ListView) start().findViewById(R.id.auto_login_lv);
		assertTrue(accounts.getOnItemLongClickListener().onItemLongClick(accounts, null, 0, 0)); // handled: releasing it is no tap
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否删除\"13800000001\"账号", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs whatever the confirm handler posted before anything is counted.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, accounts.getCount()); // what the list was told with the notification
		assertEquals(1, accounts.getAdapter().getCount());
		// Deleting slot 0 moves slot 1 down into it and leaves the freed key reading "".
		assertEquals("13800000002", SharedPreferencesUtil.getValue(context, "username0"));
		assertEquals("", SharedPreferencesUtil.getValue(context, "username1"));
		// A fresh start reads the single remaining account back from the preferences.
		assertEquals(1, ((ListView) start().findViewById(R.id.auto_login_lv)).getAdapter().getCount());
	}

	@Test
	public void emptyFieldsAndAWrongPasswordAreRefused() {
		LoadingActivity login = TestSupport.loginScreen();
		type(login, "", "x");
		login.findViewById(R.id.loading_btn).performClick();
		waitForToast("请输入用户名");
		type(login, "13900000001", "");
		login.findViewById(R.id.loading_btn).performClick();
		waitForToast("请输入密码");
		type(login, "13900000001", "wrong");
		login.findViewById(R.id.loading_btn).performClick();
		waitForToast("用户名或密码错误");
		// No screen was started after any of the three refusals.
		assertTrue(shadowOf(login).getNextStartedActivity() == null);
	}

	@Test
	public void aLoginTheServerFailsOrGarblesEndsTheWait() {
		LoadingActivity login = TestSupport.loginScreen();
		type(login, "13900000001", "pw1");
		// Only the next user/login request fails. The one after it gets a body that is not JSON.
		// Both must close the progress dialog and show the same toast.
		host("/_stub/next?path=user/login&fail=1");
		login.findViewById(R.id.loading_btn).performClick();
		waitForToast("链接服务器超时");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Without the reset, the earlier toast with the same text would satisfy the next wait at
		// once.
		ShadowToast.reset();
		host("/_stub/next?path=user/login&body=oops");
		login.findViewById(R.id.loading_btn).performClick();
		waitForToast("链接服务器超时");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(shadowOf(login).getNextStartedActivity() == null);
	}

	@Test
	public void theTest2AccountOpensTheRecordings() {
		LoadingActivity login = TestSupport.loginScreen();
		type(login, "test2", "test2");
		login.findViewById(R.id.loading_btn).performClick();
		follow(login, RecordingListActivity.class);
	}

	/** The launcher, as the system starts it, handing over to the login screen. */
	private LoadingActivity start() {
		// StartActivity hands over to the login screen by itself. follow checks that and brings
		// the login screen up.
		return follow(Robolectric.buildActivity(StartActivity.class).setup().get(), LoadingActivity.class);
	}

	private static void type(LoadingActivity login, String phone, String password) {
		((EditText) login.findViewById(R.id.user_name_et)).setText(phone);
		((EditText) login.findViewById(R.id.user_pswd_et)).setText(password);
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
