/*
 * Starts the rating screen directly after a student logs in. It then checks that a rating with no
 * comment is refused, and that a rating with a comment reaches the server's stored user record.
 */
package com.veldelor.screens;

import static com.veldelor.TestSupport.host;
import static com.veldelor.TestSupport.logIn;
import static com.veldelor.TestSupport.newStudent;
import static com.veldelor.TestSupport.waitForToast;
import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.RatingBar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.veldelor.activity.EvaluationTeacherActivity;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.yiquatutor.R;

/** F4: the standalone rating screen (nothing in the app opens it) sends the comment and the stars to user/evaluate. */
@RunWith(RobolectricTestRunner.class)
public class EvaluationTeacherTest {

	@Test
	public void ratingIsSentAndStoredButNotWithoutAComment() throws Exception {
		String phone = newStudent("pw1234");
		// Logging in first puts a user id in the application; the record read back at the end is
		// that user's.
		String me = ((UserInfoApplication) logIn(phone, "pw1234").getApplicationContext()).getsUserId();
		EvaluationTeacherActivity screen = Robolectric.buildActivity(EvaluationTeacherActivity.class).setup().visible().get();

		((RatingBar) screen.findViewById(R.id.evaluation_ratingBar)).setRating(4);
		// The stars are set but the comment is empty, so only the prompt toast follows.
		screen.findViewById(R.id.evaluation_teacher_finish_btn).performClick();
		waitForToast("请添写评价内容");

		((EditText) screen.findViewById(R.id.he_message_et)).setText("讲得很清楚");
		screen.findViewById(R.id.evaluation_teacher_finish_btn).performClick();
		waitForToast("评价成功");
		JSONObject stored = new JSONObject(host("/_stub/user?id=" + me));
		assertEquals("讲得很清楚", stored.getString("evaluateInfo"));
		// The stored stars come back as "4.0", the float rating written as text.
		assertEquals("4.0", stored.getString("evaluateNum"));
	}
}
