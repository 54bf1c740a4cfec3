/*
 * First level of the photo picker. It queries the media store for image paths, newest first,
 * groups them by parent folder, and shows one grid cell per folder with its name, image count and
 * a thumbnail of its first image. Tapping a folder starts ShowImageActivity with that folder's
 * paths. When that returns RESULT_OK, the Intent carrying imgPath is passed back unchanged as this
 * activity's result. The activity keeps itself in UserInfoApplication.imgMainActivity while alive
 * and clears it in onDestroy.
 */
package com.veldelor.imgmanage;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldelor.application.UserInfoApplication;
import com.veldelor.yiquatutor.R;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 相册：按文件夹分组显示手机里的图片，选中后返回 imgPath
 */
public class ImgMainActivity extends Activity {

	/**
	 * Maps each folder path to its image paths, each list in the query's newest-first order.
	 */
	private LinkedHashMap<String, ArrayList<String>> groupMap = new LinkedHashMap<String, ArrayList<String>>();
	/**
	 * Folder order used by the grid. A folder is added when its newest image comes up, so folders
	 * are ordered by their most recent image.
	 */
	private List<String> groups = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_img_main);
		UserInfoApplication.imgMainActivity = this;
		// Loaded synchronously before the adapter is set, so the grid sees the full folder list on
		// its first layout.
		loadImages();
		GridView gridView = (GridView) findViewById(R.id.main_grid);
		gridView.setAdapter(new GroupAdapter());
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(ImgMainActivity.this, ShowImageActivity.class);
				intent.putStringArrayListExtra("data", groupMap.get(groups.get(position)));
				// Request code 0. onActivityResult checks only the result code.
				startActivityForResult(intent, 0);
			}
		});
	}

	/**
	 * 查询手机中的图片，按所在文件夹分组
	 */
	private void loadImages() {
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null,
				MediaStore.Images.Media.DATE_MODIFIED + " DESC");
		// A null cursor leaves both collections empty, so the grid shows nothing.
		if (cursor == null) {
			return;
		}
		while (cursor.moveToNext()) {
			String path = cursor.getString(0);
			// The grouping key is the full parent path, so two folders with the same name in
			// different places stay separate.
			String folder = new File(path).getParent();
			if (!groupMap.containsKey(folder)) {
				groupMap.put(folder, new ArrayList<String>());
				groups.add(folder);
			}
			groupMap.get(folder).add(path);
		}
		cursor.close();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 把ShowImageActivity选中的图片路径传回调用者
		if (resultCode == RESULT_OK && data != null) {
			setResult(RESULT_OK, data);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// Clears the static reference so the destroyed activity isn't kept reachable through it.
		UserInfoApplication.imgMainActivity = null;
		super.onDestroy();
	}

	private class GroupAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return groups.size();
		}

		@Override
		public Object getItem(int position) {
			return groups.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(ImgMainActivity.this, R.layout.grid_group_item, null);
			}
			// Every folder got at least one path when it was added, so paths.get(0) exists. The
			// title shows only the last path segment, so /sdcard/DCIM/Camera shows Camera, and the
			// thumbnail is decoded from disk on every getView call.
			List<String> paths = groupMap.get(groups.get(position));
			((TextView) convertView.findViewById(R.id.group_title)).setText(new File(groups.get(position)).getName());
			((TextView) convertView.findViewById(R.id.group_count)).setText(paths.size() + "张");
			((ImageView) convertView.findViewById(R.id.group_image)).setImageBitmap(ShowImageActivity.thumbnail(paths.get(0)));
			return convertView;
		}
	}
}
