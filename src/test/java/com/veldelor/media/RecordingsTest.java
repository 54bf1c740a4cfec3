/*
 * Tests the replay of recorded sessions. Local recordings live under Atutor/<phone> on external
 * storage and are started by a shake on the learning-record tab or by an intent. Server recordings
 * are listed by RecordingListActivity and downloaded into Atutor/DownLoad. The playback field
 * holds the controller of the replay screen that open built last, and closePlayback tears it down
 * after each test; a test that closes it itself either opens a new one or sets it to null. Private
 * activity fields such as mp1, mp2 and palyThread are read by reflection.
 */
package com.veldelor.media;

import static com.veldelor.TestSupport.host;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import com.veldelor.TestSupport;
import com.veldelor.activity.AnswerRecordingPlaybackActivity;
import com.veldelor.activity.HomeActivity;
import com.veldelor.activity.LoadingActivity;
import com.veldelor.activity.RecordingListActivity;
import com.veldelor.activity.ShakeAShakeListview;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.dialog.DownLoadLuPingDialog;
import com.veldelor.sketchpad.SketchpadView;
import com.veldelor.utils.FileUtil;
import com.veldelor.yiquatutor.R;

/** E6 replaying my own recorded sessions (学习记录, shake) and E7 the server recordings (test2). */
@RunWith(RobolectricTestRunner.class)
public class RecordingsTest {

	/**
	 * The session name shared by the .fyz file and its speech_1_ and speech_2_ .amr files.
	 */
	private static final String NAME = "20240305100000_初中数学";
	/** As AnswerActivity records: a rectangle on page 1, turn to page 2, a pencil stroke there, the end. */
	private static final String SESSION = "200<mid>0[]9[]3[]-16777216[]10[]10[]100[]80[]<split>600<mid>8[]1<split>"
			+ "900<mid>0[]12[]3[]-65536[]0[]0[]0[]0[]0z0z0z10z10z20z20z30z25<split>1500<mid>99<split>";

	/**
	 * Null until open builds a replay screen; JUnit makes a new test instance for each test.
	 */
	private ActivityController<AnswerRecordingPlaybackActivity> playback;

	@BeforeClass
	public static void seededRecordingsFirst() { // sessions that earlier runs uploaded would push them off the first page
		// Resets the stub host once, before any test of the class.
		TestSupport.host("/_stub/reset");
	}

	@Before
	public void voices() {
		// Every media source reports 1500 ms with no preparation delay, which the replay screen
		// shows as 00:00:01.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
	}

	@After
	public void closePlayback() {
		if (playback != null) {
			// Pauses, stops and destroys in lifecycle order.
			playback.pause().stop().destroy();
		}
	}

	@Test
	public void shakeListsMyRecordingsAndOneReplaysOnItsPagesWithBothVoices() throws Exception {
		String phone = TestSupport.newStudent("pw1234");
		File dir = new File(Environment.getExternalStorageDirectory(), "Atutor/" + phone);
		write(new File(dir, NAME + ".fyz"), SESSION);
		// Just the AMR header; the shadow player never decodes the audio.
		write(new File(dir, "speech_1_" + NAME + ".amr"), "#!AMR\n");
		write(new File(dir, "speech_2_" + NAME + ".amr"), "#!AMR\n");
		// A non-.fyz file in the same folder, which must not show up as a row.
		write(new File(dir, "file_1709600000000a.png"), "a handout picture");
		ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
		// Without an accelerometer the shake listener has no sensor to listen to.
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));

		HomeActivity home = TestSupport.logIn(phone, "pw1234");
		home.findViewById(R.id.home_bottom_me_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		home.findViewById(R.id.me_fragment_tab_learning_record_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		move(sensors, 0, 1); // a gentle tilt is no shake
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// The gentle tilt started no screen.
		assertNull(shadowOf(home).getNextStartedActivity());
		// A reading of 30 on each axis counts as a shake.
		move(sensors, 30);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		ShakeAShakeListview list = TestSupport.follow(home, ShakeAShakeListview.class);
		ListView rows = (ListView) list.findViewById(R.id.shakeListView);
		// Only the one .fyz file is listed.
		assertEquals(1, rows.getAdapter().getCount());
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals(NAME, text(row, R.id.video_name_tv));
		row.findViewById(R.id.startPlay).performClick();

		AnswerRecordingPlaybackActivity play = play(list);
		SketchpadView page1 = (SketchpadView) play.findViewById(R.id.tab_recording_page_1);
		SketchpadView page2 = (SketchpadView) play.findViewById(R.id.tab_recording_page_2);
		// The replay thread draws asynchronously, so this waits for the stroke on page 2.
		TestSupport.waitFor("the pencil stroke on page 2", () -> page2.m_undoStack.getM_undoStack().size() == 1);
		// After the page-turn entry, the second tab, index 1, is current.
		assertEquals(1, ((TabHost) play.findViewById(android.R.id.tabhost)).getCurrentTab());
		assertEquals(1, page1.m_undoStack.getM_undoStack().size());
		assertEquals("00:00:01", text(play.getWindow().getDecorView(), R.id.end_date));
		// Both voice players play during the replay.
		assertTrue(player(play, "mp1").isPlaying());
		assertTrue(player(play, "mp2").isPlaying());
	}

	@Test
	public void anEmptyOrMissingRecordingSaysSoAndLeavingAsksFirst() throws Exception {
		((UserInfoApplication) RuntimeEnvironment.getApplication()).setUserPhone("13700000009");
		write(new File(Environment.getExternalStorageDirectory(), "Atutor/13700000009/empty.fyz"), "");
		replay("empty");
		TestSupport.waitForToast("该录屏文件没有内容");
		// Closed here because replay below builds a new controller into the same field.
		playback.pause().stop().destroy();

		// No file by this name exists.
		AnswerRecordingPlaybackActivity play = replay("deleted");
		TestSupport.waitForToast("录屏文件不存在");
		play.findViewById(R.id.answer_play_right_btn).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认退出吗？", shadowOf(ask).getTitle().toString());
		// Confirming the question finishes the replay screen.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(play.isFinishing());
	}

	@Test
	public void test2DownloadsAServerRecordingAndReplaysItThenReplaysItAtOnce() throws Exception {
		// The test2 account goes to RecordingListActivity after login.
		LoadingActivity login = TestSupport.loginScreen();
		((EditText) login.findViewById(R.id.user_name_et)).setText("test2");
		((EditText) login.findViewById(R.id.user_pswd_et)).setText("test2");
		login.findViewById(R.id.loading_btn).performClick();
		RecordingListActivity list = TestSupport.follow(login, RecordingListActivity.class);
		View row = rowWith((ListView) list.findViewById(android.R.id.list), "老师姓名:王老师  学生姓名:小明");
		assertEquals("2024-03-01 10:00:00", text(row, R.id.recording_date_tv));

		// The first tap downloads the recording and shows DownLoadLuPingDialog.
		row.findViewById(R.id.recording_icon_ib).performClick();
		Dialog download = ShadowDialog.getLatestDialog();
		assertTrue(download instanceof DownLoadLuPingDialog);
		// play waits until the replay screen is started, which comes after the download.
		AnswerRecordingPlaybackActivity play = play(list);
		assertEquals("下载完成", ShadowToast.getTextOfLatestToast());
		assertFalse(download.isShowing());
		// The dialog's result view ends at 100%.
		assertEquals("100% ", text(download.getWindow().getDecorView(), R.id.result));
		File folder = new File(Environment.getExternalStorageDirectory(), "Atutor/DownLoad");
		assertTrue(new File(folder, "20240301100000_初中数学.fyz").isFile());
		assertTrue(new File(folder, "speech_2_20240301100000_初中数学.amr").isFile());
		TextView end = (TextView) play.findViewById(R.id.end_date);
		TestSupport.waitFor("the length of the replay", () -> "00:00:01".equals(end.getText().toString()));
		playback.pause().stop().destroy();
		playback = null;

		// The files are now on disk, so the tap starts the replay directly, without a download
		// dialog.
		row.findViewById(R.id.recording_icon_ib).performClick();
		Intent again = shadowOf(list).getNextStartedActivity();
		assertEquals(AnswerRecordingPlaybackActivity.class.getName(), again.getComponent().getClassName());
		assertEquals("20240301100000_初中数学", again.getStringExtra("videoName"));
		assertEquals("录屏", again.getStringExtra("video"));
		assertFalse(ShadowDialog.getLatestDialog() instanceof DownLoadLuPingDialog);
	}

	@Test
	public void theServerRecordingReplaysToItsEndAndLeavingAtOnceKeepsItSilent() throws Exception {
		// Opened without a login.
		RecordingListActivity list = Robolectric.buildActivity(RecordingListActivity.class).setup().visible().get();
		View row = rowWith((ListView) list.findViewById(android.R.id.list), "老师姓名:王老师  学生姓名:小明");
		row.findViewById(R.id.recording_icon_ib).performClick();
		AnswerRecordingPlaybackActivity play = play(list);
		// The replay thread, read from the private field palyThread.
		Thread replay = (Thread) field(play, "palyThread");
		TestSupport.waitFor("the replay to end", () -> !replay.isAlive()); // its first entry is at 0 ms

		playback.pause().stop().destroy();
		row.findViewById(R.id.recording_icon_ib).performClick(); // downloaded: it replays at once
		play = play(list);
		playback.pause().stop().destroy(); // left before the replay starts
		playback = null;
		((Thread) field(play, "palyThread")).join(5000);
		assertFalse(player(play, "mp1").isPlaying());
		assertFalse(player(play, "mp2").isPlaying());
	}

	@Test
	public void everyRecordedEventIsReplayedOnItsPageAlsoTheSecondTime() throws Exception {
		((UserInfoApplication) RuntimeEnvironment.getApplication()).setUserPhone("13700000008");
		File dir = new File(Environment.getExternalStorageDirectory(), "Atutor/13700000008");
		dir.mkdirs();
		// Each writeFile call adds one entry, so the file is built the way it is during a session.
		String record = new File(dir, NAME + ".fyz").getPath(); // as AnswerActivity writes it: two rectangles in the same ms, page 3 straight from page 1
		for (String entry : new String[] { "200<mid>0[]9[]3[]-16777216[]10[]10[]100[]80[]<split>", "200<mid>0[]9[]3[]-16777216[]20[]20[]120[]90[]<split>",
				"600<mid>8[]2<split>", "900<mid>0[]9[]3[]-65536[]30[]30[]60[]60[]<split>", "1000<mid>99<split>" })
			FileUtil.writeFile(record, entry);
		// Replayed twice to show that a second replay draws the same events.
		for (int i = 0; i < 2; i++) {
			AnswerRecordingPlaybackActivity play = replay(NAME);
			Thread replay = (Thread) field(play, "palyThread");
			TestSupport.waitFor("the replay to end", () -> !replay.isAlive());
			shadowOf(Looper.getMainLooper()).idle();
			// Both rectangles land on page 1, one event lands on page 3, and tab 3, index 2, is
			// current.
			assertEquals(2, ((SketchpadView) play.findViewById(R.id.tab_recording_page_1)).m_undoStack.getM_undoStack().size());
			assertEquals(1, ((SketchpadView) play.findViewById(R.id.tab_recording_page_3)).m_undoStack.getM_undoStack().size());
			assertEquals(2, ((TabHost) play.findViewById(android.R.id.tabhost)).getCurrentTab());
			playback.pause().stop().destroy();
			playback = null;
		}
	}

	@Test
	public void theListSurvivesAFailedOrGarbledPageAndLoadingMoreWithoutANetwork() {
		// The first page request fails.
		host("/_stub/next?path=answer/findAnswerAll&fail=1");
		RecordingListActivity list = Robolectric.buildActivity(RecordingListActivity.class).setup().visible().get();
		// The failed first page still leaves a working list.
		TestSupport.waitForToast("链接服务器失败");
		ShadowToast.reset();
		host("/_stub/next?path=answer/findAnswerAll&body=oops");
		loadMore(list);
		TestSupport.waitForToast("链接服务器失败");
		loadMore(list); // page 1 again
		rowWith((ListView) list.findViewById(android.R.id.list), "老师姓名:王老师  学生姓名:小明");

		TestSupport.network(false); // no network: getAllNetworkInfo() answers null
		for (int i = 0; i < 2; i++) {
			ShadowToast.reset();
			loadMore(list);
			assertEquals("当前没有可用网络", ShadowToast.getTextOfLatestToast());
		}
	}

	/** Pulling up past the last row: the list asks for the next page 2 s later. */
	private static void loadMore(RecordingListActivity list) {
		// Calls onLoadMore directly; the request goes out after two seconds of looper time.
		list.onLoadMore();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	@Test
	public void aRecordingAtABadAddressIsRefused() {
		RecordingListActivity list = Robolectric.buildActivity(RecordingListActivity.class).setup().get();
		// An address with no recording behind it is refused with a toast; no screen is started and
		// no dialog is shown.
		RecordingListActivity.downLoadVideo(list, TestSupport.HOST + "/yiqu/files/answer/9999/none.zip");
		assertEquals("视频地址不正确", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(list).getNextStartedActivity());
		assertFalse(ShadowDialog.getLatestDialog() instanceof DownLoadLuPingDialog);
	}

	private AnswerRecordingPlaybackActivity play(Activity from) {
		Intent[] next = new Intent[1];
		// The one-slot array lets the lambda keep the intent; getNextStartedActivity takes it off
		// the queue.
		TestSupport.waitFor("the replay screen", () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertEquals(AnswerRecordingPlaybackActivity.class.getName(), next[0].getComponent().getClassName());
		// Builds the started intent into a new controller, kept in playback.
		return open(next[0]);
	}

	/** The replay screen as ShakeAShakeAdapter starts it. */
	private AnswerRecordingPlaybackActivity replay(String name) {
		return open(new Intent(RuntimeEnvironment.getApplication(), AnswerRecordingPlaybackActivity.class)
				.putExtra("videoName", name).putExtra("video", "摇一摇"));
	}

	private AnswerRecordingPlaybackActivity open(Intent intent) {
		// setup runs create, start and resume; visible attaches the window so views are laid out.
		playback = Robolectric.buildActivity(AnswerRecordingPlaybackActivity.class, intent).setup().visible();
		return playback.get();
	}

	private static View rowWith(ListView list, String text) {
		View[] row = new View[1];
		TestSupport.waitFor("a row " + text, () -> {
			// Until the list has its HeaderViewListAdapter, rows stays null and the wait goes on.
			ListAdapter rows = list.getAdapter() instanceof HeaderViewListAdapter
					? ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() : null;
			for (int i = 0; rows != null && i < rows.getCount(); i++) {
				View v = rows.getView(i, null, list);
				// Checks every row, so the last row with that text wins.
				if (text.equals(text(v, R.id.recording_name_tv))) {
					row[0] = v;
				}
			}
			return row[0] != null;
		});
		return row[0];
	}

	private static void move(ShadowSensorManager sensors, float... values) throws InterruptedException {
		for (float v : values) {
			Thread.sleep(100); // ShakeListener looks at most every 70 ms
			// The same value is sent on all three axes.
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { v, v, v }).build());
		}
	}

	private static MediaPlayer player(Object activity, String field) throws Exception {
		return (MediaPlayer) field(activity, field);
	}

	private static Object field(Object activity, String field) throws Exception {
		// getDeclaredField looks only at the activity's own class, not at its superclasses.
		Field f = activity.getClass().getDeclaredField(field);
		f.setAccessible(true);
		return f.get(activity);
	}

	private static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		// Overwrites the file with UTF-8 bytes; try-with-resources closes the stream even if the
		// write fails.
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes("UTF-8"));
		}
	}

	private static String text(View screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
