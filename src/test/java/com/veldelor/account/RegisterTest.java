/*
 * Registers a student on the register screen with the SMS code the server recorded, then logs in
 * with the new phone; a second test walks through the screen's input checks one by one. The static
 * requestCode and fill(Activity, int, String) are package-visible and PasswordTest reuses them for
 * the forget screen as well.
 */
package com.veldelor.account;

import static com.veldelor.TestSupport.follow;
import static com.veldelor.TestSupport.host;
import static com.veldelor.TestSupport.waitForToast;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.veldelor.TestSupport;
import com.veldelor.activity.HomeActivity;
import com.veldelor.activity.LoadingActivity;
import com.veldelor.activity.StudentRegisterNext;
import com.veldelor.yiquatutor.R;

/** A2: register a phone with the SMS code, then log in with it. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

	@Test
	public void aPhoneRegisteredWithItsSmsCodeLogsIn() {
		LoadingActivity login = TestSupport.loginScreen();
		login.findViewById(R.id.register_btn).performClick();
		StudentRegisterNext register = follow(login, StudentRegisterNext.class);
		// Builds an 11-digit phone from 136 plus the microsecond clock modulo 10^8, zero-padded to
		// 8 digits: 4567 µs gives 13600004567. Repeated runs are therefore unlikely to reuse a
		// registered number.
		String phone = "136" + String.format("%08d", (System.nanoTime() / 1000) % 100000000);
		String code = requestCode(register, phone);
		fill(register, "pw9", "pw9", code);
		register.findViewById(R.id.register_next_btn).performClick();
		waitForToast("注册成功");
		assertTrue(register.isFinishing());
		// Registration returns to a login screen, where the new phone and password are typed by
		// hand.
		LoadingActivity again = follow(register, LoadingActivity.class);
		fill(again, R.id.user_name_et, phone);
		fill(again, R.id.user_pswd_et, "pw9");
		again.findViewById(R.id.loading_btn).performClick();
		follow(again, HomeActivity.class);
	}

	@Test
	public void badInputAndARegisteredPhoneAreRefused() {
		StudentRegisterNext register = org.robolectric.Robolectric.buildActivity(StudentRegisterNext.class).setup().visible().get();
		// The code button is tapped first with the phone field empty.
		register.findViewById(R.id.change_btn).performClick();
		waitForToast("请输入手机号");
		// A full 11-digit number can still fail the phone check.
		fill(register, R.id.register_user_phone_et, "12345678901");
		register.findViewById(R.id.change_btn).performClick();
		waitForToast("您输入的手机号不正确");
		// An already registered phone lets every field be right, so the final reply has to be the
		// duplicate-phone toast.
		String phone = TestSupport.newStudent("pw1");
		String code = requestCode(register, phone);
		// A second tap within the minute after a send is refused.
		register.findViewById(R.id.change_btn).performClick();
		waitForToast("一分钟内不能重复提交");
		fill(register, "pw1", "pw2", code);
		register.findViewById(R.id.register_next_btn).performClick();
		waitForToast("两次输入的密码不一致");
		// Same trick as in PasswordTest: a six-digit code that surely differs from the real one.
		fill(register, "pw1", "pw1", code.equals("111111") ? "222222" : "111111");
		register.findViewById(R.id.register_next_btn).performClick();
		waitForToast("验证码不正确");
		fill(register, "pw1", "pw1", code);
		register.findViewById(R.id.register_next_btn).performClick();
		waitForToast("该手机已注册");
	}

	/** Taps 获取验证码 for the phone and reads the code from the SMS the gateway got. */
	static String requestCode(Activity screen, String phone) {
		// Dispatches on the screen type, because the register and forget screens use different
		// field ids, button ids and success toasts.
		boolean register = screen instanceof StudentRegisterNext;
		fill(screen, register ? R.id.register_user_phone_et : R.id.forget_user_phone_et, phone);
		screen.findViewById(register ? R.id.change_btn : R.id.forget_change_btn).performClick();
		waitForToast(register ? "短信已发送" : "短信提交成功");
		// Takes the first run of six digits in the last SMS the gateway got for this phone;
		// assertTrue fails the test when there is none.
		Matcher m = Pattern.compile("\\d{6}").matcher(host("/sms/last?mobile=" + phone));
		assertTrue(m.find());
		return m.group();
	}

	private static void fill(StudentRegisterNext register, String password, String again, String code) {
		fill(register, R.id.register_user_pswd_et, password);
		fill(register, R.id.register_user_query_pswd_et, again);
		fill(register, R.id.register_input_code_et, code);
	}

	/**
	 * Casts without a check, so id must name an EditText on that screen.
	 */
	static void fill(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}
}
