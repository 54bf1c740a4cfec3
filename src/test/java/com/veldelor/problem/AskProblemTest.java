/*
 * Robolectric tests for asking a problem from the 互动 tab and for zooming its picture. askScreen
 * opens the ask screen. pickPicture answers the picture dialog and returns an imgPath result the
 * way the camera or album screen would. pick chooses rows in the grade and subject dialogs, and
 * send submits. The server copy is then read back with myProblems to check what was stored. touch
 * builds multi-pointer MotionEvents to drive TouchImageView, and matrix reads back its scale and
 * translation. The helpers are static so AnswerProblemTest can reuse them.
 */
package com.veldelor.problem;

import static com.veldelor.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.URL;

import javax.imageio.ImageIO;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.graphics.drawable.*;
import android.os.*;
import android.view.*;
import android.widget.*;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.veldelor.activity.*;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.camera.activity.CameraActivity;
import com.veldelor.imgmanage.ImgMainActivity;
import com.veldelor.view.TouchImageView;
import com.veldelor.yiquatutor.R;

/** C1: ask a problem from the 互动 tab with a picture, a grade, a subject and a description; K5 zoom. */
@RunWith(RobolectricTestRunner.class)
public class AskProblemTest {

	@Test
	public void askAProblemWithAPicture() throws Exception {
		OnlineSearchProblemActivity ask = askScreen(logIn(newStudent("pw1234"), "pw1234"));
		pickPicture(ask, R.id.search_problem_camera_ib, false, picture(40, 60));
		assertNotNull(((ImageView) ask.findViewById(R.id.problemImgView)).getDrawable());
		// Row 1 of each dialog; the labels then show the picks followed by a colon.
		pick(ask, R.id.choiceClass, 1); // 初中
		pick(ask, R.id.choiceSubject, 1); // 初中数学
		assertEquals("初中:", text(ask, R.id.userClass));
		assertEquals("初中数学:", text(ask, R.id.userSubject));
		((EditText) ask.findViewById(R.id.problemInfo)).setText("三角形内角和为什么是180度？");
		ask.findViewById(R.id.search_btn).performClick();
		waitForToast("提交成功,请耐心等待回答");
		// After a successful send, the form is cleared and the grade label is reset.
		assertEquals("", text(ask, R.id.problemInfo));
		assertEquals("年级:", text(ask, R.id.userClass));

		JSONObject stored = myProblems(ask).getJSONObject(0);
		assertEquals("三角形内角和为什么是180度？", stored.getString("describe"));
		// The two picked rows arrive at the server as these ids.
		assertEquals("2", stored.getString("classId"));
		assertEquals("5", stored.getString("courseId"));
		Bitmap sent = BitmapFactory.decodeStream(new URL(stored.getString("problemImg")).openStream());
		// A 40 by 60 portrait picture is stored as 60 by 40.
		assertEquals(60, sent.getWidth()); // the portrait picture was turned
		assertEquals(40, sent.getHeight());
	}

	/** K5: the thumbnail opens the picture full screen; two fingers spread zoom it, one finger pans it. */
	@Test
	public void zoomAndPanThePicture() throws Exception {
		OnlineSearchProblemActivity ask = askScreen(logIn(newStudent("pw1234"), "pw1234"));
		pickPicture(ask, R.id.search_problem_camera_ib, false, picture(80, 50));
		ask.findViewById(R.id.problemImgView).performClick();
		TouchImageActivity zoom = follow(ask, TouchImageActivity.class);
		TouchImageView view = (TouchImageView) ((ViewGroup) zoom.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(80, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
		// Index 0 of the image matrix is the x scale; indexes 2 and 5 are the x and y translation.
		float scale = matrix(view)[0];
		touch(view, MotionEvent.ACTION_DOWN, 100, 100);
		// The second finger goes down: pointer index 1 is shifted into the action's index bits.
		// The fingers start 100 apart.
		touch(view, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 100, 200, 100);
		// The fingers move to 50 and 250, twice as far apart, so the scale must double.
		touch(view, MotionEvent.ACTION_MOVE, 50, 100, 250, 100);
		float[] zoomed = matrix(view);
		assertEquals(2 * scale, zoomed[0], 0.01);
		// The second finger is lifted, then the first, ending the pinch before the one-finger pan.
		touch(view, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 50, 100, 250, 100);
		touch(view, MotionEvent.ACTION_UP, 50, 100);
		touch(view, MotionEvent.ACTION_DOWN, 100, 100);
		// One finger moves by +30 in x and -20 in y, so the translation moves by the same amounts
		// and the scale stays.
		touch(view, MotionEvent.ACTION_MOVE, 130, 80);
		float[] panned = matrix(view);
		assertEquals(zoomed[0], panned[0], 0.01);
		assertEquals(zoomed[2] + 30, panned[2], 0.01);
		assertEquals(zoomed[5] - 20, panned[5], 0.01);
	}

	/** A picture wider than 960 is scaled to that width in its own shape. */
	@Test
	public void aWidePictureKeepsItsShape() throws Exception {
		OnlineSearchProblemActivity ask = askScreen(logIn(newStudent("pw1234"), "pw1234"));
		pickPicture(ask, R.id.search_problem_camera_ib, true, picture(1200, 200));
		// The camera picture is kept as the original bitmap scaled to 960 wide: 200 × 960/1200 =
		// 160.
		assertEquals(160, ((UserInfoApplication) ask.getApplication()).getSearchProblemOriginalBitmap().getHeight());
		pickPicture(ask, R.id.search_problem_camera_ib, false, picture(1200, 300));
		// The album pick replaced the camera one: 300 × 0.8 = 240 high at 960 wide.
		send(ask, "宽图");
		Bitmap sent = BitmapFactory.decodeStream(new URL(myProblems(ask).getJSONObject(0).getString("problemImg")).openStream());
		assertEquals(960, sent.getWidth());
		assertEquals(240, sent.getHeight());
	}

	@Test
	public void checksBeforeSending() throws Exception {
		OnlineSearchProblemActivity ask = askScreen(logIn(newStudent("pw1234"), "pw1234"));
		EditText info = (EditText) ask.findViewById(R.id.problemInfo);
		// The checks come in order: description, then grade, then subject, then length.
		ask.findViewById(R.id.search_btn).performClick();
		assertToast("请描述一下问题");
		info.setText("x");
		ask.findViewById(R.id.search_btn).performClick();
		assertToast("请选择年级");
		// The subject button also refuses while no grade is chosen.
		ask.findViewById(R.id.choiceSubject).performClick();
		assertToast("请选择年级");
		pick(ask, R.id.choiceClass, 0);
		ask.findViewById(R.id.search_btn).performClick();
		assertToast("请选择科目");
		pick(ask, R.id.choiceSubject, 2);
		// 1001 characters, one over the limit.
		info.setText(new String(new char[1001]).replace('\0', '题'));
		ask.findViewById(R.id.search_btn).performClick();
		assertToast("问题描述字数不能大于1000个字符");
		// None of the refused attempts reached the server.
		assertEquals(0, myProblems(ask).length());
	}

	/** A picture goes with one problem only: not with the next one asked, nor after leaving the screen without asking. */
	@Test
	public void pictureIsNotSentAgain() throws Exception {
		HomeActivity home = logIn(newStudent("pw1234"), "pw1234");
		OnlineSearchProblemActivity ask = askScreen(home);
		pickPicture(ask, R.id.search_problem_camera_ib, false, picture(30, 20));
		// The picture goes with the first problem only; the second is sent without picking one.
		send(ask, "有图");
		send(ask, "第二题");
		// Picked but never sent, because the screen is left with the back button.
		pickPicture(ask, R.id.search_problem_camera_ib, true, picture(30, 20));
		ask.findViewById(R.id.back_btn).performClick();
		assertTrue(ask.isFinishing());
		send(askScreen(home), "第三题");
		// Newest first, so index 0 is 第三题, 1 is 第二题 and 2 is 有图, the only one with a picture.
		JSONArray mine = myProblems(ask);
		assertEquals("第三题", mine.getJSONObject(0).getString("describe"));
		assertEquals("", mine.getJSONObject(0).getString("problemImg"));
		assertEquals("", mine.getJSONObject(1).getString("problemImg"));
		assertFalse(mine.getJSONObject(2).getString("problemImg").isEmpty());
	}

	// ---- what the user does

	/** Opens 互动 and taps the ask button. */
	static OnlineSearchProblemActivity askScreen(final HomeActivity home) {
		home.findViewById(R.id.home_bottom_interact_btn).performClick();
		// Waits until the application holds three grades loaded by the 互动 tab before the ask
		// button is tapped.
		waitFor("the grades from course/courseAll", () -> ((UserInfoApplication) home.getApplication()).getCourseBeans().size() == 3);
		home.findViewById(R.id.answerBtn).performClick();
		return follow(home, OnlineSearchProblemActivity.class);
	}

	/** Asks a 高中数学 problem with this description. */
	static void send(OnlineSearchProblemActivity ask, String describe) {
		pick(ask, R.id.choiceClass, 2);
		pick(ask, R.id.choiceSubject, 0);
		((EditText) ask.findViewById(R.id.problemInfo)).setText(describe);
		ask.findViewById(R.id.search_btn).performClick();
		waitForToast("提交成功,请耐心等待回答");
		// Cleared so the next send's wait cannot match this toast.
		ShadowToast.reset();
	}

	/** A real JPEG file on the external storage, where the album finds pictures. */
	static File picture(int w, int h) throws Exception {
		// A blank RGB image written as a JPEG; nanoTime in the name keeps the files distinct.
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		dir.mkdirs();
		File f = new File(dir, "IMG_" + System.nanoTime() + ".jpg");
		ImageIO.write(img, "jpg", f);
		return f;
	}

	/** Taps the camera button, then 相机 or 相册 in the dialog, and hands the file back as that screen does. */
	static void pickPicture(Activity screen, int button, boolean camera, File file) {
		screen.findViewById(button).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		View choice = dialog.findViewById(camera ? R.id.choice_xiangji_btn : R.id.choice_xiangce_btn);
		// The choice gets a touch-down and touch-up at (5, 5) instead of performClick, so a
		// listener on touches is reached.
		touch(choice, MotionEvent.ACTION_DOWN, 5, 5);
		touch(choice, MotionEvent.ACTION_UP, 5, 5);
		// Checks which screen was started, then returns RESULT_OK with the file's path as the
		// imgPath extra.
		Intent started = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals((camera ? CameraActivity.class : ImgMainActivity.class).getName(), started.getComponent().getClassName());
		shadowOf(screen).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("imgPath", file.getPath()));
	}

	/** Taps a 年级/科目 button and picks a row of the list it shows. */
	static void pick(Activity screen, int button, int row) {
		screen.findViewById(button).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog's list gets its adapter only after its choices load, so this polls first.
		waitFor("the choices", () -> ((ListView) dialog.findViewById(R.id.choice_time_lv)).getAdapter() != null);
		shadowOf((ListView) dialog.findViewById(R.id.choice_time_lv)).performItemClick(row);
	}

	/** A touch event with one pointer per (x, y) pair. */
	static void touch(View view, int action, float... xy) {
		// Pointer i takes xy[2i] and xy[2i+1] and has id i, so two pairs make a two-finger event.
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < props.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Event and down times are 0, with pressure and size 0, precision 1 and no meta state,
		// edge flags or source.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, props.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	static float[] matrix(ImageView view) {
		float[] v = new float[9];
		view.getImageMatrix().getValues(v);
		return v;
	}

	static String text(Activity screen, int id) {
		// Trimmed, so spaces around the label text do not affect comparisons.
		return ((TextView) screen.findViewById(id)).getText().toString().trim();
	}

	static void assertToast(String text) {
		// Idles first so toasts posted to the main looper are shown, then clears them so the next
		// check starts fresh.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(text, ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
	}

	/** The user's problems as the server stores them, newest first. */
	static JSONArray myProblems(Activity screen) throws Exception {
		String uid = ((UserInfoApplication) screen.getApplication()).getsUserId();
		// Up to 100 problems for the logged-in user, newest first.
		return new JSONArray(host("/yiqu/problem/findProblemByUserId?uid=" + uid + "&page=1&pageSize=100"));
	}
}
