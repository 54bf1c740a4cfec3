/*
 * Notice banner that loads its own data. The constructor starts a thread that fetches the notice
 * list, downloads each preview image, and posts the results to the UI thread. There, show fills
 * the lists, adds one dot per image, sets the pager adapter and starts the nextPage timer.
 * destoryBitmaps sets destroyed, stops the timer and recycles the images. If the fetch finishes
 * after that, show recycles the images it was given rather than displaying them.
 */
package com.veldelor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.uri.ChangeBitmapUtil;
import com.veldelor.yiquatutor.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 新闻轮播图：自己加载最新公告的预览图，自动轮播
 */
public class NewsShowView extends FrameLayout {

	private static final int INTERVAL = 4000;			// 轮播间隔（毫秒）

	private ViewPager viewPager;
	private LinearLayout dotLayout;
	private TextView titleView;
	/**
	 * bitmaps and titles are parallel lists: index i of each belongs to the same notice.
	 */
	private List<Bitmap> bitmaps = new ArrayList<Bitmap>();
	private List<String> titles = new ArrayList<String>();
	/**
	 * Set by destoryBitmaps so that a fetch finishing later does not display recycled state.
	 */
	private boolean destroyed;

	private Runnable nextPage = new Runnable() {
		@Override
		public void run() {
			// The modulo wraps from the last page to the first; with 3 images, page 2 → (2+1)%3 =
			// 0. bitmaps is never empty here, because the timer is only posted after show has
			// added images.
			viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % bitmaps.size());
			// Re-posts itself each time, so the banner cycles until removeCallbacks in
			// destoryBitmaps.
			postDelayed(this, INTERVAL);
		}
	};

	public NewsShowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.layout_news_show, this);
		viewPager = (ViewPager) findViewById(R.id.news_viewPager);
		dotLayout = (LinearLayout) findViewById(R.id.news_dotLayout);
		titleView = (TextView) findViewById(R.id.news_banner_title);

		// Requests the first page of at most 10 notices, using the prefix string resource as the
		// base URL.
		final String url = context.getString(R.string.prefix) + "notice/noticeAll?pageNumber=1&pageSize=10";
		new Thread() {
			@Override
			public void run() {
				final List<Bitmap> newBitmaps = new ArrayList<Bitmap>();
				final List<String> newTitles = new ArrayList<String>();
				try {
					JSONArray arr = new JSONArray(CommanHttpPostOrGet.doGet(url));
					for (int i = 0; i < arr.length(); i++) {
						JSONObject temp = arr.getJSONObject(i);
						Bitmap bitmap = ChangeBitmapUtil.getBitmap(temp.getString("previewImg"));
						// A notice whose image fails to load is dropped along with its title,
						// which keeps the two lists aligned.
						if (bitmap != null) {
							newBitmaps.add(bitmap);
							newTitles.add(temp.getString("title"));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// show runs on the UI thread through post. It is posted even after a JSON error,
				// and with empty lists it shows nothing.
				post(new Runnable() {
					@Override
					public void run() {
						show(newBitmaps, newTitles);
					}
				});
			}
		}.start();
	}

	private void show(List<Bitmap> newBitmaps, List<String> newTitles) {
		if (destroyed) {
			// The view was destroyed while loading, so these images are recycled instead of being
			// displayed.
			for (Bitmap bitmap : newBitmaps) {
				bitmap.recycle();
			}
			return;
		}
		if (newBitmaps.isEmpty()) {
			return;
		}
		bitmaps.addAll(newBitmaps);
		titles.addAll(newTitles);
		// Dot size is 8dp in pixels; at density 2.0 this is 16 px, with an 8 px left margin.
		int size = (int) (8 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < bitmaps.size(); i++) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
			params.leftMargin = size / 2;
			dotLayout.addView(new View(getContext()), params);
		}
		viewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				// The adapter reads the shared bitmaps list, so page count equals the number of
				// loaded images.
				return bitmaps.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView imageView = new ImageView(getContext());
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setImageBitmap(bitmaps.get(position));
				container.addView(imageView);
				return imageView;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				select(position);
			}
		});
		// select(0) sets the first title and dot directly, since setting the adapter alone does
		// not call onPageSelected.
		select(0);
		postDelayed(nextPage, INTERVAL);
	}

	/** 显示第position张的标题和圆点 */
	private void select(int position) {
		// position indexes titles, which runs parallel to bitmaps and to the dots.
		titleView.setText(titles.get(position));
		for (int i = 0; i < dotLayout.getChildCount(); i++) {
			dotLayout.getChildAt(i).setBackgroundColor(i == position ? Color.WHITE : Color.GRAY);
		}
	}

	/** 停止轮播并回收图片 */
	public void destoryBitmaps() {
		destroyed = true;
		// Removing the callback stops nextPage from rescheduling itself.
		removeCallbacks(nextPage);
		for (Bitmap bitmap : bitmaps) {
			bitmap.recycle();
		}
	}
}
