/*
 * Drives the student app under Robolectric against a test HTTP server and its relay. Each test
 * creates a student through host(), logs in, asks a teacher for a session and checks toasts,
 * dialogs, board contents and what the teacher side received. The teacher side is steered and read
 * through /_stub/teacher/ requests (mode, send, received), and relay state is read from
 * /_stub/relay. The app's statics outlive a test, so setUp and tearDown reset them and close
 * whatever board or service the fields still hold. session() opens the board that teacherEnds() or
 * rate() later closes, so those calls must come in that order.
 */
package com.veldelor.teacher;

import static com.veldelor.TestSupport.follow;
import static com.veldelor.TestSupport.host;
import static com.veldelor.TestSupport.logIn;
import static com.veldelor.TestSupport.newStudent;
import static com.veldelor.TestSupport.waitFor;
import static com.veldelor.TestSupport.waitForToast;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import javax.imageio.ImageIO;

import android.app.*;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;

import com.veldelor.activity.*;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.dialog.EvaluateDialog;
import com.veldelor.dialog.ResetConnectDialog;
import com.veldelor.service.ConnectService;
import com.veldelor.service.SendAndReceiveChat;
import com.veldelor.service.SendAndReceiveChatPencil;
import com.veldelor.sketchpad.ISketchpadDraw;
import com.veldelor.sketchpad.SketchpadView;
import com.veldelor.udp.UDPSendHelper;
import com.veldelor.yiquatutor.R;

/** E1-E5: asking a teacher for a live session, the session on the board with the teacher stand-in, and its end. */
@RunWith(RobolectricTestRunner.class)
public class LiveSessionTest {
	/**
	 * Set by student(): the new account's login phone and its server id; me is also how
	 * teacherGot() picks this student's frames.
	 */
	private String phone, me;
	private HomeActivity home;
	/**
	 * Built by login() from the intent the home screen started, and destroyed by tearDown().
	 */
	private ServiceController<ConnectService> service;
	/**
	 * Set by session() and closed by rate() or tearDown().
	 */
	private ActivityController<AnswerActivity> board;
	/**
	 * Counts PCM buffers that reached an AudioTrack and were not blank, so a test can tell that
	 * the teacher's voice was actually played.
	 */
	private int nonSilentPcm;

	@Before
	public void setUp() {
		// Running tearDown first resets a state left by a test that failed before its own tearDown
		// took effect.
		tearDown(); // the app's statics outlive a test: no session, request or connection left from an earlier one
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Reports free space on external storage, which the recording and the interim speech files
		// are written to.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		// AmrInputStream needs an AMR-NB encoder, as phones have; the host has none: list one (Robolectric's passes data through)
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("amrnb.encoder").setIsEncoder(true).setCapabilities(MediaCodecInfoBuilder
				.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(MediaFormat.createAudioFormat("audio/3gpp", 8000, 1)).setIsEncoder(true).build()).build());
		// new String(pcm).trim() drops characters up to the space character, so a buffer of only
		// zero bytes trims to empty and adds 0; any other buffer adds 1.
		ShadowAudioTrack.addAudioDataListener((track, pcm, format) -> nonSilentPcm += new String(pcm).trim().isEmpty() ? 0 : 1);
	}

	@After
	public void tearDown() {
		// rate() has already destroyed the board when a test reached the end of its session, so
		// destroying it a second time is skipped.
		if (board != null && !board.get().isDestroyed()) board.pause().stop().destroy();
		if (service != null) service.destroy();
		// Closes the relay connection the app keeps in a static, so the next test's login opens a
		// fresh one.
		if (UserInfoApplication.sendChat != null) UserInfoApplication.sendChat.closeConnected();
		UserInfoApplication.sendChat = null;
		AnswerActivity.isAnswer = UserInfoApplication.isRequestAnswer = SketchpadView.isDraw = false;
		// Puts the teacher side back in the mode the tests start from; from the tests, 0 makes the
		// request fail, 2 leaves it pending and 1 lets the session open.
		teacher("mode?accept=1");
	}

	@Test
	public void askChecksBalanceCardTeacherStateAndTheRefusal() throws Exception {
		// A balance of 0 with teachers 57 and 59 gives two rows; row 0 is teacher 57 and row 1 is
		// the offline teacher 59.
		student("0", 57, 59);
		ListView list = myTeachers(2);
		click(list, 0);
		waitForToast("您的e币不足，请到在线充值页面进行充值");
		// After the balance is raised on the server, the Me tab must be opened again so the app
		// reads the new value.
		host("/_stub/user?id=" + me + "&money=10");
		list = reenterMeTab("10", 2);
		click(list, 1);
		waitForToast("老师离线");
		teacher("mode?accept=0");
		click(list, 0);
		waitForToast("请求答疑失败");
		// The request still reaches the teacher on channel 17777 as command 30, even though the
		// teacher refuses it.
		assertTrue(teacherGot(17777, 30));

		teacher("mode?accept=1");
		// A second relay connection whose id is 7000000 + me counts as another student. Its first
		// frame (command 1) registers it, and its command-30 frame to 57 puts teacher 57 in a
		// session before this student asks.
		try (Socket other = relay(frame(1, 7000000 + Integer.parseInt(me), 0))) { // another student gets teacher 57 first
			other.getOutputStream().write(frame(30, 7000000 + Integer.parseInt(me), 57));
			waitFor("teacher 57 in a session", () -> new JSONObject(host("/_stub/relay")).getJSONObject("sessions").has("57"));
			list = reenterMeTab("10", 2);
			assertEquals("离线", text(list.getChildAt(0), R.id.onlineStart));
			// Teacher 57 moves below the offline teacher 59, so the row order depends on state and
			// not on id.
			assertEquals("在线授课中", text(list.getChildAt(1), R.id.onlineStart)); // teachers in class come last
			click(list, 1);
			waitForToast("在线授课中");
		}
	}

	@Test
	public void findAnOnlineTeacherForASubjectCancelThenAsk() throws Exception {
		student("10");
		login();
		home.findViewById(R.id.online_answer_btn).performClick();
		OnlineAnswerActivity subjects = follow(home, OnlineAnswerActivity.class);
		LinearLayout rows = (LinearLayout) subjects.findViewById(R.id.scrollView_ll);
		// The subject screen fills its rows from the server; row 4 is junior maths.
		waitFor("the subjects", () -> rows.getChildCount() == 9);
		View maths = rows.getChildAt(4);
		assertEquals("初中 初中数学", text(maths, R.id.answer_course_name));
		assertEquals("1.5e币/分钟", text(maths, R.id.answer_number_tv));
		maths.performClick();
		MyTeacherListview online = follow(subjects, MyTeacherListview.class);
		assertEquals("在线老师", text(online.getWindow().getDecorView(), R.id.my_teacher_title_tv));
		ListView list = (ListView) online.findViewById(android.R.id.list);
		waitFor("the online teachers", () -> list.getChildCount() == 1);
		assertEquals("ID:57", text(list.getChildAt(0), R.id.my_teacher_time_tv));

		teacher("mode?accept=2");
		click(list, 0);
		// The subject's price of 1.5e币 a minute goes in the request as price=150, that is 1.5 ×
		// 100.
		waitFor("the request", () -> teacherGot(17777, 30, "price=150"));
		// Back is sent as a full down and up pair on the list screen, unlike the home screen test,
		// which sends only the down event.
		online.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		online.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		answer("确认取消答疑吗？", DialogInterface.BUTTON_POSITIVE);
		waitFor("the cancel", () -> teacherGot(17777, 32));

		teacher("mode?accept=1");
		click(list, 0);
		// Same list, now in accept mode 1: the request opens the board from the list screen and
		// not from home.
		session(online);
		teacherEnds(5, "");
	}

	@Test
	public void theOnlineTeachersNextPageComesBelowTheFirstAlsoAfterAFailedTry() throws Exception {
		// /_stub/next sets the server's reply to the next call on that path, here a first page of
		// 10 teachers with ids 900 to 909.
		host("/_stub/next?path=user/findCourseOnLineTeacher&body=" + URLEncoder.encode(teachers(900, 10), "UTF-8"));
		MyTeacherListview online = Robolectric.buildActivity(MyTeacherListview.class,
				new Intent().putExtra("courseId", "2").putExtra("phasesId", "5")).setup().visible().get();
		ListView list = (ListView) online.findViewById(android.R.id.list);
		waitFor("the first page", () -> list.getCount() == 10);
		// The next page request fails, so reaching the end must show the connection error and add
		// no rows.
		host("/_stub/next?path=user/findCourseOnLineTeacher&fail=1");
		scrollToTheEnd(list);
		waitForToast("无法连接服务器");
		host("/_stub/next?path=user/findCourseOnLineTeacher&body=" + URLEncoder.encode(teachers(910, 1), "UTF-8"));
		scrollToTheEnd(list);
		waitFor("the next page below the first", () -> list.getCount() == 11);
		// Rows that are scrolled out of view are not children of the list, so both ends are read
		// through the adapter instead.
		assertEquals("ID:900", text(list.getAdapter().getView(0, null, list), R.id.my_teacher_time_tv));
		assertEquals("ID:910", text(list.getAdapter().getView(10, null, list), R.id.my_teacher_time_tv));
	}

	/** A page of n online teachers from id on, as findCourseOnLineTeacher answers. */
	private static String teachers(int id, int n) {
		// For id 900 and n 2 this gives [{"id":"900",...},{"id":"901",...}]; a comma goes before
		// every entry except the first.
		StringBuilder s = new StringBuilder("[");
		for (int i = id; i < id + n; i++)
			s.append(i > id ? "," : "").append("{\"id\":\"" + i + "\",\"uname\":\"老师" + i + "\",\"headUrl\":\"\",\"curriculumPhase\":\"\",\"onLineStatus\":\"1\"}");
		return s.append("]").toString();
	}

	private static void scrollToTheEnd(ListView list) {
		// setSelection only asks for a scroll, so the helper waits until the last row really shows
		// before it reports the list as idle.
		list.setSelection(list.getCount() - 1);
		waitFor("the last row", () -> list.getLastVisiblePosition() == list.getCount() - 1);
		// The idle scroll state is delivered by hand to the list's own scroll listener; the test
		// expects that to ask for the next page.
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	@Test
	public void backWhileWaitingOnMyTeachersAsksToCancelTheRequest() throws Exception {
		student("10", 57);
		ListView list = myTeachers(1);
		teacher("mode?accept=2");
		click(list, 0);
		waitFor("the request", () -> teacherGot(17777, 30));
		// Only ACTION_DOWN is sent: while the request is pending, the home screen answers back
		// with the cancel dialog.
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		answer("确认取消答疑吗？", DialogInterface.BUTTON_POSITIVE);
		waitFor("the cancel", () -> teacherGot(17777, 32));
		// Once the request is cancelled, the static pending-request flag must be clear again, or
		// back would keep asking.
		assertFalse(UserInfoApplication.isRequestAnswer);
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitForToast("再按一次退出程序"); // nothing pending: back is the home screen's own again
	}

	@Test
	public void theLiveSessionCarriesVoiceBoardPointerAndPicturesAndIsRecorded() throws Exception {
		student("10", 57);
		click(myTeachers(1), 0);
		AnswerActivity a = session(home);
		// 25 voice frames from the teacher must come out through AudioTrack, and the student's
		// microphone must send voice frames back.
		teacher("send?what=voice&n=25");
		waitFor("the teacher's voice played", () -> nonSilentPcm > 0);
		waitFor("the student's voice at the teacher", () -> new JSONObject(teacher("received")).getInt("voiceFrames") > 0);

		teacher("send?what=pencil");
		teacher("send?what=shape&type=1");
		teacher("send?what=shape&type=2&x1=10&y1=10&x2=50&y2=60");
		teacherText("解方程", 0, 20, 30, 200, 80);
		teacher("send?what=shape&type=3&page=1");
		teacher("send?what=shape&type=6&page=1&color=100355100");
		// Each stroke shows up as its class name, start point and ARGB colour. A shape lands on
		// the page that its page parameter names, so the oval and the polygon go to page 2.
		waitFor("the strokes", () -> page(a, 0).equals("PenuCtl 10,10 ff000000|LineCtl 100,200 ffff0000|RectuCtl 10,10 ffff0000|TextCtl 20,30 ffff0000")
				&& page(a, 1).equals("OvaluCtl 100,200 ffff0000|PlygonCtl 100,200 ff00ff00"));
		teacher("send?what=image&page=1");
		// The picture is read from the centre pixel of the second board's background bitmap; the
		// first board must keep none.
		waitFor("the teacher's picture on page 2", () -> shows(a, 1, 0x1e78dc));
		assertFalse(shows(a, 0, 0x1e78dc));

		teacher("send?what=page&page=1");
		waitFor("page 2", () -> a.mTabHost.getCurrentTab() == 1);
		// Page 3 has not been added before this frame; the board must switch to tab 3 and then
		// come back to tab 1.
		teacher("send?what=page&page=3"); // past a page not yet added, and back
		waitFor("page 4", () -> a.mTabHost.getCurrentTab() == 3);
		teacher("send?what=page&page=1");
		waitFor("page 2 again", () -> a.mTabHost.getCurrentTab() == 1);
		teacher("send?what=pointer&x=120&y=80");
		// The pointer frame must also make page 2's board the current one in
		// UserInfoApplication.sv.
		waitFor("the pointer", () -> UserInfoApplication.sv == a.svs.get(1) && a.svs.get(1).getPointCtl().getStarty() == 80);

		// Type 4 with x1=0 erases stroke 0, which stays in the undo stack as null. Type 17 drags
		// stroke 1 by (5,7), so the line's start goes from 100,200 to 105,207.
		teacher("send?what=shape&type=4&x1=0&page=0"); // erase, drag and clear on page 1 while page 2 is shown
		teacher("send?what=shape&type=17&x1=1&y1=5&x2=7&page=0");
		waitFor("erase and drag", () -> page(a, 0).equals("-|LineCtl 105,207 ffff0000|RectuCtl 10,10 ffff0000|TextCtl 20,30 ffff0000"));
		teacher("send?what=shape&type=25&page=0");
		waitFor("the clear", () -> page(a, 0).isEmpty());
		// The box runs from x 200 to 100, and the stroke must still start at 200,30.
		teacherText("左", 0, 200, 30, 100, 80); // a text box dragged leftward
		waitFor("the leftward text box", () -> page(a, 0).equals("TextCtl 200,30 ffff0000"));
		assertEquals("OvaluCtl 100,200 ffff0000|PlygonCtl 100,200 ff00ff00", page(a, 1));
		assertTrue(shows(a, 1, 0x1e78dc));

		SketchpadView sv = a.svs.get(1); // the teacher's line comes while the student draws: it waits for the finger
		sv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 40, 40, 0));
		teacher("send?what=shape&type=1&x1=1&y1=2&page=1");
		// Runs the main looper for one real second, long enough for the relayed line to arrive.
		// The stack still holding only page 2's two shapes shows that the line is held back while
		// the finger is down.
		for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(20)) shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, sv.m_undoStack.getM_undoStack().size());
		sv.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 60, 60, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		// After the finger lifts, the student's pen stroke goes in first and the held line follows
		// it.
		waitFor("the waiting line", () -> page(a, 1).matches(".*\\|PenuCtl 40,40 \\w+\\|LineCtl 1,2 ffff0000")); // the pen keeps the colour last chosen

		// The picture becomes the background of the page on screen, page 2, and it is sent on
		// channel 44444 with its extension and first bytes.
		sharePicture(a, 0, picture("album.png", 0x00c800, "png"));
		assertTrue(shows(a, 1, 0x00c800));
		waitFor("the album picture at the teacher", () -> teacherGot(44444, 17, "ext=.png", "magic=89504e47", "page=1"));
		sharePicture(a, 1, picture("camera.jpg", 0xc80000, "jpg"));
		assertTrue(shows(a, 1, 0xc80000));
		waitFor("the camera picture at the teacher", () -> teacherGot(44444, 17, "ext=.jpg", "magic=ffd8ffe0", "page=1"));

		File file = new File(AnswerActivity.recordingPath);
		// The recording is kept under Atutor/<phone> on external storage.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "Atutor/" + phone), file.getParentFile());
		String record = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		// Each entry is a fragment that the recording must contain, one for each kind of event the
		// session produced above.
		for (String entry : new String[] { "0[]12[]3[]-16777216[]10[]10[]30[]25[]0z0z0z10z10z20z20z30z25<", ">0[]6[]5[]-65536[]100[]200[]300[]400[]<",
				">5[]20[]3[]-65536[]20[]30[]200[]80[]解方程[]24[]", ">7[]/file_", ">8[]1<", ">6[]120[]80[]<", ">4[]0[]", ">2[]1[]5[]7<", ">9[]0<", ".png[]<", ".jpg[]<" })
			assertTrue(entry + " in " + record, record.contains(entry));
		assertTrue(new File(AnswerActivity.interimSpeechPath1).length() > 0 && new File(AnswerActivity.interimSpeechPath2).length() > 0);
		teacherEnds(5, "");
		// The board's voice decoder thread must be gone once the board is destroyed, so no thread
		// keeps decoding after the session.
		waitFor("the voice decoder to stop with the board", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> Arrays.toString(t.getStackTrace()).contains("SpeexDecodeThread.run")));
	}

	@Test
	public void askMyTeacherThenEndTheSessionPayAndRate() throws Exception {
		student("10", 57);
		ListView list = myTeachers(1);
		assertEquals("在线空闲中", text(list.getChildAt(0), R.id.onlineStart));
		click(list, 0);
		AnswerActivity a = session(home);
		assertEquals("答题年级科目 : 初中数学", text(a.getWindow().getDecorView(), R.id.answer_back_btn));
		// Besides the request (command 30), the student also sends command 31 on channel 17777.
		assertTrue(teacherGot(17777, 30, "price=150") && teacherGot(17777, 31));
		// The relay records the session as teacher 57 paired with this student's id.
		assertEquals(me, new JSONObject(host("/_stub/relay")).getJSONObject("sessions").get("57").toString());
		a.findViewById(R.id.answer_right_btn).performClick();
		answer("确认退出吗？", DialogInterface.BUTTON_POSITIVE);
		answer("是否保存答疑记录?", DialogInterface.BUTTON_POSITIVE);
		waitForToast("本次答疑共消费1.5e币");
		waitFor("the end at the teacher", () -> teacherGot(17777, 49));
		// One charged minute at 1.5e币 takes the balance from 10 to 8.5.
		waitFor("the charge", () -> new JSONObject(host("/_stub/user?id=" + me)).getString("money").equals("8.5"));
		rate(5, "讲得很清楚");
		JSONObject mine = answerOf(57);
		assertEquals("5.0", mine.getString("score"));
		assertEquals("讲得很清楚", mine.getString("evaluateContent"));
		// A score of 5 uploads no record, so the answer's url is empty; the low score in the next
		// test does upload one.
		assertEquals("", mine.getString("url"));
		assertTrue(teacherGot(17777, 34, "answerid=" + mine.getString("id")));
		// Saving the record keeps the speech file (more than 6 bytes) and the recording, and
		// removes the interim speech file.
		assertTrue(new File(AnswerActivity.speechPath1).length() > 6 && new File(AnswerActivity.recordingPath).exists());
		assertFalse(new File(AnswerActivity.interimSpeechPath1).exists());
	}

	@Test
	public void aPackageCoversTheSessionAndALowScoreUploadsItsRecord() throws Exception {
		student("0", 57);
		// A junior package that ends far in the future pays for the session, so a balance of 0 is
		// enough to ask and stays 0.
		host("/_stub/user?id=" + me + "&juniorPackageMonthEndDate=2099-01-01%2000:00:00");
		click(myTeachers(1), 0);
		session(home);
		teacherEnds(2, "太快了");
		JSONObject mine = answerOf(57);
		assertEquals("0", new JSONObject(host("/_stub/user?id=" + me)).getString("money"));
		assertEquals("2.0", mine.getString("score"));
		// The url is built into a URI so that its path is percent-encoded before it is fetched;
		// the uploaded archive must list the answer's zipName with .fyz.
		assertTrue(host(new URI(null, null, "/yiqu/" + mine.getString("url"), null).toASCIIString()).contains(mine.getString("zipName") + ".fyz"));
		// Choosing 不保存 removes the local recording.
		assertFalse(new File(AnswerActivity.recordingPath).exists());
	}

	@Test
	public void aClosedOrFailingChannelIsToldAsSuch() throws Exception {
		student("10");
		login();
		// Shutting down input makes the app's reads on its relay socket meet the end of the
		// stream.
		UserInfoApplication.sendChat.getSocket().shutdownInput(); // the relay ends the stream
		waitFor("the connection-lost dialog", () -> ShadowDialog.getLatestDialog() instanceof ResetConnectDialog && ShadowDialog.getLatestDialog().isShowing());

		byte[] img = new byte[1500]; // a picture of one full packet and a short last one
		// Values run from 1 to 250 and are never zero, so the zero padding after the picture's
		// tail can be told apart from picture data.
		for (int i = 0; i < img.length; i++) img[i] = (byte) (i % 250 + 1);
		try (ServerSocket peer = new ServerSocket(0)) {
			// Both clients connect to the same local server socket, and they are accepted in that
			// order.
			SendAndReceiveChat chat = new SendAndReceiveChat("127.0.0.1", peer.getLocalPort(), me);
			SendAndReceiveChatPencil pencil = new SendAndReceiveChatPencil("127.0.0.1", peer.getLocalPort(), me);
			try (Socket c = peer.accept(); Socket p = peer.accept()) {
				byte[] f = frame(3, 1, 2); // a frame that comes in two parts
				Arrays.fill(f, 20, 1022, (byte) 7);
				c.getOutputStream().write(f, 0, 500);
				// The last 524 bytes of the frame arrive 200 ms after the first 500, so receiveMsg
				// must wait until all 1024 bytes are in.
				new Thread(() -> { try { Thread.sleep(200); c.getOutputStream().write(f, 500, 524); } catch (Exception e) { } }).start();
				assertArrayEquals(f, chat.receiveMsg());
				assertTrue(chat.sendImgMsg(new ByteArrayInputStream(img), "/x/photo", me, 57, 1)); // a path without an extension
				assertTrue(pencil.sendImgMsg(new ByteArrayInputStream(img), "/x/photo", me, 57));
				for (Socket s : new Socket[] { c, p }) { // the last data packet carries the picture's tail and zeros, not the packet before
					byte[] two = new byte[2048];
					new DataInputStream(s.getInputStream()).readFully(two);
					// Of the second 1024-byte packet, bytes 29 to 1021 (993 bytes) must hold the
					// picture's last 507 bytes (993 to 1499) followed by 486 zeros.
					assertArrayEquals(Arrays.copyOf(Arrays.copyOfRange(img, 993, 1500), 993), Arrays.copyOfRange(two, 1024 + 29, 2046));
					s.shutdownOutput(); // the peer closes
				}
				// After the peer shuts down output, each receive on a client at end of stream
				// returns null, and so does a receive after closeConnected.
				assertNull(chat.receiveMsg());
				assertNull(chat.receiveFileMsg());
				assertNull(pencil.receiveMsg());
				pencil.closeConnected();
				assertNull(pencil.receiveMsg());
			}
		}

		int port;
		// The socket is closed at once, so the port is free for UDPSendHelper to bind.
		try (DatagramSocket free = new DatagramSocket(0)) { port = free.getLocalPort(); }
		UDPSendHelper udp = new UDPSendHelper("127.0.0.1", port);
		try (DatagramSocket teacher = new DatagramSocket()) {
			teacher.send(new DatagramPacket(new byte[] { -1 }, 1, InetAddress.getLoopbackAddress(), port));
		}
		assertEquals(-1, udp.UDPReceive()[0]);
		udp.UDPClientStop();
		assertNull(udp.UDPReceive()); // a closed socket gives no packet, not the last one again
	}

	/**
	 * Creates a student with this password, sets its balance on the server and adds each given
	 * teacher as a friend, so that they are listed under My teachers.
	 */
	private void student(String money, int... teachers) throws Exception {
		phone = newStudent("pw1234");
		me = new JSONObject(host("/yiqu/user/login?username=" + phone + "&password=pw1234")).getString("id");
		host("/_stub/user?id=" + me + "&money=" + money);
		for (int t : teachers) host("/yiqu/friend/addFriend?userId=" + me + "&friendId=" + t);
	}

	/** Logs in; the service the home screen starts comes up and logs in to the relay. */
	private void login() throws Exception {
		home = logIn(phone, "pw1234");
		// Robolectric only records the intent passed to startService, so the service is built from
		// that intent and create() is called on it here.
		service = Robolectric.buildService(ConnectService.class, shadowOf((Application) home.getApplicationContext()).getNextStartedService()).create();
		waitFor("the relay login", () -> new JSONObject(host("/_stub/relay")).getJSONArray("17777").toString().contains(me));
	}

	/**
	 * Logs in and opens the Me tab, then waits until the list shows this many rows.
	 */
	private ListView myTeachers(int rows) throws Exception {
		login();
		home.findViewById(R.id.home_bottom_me_btn).performClick();
		return rows(rows);
	}

	/** Home, then Me again: the balance and the teacher list are loaded anew. */
	private ListView reenterMeTab(String money, int rows) {
		home.findViewById(R.id.home_bottom_home_btn).performClick();
		waitFor("the balance", () -> money.equals(text(home.getWindow().getDecorView(), R.id.main_page_time_iv)));
		home.findViewById(R.id.home_bottom_me_btn).performClick();
		return rows(rows);
	}

	private ListView rows(int rows) {
		// The list only exists once the Me tab is built, so it is checked for null before its rows
		// are counted.
		waitFor("my teachers", () -> home.findViewById(android.R.id.list) != null && ((ListView) home.findViewById(android.R.id.list)).getChildCount() == rows);
		return (ListView) home.findViewById(android.R.id.list);
	}

	private static void click(ListView list, int row) {
		// The row's own ask button, and not the row itself, sends the request.
		list.getChildAt(row).findViewById(R.id.toEnterTheAnswer).performClick();
	}

	/** The board the accepted request opens, once its channels are up and the teacher knows the canvas size. */
	private AnswerActivity session(Activity from) {
		// The board is started for the app but not created by Robolectric; it is built here from
		// the started intent.
		waitFor("the board", () -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(AnswerActivity.class.getName(), intent.getComponent().getClassName());
		board = Robolectric.buildActivity(AnswerActivity.class, intent).setup().visible();
		waitFor("the session channels", () -> {
			JSONObject relay = new JSONObject(host("/_stub/relay"));
			// The session is ready once this student is on channels 33333 and 44444, is a key
			// under 22222, and has sent the teacher a command-5 frame of type 20.
			return relay.getJSONArray("33333").toString().contains(me) && relay.getJSONArray("44444").toString().contains(me)
					&& relay.getJSONObject("22222").has(me) && teacherGot(17777, 5, "type=20");
		});
		return board.get();
	}

	/** The teacher ends: the student keeps no record (不保存) and rates. */
	private void teacherEnds(float score, String comment) {
		teacher("send?what=end");
		// The end comes as a frame on the relay; the toast shows that the app has handled it.
		waitForToast("结束答疑");
		answer("是否保存答疑记录?", DialogInterface.BUTTON_NEGATIVE);
		rate(score, comment);
	}

	private void rate(float score, String comment) {
		// The rating dialog shows only after the save question has been answered.
		waitFor("the rating", () -> ShadowDialog.getLatestDialog() instanceof EvaluateDialog);
		Dialog d = ShadowDialog.getLatestDialog();
		((RatingBar) d.findViewById(R.id.evaluation_ratingBar_dialog)).setRating(score);
		((EditText) d.findViewById(R.id.dialog_he_message_et)).setText(comment);
		d.findViewById(R.id.evaluation_teacher_dialog_finish_btn).performClick();
		// The dialog finishes the board; Robolectric does not run the lifecycle on its own, so the
		// board is destroyed here, and tearDown then sees it as destroyed.
		waitFor("the board to close", () -> board.get().isFinishing());
		board.pause().stop().destroy();
	}

	/** Answers the alert with this title once it shows. */
	private static void answer(String title, int button) {
		// An older dialog may still be the latest one for a moment, so the title and the showing
		// state are both checked.
		waitFor(title, () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
	}

	/** 相册 (item 0) or 相机 (item 1): the picker hands back the picture's path as ImgMainActivity and CameraActivity do. */
	private static void sharePicture(AnswerActivity a, int item, String path) {
		a.findViewById(R.id.answer_camera).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		// Answers the request the app started for a result, handing back the path in imgPath.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("imgPath", path));
	}

	private static String picture(String name, int rgb, String format) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), name);
		// A 64 by 48 image of one colour, so any pixel near the centre has that colour.
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = image.getGraphics();
		g.setColor(new java.awt.Color(rgb));
		g.fillRect(0, 0, 64, 48);
		ImageIO.write(image, format, file);
		return file.getPath();
	}

	/** Whether the page's background picture (SketchpadView.m_foreBitmap) has this colour at its centre. */
	private static boolean shows(AnswerActivity a, int page, int rgb) throws Exception {
		Field field = SketchpadView.class.getDeclaredField("m_foreBitmap");
		field.setAccessible(true);
		Bitmap b = (Bitmap) field.get(a.svs.get(page));
		// The mask keeps the top four bits of each channel; JPEG may shift a pixel slightly, for
		// example 0xc70102, which still masks to 0xc00000 like 0xc80000.
		return b != null && (b.getPixel(b.getWidth() / 2, b.getHeight() / 2) & 0xf0f0f0) == (rgb & 0xf0f0f0);
	}

	/** What page p holds: each stroke as kind, start and colour; "-" for an erased one. */
	private static String page(AnswerActivity a, int p) {
		StringBuilder s = new StringBuilder();
		for (ISketchpadDraw d : a.svs.get(p).m_undoStack.getM_undoStack()) {
			// A page with a line and an erased stroke reads, for example, "-|LineCtl 105,207
			// ffff0000".
			s.append(s.length() > 0 ? "|" : "").append(d == null ? "-" : d.getClass().getSimpleName() + " " + (int) d.getStartx() + ","
					+ (int) d.getStarty() + " " + Integer.toHexString(d.getmPaint().getColor()));
		}
		return s.toString();
	}

	private static String teacher(String q) {
		return host("/_stub/teacher/" + q);
	}

	/** Whether the teacher stand-in got from this student a frame with that channel, command and fields (key=value). */
	private boolean teacherGot(int ch, int cmd, String... fields) throws Exception {
		JSONArray frames = new JSONObject(teacher("received")).getJSONArray("frames");
		next: for (int i = 0; i < frames.length(); i++) {
			JSONObject f = frames.getJSONObject(i);
			if (f.getInt("ch") != ch || f.getInt("cmd") != cmd || !me.equals(f.optString("from"))) continue;
			// Each field is split at its first '=', so "price=150" compares the key price with
			// 150; a key the frame lacks reads as empty and fails the match.
			for (String kv : fields) if (!kv.substring(kv.indexOf('=') + 1).equals(f.optString(kv.substring(0, kv.indexOf('='))))) continue next;
			return true;
		}
		return false;
	}

	/** The teacher's text (a 05 frame of type 5 that ConnectService reads as text), sent to the relay as the teacher client does (the stand-in has none). */
	private void teacherText(String text, int page, long... box) throws Exception {
		// A frame from teacher 57 to this student, with command 5. put() writes each value in 8
		// bytes starting at the given offset.
		byte[] f = frame(5, 57, Long.parseLong(me)), t = text.getBytes("UTF-8");
		long[] v = { box[0], box[1], box[2], box[3], 355100100, 0, 3 };
		// The four box values go at offsets 30, 38, 46 and 54, then 355100100 at 62, 0 at 70 and 3
		// at 78. The last of these ends at 85, just before the page byte at 86.
		for (int i = 0; i < v.length; i++) put(f, 30 + 8 * i, v[i]);
		f[28] = 5;
		f[86] = (byte) page;
		// The text's length in bytes, not in characters: 解方程 is 9 UTF-8 bytes, written at offsets
		// 87 to 94. The text itself starts at offset 100.
		put(f, 87, t.length);
		f[95] = 24;
		System.arraycopy(t, 0, f, 100, t.length);
		// Closing the socket right after writing is enough; the test only needs the relay to pass
		// the frame on.
		relay(f).close();
	}

	private static Socket relay(byte[] first) throws Exception {
		Socket s = new Socket("10.77.0.2", 17777);
		s.getOutputStream().write(first);
		return s;
	}

	private static byte[] frame(int cmd, long from, long to) {
		// Every frame is 1024 bytes: 0xFF 0xFF, the command at byte 2, the sender at bytes 4 to 11
		// and the receiver at bytes 12 to 19. All other bytes start as zero.
		byte[] f = new byte[1024];
		f[0] = f[1] = (byte) 0xFF;
		f[2] = (byte) cmd;
		put(f, 4, from);
		put(f, 12, to);
		return f;
	}

	private static void put(byte[] f, int at, long v) {
		// Low byte first: 57 at offset 4 gives f[4] = 57 and f[5] to f[11] = 0.
		for (int i = 0; i < 8; i++) f[at + i] = (byte) (v >> (8 * i));
	}

	/** My answer record among the teacher's rated ones. */
	private JSONObject answerOf(int teacher) throws Exception {
		JSONArray answers = new JSONArray(host("/yiqu/answer/findTeacherAnswerStudent?tid=" + teacher));
		for (int i = 0; i < answers.length(); i++) if (answers.getJSONObject(i).getString("sid").equals(me)) return answers.getJSONObject(i);
		// Failing here names the student and shows the whole list, instead of a null being passed
		// on to the caller.
		throw new AssertionError("no answer record of " + me + " in " + answers);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
