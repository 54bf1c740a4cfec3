/*
 * Robolectric tests for answering someone else's problem. Server data is set up over HTTP first: a
 * student, a problem and sometimes a reply. The answer screen is then opened from the problem's
 * row on the 互动 tab. Afterwards the replies the server stored are read back to check the text and
 * picture that were sent. Picture picking and file creation come from AskProblemTest. Row lookup
 * and screen following come from BrowseProblemsTest and TestSupport.
 */
package com.veldelor.problem;

import static com.veldelor.TestSupport.*;
import static com.veldelor.problem.AskProblemTest.pickPicture;
import static com.veldelor.problem.AskProblemTest.picture;
import static com.veldelor.problem.BrowseProblemsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.net.URL;

import android.graphics.*;
import android.os.*;
import android.view.*;
import android.widget.*;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.veldelor.activity.*;
import com.veldelor.yiquatutor.R;

/** D2: answer someone else's problem from its row on the 互动 tab; K5 for a reply picture. */
@RunWith(RobolectricTestRunner.class)
public class AnswerProblemTest {

	@Test
	public void answerWithTextAndPicture() throws Exception {
		String asker = student("提问者");
		String problemId = save(asker, "2", "6", "浮力怎么算？", null);
		// Seeds one existing reply, so the screen starts at 1回答 and the new answer is stored
		// second.
		reply(problemId, "57", "用阿基米德原理");
		HomeActivity home = logIn(newStudent("pw1234"), "pw1234");
		AnswerDetailsActivity answer = openAnswer(home, "浮力怎么算？");
		View screen = answer.getWindow().getDecorView();
		assertEquals("初中初中物理", text(screen, R.id.className));
		assertEquals("提问者", text(screen, R.id.userNameTv));
		assertEquals("1回答", text(screen, R.id.problem_reply_num));
		// The first reply row shows the seeded reply and its author.
		View first = child((ListView) answer.findViewById(R.id.problem_reply_lv), 0);
		assertEquals("用阿基米德原理", text(first, R.id.reply_context));
		assertEquals("王老师", text(first, R.id.reply_name));

		((EditText) answer.findViewById(R.id.edtProblem)).setText("F浮=ρ液gV排");
		// A 30 by 50 portrait picture taken with the camera.
		pickPicture(answer, R.id.camera_ib, true, picture(30, 50));
		answer.findViewById(R.id.problemAnswer).performClick();
		waitForToast("回答成功");
		assertTrue(answer.isFinishing());

		// Index 1, because the seeded reply stays at index 0.
		JSONObject stored = replies(asker).getJSONObject(1);
		assertEquals("F浮=ρ液gV排", stored.getString("content"));
		Bitmap sent = BitmapFactory.decodeStream(new URL(stored.getString("url")).openStream());
		// A 30 by 50 picture arrives as 50 by 30.
		assertEquals(50, sent.getWidth()); // the portrait picture was turned
		assertEquals(30, sent.getHeight());

		// back on the tab, which reloads when entered again, the problem now shows both answers
		home.findViewById(R.id.home_bottom_home_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		answer = openAnswer(home, "浮力怎么算？");
		assertEquals("2回答", text(answer.getWindow().getDecorView(), R.id.problem_reply_num));
		final View mine = child((ListView) answer.findViewById(R.id.problem_reply_lv), 1);
		assertEquals("F浮=ρ液gV排", text(mine, R.id.reply_context));
		// The reply picture loads in the background, so this polls until the image is set.
		waitFor("the reply picture", () -> ((ImageView) mine.findViewById(R.id.reply_img)).getDrawable() != null);

		mine.findViewById(R.id.reply_img).performClick(); // K5
		assertNotNull(shown(follow(answer, TouchImageActivity.class)));
	}

	@Test
	public void emptyOrTooLongAnswerIsRefusedAPictureAloneIsSent() throws Exception {
		String asker = student("");
		save(asker, "2", "6", "只发图可以吗？", null);
		HomeActivity home = logIn(newStudent("pw1234"), "pw1234");
		AnswerDetailsActivity answer = openAnswer(home, "只发图可以吗？");
		EditText edit = (EditText) answer.findViewById(R.id.edtProblem);
		answer.findViewById(R.id.problemAnswer).performClick();
		AskProblemTest.assertToast("请填写问题答案");
		// 1001 null chars replaced by 答 give a text one character over the 1000 limit.
		edit.setText(new String(new char[1001]).replace('\0', '答'));
		answer.findViewById(R.id.problemAnswer).performClick();
		AskProblemTest.assertToast("回答的字数不能大于1000个字符");
		// Neither refused attempt reached the server.
		assertEquals(0, replies(asker).length());

		// With no text, a picture alone is accepted and stored with an empty content string.
		edit.setText("");
		pickPicture(answer, R.id.camera_ib, false, picture(20, 20));
		answer.findViewById(R.id.problemAnswer).performClick();
		waitForToast("回答成功");
		JSONObject stored = replies(asker).getJSONObject(0);
		assertEquals("", stored.getString("content"));
		assertFalse(stored.getString("url").isEmpty());
	}

	/** A picture wider than 960 is scaled to that width in its own shape. */
	@Test
	public void aWidePictureKeepsItsShape() throws Exception {
		String asker = student("");
		save(asker, "2", "6", "宽图", null);
		AnswerDetailsActivity answer = openAnswer(logIn(newStudent("pw1234"), "pw1234"), "宽图");
		// The camera picture is then replaced by the album one. The sent size proves it: 1200 by
		// 300 scaled by 960/1200 = 0.8 gives 960 by 240, whereas the first picture would give 160.
		pickPicture(answer, R.id.camera_ib, true, picture(1200, 200));
		pickPicture(answer, R.id.camera_ib, false, picture(1200, 300));
		answer.findViewById(R.id.problemAnswer).performClick();
		waitForToast("回答成功");
		Bitmap sent = BitmapFactory.decodeStream(new URL(replies(asker).getJSONObject(0).getString("url")).openStream());
		assertEquals(960, sent.getWidth());
		assertEquals(240, sent.getHeight());
	}

	// ---- helpers

	/** A fresh student with this name; returns its id. */
	static String student(String name) throws Exception {
		String phone = newStudent("pw1234");
		// Logs in over HTTP only to learn the new user's id, then asks the stub to set the name,
		// encoded for the query string.
		String id = new JSONObject(host("/yiqu/user/login?username=" + phone + "&password=pw1234")).getString("id");
		host("/_stub/user?id=" + id + "&uname=" + enc(name));
		return id;
	}

	/** Opens the 互动 tab and taps the answer button of the problem with this description. */
	static AnswerDetailsActivity openAnswer(HomeActivity home, String describe) {
		ListView list = interactTab(home);
		// Scans the rows for a matching description and fails if there is none.
		for (int i = 0; i < rows(list); i++) {
			View row = row(list, i);
			if (describe.equals(text(row, R.id.answerContext))) {
				row.findViewById(R.id.problemAnswerImgView).performClick();
				return follow(home, AnswerDetailsActivity.class);
			}
		}
		throw new AssertionError("no row " + describe);
	}

	/** The replies the server stores for the asker's newest problem. */
	static JSONArray replies(String asker) throws Exception {
		// pageSize=1 returns only the newest problem, and its reply array is taken.
		return new JSONArray(host("/yiqu/problem/findProblemByUserId?uid=" + asker + "&page=1&pageSize=1"))
				.getJSONObject(0).getJSONArray("problemReplys");
	}
}
