/*
 * Lists local recording files by name and opens AnswerRecordingPlaybackActivity for the one the
 * user taps. Both the row text and the click handler cut each file name at its first dot. The
 * playback screen receives the shortened name and a fixed source label as extras.
 */
package com.veldelor.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldelor.activity.AnswerRecordingPlaybackActivity;
import com.veldelor.yiquatutor.R;

import java.util.Vector;

public class ShakeAShakeAdapter extends BaseAdapter {
	private Activity activity;
	private Vector<String> vecFile;

	public ShakeAShakeAdapter(Activity activity, Vector<String> vecFile) {
		this.activity = activity;
		this.vecFile = vecFile;
	}

	@Override
	public int getCount() {
		return vecFile.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ShakeListItem listItem;
		if (convertView == null) {
			convertView = LinearLayout.inflate(activity,
					R.layout.shake_a_shake_item, null);
			listItem = new ShakeListItem();
			listItem.tvVideoName = (TextView) convertView
					.findViewById(R.id.video_name_tv);
			listItem.tvVideoTime = (TextView) convertView
					.findViewById(R.id.video_time_tv);
			listItem.btnStartPlay = (Button) convertView
					.findViewById(R.id.startPlay);
			convertView.setTag(listItem);
		} else {
			listItem = (ShakeListItem) convertView.getTag();
		}

		String sVideoName = vecFile.get(position);
		// Keeps the text before the first dot, so "lesson.1.mp4" shows as "lesson". An entry with
		// no dot makes indexOf return -1, and substring then throws.
		sVideoName = sVideoName.substring(0, sVideoName.indexOf("."));
		listItem.tvVideoName.setText(sVideoName);
		listItem.tvVideoName.setTextSize(20);
		// The time field is hidden for every row, since the vector holds only file names.
		listItem.tvVideoTime.setVisibility(View.GONE);
		// 点击要观看 录音播放的视频
		listItem.btnStartPlay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The name is read from vecFile again when the button is tapped, so it reflects
				// the vector's contents at that moment.
				String sVideoName = vecFile.get(position);
				sVideoName = sVideoName.substring(0, sVideoName.indexOf("."));
				Intent intent = new Intent(activity,
						AnswerRecordingPlaybackActivity.class);
				// The playback activity gets the shortened name plus the fixed label under
				// "video".
				intent.putExtra("videoName", sVideoName);
				intent.putExtra("video", "摇一摇");
				activity.startActivity(intent);
			}
		});

		return convertView;
	}

	// 本地录音列表项的控件
	class ShakeListItem {
		TextView tvVideoName;
		TextView tvVideoTime;
		Button btnStartPlay;
	}
}
