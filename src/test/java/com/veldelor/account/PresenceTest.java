/*
 * Logs a student in through the real login screen, creates the ConnectService that home started,
 * and checks presence on the relay at port 17777 by polling the server's relay list.
 * logInAndConnect and connect fill the fields login, home, service and id, which every test and
 * stopService then use, so each test calls logInAndConnect first. The tests cover logging out from
 * the drawer, a double back press, a second login of the same id that raises RemoteLoadDialog, and
 * a closed socket that the heartbeat notices and ResetConnectDialog reconnects.
 */
package com.veldelor.account;

import static com.veldelor.TestSupport.host;
import static com.veldelor.TestSupport.waitFor;
import static com.veldelor.TestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import com.veldelor.TestSupport;
import com.veldelor.activity.HomeActivity;
import com.veldelor.activity.LoadingActivity;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.dialog.RemoteLoadDialog;
import com.veldelor.dialog.ResetConnectDialog;
import com.veldelor.service.ConnectService;
import com.veldelor.service.SendAndReceiveChat;
import com.veldelor.yiquatutor.R;

/** A6 log out; A7 stay online on the relay (17777), told of a login elsewhere or a lost connection. */
@RunWith(RobolectricTestRunner.class)
public class PresenceTest {

	private LoadingActivity login;
	private ActivityController<HomeActivity> home;
	private ServiceController<ConnectService> service;
	private String id;

	@After
	public void stopService() {
		// Runs after every test. It skips the destroy when no service was created or when
		// UserInfoApplication.connectService no longer refers to this test's service.
		if (service != null && UserInfoApplication.connectService == service.get()) {
			service.destroy();
		}
	}

	@Test
	public void logOutFromTheDrawerClosesHomeMarksTheUserOfflineAndStopsTheService() throws Exception {
		logInAndConnect();
		home.get().findViewById(R.id.main_page_title_left_ib).performClick();
		ListView more = (ListView) home.get().findViewById(R.id.more_listView);
		// Row 4 of the drawer is the log-out row.
		more.getAdapter().getView(4, null, more).findViewById(R.id.btn).performClick();
		assertTrue(home.get().isFinishing());
		// Logging out returns to the login screen still underneath it instead of finishing that
		// screen too.
		assertFalse(login.isFinishing());
		// Robolectric does not run the rest of the lifecycle after finish, so home is paused,
		// stopped and destroyed by hand. After that, the service must have called stopSelf.
		home.pause().stop().destroy();
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		// Robolectric only records stopSelf and does not destroy the service, so the test destroys
		// it before polling the server for offline.
		service.destroy();
		waitFor("the user offline on the server", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Polled until the server reports onLineStatus "0" for this id.
				return "0".equals(new JSONObject(host("/_stub/user?id=" + id)).getString("onLineStatus"));
			}
		});
	}

	@Test
	public void backPressedTwiceOnHomeLeavesTheLoginScreen() {
		logInAndConnect();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first press only shows the confirm toast; the second press, sent right after,
		// finishes home.
		home.get().dispatchKeyEvent(back);
		waitForToast("再按一次退出程序");
		assertFalse(home.get().isFinishing());
		home.get().dispatchKeyEvent(back);
		assertTrue(home.get().isFinishing());
		assertFalse(login.isFinishing());
	}

	@Test
	public void theSameAccountLoggingInElsewhereShowsRemoteLoad() throws Exception {
		logInAndConnect();
		// A second client with the same id, connecting to the same host and relay port, is what
		// the app treats as a login elsewhere.
		SendAndReceiveChat elsewhere = new SendAndReceiveChat(RuntimeEnvironment.getApplication().getString(R.string.tcpIp), 17777, id);
		try {
			assertTrue(elsewhere.login());
			waitFor("RemoteLoadDialog", new Callable<Boolean>() {
				public Boolean call() {
					return ShadowDialog.getLatestDialog() instanceof RemoteLoadDialog && ShadowDialog.getLatestDialog().isShowing();
				}
			});
			// btnReLanding must stop ConnectService and finish home, leaving the login screen.
			ShadowDialog.getLatestDialog().findViewById(R.id.btnReLanding).performClick();
			assertEquals(ConnectService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
			assertTrue(home.get().isFinishing());
			assertFalse(login.isFinishing());
		} finally {
			elsewhere.closeConnected();
		}
	}

	@Test
	public void aLostConnectionIsFoundByTheHeartbeatAndReconnectLogsInAgain() throws Exception {
		logInAndConnect();
		UserInfoApplication.sendChat.getSocket().close(); // the network drops
		// waitLong gives the heartbeat up to two waitFor timeouts to notice the closed socket.
		waitLong("the heartbeat to find the connection lost", new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() instanceof ResetConnectDialog && ShadowDialog.getLatestDialog().isShowing();
			}
		});
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("与服务器失去连接,点击重新连接.", ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
		// The service stops itself when it loses the connection. Once the test destroys it, the
		// relay must no longer list the id.
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
		assertFalse(online());
		// The right button must start a new ConnectService. connect creates that service and waits
		// until the relay lists the id again, which shows the reconnect logged in.
		dialog.findViewById(R.id.right_button).performClick();
		connect();
	}

	/** Logs a new student in on the login screen and creates the ConnectService that the home screen starts. */
	private void logInAndConnect() {
		// Registering a fresh student each time means the relay list cannot match an id left over
		// from an earlier test.
		String phone = TestSupport.newStudent("pw");
		login = TestSupport.loginScreen();
		((EditText) login.findViewById(R.id.user_name_et)).setText(phone);
		((EditText) login.findViewById(R.id.user_pswd_et)).setText("pw");
		login.findViewById(R.id.loading_btn).performClick();
		// Polls for the Intent the login screen started and builds HomeActivity from it; once home
		// is set, the callable returns true.
		waitFor("the home screen", new Callable<Boolean>() {
			public Boolean call() {
				Intent next = shadowOf(login).getNextStartedActivity();
				if (next != null) {
					home = Robolectric.buildActivity(HomeActivity.class, next).setup().visible();
				}
				return home != null;
			}
		});
		// Read from the application after login, because both the relay list and the user endpoint
		// are keyed by this id.
		id = ((UserInfoApplication) login.getApplicationContext()).getsUserId();
		// Waits until home shows ID:<id> before looking for the service it started.
		waitFor("the user's id on the home screen (online since)", new Callable<Boolean>() {
			public Boolean call() {
				return ("ID:" + id).equals(((TextView) home.get().findViewById(R.id.main_page_user_id_tv)).getText().toString());
			}
		});
		connect();
	}

	/** Creates the ConnectService the app started, and waits until it is logged in to the relay. */
	private void connect() {
		// Robolectric records startService calls without creating the service, so the recorded
		// Intent is taken here and buildService(...).create() runs its onCreate.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(ConnectService.class.getName(), started.getComponent().getClassName());
		service = Robolectric.buildService(ConnectService.class, started).create();
		waitFor("the relay to list " + id, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return online();
			}
		});
	}

	private boolean online() throws Exception {
		// The relay reply is a JSON object keyed by port; the array under "17777" holds the ids
		// logged in there.
		JSONArray ids = new JSONObject(host("/_stub/relay")).getJSONArray("17777");
		for (int i = 0; i < ids.length(); i++) {
			if (id.equals(ids.getString(i))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Retries once on AssertionError, which doubles the time allowed; a second failure propagates
	 * and fails the test.
	 */
	private static void waitLong(String what, Callable<Boolean> condition) {
		try {
			waitFor(what, condition);
		} catch (AssertionError e) {
			waitFor(what, condition);
		}
	}
}
