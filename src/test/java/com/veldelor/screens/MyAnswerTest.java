package com.veldelor.screens;

import static com.veldelor.TestSupport.waitForToast;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.veldelor.activity.MyAnswerActivity;
import com.veldelor.yiquatutor.R;

/** D5: "我的回答" is a copy of the news list that loads only on pull-up (page 2 on; the seed has one page of notices). */
@RunWith(RobolectricTestRunner.class)
public class MyAnswerTest {

	@Test
	public void pullingUpLoadsTheNextPageAndBackCloses() {
		MyAnswerActivity screen = Robolectric.buildActivity(MyAnswerActivity.class).setup().visible().get();
		View list = screen.findViewById(android.R.id.list);
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 600, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 400, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 400, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		waitForToast("已是最后一页");

		screen.findViewById(R.id.imgBtnMyProblemBack).performClick();
		assertTrue(screen.isFinishing());
	}
}
