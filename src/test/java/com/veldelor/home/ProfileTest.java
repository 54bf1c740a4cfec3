/*
 * Drives the profile screens end to end under Robolectric. Most tests log a new student in against
 * the stub host, seed the user's fields with host("/_stub/user..."), and tap through either the Me
 * tab or the dashboard head icon. They then check both the shown text and what the host stored,
 * read back through findUserById. The helpers open and handBack share the request field: open
 * records the intent that a screen was started with, and handBack returns the finished screen's
 * result under that same intent, so each open must be matched by its handBack before the next
 * open. Pictures are real 60x40 JPEGs written with ImageIO, so the shown bitmap and the uploaded
 * head can be compared.
 */
package com.veldelor.home;

import static com.veldelor.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.StringJoiner;

import javax.imageio.ImageIO;

import android.app.Activity;
import android.content.*;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.veldelor.activity.*;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.camera.activity.CameraActivity;
import com.veldelor.fragment.RechargeFragment;
import com.veldelor.imgmanage.ImgMainActivity;
import com.veldelor.imgmanage.ShowImageActivity;
import com.veldelor.yiquatutor.R;

/** I1-I3: the profile (Me › 个人信息 and Home › head icon): shown, edited, a new head picture, saved. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	/**
	 * The intent of the screen last started for a result, written by open and read by handBack; a
	 * nested open overwrites it, so the album test saves and restores it.
	 */
	Intent request;

	@Test
	public void meTabEditsNameProvinceAndGradeWhichAreStoredAndComeBackAfterNewLogin() throws Exception {
		String phone = newStudent("pw1");
		String id = idOf(phone, "pw1");
		// uname is percent-encoded UTF-8 so it can travel in the query; the ids for province,
		// phase and class grade are the ones whose names the next assertion expects.
		host("/_stub/user?id=" + id + "&uname=%E9%98%BF%E4%B8%80&provinceId=1&phaseId=1&classGradeId=2&money=7&packageMonthEndDate=2031-01-01%2000:00:00");
		HomeActivity home = infoTab(phone, "pw1");
		// text joins the eight views with single spaces; only packageMonthEndDate was seeded, so
		// the junior and senior package views show 未包月.
		assertEquals("ID:" + id + " 阿一 河南 二年级 7e币 2031-01-01 00:00:00  结束 未包月 未包月", text(home, R.id.info_user_id_tv, R.id.info_user_name_word_tv,
				R.id.info_user_address_word_tv, R.id.info_user_grade_word_tv, R.id.info_user_time_word_tv, R.id.info_user_package_month_tv,
				R.id.user_junior_package_month_tv, R.id.user_senior_package_month_tv));

		rename(home, "阿二");
		// Province row 2 and child 1 of grade group 1, which the assertion below reads back as 上海
		// and 初二.
		pickProvinceAndGrade(home, 2, 1, 1);
		assertEquals("阿二 上海 初二", text(home, R.id.info_user_name_word_tv, R.id.info_user_address_word_tv, R.id.info_user_grade_word_tv));
		// On the Me tab the title's right button saves; PersonalInformationActivity uses
		// person_info_save_btn instead.
		home.findViewById(R.id.me_fragment_title_right_btn).performClick();
		waitForToast("保存成功");
		// stored turns nested objects into their name, so province, classGrade and phase come back
		// as readable names; phase 初中 follows from the picked grade.
		assertEquals("阿二 上海 初二 初中", stored(id, "uname", "province", "classGrade", "phase"));

		// A second login builds the tab anew, so the edited values must now come from the host
		// rather than from the old views.
		home = infoTab(phone, "pw1");
		assertEquals("阿二 上海 初二", text(home, R.id.info_user_name_word_tv, R.id.info_user_address_word_tv, R.id.info_user_grade_word_tv));
		home.findViewById(R.id.btnUserTimeLength).performClick(); // the balance: to 充值
		// Runs the fragment transaction, without which contactContent would still hold the old
		// fragment.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.contactContent) instanceof RechargeFragment);
	}

	@Test
	public void homeHeadIconOpensTheProfileWhoseSaveStoresTheChangesAndACameraPictureEachTime() throws Exception {
		String phone = newStudent("pw1");
		String id = idOf(phone, "pw1");
		// Only the senior package end date and no money are seeded, so the screen shows 0e币 and a
		// junior 未包月.
		host("/_stub/user?id=" + id + "&uname=%E9%98%BF%E4%B8%80&provinceId=2&phaseId=3&classGradeId=10&seniorPackageMonthEndDate=2031-02-01%2000:00:00");
		HomeActivity home = dashboard(phone, "pw1");
		home.findViewById(R.id.persional_info_ib).performClick();
		PersonalInformationActivity info = follow(home, PersonalInformationActivity.class);
		// The head background is shown on this screen.
		assertEquals(View.VISIBLE, info.findViewById(R.id.info_head_bg_rl).getVisibility());
		assertEquals("阿一 北京 高一 0e币 未包月 2031-02-01 00:00:00  结束", text(info, R.id.info_user_name_word_tv, R.id.info_user_address_word_tv,
				R.id.info_user_grade_word_tv, R.id.info_user_time_word_tv, R.id.user_junior_package_month_tv, R.id.user_senior_package_month_tv));
		rename(info, "阿二");
		info.findViewById(R.id.person_info_save_btn).performClick();
		waitForToast("保存成功");
		assertEquals("阿二", stored(id, "uname"));

		// then, in the same visit, a province, a grade and a head picture from the camera
		pickProvinceAndGrade(info, 3, 0, 5);
		info.findViewById(R.id.info_user_head_iv).performClick();
		// The dialog's photo_graph_btn starts CameraActivity for a result.
		ShadowDialog.getLatestDialog().findViewById(R.id.photo_graph_btn).performClick();
		CameraActivity camera = open(info, CameraActivity.class);
		camera.findViewById(R.id.btn_shutter).performClick();
		// the host's camera takes an empty picture: put the sensor's picture in the file it saved
		File picture = picture(new File(shadowOf(camera).getResultIntent().getStringExtra("imgPath")));
		handBack(info, camera);
		// assertShows expects a square bitmap decoded from exactly that file.
		assertShows((ImageView) info.findViewById(R.id.info_user_head_iv), picture);
		info.findViewById(R.id.person_info_save_btn).performClick();
		waitForToast("头像上传成功"); // after 保存成功
		assertEquals("广东 六年级", stored(id, "province", "classGrade"));
		// storedHead checks that the uploaded head is a JPEG with the head view's width and
		// height.
		storedHead(id, (ImageView) info.findViewById(R.id.info_user_head_iv));

		info.findViewById(R.id.junior_package_month_btn).performClick(); // a package: to 充值
		shadowOf(Looper.getMainLooper()).idle();
		// Tapping a package closes the profile and switches home to the recharge fragment.
		assertTrue(info.isFinishing());
		assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.contactContent) instanceof RechargeFragment);
	}

	@Test
	public void aCameraPictureThatCannotBeReadLeavesTheHeadEmptyAndTheProfileOpen() {
		// With invalid data refused, the empty file the camera saved decodes to a null bitmap.
		ShadowBitmapFactory.setAllowInvalidImageData(false); // as a device: bytes that are no picture decode to null
		HomeActivity home = dashboard(newStudent("pw1"), "pw1");
		home.findViewById(R.id.persional_info_ib).performClick();
		PersonalInformationActivity info = follow(home, PersonalInformationActivity.class);
		info.findViewById(R.id.info_user_head_iv).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.photo_graph_btn).performClick();
		CameraActivity camera = open(info, CameraActivity.class);
		camera.findViewById(R.id.btn_shutter).performClick(); // the host's camera takes an empty picture
		handBack(info, camera);
		// The head still holds a BitmapDrawable, but one whose bitmap is null; the cast would fail
		// if nothing had been set.
		assertNull(((BitmapDrawable) ((ImageView) info.findViewById(R.id.info_user_head_iv)).getDrawable()).getBitmap());
		assertFalse(info.isFinishing());
	}

	@Test
	public void aSaveOfflineOrWithABadReplySaysSoAndCanBeTriedAgainAndANameOnlySaveKeepsTheGrade() throws Exception {
		String phone = newStudent("pw1");
		String id = idOf(phone, "pw1");
		host("/_stub/user?id=" + id + "&phaseId=1&classGradeId=2");
		HomeActivity home = infoTab(phone, "pw1");
		network(false); // offline
		home.findViewById(R.id.me_fragment_title_right_btn).performClick();
		assertEquals("当前没有可用网络", ShadowToast.getTextOfLatestToast());
		// Clears the first toast so the next assertion cannot pass on it.
		ShadowToast.reset();
		home.findViewById(R.id.person_info_save_btn).performClick();
		assertEquals("当前没有可用网络", ShadowToast.getTextOfLatestToast());
		network(true);
		// Makes the stub host answer the next user/updateUser call with the garbled body oops.
		host("/_stub/next?path=user/updateUser&body=oops");
		home.findViewById(R.id.person_info_save_btn).performClick();
		waitForToast("无法连接服务器");

		rename(home, "阿二");
		home.findViewById(R.id.me_fragment_title_right_btn).performClick();
		waitForToast("保存成功");
		// Only the name was changed, yet classGrade still stores 二年级.
		assertEquals("阿二 二年级", stored(id, "uname", "classGrade"));
		// The application's cached class name must survive the name-only save as well.
		assertEquals("二年级", ((UserInfoApplication) home.getApplication()).getUserClassName());
	}

	@Test
	public void newNameMustNotBeEmptyAndTheClearButtonEmptiesIt() {
		// Built on its own, without a login or a host.
		ModifyUserNameActivity name = Robolectric.buildActivity(ModifyUserNameActivity.class).setup().visible().get();
		((EditText) name.findViewById(R.id.new_name_et)).setText("阿三");
		name.findViewById(R.id.empty_iv).performClick();
		assertEquals("", text(name, R.id.new_name_et));
		name.findViewById(R.id.save_btn).performClick();
		assertEquals("请输入新名字", ShadowToast.getTextOfLatestToast());
		// The empty name is refused, and the screen stays open for another try.
		assertFalse(name.isFinishing());
	}

	@Test
	public void albumPictureFromTheMeTabIsUploadedOnSaveAndShownOnTheDashboardAfterNewLogin() throws Exception {
		String phone = newStudent("pw1");
		String id = idOf(phone, "pw1");
		host("/_stub/user?id=" + id + "&phaseId=1&classGradeId=2");
		// A MediaStore row for the album to find; DISPLAY_NAME uses nanoTime so each run inserts a
		// new name.
		ContentValues scanned = new ContentValues(); // a picture the media scanner has found
		scanned.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_" + System.nanoTime() + ".jpg");
		scanned.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/Camera/");
		ContentResolver media = RuntimeEnvironment.getApplication().getContentResolver();
		// Reads back the DATA path of the inserted row; picture then writes the JPEG at that path.
		Cursor found = media.query(media.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, scanned), new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		found.moveToFirst();
		File picture = picture(new File(found.getString(0)));
		found.close();

		HomeActivity home = infoTab(phone, "pw1");
		home.findViewById(R.id.info_user_head_iv).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.from_the_camera_btn).performClick(); // 相册
		ImgMainActivity album = open(home, ImgMainActivity.class);
		// open(album, ...) below overwrites request, so home's own request is kept here.
		Intent toAlbum = request;
		((GridView) album.findViewById(R.id.main_grid)).performItemClick(null, 0, 0);
		ShowImageActivity folder = open(album, ShowImageActivity.class);
		((GridView) folder.findViewById(R.id.child_grid)).performItemClick(null, 0, 0);
		// Returns the folder's pick to the album, which then finishes.
		handBack(album, folder);
		// Restores home's request so the album's result reaches home under the intent that home
		// started.
		request = toAlbum;
		handBack(home, album); // to the 个人信息 tab that asked for it
		assertShows((ImageView) home.findViewById(R.id.info_user_head_iv), picture);

		home.findViewById(R.id.me_fragment_title_right_btn).performClick();
		waitForToast("头像上传成功"); // after 保存成功
		assertEquals("二年级", ((UserInfoApplication) home.getApplication()).getUserClassName());
		BufferedImage stored = storedHead(id, (ImageView) home.findViewById(R.id.info_user_head_iv));
		// A new login shows the stored head on the dashboard; its size must match the uploaded
		// JPEG.
		Bitmap dashboard = ((BitmapDrawable) ((ImageView) dashboard(phone, "pw1").findViewById(R.id.main_page_user_head_iv)).getDrawable()).getBitmap();
		assertEquals(stored.getWidth() + "x" + stored.getHeight(), dashboard.getWidth() + "x" + dashboard.getHeight());
	}

	@Test
	public void aRenameKeepsTheGradeAndThePickersAndTheSaveSurviveFailures() throws Exception {
		String phone = newStudent("pw1");
		host("/_stub/user?id=" + idOf(phone, "pw1") + "&phaseId=1&classGradeId=2");
		HomeActivity home = dashboard(phone, "pw1");
		home.findViewById(R.id.persional_info_ib).performClick();
		PersonalInformationActivity info = follow(home, PersonalInformationActivity.class);
		rename(info, "阿二");
		info.findViewById(R.id.person_info_save_btn).performClick();
		waitForToast("保存成功");
		assertEquals("二年级", ((UserInfoApplication) info.getApplication()).getUserClassName());

		// A garbled province list makes AreaActivity show the timeout toast and dismiss its
		// progress dialog.
		host("/_stub/next?path=province/getProvinceAll&body=oops");
		info.findViewById(R.id.btnUserAddress).performClick();
		open(info, AreaActivity.class);
		waitForToast("链接服务器超时");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// A failed reply and a garbled reply for the grade list must each end the same way.
		for (String reply : new String[] { "fail=1", "body=oops" }) {
			ShadowToast.reset();
			host("/_stub/next?path=grade/getGradeAll&" + reply);
			info.findViewById(R.id.btnUserClass).performClick();
			open(info, GradeActivity.class);
			waitForToast("链接服务器超时");
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}

		network(false); // no network: getAllNetworkInfo() answers null
		for (int i = 0; i < 2; i++) { // a save without a network can be tried again
			ShadowToast.reset();
			info.findViewById(R.id.person_info_save_btn).performClick();
			assertEquals("当前没有可用网络", ShadowToast.getTextOfLatestToast());
		}
	}

	/**
	 * Creates the parent folders and writes a blank 60x40 RGB JPEG, overwriting f; returns f.
	 */
	private static File picture(File f) throws Exception {
		f.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "jpg", f);
		return f;
	}

	/** Shows the picture in this file, cropped square for the round head (the host draws no circle). */
	private static void assertShows(ImageView view, File picked) {
		assertTrue("no picture shown", view.getDrawable() instanceof BitmapDrawable);
		Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
		assertEquals(shown.getWidth(), shown.getHeight());
		// Robolectric's bitmap description names the file it was decoded from, so this ties the
		// shown bitmap to the picked file.
		assertTrue(shadowOf(shown).getDescription(), shadowOf(shown).getDescription().contains("Bitmap for file:" + picked.getPath()));
	}

	/** The stored head picture is a JPEG of the head view's size. */
	private static BufferedImage storedHead(String id, ImageView head) throws Exception {
		// headUrl is relative and is fetched under HOST + "/yiqu/".
		String headUrl = new JSONObject(host("/yiqu/user/findUserById?id=" + id)).getString("headUrl");
		assertTrue(headUrl, headUrl.endsWith(".jpg"));
		BufferedImage stored = ImageIO.read(new URL(HOST + "/yiqu/" + headUrl));
		// Comparing WxH strings puts both sizes into the failure message.
		assertEquals(head.getWidth() + "x" + head.getHeight(), stored.getWidth() + "x" + stored.getHeight());
		return stored;
	}

	private void rename(Activity profile, String name) {
		// Opens ModifyUserNameActivity, types the name, saves, and hands the result back to the
		// profile.
		profile.findViewById(R.id.btnUserName).performClick();
		ModifyUserNameActivity screen = open(profile, ModifyUserNameActivity.class);
		((EditText) screen.findViewById(R.id.new_name_et)).setText(name);
		screen.findViewById(R.id.save_btn).performClick();
		handBack(profile, screen);
	}

	/** Taps 所在省份 and a province (河南 北京 上海 广东), then 年级 and the grade at (stage, grade). */
	private void pickProvinceAndGrade(Activity profile, int province, int stage, int grade) {
		profile.findViewById(R.id.btnUserAddress).performClick();
		AreaActivity area = open(profile, AreaActivity.class);
		ListView provinces = (ListView) area.findViewById(R.id.choice_area_listview);
		// The list loads asynchronously, so this waits until all four provinces are in the
		// adapter.
		waitFor("the provinces", () -> provinces.getAdapter() != null && provinces.getAdapter().getCount() == 4);
		provinces.performItemClick(null, province, 0);
		handBack(profile, area);

		profile.findViewById(R.id.btnUserClass).performClick();
		GradeActivity grades = open(profile, GradeActivity.class);
		ExpandableListView list = (ExpandableListView) grades.findViewById(R.id.choice_grade_expendlist);
		waitFor("the grades", () -> list.getExpandableListAdapter() != null);
		// Turns the (group, child) pair into the flat row that performItemClick expects.
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(stage, grade)), 0);
		handBack(profile, grades);
	}

	/** The stored user's fields (names of province, classGrade, phase). */
	private static String stored(String id, String... fields) throws Exception {
		JSONObject user = new JSONObject(host("/yiqu/user/findUserById?id=" + id));
		StringJoiner s = new StringJoiner(" ");
		for (String f : fields) {
			// user.get throws JSONException if the field is missing; plain fields are read as
			// strings.
			s.add(user.get(f) instanceof JSONObject ? user.getJSONObject(f).getString("name") : user.getString(f));
		}
		return s.toString();
	}

	static String idOf(String phone, String pw) throws Exception {
		// Logs in through the host directly and reads the user id from the reply.
		return new JSONObject(host("/yiqu/user/login?username=" + phone + "&password=" + pw)).getString("id");
	}

	/** Logs in and waits for the dashboard's profile. */
	static HomeActivity dashboard(String phone, String pw) {
		HomeActivity home = logIn(phone, pw);
		// The id view starts with "ID:" only once the dashboard has loaded the user.
		waitFor("the dashboard", () -> text(home, R.id.main_page_user_id_tv).startsWith("ID:"));
		return home;
	}

	/** Logs in, then Me › 个人信息. */
	static HomeActivity infoTab(String phone, String pw) {
		HomeActivity home = dashboard(phone, pw);
		home.findViewById(R.id.home_bottom_me_btn).performClick();
		// Each idle runs the fragment transaction started by the tap before the next view is
		// looked up.
		shadowOf(Looper.getMainLooper()).idle();
		home.findViewById(R.id.me_fragment_tab_info_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return home;
	}

	/** The screen just started for a result, brought up. */
	<T extends Activity> T open(Activity from, Class<T> screen) {
		// peekNextStartedActivity leaves the intent queued and only records it for handBack.
		request = shadowOf(from).peekNextStartedActivity();
		return follow(from, screen);
	}

	/** The screen has closed: its result goes back to the one that opened it. */
	void handBack(Activity from, Activity screen) {
		// A result can only be returned once the screen has finished.
		assertTrue(screen.isFinishing());
		// Delivers the screen's result code and intent to the opener's onActivityResult, matched
		// by the stored request.
		shadowOf(from).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Activity screen, int... ids) {
		StringJoiner s = new StringJoiner(" ");
		for (int id : ids) {
			View view = screen.findViewById(id);
			// A missing view adds an empty field, so the positions in the joined string do not
			// shift; a view that is not a TextView would throw.
			s.add(view == null ? "" : ((TextView) view).getText());
		}
		return s.toString();
	}
}
