/*
 * Drives the 我的提问 screen, reached from the ask screen off the 互动 tab, against the seeded server.
 * The helpers from BrowseProblemsTest seed problems and replies, count rows without the list's
 * header and footer, and pull the next page. The tests check ten rows per page with newest first,
 * the detail screen with its reply and full-size picture, an empty account, and a retry after
 * failed pages.
 */
package com.veldelor.problem;

import static com.veldelor.TestSupport.*;
import static com.veldelor.problem.BrowseProblemsTest.*;
import static org.junit.Assert.*;

import android.view.*;
import android.widget.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.veldelor.activity.*;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.yiquatutor.R;

/** D3: 我的提问 lists the user's own problems ten at a time; a row's picture opens the problem with its replies. */
@RunWith(RobolectricTestRunner.class)
public class MyProblemsTest {

	@Test
	public void myProblemsPagedAndOneOpened() throws Exception {
		HomeActivity home = logIn(newStudent("pw1234"), "pw1234");
		String uid = ((UserInfoApplication) home.getApplication()).getsUserId();
		host("/_stub/user?id=" + uid + "&uname=" + enc("小刚"));
		// Ten saved problems plus the newest makes 11, so the first page holds ten rows and the
		// second holds one.
		for (int i = 1; i <= 10; i++) {
			save(uid, "1", "2", "数学题" + i, null);
		}
		String newest = save(uid, "1", "2", "最新的数学题", jpeg(40, 30));
		reply(newest, "57", "先画图");

		final MyProblemActivity mine = myProblems(home);
		final ListView list = (ListView) mine.findViewById(android.R.id.list);
		// The adapter stays null until the first page arrives, so it is checked before rows is
		// called.
		waitFor("the first page", () -> list.getAdapter() != null && rows(list) == 10);
		View top = row(list, 0);
		assertEquals("小学小学数学", text(top, R.id.tvClassDate));
		assertEquals("最新的数学题", text(top, R.id.tvAnswerProblem));
		assertNotNull(((ImageView) top.findViewById(R.id.imgProblem)).getDrawable());
		loadMore(list);
		// Newest first, page one holds 最新的数学题 and 数学题10 down to 数学题2, which leaves only 数学题1 for
		// page two.
		waitFor("the second page", () -> rows(list) == 11);
		ShadowToast.reset();
		// A third pull finds nothing, so the toast appears and the count stays at 11.
		loadMore(list);
		waitForToast("已是最后一页");
		assertEquals(11, rows(list));
		assertEquals("数学题1", text(row(list, 10), R.id.tvAnswerProblem));

		row(list, 0).findViewById(R.id.imgProblem).performClick();
		ProblemDetailsActivity detail = follow(mine, ProblemDetailsActivity.class);
		View screen = detail.getWindow().getDecorView();
		assertEquals("最新的数学题", text(screen, R.id.answerContext));
		assertEquals("小学小学数学", text(screen, R.id.className));
		assertEquals("小刚", text(screen, R.id.userNameTv));
		assertEquals("1回答", text(screen, R.id.problem_reply_num));
		// The reply list has no header, so position 0 is the first reply here, unlike row.
		View reply = child((ListView) detail.findViewById(R.id.problem_reply_lv), 0);
		assertEquals("先画图", text(reply, R.id.reply_context));
		// The reply was saved under user id 57, and the screen shows 王老师 for that id; the test
		// never sets that name.
		assertEquals("王老师", text(reply, R.id.reply_name));

		detail.findViewById(R.id.probleImg).performClick(); // K5
		// The width 40 matches jpeg(40, 30), so the zoom screen gets the stored picture at its own
		// size.
		assertEquals(40, shown(follow(detail, TouchImageActivity.class)).getWidth());
	}

	@Test
	public void noProblemsYet() throws Exception {
		MyProblemActivity mine = myProblems(logIn(newStudent("pw1234"), "pw1234"));
		waitForToast("已是最后一页");
		// With nothing to list, the adapter is never set.
		assertNull(((ListView) mine.findViewById(android.R.id.list)).getAdapter());
	}

	@Test
	public void failedPagesAreAskedAgain() throws Exception {
		HomeActivity home = logIn(newStudent("pw1234"), "pw1234");
		save(((UserInfoApplication) home.getApplication()).getsUserId(), "1", "2", "数学题", null);
		// The first findProblemByUserId answer is malformed; the shared helper then expects the
		// retry to show the single saved row.
		host("/_stub/next?path=problem/findProblemByUserId&body=oops");
		MyProblemActivity mine = myProblems(home);
		com.veldelor.screens.UnstartedListsTest.failedPagesAreAskedAgain((ListView) mine.findViewById(android.R.id.list),
				"problem/findProblemByUserId", "链接服务器失败", "当前没有可用网络", 1);
	}

	/** 互动 › ask › 我的提问. */
	static MyProblemActivity myProblems(HomeActivity home) {
		// btnRight on the ask screen leads to MyProblemActivity.
		OnlineSearchProblemActivity ask = AskProblemTest.askScreen(home);
		ask.findViewById(R.id.btnRight).performClick();
		return follow(ask, MyProblemActivity.class);
	}
}
