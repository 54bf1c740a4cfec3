/*
 * Robolectric tests for the video list, its grade and subject menus, and downloading and playing a
 * video. Each test reaches the list either by tapping the discover button in a logged-in
 * HomeActivity or by adding a StudyVideoFragment to a bare FragmentActivity. Each then polls with
 * TestSupport.waitFor until the server's answers show. Rows are read through the
 * HeaderViewListAdapter's wrapped adapter, so the load-more footer is never counted as a video.
 * Server failures are set up with TestSupport.host calls on a /_stub/next path just before the
 * action they should hit.
 */
package com.veldelor.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.veldelor.TestSupport;
import com.veldelor.activity.HomeActivity;
import com.veldelor.dialog.DownLoadDialog;
import com.veldelor.fragment.StudyVideoFragment;
import com.veldelor.yiquatutor.R;

/** G1 the teaching videos with their grade and subject menus, G2 watching one. */
@RunWith(RobolectricTestRunner.class)
public class VideosTest {

	/**
	 * Address of a file that exists on the server; the storage test downloads it and expects
	 * nothing saved as YiQu/v1.mp4.
	 */
	private static final String V1 = TestSupport.HOST + "/yiqu/files/video/v1.mp4";

	/**
	 * Runs before every test so each starts with mounted external storage; the download checks
	 * that state, and one test sets it to removed on its own.
	 */
	@Before
	public void sdCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void videosAreListedAndTheGradeAndSubjectMenusFilterThem() {
		HomeActivity home = TestSupport.logIn(TestSupport.newStudent("pw1234"), "pw1234");
		home.findViewById(R.id.home_bottom_discover_btn).performClick();
		ListView list = videoList(home);
		// The titles must match exactly and in the server's order.
		waitForVideos(list, "初三数学 二次函数", "高二物理 电磁感应", "三年级语文 古诗");
		// The details text of the first row shows its date.
		assertEquals("2024-01-10", text(row(list, 0), R.id.video_details_tv));

		// The grade menu has two levels: picking a stage in listView fills listView2 with its
		// grades.
		home.findViewById(R.id.learn_video_choice_class_btn).performClick();
		pick(home, R.id.listView, "初中");
		pick(home, R.id.listView2, "初三");
		waitForVideos(list, "初三数学 二次函数");
		// The class label joins both picks, for example 初中 and 初三 give 初中初三, and the stage list is
		// gone once the grade is chosen.
		assertEquals("初中初三", text(home.getWindow().getDecorView(), R.id.class_tv));
		assertNull(home.findViewById(R.id.listView));

		home.findViewById(R.id.learn_video_choice_subject_btn).performClick();
		// 初三 together with 物理 matches no video, so the list empties and the last-page toast is
		// shown.
		pick(home, R.id.listView2, "物理");
		TestSupport.waitForToast("已是最后一页");
		waitForVideos(list);
		assertEquals("物理", text(home.getWindow().getDecorView(), R.id.subject_tv));
	}

	@Test
	public void theMenusCanBeOpenedAgainAndTheListSaysWhenThereIsNoMore() {
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().visible().get();
		videosOn(host);
		ListView list = videoList(host);
		waitForVideos(list, "初三数学 二次函数", "高二物理 电磁感应", "三年级语文 古诗");
		ListAdapter all = list.getAdapter();
		// The footer is the last position of the outer adapter; clicking it starts loading the
		// next page.
		all.getView(all.getCount() - 1, null, list).performClick(); // pull up: the footer
		// The load runs two seconds after the click, so fake time is advanced by that much.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		TestSupport.waitForToast("已是最后一页");
		// An empty next page adds nothing: the wrapped adapter still holds the three videos.
		assertEquals(3, ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount());

		host.findViewById(R.id.learn_video_choice_subject_btn).performClick();
		pick(host, R.id.listView2, "数学");
		waitForVideos(list, "初三数学 二次函数");
		// Reopening the subject menu after a pick must list all nine subjects again, not only the
		// chosen one.
		host.findViewById(R.id.learn_video_choice_subject_btn).performClick();
		assertEquals(Arrays.asList("语文", "数学", "外语", "物理", "化学", "生物", "政治", "历史", "地理"), items(menu(host, R.id.listView2)));
	}

	@Test
	public void watchingDownloadsTheVideoWithProgressThenPlaysItAndAtOnceTheNextTime() {
		HomeActivity home = TestSupport.logIn(TestSupport.newStudent("pw1234"), "pw1234");
		home.findViewById(R.id.home_bottom_discover_btn).performClick();
		ListView list = videoList(home);
		waitForVideos(list, "初三数学 二次函数", "高二物理 电磁感应", "三年级语文 古诗");
		View row = row(list, 0);
		row.findViewById(R.id.look_video).performClick();

		Intent player = nextStarted(home);
		Dialog download = ShadowDialog.getLatestDialog();
		assertTrue(download instanceof DownLoadDialog);
		assertFalse(download.isShowing());
		assertEquals("100% ", text(download.getWindow().getDecorView(), R.id.result));
		assertEquals("下载完成,文件已保存至YiQu文件夹中", ShadowToast.getTextOfLatestToast());
		File saved = new File(Environment.getExternalStorageDirectory(), "YiQu/v1.mp4");
		assertEquals(24, saved.length());
		assertEquals(Intent.ACTION_VIEW, player.getAction());
		assertEquals(Uri.fromFile(saved), player.getData());
		assertEquals("video/*", player.getType());

		row.findViewById(R.id.look_video).performClick();
		assertEquals(Uri.fromFile(saved), nextStarted(home).getData());
		assertTrue(ShadowDialog.getLatestDialog() == download);
	}

	@Test
	public void aBadAddressAMissingCardAndAFailedDownloadSaySo() {
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().visible().get();
		// The address is checked before a DownLoadDialog would be made, so a bad one only gives
		// the toast.
		videosOn(host).downLoadVideo(host, TestSupport.HOST + "/yiqu/files/video/none.mp4");
		TestSupport.waitForToast("视频地址不正确");
		assertFalse(ShadowDialog.getLatestDialog() instanceof DownLoadDialog);

		// Built directly, the dialog tries the download itself, reports the failure and closes.
		new DownLoadDialog(host, TestSupport.HOST + "/yiqu/files/video/none.mp4").show();
		TestSupport.waitForToast("下载失败!!!");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// With the card removed, the dialog refuses to write, and no file appears.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		new DownLoadDialog(host, V1).show();
		TestSupport.waitForToast("SDCard不存在或者写保护");
		assertFalse(new File(Environment.getExternalStorageDirectory(), "YiQu/v1.mp4").exists());
	}

	@Test
	public void failedOrOfflineRequestsSaySoAndThePagesAndMenusStillWork() {
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().visible().get();
		videosOn(host);
		ListView list = videoList(host);
		waitForVideos(list, "初三数学 二次函数", "高二物理 电磁感应", "三年级语文 古诗");
		// Both a failed request and a body that is not JSON must give the same toast. Clearing the
		// toasts first keeps the wait from matching the previous round's toast.
		for (String answer : new String[] { "fail=1", "body=oops" }) {
			ShadowToast.reset();
			TestSupport.host("/_stub/next?path=video/serchVideo&" + answer);
			loadMore(list);
			TestSupport.waitForToast("连接服务器失败");
		}
		// After the failures, a normal page load still works and leaves the list unchanged.
		loadMore(list);
		TestSupport.waitForToast("已是最后一页");
		waitForVideos(list, "初三数学 二次函数", "高二物理 电磁感应", "三年级语文 古诗");

		// Offline, the grade button answers at once with a toast, so no wait is needed.
		TestSupport.network(false); // offline
		host.findViewById(R.id.learn_video_choice_class_btn).performClick();
		assertEquals("当前没有网络", ShadowToast.getTextOfLatestToast());
		TestSupport.network(true);
		for (String answer : new String[] { "fail=1", "body=oops" }) {
			ShadowToast.reset();
			TestSupport.host("/_stub/next?path=grade/getGradeAll&" + answer);
			// Opening the subject menu requests grade/getGradeAll; on failure the toast shows and
			// the loading dialog is closed.
			host.findViewById(R.id.learn_video_choice_subject_btn).performClick();
			TestSupport.waitForToast("连接服务器失败");
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
		// After the failures, a request with no stub set up loads the three stages.
		host.findViewById(R.id.learn_video_choice_class_btn).performClick(); // the grade menu, not the subject one
		assertEquals(Arrays.asList("小学", "初中", "高中"), items(menu(host, R.id.listView)));
	}

	/** Taps the footer (pull up), which loads two seconds later. */
	private static void loadMore(ListView list) {
		ListAdapter all = list.getAdapter();
		all.getView(all.getCount() - 1, null, list).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/** The video list on a bare screen (what DiscoverFragment shows first). */
	private static StudyVideoFragment videosOn(FragmentActivity host) {
		// Added to the activity's content view, then the looper is idled so the fragment builds
		// its view and sends its first request.
		StudyVideoFragment videos = new StudyVideoFragment();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, videos).commit();
		shadowOf(Looper.getMainLooper()).idle();
		return videos;
	}

	private static ListView videoList(Activity screen) {
		// Waits because HomeActivity shows the fragment only after the tab switch. The list is
		// found from the grade button's root view, under android.R.id.list.
		TestSupport.waitFor("the video list", () -> screen.findViewById(R.id.learn_video_choice_class_btn) != null);
		return (ListView) screen.findViewById(R.id.learn_video_choice_class_btn).getRootView().findViewById(android.R.id.list);
	}

	private static View row(ListView list, int i) {
		// Positions count only the wrapped adapter's items, so 0 is the first video, not a header.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(i, null, list);
	}

	private static void waitForVideos(ListView list, String... expected) {
		// The condition is rebuilt on each poll. With no expected titles it waits for an empty
		// list.
		TestSupport.waitFor("the videos " + Arrays.asList(expected), () -> {
			List<String> shown = new ArrayList<String>();
			for (int i = 0; i < ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount(); i++) {
				shown.add(((TextView) row(list, i).findViewById(R.id.video_name_tv)).getText().toString());
			}
			return shown.equals(Arrays.asList(expected));
		});
	}

	private static ListView menu(Activity screen, int id) {
		// Menus appear only after their data arrives, so this polls for the view.
		TestSupport.waitFor("the menu", () -> screen.findViewById(id) != null);
		return (ListView) screen.findViewById(id);
	}

	private static void pick(Activity screen, int id, String name) {
		ListView menu = menu(screen, id);
		// Entries are found by their text; a missing one fails with the list of what was shown.
		int at = items(menu).indexOf(name);
		assertTrue(name + " in " + items(menu), at >= 0);
		shadowOf(menu).performItemClick(at);
		// Idling runs the work the item click posts, such as closing the menu and reloading.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<String> items(ListView menu) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			// String.valueOf turns any item into text, and a null item becomes "null".
			names.add(String.valueOf(menu.getAdapter().getItem(i)));
		}
		return names;
	}

	private static Intent nextStarted(Activity from) {
		Intent[] next = new Intent[1];
		// The one-element array carries the intent out of the lambda. getNextStartedActivity takes
		// the intent off the queue, so the value found on the successful poll is kept.
		TestSupport.waitFor("the video player", () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		return next[0];
	}

	private static String text(View screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
