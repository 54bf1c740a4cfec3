/*
 * Checks the Home tab a student lands on after logging in, plus three drawer rows: share, feedback
 * and update check. Tests seed the user's fields and the server's next answers through host, log
 * in with ProfileTest.dashboard, then read views, toasts, shown dialogs and started Intents
 * through Robolectric shadows. The static flags on UserInfoApplication, for package-month
 * reminders and the update check, are set before dashboard runs, so the Home tab built there sees
 * them.
 */
package com.veldelor.home;

import static com.veldelor.TestSupport.*;
import static com.veldelor.home.ProfileTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.*;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.veldelor.activity.FeedBackActivity;
import com.veldelor.activity.HomeActivity;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.dialog.UpLoadDialog;
import com.veldelor.yiquatutor.R;

/** B1 the Home tab after logging in; K1-K3 its drawer's 分享, 意见反馈 and 检查更新. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/**
	 * Row indices for drawer; rows 1 and 4 are not used in this class.
	 */
	private static final int SHARE = 0, FEEDBACK = 2, UPDATE = 3;

	@Test
	public void dashboardShowsProfileBalanceNoticeHeadAndEachPackageReminderOnce() throws Exception {
		String phone = newStudent("pw1");
		String id = ProfileTest.idOf(phone, "pw1");
		// Seeds name, balance, province, head image and three package end dates. uname is already
		// percent-encoded, and day encodes its own space.
		host("/_stub/user?id=" + id + "&uname=%E5%B0%8F%E7%BA%A2&money=42.5&provinceId=2&headUrl=files/head/57.png"
				+ "&packageMonthEndDate=" + day(2) + "&juniorPackageMonthEndDate=" + day(-1) + "&seniorPackageMonthEndDate=" + day(30));
		// All three package flags are on, yet only the 2-day and the expired package give
		// reminders; the one 30 days away gives none.
		UserInfoApplication.isPackageMonth = UserInfoApplication.isJuniorPackageMonth = UserInfoApplication.isSeniorPackageMonth = true;
		// Read back from the server so the roll text can be compared with the stored allNotice.
		JSONObject stored = new JSONObject(host("/yiqu/user/findUserById?id=" + id));

		final HomeActivity home = ProfileTest.dashboard(phone, "pw1");
		// The seeded provinceId 2 must show as 北京, and money 42.5 must show in main_page_time_iv.
		assertEquals("小红 北京 ID:" + id + " 42.5", text(home, R.id.main_page_user_name_tv, R.id.main_page_user_address_tv, R.id.main_page_user_id_tv, R.id.main_page_time_iv));
		assertEquals("全员公告:" + stored.getString("allNotice") + "  私信:", text(home, R.id.main_page_roll_tv));
		assertNotNull(((BitmapDrawable) ((ImageView) home.findViewById(R.id.main_page_user_head_iv)).getDrawable()).getBitmap());
		assertEquals("[小学包月提示: 距离您的小学包月结束日期还有2天., 初中包月提示: 您的初中包月已到期.]", reminders().toString());

		// 首页 again does nothing; back to it from 我: fetched again, no reminder again
		home.findViewById(R.id.home_bottom_home_btn).performClick();
		// Runs the work posted to the main looper so the tab switch has taken effect before the
		// next check.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(home.findViewById(R.id.online_answer_btn));
		// Only the balance changes on the server, so showing 50 proves Home fetched the profile
		// again.
		host("/_stub/user?id=" + id + "&money=50");
		home.findViewById(R.id.home_bottom_me_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		home.findViewById(R.id.home_bottom_home_btn).performClick();
		waitFor("the new balance", () -> "50".equals(text(home, R.id.main_page_time_iv)));
		// Still two: coming back to the tab does not show the reminders again.
		assertEquals(2, reminders().size());
	}

	@Test
	public void aProfileThatCannotBeFetchedOrReadSaysSo() {
		final HomeActivity home = ProfileTest.dashboard(newStudent("pw1"), "pw1");
		// fail=1 answers the next findUserById with a failure and body=oops answers it with text
		// that is not JSON; both must end in the same toast.
		for (String answer : new String[] { "fail=1", "body=oops" }) {
			// Cleared each round, so the toast matched belongs to this round and not the one
			// before.
			ShadowToast.reset();
			host("/_stub/next?path=user/findUserById&" + answer);
			home.findViewById(R.id.home_bottom_me_btn).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			home.findViewById(R.id.home_bottom_home_btn).performClick();
			waitFor("the failure", () -> ShadowToast.showedToast("链接服务器失败"));
		}
	}

	private static String day(int days) {
		// Returns now plus the given days plus one hour, so day(2) is 49 hours ahead and day(-1)
		// is 23 hours back. The literal %20 in the pattern puts the space between date and time
		// already encoded for the query string.
		return new SimpleDateFormat("yyyy-MM-dd%20HH:mm:ss").format(new Date(System.currentTimeMillis() + days * 86400000L + 3600000L));
	}

	private static List<String> reminders() {
		List<String> shown = new ArrayList<String>();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Looks at every dialog shown during the test and keeps only AlertDialogs whose title
			// ends in 包月提示, as "title: message".
			if (d instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) d).getTitle()).endsWith("包月提示")) {
				shown.add(shadowOf((AlertDialog) d).getTitle() + ": " + shadowOf((AlertDialog) d).getMessage());
			}
		}
		return shown;
	}

	@Test
	public void shareSaysWhenTheAppIsNotInstalledAndSendsTheTextToWeiboWeChatOrMessages() throws Exception {
		// Registers an ACTION_SEND text/plain activity for Weibo, WeChat and Messages only, so the
		// space button's app is missing and must give the not-installed toast.
		installSharer("com.sina.weibo", "com.sina.weibo.composerinde.ComposerDispatchActivity");
		installSharer("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
		installSharer("com.android.mms", "com.android.messaging.ui.conversationlist.ShareIntentActivity"); // named apart from its package
		HomeActivity home = ProfileTest.dashboard(newStudent("pw1"), "pw1");
		drawer(home, SHARE);
		Dialog share = ShadowDialog.getLatestDialog();
		share.findViewById(R.id.share_space_ib).performClick();
		assertEquals("您还没有安装此应用", ShadowToast.getTextOfLatestToast());
		share.findViewById(R.id.share_micro_blog_ib).performClick();
		assertFalse(share.isShowing());
		// Weibo is reached through a chooser whose EXTRA_INTENT is limited to the weibo package;
		// WeChat below is started by explicit component instead.
		Intent chooser = shadowOf(home).getNextStartedActivity();
		Intent weibo = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER + " com.sina.weibo 欢迎使用易趣家教",
				chooser.getAction() + " " + weibo.getPackage() + " " + weibo.getStringExtra(Intent.EXTRA_TEXT));

		drawer(home, SHARE);
		ShadowDialog.getLatestDialog().findViewById(R.id.share_wechat_ib).performClick();
		Intent wechat = shadowOf(home).getNextStartedActivity();
		assertEquals("com.tencent.mm/com.tencent.mm.ui.tools.ShareImgUI 欢迎使用易趣家教",
				wechat.getComponent().flattenToString() + " " + wechat.getStringExtra(Intent.EXTRA_TEXT));

		drawer(home, SHARE);
		ShadowDialog.getLatestDialog().findViewById(R.id.share_short_message_ib).performClick();
		// Messages is reached through a chooser as well, with EXTRA_INTENT limited to
		// com.android.mms.
		Intent sms = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.android.mms 欢迎使用易趣家教", sms.getPackage() + " " + sms.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void feedbackRefusesAnEmptyTextAndSendsAText() {
		HomeActivity home = ProfileTest.dashboard(newStudent("pw1"), "pw1");
		drawer(home, FEEDBACK);
		FeedBackActivity feedback = follow(home, FeedBackActivity.class);
		feedback.findViewById(R.id.feedback_submit_btn).performClick();
		assertEquals("请填写您的意见内容", ShadowToast.getTextOfLatestToast());
		assertFalse(feedback.isFinishing());
		((EditText) feedback.findViewById(R.id.feedback_content_edtTxt)).setText("希望增加英语老师");
		feedback.findViewById(R.id.feedback_submit_btn).performClick();
		waitForToast("反馈成功"); // the stand-in answers so only for a stored, non-empty feedback
		assertTrue(feedback.isFinishing());
	}

	@Test
	public void upToDateAfterLoginThenANewerVersionOffersTheDownloadWhichCanBeCancelledOrFails() throws Exception {
		UserInfoApplication.isUpdate = true; // the first Home tab in the process checks
		HomeActivity home = ProfileTest.dashboard(newStudent("pw1"), "pw1");
		waitForToast("当前版本为最新版本,无需更新");
		// The expected address is the app's prefix string followed by the url the server returns.
		String apk = RuntimeEnvironment.getApplication().getString(R.string.prefix) + "files/app/yiqu-1.0.apk";
		host("/_stub/version?versionNumber=1.1&url=files/app/yiqu-1.0.apk");
		try {
			drawer(home, UPDATE);
			// Cancel must close the dialog with a toast; confirm must open the APK address with
			// ACTION_VIEW.
			upLoadDialog().findViewById(R.id.dial_cancle_btn2).performClick();
			waitForToast("更新已取消");

			drawer(home, UPDATE);
			upLoadDialog().findViewById(R.id.dial_query_btn2).performClick();
			Intent browser = shadowOf(home).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW + " " + apk, browser.getAction() + " " + browser.getDataString());

			// A changed url must give the bad-address toast instead of the dialog.
			host("/_stub/version?url=files/app/yiqu-1.0.apk.missing");
			drawer(home, UPDATE);
			waitForToast("APK地址不正确");
			host("/_stub/version?fail=1"); // a server error
			drawer(home, UPDATE);
			waitForToast("当前网络不可用");
		} finally {
			// Runs even when an assertion fails, so later tests do not get the newer version or
			// the error answer.
			host("/_stub/reset");
		}
	}

	/** Opens the drawer and taps its row (分享 修改密码 意见反馈 检查更新 退出). */
	private static void drawer(HomeActivity home, int row) {
		home.findViewById(R.id.main_page_title_left_ib).performClick();
		ListView more = (ListView) home.findViewById(R.id.more_listView);
		more.getAdapter().getView(row, null, more).findViewById(R.id.btn).performClick();
	}

	private static Dialog upLoadDialog() {
		// Polls because the version check is answered asynchronously; it waits until the latest
		// dialog is a shown UpLoadDialog.
		waitFor("the new version dialog", () -> ShadowDialog.getLatestDialog() instanceof UpLoadDialog && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	private static void installSharer(String pkg, String activity) throws Exception {
		ComponentName component = new ComponentName(pkg, activity);
		// Adding the activity alone is not enough: the ACTION_SEND text/plain filter is what makes
		// the share query resolve to it.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, new IntentFilter(Intent.ACTION_SEND, "text/plain"));
	}
}
