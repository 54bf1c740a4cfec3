package com.veldelor.screens;

import static com.veldelor.TestSupport.host;
import static com.veldelor.TestSupport.network;
import static com.veldelor.TestSupport.waitFor;
import static com.veldelor.TestSupport.waitForToast;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.veldelor.activity.AnswerProblemActivity;
import com.veldelor.activity.LearnVideoActivity;
import com.veldelor.activity.NewsBulletinActivity;
import com.veldelor.activity.SearchProblemActivity;
import com.veldelor.yiquatutor.R;

/** The lists nothing in the app opens (the old home's news, videos and problems, and the problem-list helper), started directly. */
@RunWith(RobolectricTestRunner.class)
public class UnstartedListsTest {

	/** Here a next page comes back malformed (the banner asks for the first page too). */
	@Test
	public void newsFailedPagesAreAskedAgain() {
		NewsBulletinActivity screen = Robolectric.buildActivity(NewsBulletinActivity.class).setup().visible().get();
		final ListView list = (ListView) screen.findViewById(android.R.id.list);
		// The adapter counts two rows beyond the data, so a count of 4 means a first page of two
		// items.
		waitFor("the first page", () -> list.getAdapter() != null && list.getAdapter().getCount() - 2 == 2);
		// Set only after the first page has shown, so the malformed body answers the next-page
		// request.
		host("/_stub/next?path=notice/noticeAll&body=oops");
		pullUp(list);
		failedPagesAreAskedAgain(list, "notice/noticeAll", "链接服务器失败", "当前没有可用网络", 2);
		waitForToast("已是最后一页");
	}

	@Test
	public void problemsFailedPagesAreAskedAgain() throws Exception {
		int firstPage = new JSONArray(host("/yiqu/problem/findProblem?page=1&pageSize=5")).length();
		// Set before the screen is built, so its very first request gets the malformed body.
		host("/_stub/next?path=problem/findProblem&body=oops");
		SearchProblemActivity screen = Robolectric.buildActivity(SearchProblemActivity.class).setup().visible().get();
		failedPagesAreAskedAgain((ListView) screen.findViewById(android.R.id.list), "problem/findProblem", "链接服务器失败", "当前没有可用网络", firstPage);
	}

	@Test
	public void problemHelperFailedPagesAreAskedAgain() throws Exception {
		int firstPage = new JSONArray(host("/yiqu/problem/findProblem?page=1&pageSize=10")).length();
		// The helper is not an activity that is started; it is given an inflated layout and a
		// plain activity to host it.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
		View view = LayoutInflater.from(activity).inflate(R.layout.search_problem_main, null);
		activity.setContentView(view);
		host("/_stub/next?path=problem/findProblem&body=oops");
		new AnswerProblemActivity(view, activity).onLoadView("0", "0");
		failedPagesAreAskedAgain((ListView) view.findViewById(android.R.id.list), "problem/findProblem", "链接服务器失败", "当前没有可用网络", firstPage);
	}

	/** Also a failed grade list, and a menu button tapped offline: the dialog closes and both buttons work again. */
	@Test
	public void videosFailedPagesAndGradesAreAskedAgain() {
		host("/_stub/next?path=video/serchVideo&body=oops");
		final LearnVideoActivity screen = Robolectric.buildActivity(LearnVideoActivity.class).setup().visible().get();
		// The video screen does not check the network before paging, so the offline step is
		// skipped.
		failedPagesAreAskedAgain((ListView) screen.findViewById(android.R.id.list), "video/serchVideo", "连接服务器失败", null, 3);

		// Clears earlier toasts so the next wait matches only the new one.
		ShadowToast.reset();
		host("/_stub/next?path=grade/getGradeAll&fail=1");
		screen.findViewById(R.id.learn_video_choice_subject_btn).performClick();
		waitForToast("连接服务器失败");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		ShadowToast.reset();
		host("/_stub/next?path=grade/getGradeAll&body=oops");
		screen.findViewById(R.id.learn_video_choice_class_btn).performClick();
		waitForToast("连接服务器失败");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		network(false);
		screen.findViewById(R.id.learn_video_choice_subject_btn).performClick();
		waitForToast("当前没有网络");
		network(true);
		screen.findViewById(R.id.learn_video_choice_class_btn).performClick();
		// With the network back, a tap loads the grade menu normally.
		waitFor("the grade menu", () -> screen.findViewById(R.id.listView) != null
				&& "小学".equals(((ListView) screen.findViewById(R.id.listView)).getAdapter().getItem(0)));
	}

	/**
	 * The page the list asked for came back malformed (the first page, unless the list shows it): that, a page the server
	 * fails (HTTP 500) and a pull while offline (offline null: the screen does not check) each say so and stop the footer;
	 * the next pull asks for that page again, and the list shows its first page of firstPage rows.
	 */
	public static void failedPagesAreAskedAgain(final ListView list, String path, String failed, String offline, final int firstPage) {
		waitForToast(failed);
		// A failed page must also close the loading dialog.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		ShadowToast.reset();
		host("/_stub/next?path=" + path + "&fail=1");
		pullUp(list);
		waitForToast(failed);
		// Offline is checked before going back online, so the last pull is the only one that can
		// succeed.
		if (offline != null) {
			network(false);
			pullUp(list);
			waitForToast(offline);
			network(true);
		}
		pullUp(list);
		// Success shows exactly the first page, so the failed pulls must not have advanced the
		// page number.
		waitFor("the first page", () -> list.getAdapter() != null && list.getAdapter().getCount() - 2 == firstPage);
	}

	/** Drags the (short) list up past its footer and waits the two seconds before it loads. */
	static void pullUp(ListView list) {
		// A 200-pixel upward drag, from y 600 to 400, spread over 100 ms.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 600, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 400, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 400, 0));
		// Lets the delayed load run on the main looper.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}
}
