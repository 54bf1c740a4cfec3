/*
 * Lists recordings with the teacher's and student's names and a date. Each row has a button that
 * downloads the recording. The click handler builds the full address from the server prefix and
 * the item's relative path, percent-encodes it, and passes it to
 * RecordingListActivity.downLoadVideo together with the activity.
 */
package com.veldelor.adapter;

import android.app.Activity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldelor.activity.RecordingListActivity;
import com.veldelor.bean.RecordingBean;
import com.veldelor.yiquatutor.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class RecordingListAdapter extends BaseAdapter {
	private Activity activity;
	private List<RecordingBean> recordingList;

	public RecordingListAdapter(Activity activity,
			List<RecordingBean> recordingList) {
		this.activity = activity;
		this.recordingList = recordingList;
	}

	@Override
	public int getCount() {
		return recordingList.size();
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
		RecordingListItem recordingListItem;
		// A new row is inflated only when none is recycled. Its views are kept in a
		// RecordingListItem tag for reuse.
		if (convertView == null) {
			convertView = LinearLayout.inflate(activity,
					R.layout.recording_list_item, null);
			recordingListItem = new RecordingListItem();
			recordingListItem.teacherAndStudentName = (TextView) convertView
					.findViewById(R.id.recording_name_tv);
			recordingListItem.recordingDate = (TextView) convertView
					.findViewById(R.id.recording_date_tv);
			recordingListItem.updateBtn = (ImageButton) convertView
					.findViewById(R.id.recording_icon_ib);
			convertView.setTag(recordingListItem);
		} else {
			recordingListItem = (RecordingListItem) convertView.getTag();
		}

		recordingListItem.teacherAndStudentName.setText("老师姓名:"
				+ recordingList.get(position).getTeacherName() + "  学生姓名:"
				+ recordingList.get(position).getStudentName());
		recordingListItem.recordingDate.setText(recordingList.get(position)
				.getRecordingDate());

		// The listener is set again on every bind, so a recycled row downloads the item at its
		// current position.
		recordingListItem.updateBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String url = null;
				try {
					url = activity.getString(R.string.prefix)
							+ recordingList.get(position).getRecordingUrl();
					// URLEncoder encodes the whole string as form data, turning spaces into '+'.
					// Those are then rewritten to %20; for example, "/rec/a b.mp4" becomes
					// "%2Frec%2Fa+b.mp4" and then "%2Frec%2Fa%20b.mp4".
					url = URLEncoder.encode(url, "utf-8").replaceAll("\\+",
							"%20");
					// Restores the separators that URLEncoder escaped, so the last example becomes
					// "/rec/a%20b.mp4".
					url = url.replaceAll("%3A", ":").replaceAll("%2F", "/");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// If encoding throws, url still holds the unencoded prefix plus path that was
				// assigned before the encode call.
				RecordingListActivity.downLoadVideo(activity, url);

			}
		});
		return convertView;
	}

	class RecordingListItem {
		TextView teacherAndStudentName;
		TextView recordingDate;
		ImageButton updateBtn;
	}
}
