package com.veldelor.problem;

import static com.veldelor.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.*;
import java.time.Duration;

import android.app.*;
import android.graphics.*;
import android.os.*;
import android.util.*;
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
import com.veldelor.yiquatutor.R;

/** D1: the 互动 tab lists problems newest first, pages on at the end of the list and filters by grade and subject. */
@RunWith(RobolectricTestRunner.class)
public class BrowseProblemsTest {

	@Test
	public void browseFilterAndPageToTheEnd() throws Exception {
		HomeActivity home = logIn(newStudent("pw1234"), "pw1234");
		String uid = ((UserInfoApplication) home.getApplication()).getsUserId();
		// Gives the user a name and a head picture, so the rows show 小红 and a head image.
		host("/_stub/user?id=" + uid + "&uname=" + enc("小红") + "&headUrl=files/head/57.png");
		for (int i = 1; i <= 5; i++) {
			// Five plain problems and then one with a picture, so the pictured one is newest and
			// comes first.
			save(uid, "1", "1", "语文题" + i, null);
		}
		String newest = save(uid, "1", "1", "最新的语文题", jpeg(40, 30));
		// User 57's reply makes the count "1回答".
		reply(newest, "57", "先读一遍");

		final ListView list = interactTab(home);
		View top = row(list, 0);
		assertEquals("最新的语文题", text(top, R.id.answerContext));
		// The grade name and the subject name are joined with no separator.
		assertEquals("小学小学语文", text(top, R.id.className));
		assertEquals("小红", text(top, R.id.userNameTv));
		// A problem saved just now reads "0分钟前".
		assertEquals("0分钟前", text(top, R.id.problem_date));
		assertEquals("1回答", text(top, R.id.reply_num));
		// Both images load after the row is shown.
		waitFor("the problem picture and the head", () -> ((ImageView) row(list, 0).findViewById(R.id.probleImg)).getDrawable() != null
				&& ((ImageView) row(list, 0).findViewById(R.id.userHeadImgView)).getDrawable() != null);
		row(list, 0).findViewById(R.id.probleImg).performClick(); // K5
		assertNotNull(shown(follow(home, TouchImageActivity.class)));

		home.findViewById(R.id.btnRight).performClick(); // 搜题条件
		android.app.Dialog filter = ShadowDialog.getLatestDialog();
		assertEquals("小学语文", ((TextView) filter.findViewById(R.id.tvOne)).getText().toString());
		filter.findViewById(R.id.tvOne).performClick();
		assertFalse(filter.isShowing());
		// The filtered first page holds five rows.
		waitFor("the filtered first page", () -> rows(list) == 5 && "最新的语文题".equals(text(row(list, 0), R.id.answerContext)));

		// One page of 1000 fetches every match, which gives the total the list must reach.
		int total = new JSONArray(host("/yiqu/problem/findProblem?page=1&pageSize=1000&classId=1&courseId=1")).length();
		loadToTheLastPage(list);
		assertEquals(total, rows(list));
		for (int i = 0; i < total; i++) {
			assertEquals("小学小学语文", text(row(list, i), R.id.className));
		}
	}

	/** A filter nothing matches empties the list; coming back to the tab reloads everything, with each grade once. */
	@Test
	public void emptyFilterAndComingBackToTheTab() throws Exception {
		final HomeActivity home = logIn(newStudent("pw1234"), "pw1234");
		interactTab(home);
		home.findViewById(R.id.btnRight).performClick();
		android.app.Dialog filter = ShadowDialog.getLatestDialog();
		// Switching to 高中 changes the third choice to 高中化学.
		filter.findViewById(R.id.gaozhong).performClick();
		assertEquals("高中化学", ((TextView) filter.findViewById(R.id.tvThree)).getText().toString());
		filter.findViewById(R.id.tvThree).performClick();
		// No problem matches, so the first page brings the last-page toast and no rows.
		waitForToast("已是最后一页");
		assertEquals(0, rows((ListView) home.findViewById(android.R.id.list)));

		home.findViewById(R.id.home_bottom_home_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		interactTab(home); // the list fills again
		home.findViewById(R.id.answerBtn).performClick();
		Activity ask = follow(home, com.veldelor.activity.OnlineSearchProblemActivity.class);
		ask.findViewById(R.id.choiceClass).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// After coming back to the tab, the grade list still holds three rows.
		assertEquals(3, ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.choice_time_lv)).getCount());
	}

	/** A bad course list still lists problems; a failed or offline page says so and the pages still follow in order. */
	@Test
	public void failedRepliesAndOfflinePagesSaySoAndNoPageIsSkipped() throws Exception {
		HomeActivity home = logIn(newStudent("pw1234"), "pw1234");
		String uid = ((UserInfoApplication) home.getApplication()).getsUserId();
		for (int i = 1; i <= 6; i++) {
			save(uid, "1", "1", "语文题" + i, null);
		}
		// course/courseAll answers once with a body that is not JSON. The list still fills and a
		// toast shows the failure.
		host("/_stub/next?path=course/courseAll&body=oops");
		final ListView list = interactTab(home);
		assertTrue(ShadowToast.showedToast("无法连接服务器"));

		network(false); // offline
		loadMore(list);
		waitForToast("当前没有可用网络");
		network(true);
		// A failed request and a malformed body both bring "链接服务器失败".
		for (String answer : new String[] { "fail=1", "body=oops" }) {
			ShadowToast.reset();
			host("/_stub/next?path=problem/findProblem&" + answer);
			loadMore(list);
			waitForToast("链接服务器失败");
		}
		int total = new JSONArray(host("/yiqu/problem/findProblem?page=1&pageSize=1000")).length();
		loadToTheLastPage(list);
		// The failed pages are asked again, so the final row count equals the server total.
		assertEquals(total, rows(list));
	}

	// ---- helpers

	/** Pulls up page after page until the list says it has no more. */
	static void loadToTheLastPage(final ListView list) {
		// Clears old toasts, so the loop ends only on a new last-page toast.
		ShadowToast.reset();
		while (!"已是最后一页".equals(ShadowToast.getTextOfLatestToast())) {
			final int before = rows(list);
			loadMore(list);
			// Waits for either more rows or any toast.
			waitFor("the next page", () -> rows(list) > before || ShadowToast.getTextOfLatestToast() != null);
		}
	}

	/** Opens the 互动 tab and waits for its first page. */
	static ListView interactTab(final HomeActivity home) {
		home.findViewById(R.id.home_bottom_interact_btn).performClick();
		waitFor("the first page", () -> home.findViewById(android.R.id.list) != null && rows((ListView) home.findViewById(android.R.id.list)) > 0);
		return (ListView) home.findViewById(android.R.id.list);
	}

	/** The picture TouchImageActivity shows. */
	static Bitmap shown(TouchImageActivity zoom) {
		View view = ((android.view.ViewGroup) zoom.findViewById(android.R.id.content)).getChildAt(0);
		return ((android.graphics.drawable.BitmapDrawable) ((com.veldelor.view.TouchImageView) view).getDrawable()).getBitmap();
	}

	/** Stores a problem on the server as problem/saveProblem does; returns its id. */
	static String save(String uid, String classId, String courseId, String describe, String base64) throws Exception {
		return new JSONObject(host("/yiqu/problem/saveProblem?userId=" + uid + "&classId=" + classId + "&courseId=" + courseId
				+ "&describe=" + enc(describe) + "&base64=" + enc(base64))).getString("id");
	}

	static void reply(String problemId, String uid, String content) throws Exception {
		host("/yiqu/problemReply/saveProblemReply?userId=" + uid + "&problemId=" + problemId + "&content=" + enc(content)
				+ "&replyDate=2024-05-01%2008:00:00");
	}

	static String enc(String s) throws Exception {
		// A null value becomes an empty parameter, so a problem saved without a picture sends an
		// empty base64.
		return s == null ? "" : java.net.URLEncoder.encode(s, "UTF-8");
	}

	/** A picture as the app sends it (Base64). */
	static String jpeg(int w, int h) throws Exception {
		return Base64.encodeToString(java.nio.file.Files.readAllBytes(AskProblemTest.picture(w, h).toPath()), Base64.DEFAULT);
	}

	/** Problem rows in the list (without the XListView header and footer). */
	static int rows(ListView list) {
		// The adapter also counts the header and the footer, hence the 2.
		return list.getAdapter().getCount() - 2;
	}

	/** The row shown for problem i, as the list lays it out. */
	static View row(ListView list, int i) {
		// Position 0 is the header, so problem i sits at i + 1.
		return child(list, i + 1);
	}

	/** The view the list shows at this position, scrolled to it if not in full sight. */
	static View child(ListView list, int position) {
		// A row at the first or last visible position may be cut off, so the list scrolls to it.
		if (position <= list.getFirstVisiblePosition() || position >= list.getLastVisiblePosition()) {
			list.setSelection(position);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// getChildAt counts from the first visible position.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Taps 查看更多 at the end of the list, which loads two seconds later. */
	static void loadMore(ListView list) {
		footer(list).performClick();
		// The load runs two seconds after the tap, so the looper is advanced by that much.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	static View footer(ListView list) {
		// The footer is the adapter's last item.
		return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
