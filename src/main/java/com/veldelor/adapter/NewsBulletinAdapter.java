/*
 * Binds a list of news bulletin beans to list rows, filling each row's title, date, subtitle and
 * preview image from the bean at that position. getView reuses recycled rows through a holder
 * stored as the view tag, and preview images are loaded through one BitmapUtils obtained in the
 * constructor.
 */
package com.veldelor.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.veldelor.bean.NewsBulletinBean;
import com.veldelor.xutils.BitmapHelp;
import com.veldelor.yiquatutor.R;

import java.util.List;

/**
 * 新闻公告的适配器 
 */
public class NewsBulletinAdapter extends BaseAdapter {

	private Activity activity;
	/**
	 * The list is kept by reference, so getCount and getView always read its current contents.
	 */
	private List<NewsBulletinBean> newsList;
	private BitmapUtils bitmapUtils;

	public NewsBulletinAdapter(Activity activity,
			List<NewsBulletinBean> newsList) {
		this.activity = activity;
		this.newsList = newsList;
		bitmapUtils = BitmapHelp.getBitmapUtils(activity);
	}

	public int getCount() {
		return newsList.size();
	}

	public Object getItem(int position) {
		// Rows are never looked up through getItem; getView reads newsList directly.
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		NewsBulletin newsBulletin;
		// A null convertView means no recycled row exists, so the layout is inflated and its four
		// child views are cached once per row instead of on every bind.
		if (convertView == null) {
			convertView = LinearLayout.inflate(activity,
					R.layout.news_bulletin_item, null);
			newsBulletin = new NewsBulletin();
			newsBulletin.newsBulletinTitle = (TextView) convertView
					.findViewById(R.id.news_title);
			newsBulletin.newsBulletinDate = (TextView) convertView
					.findViewById(R.id.news_date);
			newsBulletin.news_sub_title_tv = (TextView) convertView
					.findViewById(R.id.news_sub_title_tv);
			newsBulletin.news_preview_img = (ImageView) convertView
					.findViewById(R.id.news_preview_img);
			convertView.setTag(newsBulletin);
		} else {
			newsBulletin = (NewsBulletin) convertView.getTag();
		}

		newsBulletin.newsBulletinDate.setText(newsList.get(position)
				.getsNoticeDate());
		newsBulletin.newsBulletinTitle.setText(newsList.get(position)
				.getsTitle());
		newsBulletin.news_sub_title_tv.setText(newsList.get(position)
				.getSubTitle());
		// The preview value is handed to bitmapUtils, which fills the reused ImageView for this
		// position.
		bitmapUtils.display(newsBulletin.news_preview_img, newsList.get(position)
				.getPreview());
		return convertView;
	}

	/**
	 * Holder kept as each row's tag.
	 */
	class NewsBulletin {
		TextView newsBulletinTitle;// 新闻标题
		TextView newsBulletinDate;// 新闻时间
		TextView news_sub_title_tv;//子标题
		ImageView news_preview_img;
	}
}
