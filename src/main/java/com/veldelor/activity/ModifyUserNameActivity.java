/*
 * Nickname entry screen that hands the new name back to its caller instead of saving it itself.
 * Save closes the keyboard; if the field has text, it returns that text under "nameResult" with
 * RESULT_OK and finishes, otherwise it shows a toast. The clear icon empties the field. The
 * activity stays registered with ScreenStopManager from onCreate until onDestroy.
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
import android.widget.ImageView;
import android.widget.Toast;

import com.veldelor.common.ScreenStopManager;
import com.veldelor.utils.Utils;
import com.veldelor.yiquatutor.R;

public class ModifyUserNameActivity extends Activity{
	/* 修改用户昵称 */
	//新昵称
	private EditText etNewName;
	private ImageView ivEmpty;
	//返回
	private ImageButton imgbtnChangeNameBack;
	//保存
	private Button btnSave;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.change_name);
		ScreenStopManager.getScreenStopManager().pushActivity(this);
		//获取id
		ModifyUserNameGetId();
		imgbtnChangeNameBack.setImageDrawable(getResources().getDrawable(R.drawable.back_bg));
		//点击事件
		ivEmpty.setOnClickListener(new ModifyNameListener());
		imgbtnChangeNameBack.setOnClickListener(new ModifyNameListener());
		btnSave.setOnClickListener(new ModifyNameListener());
	}
	
	/* 获取id */
	private void ModifyUserNameGetId(){
		etNewName = (EditText) findViewById(R.id.new_name_et);
		ivEmpty = (ImageView) findViewById(R.id.empty_iv);
		imgbtnChangeNameBack = (ImageButton) findViewById(R.id.change_name_back_btn);
		btnSave = (Button) findViewById(R.id.save_btn);
	}
	
	/* 点击事件 */
	private class ModifyNameListener implements View.OnClickListener{

		@Override
		public void onClick(View arg0) {
			switch (arg0.getId()) {
			case R.id.change_name_back_btn:
				// Finishing without setResult leaves the caller with the default RESULT_CANCELED.
				finish();
				break;
			case R.id.save_btn:
				Utils.closeSoftInput(ModifyUserNameActivity.this);
				// Only a length check is made, so whitespace such as " " counts as a valid name
				// and is returned unchanged.
				if(etNewName.getText().toString().length()>0){
					/* 返回 */
					Intent intent = new Intent();
					intent.putExtra("nameResult", etNewName.getText().toString());
					setResult(RESULT_OK, intent);
					finish();
				}else{
					Toast.makeText(ModifyUserNameActivity.this, "请输入新名字", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.empty_iv:
				// Only empties the field; nothing is sent to the caller until Save is pressed.
				etNewName.setText("");
				break;
			default:
				break;
			}
		}
		
	}
	
	/* 销毁activity */
	@Override
	protected void onDestroy() {
		ScreenStopManager.getScreenStopManager().popActivity(this);
		super.onDestroy();
	}
	
	/* 实现在不输入的地方收起软键盘 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches that no child view consumes reach here, so tapping a blank area hides the soft
		// keyboard.
		Utils.closeSoftInput(this);
		return super.onTouchEvent(event);
	}
	
}
