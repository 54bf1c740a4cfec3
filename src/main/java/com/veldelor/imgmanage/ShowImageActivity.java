/*
 * Second level of the photo picker. It shows the image paths from the "data" extra as a grid of
 * thumbnails, and on a tap it finishes with RESULT_OK and that path in the "imgPath" extra, which
 * ImgMainActivity passes on to its own caller. ImgMainActivity also calls thumbnail for its folder
 * covers. The activity keeps itself in a static UserInfoApplication field until it is destroyed.
 */
package com.veldelor.imgmanage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.veldelor.application.UserInfoApplication;
import com.veldelor.yiquatutor.R;

import java.util.List;

/**
 * 相册中一个文件夹的图片，点击一张返回其路径 imgPath
 */
public class ShowImageActivity extends Activity {

	private List<String> list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.show_image_activity);
		UserInfoApplication.showImageActivity = this;
		// The extra must be present, because the adapter and the click handler index this list
		// directly.
		list = getIntent().getStringArrayListExtra("data");
		GridView gridView = (GridView) findViewById(R.id.child_grid);
		gridView.setAdapter(new ChildAdapter());
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				intent.putExtra("imgPath", list.get(position));
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

	/**
	 * 缩略图：按比例缩小到边长约200像素
	 */
	static Bitmap thumbnail(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first decode reads only the dimensions and allocates no pixels.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		// Integer divide by 200, with a floor of 1. A 4000x3000 photo gets 20, which the decoder
		// rounds down to 16, giving about 250x187. An unreadable file reports -1 sizes, so the
		// sample is 1 and the second decode returns null.
		opts.inSampleSize = Math.max(1, Math.max(opts.outWidth, opts.outHeight) / 200);
		opts.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, opts);
	}

	@Override
	protected void onDestroy() {
		UserInfoApplication.showImageActivity = null;
		super.onDestroy();
	}

	private class ChildAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled cells are reused, but each call still decodes the thumbnail again from
			// disk.
			if (convertView == null) {
				convertView = View.inflate(ShowImageActivity.this, R.layout.grid_child_item, null);
			}
			((ImageView) convertView).setImageBitmap(thumbnail(list.get(position)));
			return convertView;
		}
	}
}
