/*
 * Starts 我的回答 directly and drives its list with touch drags. One test covers the next page and the
 * back button; the other hands a malformed first page to the shared retry check in
 * UnstartedListsTest.
 */
package com.veldelor.screens;

import static com.veldelor.TestSupport.host;
import static com.veldelor.TestSupport.waitFor;
import static com.veldelor.TestSupport.waitForToast;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.veldelor.activity.MyAnswerActivity;
import com.veldelor.yiquatutor.R;

/** D5: "我的回答" is a copy of the news list: the first page at start, the next on pull-up (the seed has one page of notices). */
@RunWith(RobolectricTestRunner.class)
public class MyAnswerTest {

	@Test
	public void pullingUpLoadsTheNextPageAndBackCloses() {
		MyAnswerActivity screen = Robolectric.buildActivity(MyAnswerActivity.class).setup().visible().get();
		final ListView list = (ListView) screen.findViewById(android.R.id.list);
		// The count less two, for the header and footer, equals the two seeded notices.
		waitFor("the first page", () -> list.getAdapter() != null && list.getAdapter().getCount() - 2 == 2);
		long t = SystemClock.uptimeMillis();
		// The drag runs from y 600 up to 400, which pulls the short list up past its footer.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 600, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 400, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 400, 0));
		// The load starts two seconds after the pull, so the looper is run that far ahead.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// The seed has one page only, so the pull ends with the last-page toast.
		waitForToast("已是最后一页");

		screen.findViewById(R.id.imgBtnMyProblemBack).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void failedPagesAreAskedAgain() {
		// This is set before the screen starts, so its own first request gets the malformed body.
		host("/_stub/next?path=notice/noticeAll&body=oops");
		MyAnswerActivity screen = Robolectric.buildActivity(MyAnswerActivity.class).setup().visible().get();
		UnstartedListsTest.failedPagesAreAskedAgain((ListView) screen.findViewById(android.R.id.list), "notice/noticeAll", "链接服务器失败", "当前没有可用网络", 2);
	}
}
