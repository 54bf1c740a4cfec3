/*
 * Lets the user type a teacher ID and open TeacherDetailsActivity with it, clear the field, or
 * leave the screen. All three buttons go through one annotated click handler into changeTab, which
 * switches on the view id. The activity registers itself with ScreenStopManager in onCreate and
 * removes itself in onDestroy, so the two calls have to stay paired.
 */
package com.veldelor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.veldelor.common.ScreenStopManager;
import com.veldelor.utils.Utils;
import com.veldelor.yiquatutor.R;

public class SearchTeacherActivity extends Activity{
	
	@ViewInject(R.id.search_teacher_back_btn)
	private ImageButton imgBtnSearchTeacherBack;
	@ViewInject(R.id.delete_id)
	private Button btnDeleteId;// 删除文本框输入id的按钮控件
	@ViewInject(R.id.search_btn)
	private Button btnSearch;// 搜索按钮控件

	@ViewInject(R.id.teacher_id)
	private EditText edtTeacherId;// id文本框控件

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search_teacher_layout);
		ViewUtils.inject(this);
		ScreenStopManager.getScreenStopManager().pushActivity(SearchTeacherActivity.this);	
		imgBtnSearchTeacherBack.setImageDrawable(this.getResources().getDrawable(R.drawable.back_bg));
	}


	@OnClick(value = { R.id.search_btn, R.id.search_teacher_back_btn, R.id.delete_id })
	public void viewOnclice(View v) {
		changeTab(v.getId());
	}

	private void changeTab(int id) {
		switch (id) {
		// 搜索老师
		case R.id.search_btn:
			// Only an exactly empty field is rejected; spaces or any other text are passed on
			// unchanged as the ID.
			if (!"".equals(edtTeacherId.getText().toString())) {
				Intent intent = new Intent();
				// 跳转到老师详情页
				intent.setClass(SearchTeacherActivity.this, TeacherDetailsActivity.class);
				// The ID is sent as a String extra under the key teacherId, so the receiving
				// screen has to read it with that key and type.
				intent.putExtra("teacherId", edtTeacherId.getText().toString());
				startActivity(intent);
			} else {
				Toast.makeText(SearchTeacherActivity.this, "请输入老师ID", Toast.LENGTH_SHORT).show();
			}
			break;
			// 返回
		case R.id.search_teacher_back_btn:
			finish();
			break;
			// 删除id文本框
		case R.id.delete_id:
			edtTeacherId.setText("");
			break;
		default:
			break;
		}

	}
	@Override
	protected void onDestroy() {
		// Removed before super.onDestroy so the manager stops holding this activity as it is torn
		// down.
		ScreenStopManager.getScreenStopManager().popActivity(SearchTeacherActivity.this);
		super.onDestroy();
	}

	/* 键盘处理---软件盘 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Activity.onTouchEvent runs only for touches that no view consumed, so a tap on a blank
		// area hides the keyboard.
		Utils.closeSoftInput(this);
		return super.onTouchEvent(event);
	}
}
