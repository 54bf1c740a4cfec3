/*
 * Drives the forgotten-password and change-password screens under Robolectric, checks the toast
 * each step shows, and then asks the server directly whether the old password still logs in. Each
 * test creates its own student with TestSupport.newStudent. It types into the screens with
 * RegisterTest's fill and requestCode helpers and waits for toasts. loginReply skips the UI, so
 * the tests read errcode "0" as the old password being refused and "1" as it still being accepted.
 * The last test replaces the process-wide default ProxySelector and has to restore it in finally.
 */
package com.veldelor.account;

import static com.veldelor.TestSupport.follow;
import static com.veldelor.TestSupport.host;
import static com.veldelor.TestSupport.waitForToast;
import static com.veldelor.account.RegisterTest.fill;
import static com.veldelor.account.RegisterTest.requestCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.veldelor.TestSupport;
import com.veldelor.activity.ForgetPassWordActivity;
import com.veldelor.activity.HomeActivity;
import com.veldelor.activity.LoadingActivity;
import com.veldelor.activity.UploadPassWordActivity;
import com.veldelor.yiquatutor.R;

/** A4 reset a forgotten password with an SMS code; A5 change the password from the home drawer. */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {

	@Test
	public void aForgottenPasswordIsResetWithTheSmsCode() throws Exception {
		// The student starts with old1, so after the reset loginReply can show that old1 is
		// refused and logIn can show that new1 works.
		String phone = TestSupport.newStudent("old1");
		LoadingActivity login = TestSupport.loginScreen();
		login.findViewById(R.id.forget_pswd_btn).performClick();
		ForgetPassWordActivity forget = follow(login, ForgetPassWordActivity.class);
		// requestCode picks the forget screen's field, button and toast from the activity type,
		// then reads the six-digit code from the last SMS sent to phone.
		String code = requestCode(forget, phone);
		fillForget(forget, "new1", "new1", code);
		forget.findViewById(R.id.next_btn).performClick();
		waitForToast("密码重置成功");
		// The toast alone does not show that the flow ended; a successful reset must also finish
		// the forget screen.
		assertTrue(forget.isFinishing());
		assertEquals("0", loginReply(phone, "old1"));
		TestSupport.logIn(phone, "new1");
	}

	@Test
	public void theResetChecksItsInputAndTheServerReply() {
		// Built on its own rather than from the login screen, and 13500000000 is never registered,
		// so the last step can only end at the no-such-user reply.
		ForgetPassWordActivity forget = Robolectric.buildActivity(ForgetPassWordActivity.class).setup().visible().get();
		fill(forget, R.id.forget_user_phone_et, "13500000000");
		fillForget(forget, "a", "a", "0"); // no code asked for yet
		forget.findViewById(R.id.next_btn).performClick();
		waitForToast("验证码不正确");
		String code = requestCode(forget, "13500000000");
		fill(forget, R.id.forget_user_phone_et, "13500000001"); // the code went to another phone
		fillForget(forget, "a", "a", code);
		forget.findViewById(R.id.next_btn).performClick();
		waitForToast("验证码不正确");
		fill(forget, R.id.forget_user_phone_et, "13500000000");
		// Phone and code now match again, so the only remaining fault is the a/b mismatch.
		fillForget(forget, "a", "b", code);
		forget.findViewById(R.id.next_btn).performClick();
		waitForToast("两次输入的密码不一致");
		// Picks a six-digit code that differs from the real one: 111111, or 222222 when the real
		// code happens to be 111111.
		fillForget(forget, "a", "a", code.equals("111111") ? "222222" : "111111");
		forget.findViewById(R.id.next_btn).performClick();
		waitForToast("验证码不正确");
		fillForget(forget, "a", "a", code);
		forget.findViewById(R.id.next_btn).performClick();
		// Every input is now right, so only the server's reply for the unregistered phone is left
		// to decide the outcome.
		waitForToast("该用户不存在");
		assertTrue(!forget.isFinishing());
	}

	@Test
	public void thePasswordIsChangedFromTheDrawerAndTheUserLogsInAgain() throws Exception {
		String phone = TestSupport.newStudent("old2");
		HomeActivity home = TestSupport.logIn(phone, "old2");
		UploadPassWordActivity change = openChangePassword(home);
		fillChange(change, "old2", "new2", "new2");
		change.findViewById(R.id.register_next_btn).performClick();
		// A successful change ends the session: both the change screen and home finish, and the
		// user has to log in again with new2.
		waitForToast("修改成功 密码已修改,请重新登录");
		assertTrue(change.isFinishing());
		assertTrue(home.isFinishing());
		assertEquals("0", loginReply(phone, "old2"));
		TestSupport.logIn(phone, "new2");
	}

	@Test
	public void theChangeChecksTheOldAndNewPasswords() {
		UploadPassWordActivity change = openChangePassword(TestSupport.logIn(TestSupport.newStudent("old3"), "old3"));
		// Each step corrects the previous fault and adds the next one: empty old password, empty
		// new password, a mismatch, then a wrong old password that only the server can detect.
		fillChange(change, "", "n", "n");
		change.findViewById(R.id.register_next_btn).performClick();
		waitForToast("原密码不能为空");
		fillChange(change, "old3", "", "");
		change.findViewById(R.id.register_next_btn).performClick();
		waitForToast("新密码不能为空");
		fillChange(change, "old3", "n1", "n2");
		change.findViewById(R.id.register_next_btn).performClick();
		waitForToast("两次输入的密码不一致");
		fillChange(change, "wrong", "n", "n");
		change.findViewById(R.id.register_next_btn).performClick();
		waitForToast("原密码不正确");
		assertTrue(!change.isFinishing());
	}

	@Test
	public void aChangeTheServerNeverAnsweredIsNotTakenForDone() throws Exception {
		String phone = TestSupport.newStudent("old4");
		UploadPassWordActivity change = openChangePassword(TestSupport.logIn(phone, "old4"));
		fillChange(change, "old4", "n", "n");
		// Port 0 asks for any free loopback port, with a backlog of 5. The thread below accepts
		// each connection and closes it straight away, so a request gets a connection but never a
		// reply.
		final ServerSocket hangsUp = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		new Thread() {
			public void run() {
				try {
					while (true) {
						// accept throws once hangsUp is closed in the finally block, which ends
						// the loop and the thread.
						hangsUp.accept().close();
					}
				} catch (IOException e) {
				}
			}
		}.start();
		ProxySelector before = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() { // the way to the server breaks: the app gets no reply
			public List<Proxy> select(URI uri) {
				// startsWith("http") matches both http and https, and those go through the hang-up
				// socket as an HTTP proxy; other schemes connect directly.
				return Collections.singletonList(uri.getScheme().startsWith("http") ? new Proxy(Proxy.Type.HTTP, hangsUp.getLocalSocketAddress()) : Proxy.NO_PROXY);
			}

			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		try {
			change.findViewById(R.id.register_next_btn).performClick();
			waitForToast("链接服务器失败");
		} finally {
			// The default ProxySelector is shared by the whole JVM, so it is restored before any
			// later test sends requests through a closed socket.
			ProxySelector.setDefault(before);
			hangsUp.close();
		}
		assertTrue(!change.isFinishing());
		// A direct login still works with old4, which shows the unanswered request left the
		// password unchanged on the server.
		assertEquals("1", loginReply(phone, "old4"));
	}

	/** Home › left icon (drawer) › 修改密码. */
	private static UploadPassWordActivity openChangePassword(HomeActivity home) {
		// The left title button opens the drawer. getView(1, null, more) inflates a fresh row 1
		// from the adapter, and clicking that view's btn opens the change screen.
		home.findViewById(R.id.main_page_title_left_ib).performClick();
		ListView more = (ListView) home.findViewById(R.id.more_listView);
		more.getAdapter().getView(1, null, more).findViewById(R.id.btn).performClick();
		return follow(home, UploadPassWordActivity.class);
	}

	private static String loginReply(String phone, String password) throws Exception {
		// Logs in on the server without going through the app's screens and returns only the
		// reply's errcode string.
		return new JSONObject(host("/yiqu/user/login?roleType=2&username=" + phone + "&password=" + password)).getString("errcode");
	}

	/**
	 * Sets the password, repeat and code fields but leaves the phone field as it was, which is why
	 * the tests set the phone on their own.
	 */
	private static void fillForget(ForgetPassWordActivity forget, String password, String again, String code) {
		fill(forget, R.id.forget_user_pswd_et, password);
		fill(forget, R.id.forget_user_query_pswd_et, again);
		fill(forget, R.id.forget_input_code_et, code);
	}

	/**
	 * Sets all three fields on every call, so each check in a test starts from exactly these
	 * values.
	 */
	private static void fillChange(UploadPassWordActivity change, String old, String password, String again) {
		fill(change, R.id.edtOldPassWord, old);
		fill(change, R.id.edtNewPassWord, password);
		fill(change, R.id.edtQueryNewPassWord, again);
	}
}
