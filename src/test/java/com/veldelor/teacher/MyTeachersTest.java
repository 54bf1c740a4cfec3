/*
 * Tests, under Robolectric against the test server, the flow of finding a teacher by ID, the
 * profile screen and adding the teacher as a favourite, and the Me tab's teacher list. Each test
 * makes its own student account through TestSupport and logs in where a screen needs it. Profile
 * figures are checked against what the server's own endpoints report for teacher 57. The list test
 * swipes a row with raw touch events and then checks the server as well as the screen.
 */
package com.veldelor.teacher;

import static com.veldelor.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.veldelor.activity.*;
import com.veldelor.yiquatutor.R;

/** F1-F3: find a teacher by ID, their profile, adding them; Me › 我的老师 and its swipe delete. */
@RunWith(RobolectricTestRunner.class)
public class MyTeachersTest {

	@Test
	public void searchATeacherByIdShowsTheProfileAndAddsThem() throws Exception {
		String phone = newStudent("pw1234"), me = idOf(phone);
		HomeActivity home = logIn(phone, "pw1234");
		home.findViewById(R.id.home_bottom_me_btn).performClick();
		waitFor("the Me tab", () -> home.findViewById(R.id.me_fragment_title_right_imgbtn) != null);
		home.findViewById(R.id.me_fragment_title_right_imgbtn).performClick();
		SearchTeacherActivity search = follow(home, SearchTeacherActivity.class);
		((EditText) search.findViewById(R.id.teacher_id)).setText("57");
		search.findViewById(R.id.search_btn).performClick();
		TeacherDetailsActivity details = follow(search, TeacherDetailsActivity.class);
		waitFor("the profile", () -> text(details, R.id.teacher_id_tv).equals("ID:57"));
		assertEquals("姓名:王老师 年级科目:初中初中 十年初中数学教学经验 讲解清楚", text(details, R.id.teacher_name_tv) + " "
				+ text(details, R.id.class_subject_tv) + " " + text(details, R.id.brief_tv) + " " + text(details, R.id.fraction_tv));
		// The browse count on screen must equal the server's count for teacher 57, with 人浏览 added
		// after it.
		assertEquals(host("/yiqu/userBrowse/findUserBrowseNumber?beenBrowseUserId=57") + "人浏览", text(details, R.id.browse_number_tv));
		assertEquals(new JSONArray(host("/yiqu/friend/findFriendByUserId?userId=57")).length() + "人收藏", text(details, R.id.collection_number_tv));
		JSONArray answers = new JSONArray(host("/yiqu/answer/findTeacherAnswerStudent?tid=57"));
		float sum = 0;
		for (int i = 0; i < answers.length(); i++) sum += Float.parseFloat(answers.getJSONObject(i).getString("score"));
		// The bar must show the mean of all of teacher 57's scores to within 0.25.
		assertEquals(sum / answers.length(), ((RatingBar) details.findViewById(R.id.evaluation_teacher_ratingBar)).getRating(), 0.25);

		details.findViewById(R.id.add_friend_btn).performClick();
		waitForToast("收藏成功");
		assertTrue(host("/yiqu/friend/findFriendByUserId?userId=" + me).contains("\"id\": \"57\""));
		// A second add for the same teacher must be refused with 已经收藏过了.
		details.findViewById(R.id.add_friend_btn).performClick();
		waitForToast("已经收藏过了");
	}

	@Test
	public void searchWithoutAnIdOrWithAnUnknownOneSaysSo() {
		SearchTeacherActivity search = Robolectric.buildActivity(SearchTeacherActivity.class).setup().visible().get();
		EditText id = (EditText) search.findViewById(R.id.teacher_id);
		id.setText("57");
		// The clear button empties the field, so the search that follows has no ID.
		search.findViewById(R.id.delete_id).performClick();
		assertEquals("", id.getText().toString());
		search.findViewById(R.id.search_btn).performClick();
		waitForToast("请输入老师ID");
		id.setText("987654");
		search.findViewById(R.id.search_btn).performClick();
		// An unknown ID still opens the profile screen, and that screen reports that no such
		// teacher exists.
		follow(search, TeacherDetailsActivity.class);
		waitForToast("没有该老师");
	}

	@Test
	public void aTeacherRecordLackingItsFieldsEndsTheWait() {
		// The next findUserById reply holds only an id, so the profile lacks the fields the screen
		// shows.
		host("/_stub/next?path=user/findUserById&body=%7B%22id%22%3A%2257%22%7D"); // {"id":"57"}
		Robolectric.buildActivity(TeacherDetailsActivity.class, new Intent().putExtra("teacherId", "57")).setup().visible();
		waitForToast("没有该老师");
		// The loading dialog must be gone, not left open over the screen.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void myTeachersListsThemWithTheirStateAndSwipeDeleteRemovesOne() throws Exception {
		String phone = newStudent("pw1234"), me = idOf(phone);
		host("/yiqu/friend/addFriend?userId=" + me + "&friendId=57");
		host("/yiqu/friend/addFriend?userId=" + me + "&friendId=59");
		HomeActivity home = logIn(phone, "pw1234");
		home.findViewById(R.id.home_bottom_me_btn).performClick();
		waitFor("my two teachers", () -> home.findViewById(android.R.id.list) != null && ((ListView) home.findViewById(android.R.id.list)).getChildCount() == 2);
		ListView list = (ListView) home.findViewById(android.R.id.list);
		// Teacher 57 is online and idle, while teacher 59 is offline.
		assertEquals("王老师 ID:57 初中数学 在线空闲中", row(list, 0));
		assertEquals("张老师 ID:59 小学数学 离线", row(list, 1));

		View row = list.getChildAt(0); // swipe it to the left, then tap the delete it shows
		// The swipe starts 10 px in from the list's right edge, halfway down the first row.
		float y = row.getTop() + row.getHeight() / 2f, x = list.getWidth() - 10;
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		// Ten moves of 30 px each take the finger 300 px to the left over about 100 ms, and the
		// release comes at the same point.
		for (int i = 1; i <= 10; i++) list.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, MotionEvent.ACTION_MOVE, x - i * 30, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 120, MotionEvent.ACTION_UP, x - 300, y, 0));
		// The row's second child is the delete panel that the swipe shows; its first child is the
		// delete button.
		View delete = ((ViewGroup) row).getChildAt(1);
		assertEquals(View.VISIBLE, delete.getVisibility());
		((ViewGroup) delete).getChildAt(0).performClick();
		waitFor("the row to go", () -> list.getChildCount() == 1);
		assertEquals("张老师 ID:59 小学数学 离线", row(list, 0));
		// The row goes from the list at once, but the server drops the friend later, so this is
		// waited for.
		waitFor("the server to drop teacher 57", () -> !host("/yiqu/friend/findFriendByUserId?userId=" + me).contains("\"id\": \"57\""));
	}

	private static String idOf(String phone) throws Exception {
		return new JSONObject(host("/yiqu/user/login?username=" + phone + "&password=pw1234")).getString("id");
	}

	private static String row(ListView list, int i) {
		View r = list.getChildAt(i);
		// Joins name, ID, subject and state with single spaces, for example "张老师 ID:59 小学数学 离线".
		return text(r, R.id.my_teacher_user_name_tv) + " " + text(r, R.id.my_teacher_time_tv) + " " + text(r, R.id.my_teacher_search_problem_tv)
				+ " " + text(r, R.id.onlineStart);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}
}
