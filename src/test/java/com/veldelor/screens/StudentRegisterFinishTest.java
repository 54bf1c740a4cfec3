/*
 * Completes a registration profile on StudentRegisterFinish, which is opened with a phone number
 * and password in its extras. The province and grade pickers are started for a result; the tests
 * build each picker from the started intent, pick an item, and hand the picker's result back to
 * the profile screen. The head picture comes from a faked camera or album result. Each outcome is
 * checked against the server's stored record, found by logging in with the same extras.
 */
package com.veldelor.screens;

import static com.veldelor.TestSupport.follow;
import static com.veldelor.TestSupport.host;
import static com.veldelor.TestSupport.waitFor;
import static com.veldelor.TestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.veldelor.activity.AreaActivity;
import com.veldelor.activity.GradeActivity;
import com.veldelor.activity.LoadingActivity;
import com.veldelor.activity.StudentRegisterFinish;
import com.veldelor.yiquatutor.R;

/** A3: completing the profile at registration (the screen reads the phone and password from its extras). */
@RunWith(RobolectricTestRunner.class)
public class StudentRegisterFinishTest {

	@Test
	public void registersWithNameProvinceGradeAndHeadPicture() throws Exception {
		// A fresh number per test keeps the registrations apart from each other and from earlier
		// runs.
		String phone = freshPhone();
		StudentRegisterFinish screen = open(phone);
		((EditText) screen.findViewById(R.id.register_user_name_et)).setText("小明");
		pickProvince(screen);
		screen.findViewById(R.id.register_choice_grade_btn).performClick();
		// Robolectric only records the started intent, so the test builds GradeActivity from it by
		// hand.
		IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		final GradeActivity grades = Robolectric.buildActivity(GradeActivity.class, request.intent).setup().visible().get();
		final ExpandableListView list = (ExpandableListView) grades.findViewById(R.id.choice_grade_expendlist);
		waitFor("the grades", new Callable<Boolean>() {
			public Boolean call() {
				// The grade list loads from the server; it is ready once all three stage groups
				// are there.
				return list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == 3;
			}
		});
		list.expandGroup(1);
		// performItemClick takes a flat position, so child 0 of group 1 is turned into one through
		// its packed position.
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0); // 初中 › 初一
		handBack(screen, request, grades);
		assertEquals("初一", ((TextView) screen.findViewById(R.id.register_user_grade_tv)).getText().toString());

		screen.findViewById(R.id.register_finish_user_head_iv).performClick();
		// Item 1 of the picture dialog is the camera, which must start an image-capture intent.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 相机
		request = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
		// A camera result carries its bitmap in the "data" extra; here it is a blank 120×160
		// image.
		shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888)));

		screen.findViewById(R.id.register_finish_btn).performClick();
		// The toast means the upload finished, and LoadingActivity is then expected as the next
		// screen.
		waitForToast("头像上传成功");
		assertEquals(LoadingActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		JSONObject user = storedUser(phone);
		assertEquals("小明", user.getString("uname"));
		assertEquals("河南", user.getJSONObject("province").getString("name"));
		// A non-empty headUrl shows that the uploaded picture was linked to the new user.
		assertNotEquals("", user.getString("headUrl"));
	}

	@Test
	public void checksNameAndProvinceAndRegistersWithoutAPictureAskingForOne() throws Exception {
		String phone = freshPhone();
		StudentRegisterFinish screen = open(phone);
		// The checks run in order, first the name and then the province, so each tap shows only
		// the first thing missing.
		screen.findViewById(R.id.register_finish_btn).performClick();
		waitForToast("请输入姓名");
		((EditText) screen.findViewById(R.id.register_user_name_et)).setText("小红");
		screen.findViewById(R.id.register_finish_btn).performClick();
		waitForToast("请输入省份");

		pickProvince(screen);
		screen.findViewById(R.id.register_finish_btn).performClick();
		// Without a picture the screen still registers: it asks for a picture, yet the record is
		// stored and the screen moves on to LoadingActivity.
		waitForToast("请选择用户头像");
		assertEquals("小红", storedUser(phone).getString("uname"));
		assertEquals(LoadingActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertEquals(true, screen.isFinishing());
	}

	@Test
	public void aPictureWithoutAFilePathIsPassedOverAndAFailedRegistrationEndsTheWait() {
		StudentRegisterFinish screen = open(freshPhone());
		screen.findViewById(R.id.register_finish_user_head_iv).performClick();
		// Item 0 is the album; the returned content URI gives no file path, so the picture is left
		// out.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 相册, and a picture from a provider that gives no file path
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.example.documents/document/image%3A7")));
		((EditText) screen.findViewById(R.id.register_user_name_et)).setText("小刚");
		pickProvince(screen);
		// The next user/register request fails, so the timeout toast must follow and the wait
		// dialog must close.
		host("/_stub/next?path=user/register&fail=1");
		screen.findViewById(R.id.register_finish_btn).performClick();
		waitForToast("链接服务器超时");
		assertEquals(false, ShadowDialog.getLatestDialog().isShowing());
	}

	private static StudentRegisterFinish open(String phone) {
		// The password must match the one that storedUser logs in with.
		Intent intent = new Intent().putExtra("phoneNumber", phone).putExtra("password", "pw9876");
		return Robolectric.buildActivity(StudentRegisterFinish.class, intent).setup().visible().get();
	}

	/** 选择省份 › the first province (河南). */
	private static void pickProvince(StudentRegisterFinish screen) {
		screen.findViewById(R.id.register_choice_address_btn).performClick();
		IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		// As with the grades, the picker is built from the intent the screen started.
		AreaActivity areas = Robolectric.buildActivity(AreaActivity.class, request.intent).setup().visible().get();
		final ListView list = (ListView) areas.findViewById(R.id.choice_area_listview);
		waitFor("the provinces", new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() > 0;
			}
		});
		// Position 0 is the first province, which the next check expects to be 河南.
		shadowOf(list).performItemClick(0);
		handBack(screen, request, areas);
		assertEquals("河南", ((TextView) screen.findViewById(R.id.register_user_address_tv)).getText().toString());
	}

	private static void handBack(Activity screen, IntentForResult request, Activity picker) {
		// The picker must have finished; its result code and intent are passed back as the system
		// would pass them.
		assertEquals(true, picker.isFinishing());
		shadowOf(screen).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	private static String freshPhone() {
		// Microseconds mod 10^8, padded to eight digits, follow 136; for example 123456 gives
		// "13600123456", always 11 digits.
		return "136" + String.format("%08d", (System.nanoTime() / 1000) % 100000000);
	}

	/** The stored record, found by logging in with the phone and password from the extras. */
	private static JSONObject storedUser(String phone) throws Exception {
		// The login answer's id is the key for reading the full stored record.
		String id = new JSONObject(host("/yiqu/user/login?username=" + phone + "&password=pw9876")).getString("id");
		return new JSONObject(host("/_stub/user?id=" + id));
	}
}
