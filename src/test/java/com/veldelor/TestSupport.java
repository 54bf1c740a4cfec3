package com.veldelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.veldelor.activity.HomeActivity;
import com.veldelor.activity.LoadingActivity;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.yiquatutor.R;

/** What the job tests share: the stand-in host, waiting for the app's worker threads, following started screens. */
public class TestSupport {

	public static final String HOST = "http://10.77.0.2:8080";

	/** A GET to the stand-in host (control URLs under /_stub/, or the backend under /yiqu/). */
	public static String host(String pathAndQuery) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(HOST + pathAndQuery).openConnection();
			// Error statuses are read from the error stream, so a 4xx or 5xx body is returned
			// instead of thrown.
			InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			for (int n; (n = in.read(b)) > 0;) {
				out.write(b, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			// An AssertionError makes an unreachable host fail the test rather than be caught as
			// an ordinary exception.
			throw new AssertionError("stand-in host not reachable: " + e);
		}
	}

	/** Runs the main looper until the condition holds (the app's threads post their results to it). */
	public static void waitFor(String what, Callable<Boolean> condition) {
		// The 15 s budget is wall-clock time because the app's worker threads run in real time,
		// not on the paused looper.
		long end = System.currentTimeMillis() + 15000;
		try {
			while (System.currentTimeMillis() < end) {
				// Idling first runs whatever the workers posted. Without it the condition could
				// never change.
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call()) {
					return;
				}
				// The short sleep gives background threads time to progress between checks.
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		// This is reached only when the time runs out.
		fail("timed out waiting for " + what);
	}

	/** Turns the network off or on as the app sees it (getAllNetworkInfo() answers null when it is off). */
	public static void network(boolean on) {
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(on);
	}

	public static void waitForToast(final String text) {
		waitFor("toast " + text, new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** Waits until the activity starts another screen, checks which, and brings it up as the system would. */
	public static <T extends Activity> T follow(final Activity from, Class<T> expected) {
		// An array slot lets the anonymous class hand the intent back, since it can capture only
		// final locals.
		final Intent[] next = new Intent[1];
		waitFor("a screen started by " + from.getClass().getSimpleName(), new Callable<Boolean>() {
			public Boolean call() {
				// getNextStartedActivity removes the intent it returns, so it is kept the moment
				// it shows up.
				next[0] = shadowOf(from).getNextStartedActivity();
				return next[0] != null;
			}
		});
		// The component's class name is the only thing that tells which screen was started.
		assertEquals(expected.getName(), next[0].getComponent().getClassName());
		return Robolectric.buildActivity(expected, next[0]).setup().visible().get();
	}

	/** A new student registered on the stand-in backend (as StudentRegisterNext does); returns its phone. */
	public static String newStudent(String password) {
		// The phone number comes from the microsecond clock, modulo 10^8 and padded to 8 digits,
		// so repeated runs rarely reuse a number. For example, nanoTime 1234567890123456 gives
		// "137" + "67890123".
		String phone = "137" + String.format("%08d", (System.nanoTime() / 1000) % 100000000);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("username", phone));
		params.add(new BasicNameValuePair("password", password));
		params.add(new BasicNameValuePair("uname", ""));
		params.add(new BasicNameValuePair("provinceId", ""));
		params.add(new BasicNameValuePair("cityId", "0"));
		params.add(new BasicNameValuePair("phaseId", "0"));
		params.add(new BasicNameValuePair("classId", "0"));
		params.add(new BasicNameValuePair("roleType", "2"));
		params.add(new BasicNameValuePair("recommendId", ""));
		String reply = CommanHttpPostOrGet.doPost(RuntimeEnvironment.getApplication().getString(R.string.prefix) + "user/register", params);
		try {
			// The reply is the failure message, so a refused registration shows what the server
			// said.
			assertEquals(reply, "1", new JSONObject(reply).getString("errcode"));
		} catch (org.json.JSONException e) {
			throw new AssertionError(reply);
		}
		return phone;
	}

	/** The login screen, as the launcher hands over to it. */
	public static LoadingActivity loginScreen() {
		return Robolectric.buildActivity(LoadingActivity.class).setup().visible().get();
	}

	/** Logs in on the login screen as a user does and returns the home screen it opens. */
	public static HomeActivity logIn(String phone, String password) {
		LoadingActivity login = loginScreen();
		((EditText) login.findViewById(R.id.user_name_et)).setText(phone);
		((EditText) login.findViewById(R.id.user_pswd_et)).setText(password);
		login.findViewById(R.id.loading_btn).performClick();
		return follow(login, HomeActivity.class);
	}
}
