/*
 * Shows every course and subject pair with its per-minute price, and opens the teacher list for
 * the tapped row. onCreate wires the back button and calls getSubject. getSubject fetches and
 * parses the course JSON on a worker thread, stores the flattened result in subjectList and posts
 * to handler. On the main thread, handler then shows a connection-failure toast or calls
 * showSubjects to rebuild the rows. The activity registers with ScreenStopManager on create and
 * removes itself on destroy.
 */
package com.veldelor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veldelor.bean.CourseBean;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.common.ScreenStopManager;
import com.veldelor.yiquatutor.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 在线答疑：列出课程和科目（含单价），点击科目找在线老师
 */
public class OnlineAnswerActivity extends Activity {

	private LinearLayout llCourse;
	/**
	 * Holds one row per course phase. The worker thread replaces the whole list before it sends
	 * the success message, and only showSubjects reads it.
	 */
	private List<CourseBean> subjectList = new ArrayList<CourseBean>();

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// -1 is sent when parsing fails, and any other code (1 here) means subjectList is
			// ready.
			if (msg.what == -1) {
				Toast.makeText(OnlineAnswerActivity.this, "链接服务器失败", Toast.LENGTH_SHORT).show();
			} else {
				showSubjects();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.online_answer);
		// Registration lets ScreenStopManager finish this screen when it unwinds the stack;
		// popActivity in onDestroy is the matching call.
		ScreenStopManager.getScreenStopManager().pushActivity(this);
		ImageButton imgBtnBack = (ImageButton) findViewById(R.id.online_answer_back_btn);
		imgBtnBack.setImageDrawable(getResources().getDrawable(R.drawable.back_bg));
		imgBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		llCourse = (LinearLayout) findViewById(R.id.scrollView_ll);
		getSubject();
	}

	/**
	 * 获取所有课程及其科目、单价
	 */
	private void getSubject() {
		final String url = getString(R.string.prefix) + "course/courseAll";
		new Thread() {
			public void run() {
				String result = CommanHttpPostOrGet.doGet(url);
				List<CourseBean> list = new ArrayList<CourseBean>();
				try {
					// On a network failure doGet returns "{}", which is a JSON object rather than
					// an array. This line then throws, so network failures also end in the -1
					// toast.
					JSONArray array = new JSONArray(result);
					for (int i = 0; i < array.length(); i++) {
						JSONObject object = array.getJSONObject(i);
						JSONArray childArray = object.getJSONArray("phases");
						// Each bean repeats its parent course's id and name. A course with an
						// empty phases array adds no rows. A course lacking "phases" throws, which
						// discards the whole list.
						for (int j = 0; j < childArray.length(); j++) {
							JSONObject childObject = childArray.getJSONObject(j);
							CourseBean bean = new CourseBean();
							bean.setCourseId(object.get("id").toString());
							bean.setCourseName(object.get("name").toString());
							bean.setCourseChildId(childObject.get("id").toString());
							bean.setCourseChildName(childObject.get("name").toString());
							String price = childObject.optString("price");
							// A phase with no price is shown at "1", for example
							// {"id":3,"name":"x"} gives "1e币/分钟".
							bean.setCourseChildPrice("".equals(price) ? "1" : price);
							list.add(bean);
						}
					}
				} catch (JSONException e) {
					handler.sendEmptyMessage(-1);
					return;
				}
				// The list is assigned only after the whole array parses, so a failure leaves the
				// previous list in place.
				subjectList = list;
				handler.sendEmptyMessage(1);
			}
		}.start();
	}

	private void showSubjects() {
		// Clearing first keeps a repeated call from duplicating the rows.
		llCourse.removeAllViews();
		for (final CourseBean bean : subjectList) {
			View item = View.inflate(this, R.layout.answer_course_item, null);
			((TextView) item.findViewById(R.id.answer_course_name)).setText(bean.getCourseName() + " " + bean.getCourseChildName());
			((TextView) item.findViewById(R.id.answer_number_tv)).setText(bean.getCourseChildPrice() + "e币/分钟");
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The teacher list gets the course id, phase id and the same price string
					// shown in the row.
					Intent intent = new Intent(OnlineAnswerActivity.this, MyTeacherListview.class);
					intent.putExtra("courseId", bean.getCourseId());
					intent.putExtra("phasesId", bean.getCourseChildId());
					intent.putExtra("subjectPrice", bean.getCourseChildPrice());
					startActivity(intent);
				}
			});
			llCourse.addView(item);
		}
	}

	@Override
	protected void onDestroy() {
		ScreenStopManager.getScreenStopManager().popActivity(this);
		super.onDestroy();
	}
}
