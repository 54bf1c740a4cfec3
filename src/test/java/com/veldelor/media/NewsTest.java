/*
 * Tests the news on the Discover tab. openNews taps through and waits until both titles are in the
 * adapter and the first row is on screen. titles reads the wrapped adapter, without header or
 * footer, while shownRow finds the laid-out child. A load-more is a click on the adapter's last
 * view, the footer, followed by two seconds of looper time.
 */
package com.veldelor.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.veldelor.TestSupport;
import com.veldelor.activity.HomeActivity;
import com.veldelor.activity.NewsDetailsActivity;
import com.veldelor.yiquatutor.R;

/** H1 the news list under its picture banner, H2 one news item. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

	@Test
	public void newsAreListedUnderABannerThatTurnsAndTheListSaysWhenThereIsNoMore() {
		HomeActivity home = TestSupport.logIn(TestSupport.newStudent("pw1234"), "pw1234");
		ListView news = openNews(home);
		View first = shownRow(news, "新老师入驻");
		assertEquals("新老师入驻", text(first, R.id.news_title));
		assertEquals("高中物理", text(first, R.id.news_sub_title_tv));
		assertEquals("2024-02-20", text(first, R.id.news_date));
		// Waits for the row's preview picture to be downloaded.
		waitForPicture((ImageView) first.findViewById(R.id.news_preview_img));

		TextView banner = (TextView) home.findViewById(R.id.news_banner_title);
		TestSupport.waitFor("the banner", () -> "新老师入驻".equals(banner.getText().toString()));
		// One banner page for each news item; four seconds of looper time turn to the second page.
		assertEquals(2, ((ViewPager) home.findViewById(R.id.news_viewPager)).getAdapter().getCount());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals("寒假答疑开放", banner.getText().toString());

		ListAdapter all = news.getAdapter();
		all.getView(all.getCount() - 1, null, news).performClick(); // pull up: the footer
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		TestSupport.waitForToast("已是最后一页");
		// After the last page the list still holds the same two items.
		assertEquals(Arrays.asList("新老师入驻", "寒假答疑开放"), titles(news));
	}

	@Test
	public void aNewsItemOpensWithItsTitleDateTextAndPictures() {
		HomeActivity home = TestSupport.logIn(TestSupport.newStudent("pw1234"), "pw1234");
		ListView news = openNews(home);
		// Positions count the list's header, so position 2 is the second news row.
		shadowOf(news).performItemClick(2);
		NewsDetailsActivity details = TestSupport.follow(home, NewsDetailsActivity.class);
		assertEquals("寒假答疑开放", text(details.getWindow().getDecorView(), R.id.tvNewsTitle));
		assertEquals("每天 8:00-22:00", text(details.getWindow().getDecorView(), R.id.tvNewsSubTitle));
		assertEquals("2024-01-15", text(details.getWindow().getDecorView(), R.id.tvNewsDate));
		assertEquals("寒假期间在线答疑全天开放。", text(details.getWindow().getDecorView(), R.id.tvNewsContent));
		LinearLayout pictures = (LinearLayout) details.findViewById(R.id.news_imgs_ll);
		// One image view for each picture of the item, each waited on until it is downloaded.
		assertEquals(3, pictures.getChildCount());
		for (int i = 0; i < 3; i++) {
			waitForPicture((ImageView) pictures.getChildAt(i));
		}
		details.findViewById(R.id.news_details_back_btn).performClick();
		assertTrue(details.isFinishing());
	}

	@Test
	public void aLoadMoreOfflineOrFailedSaysSoAndTheListStillLoadsMore() {
		HomeActivity home = TestSupport.logIn(TestSupport.newStudent("pw1234"), "pw1234");
		ListView news = openNews(home);
		TestSupport.network(false); // offline
		loadMore(news);
		TestSupport.waitForToast("当前没有可用网络");
		TestSupport.network(true);
		// A failed reply and a garbled reply both give the same toast; after each, the list can
		// still load more.
		for (String answer : new String[] { "fail=1", "body=oops" }) {
			ShadowToast.reset();
			TestSupport.host("/_stub/next?path=notice/noticeAll&" + answer);
			loadMore(news);
			TestSupport.waitForToast("链接服务器失败");
		}
		// Once the network and the host answer again, load-more reaches the end.
		loadMore(news);
		TestSupport.waitForToast("已是最后一页");
		assertEquals(Arrays.asList("新老师入驻", "寒假答疑开放"), titles(news));
	}

	/** Taps the footer (pull up), which loads two seconds later. */
	private static void loadMore(ListView news) {
		ListAdapter all = news.getAdapter();
		all.getView(all.getCount() - 1, null, news).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	private static ListView openNews(HomeActivity home) {
		home.findViewById(R.id.home_bottom_discover_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		home.findViewById(R.id.discover_fragment_tab_consulting_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The news list is the android.R.id.list next to the banner, found through the banner's
		// parent.
		ListView news = (ListView) ((View) home.findViewById(R.id.newBulletinSlideShowView).getParent()).findViewById(android.R.id.list);
		TestSupport.waitFor("the news", () -> titles(news).equals(Arrays.asList("新老师入驻", "寒假答疑开放"))
				&& shownRow(news, "新老师入驻") != null);
		return news;
	}

	private static List<String> titles(ListView news) {
		List<String> titles = new ArrayList<String>();
		// getWrappedAdapter gives the news rows without header and footer; each row view is built
		// fresh to read its title.
		ListAdapter rows = ((HeaderViewListAdapter) news.getAdapter()).getWrappedAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			titles.add(text(rows.getView(i, null, news), R.id.news_title));
		}
		return titles;
	}

	/** The row of that title as it is on the screen. */
	private static View shownRow(ListView news, String title) {
		for (int i = 0; i < news.getChildCount(); i++) {
			TextView shown = (TextView) news.getChildAt(i).findViewById(R.id.news_title);
			// Header and footer have no news_title and are skipped.
			if (shown != null && title.equals(shown.getText().toString())) {
				return news.getChildAt(i);
			}
		}
		return null;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** A picture from the host: the placeholder (if any) is replaced by the downloaded bitmap. */
	private static void waitForPicture(ImageView picture) {
		// A drawable not created from a resource reports -1, so the placeholder has been replaced
		// by the downloaded bitmap.
		TestSupport.waitFor("a picture", () -> picture.getDrawable() != null && shadowOf(picture.getDrawable()).getCreatedFromResId() == -1);
	}
}
