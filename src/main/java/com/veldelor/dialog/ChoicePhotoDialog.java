/*
 * Lets the user choose the album or the camera as the image source, reports the choice through
 * MyListener.refreshActivity, then closes. Each button's touch listener turns its background grey
 * on press and back to white on release. Only the release triggers the callback: the album passes
 * label 相册 with code 0, and the camera passes 相机 with code 1.
 */
package com.veldelor.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.veldelor.listener.MyListener;
import com.veldelor.yiquatutor.R;

/**
 * 
 * 
 * @Description 选择图片弹出框
 * 
 */
public class ChoicePhotoDialog extends Dialog {

	private Button btnChoiceXiangce, btnChoiceXiangji;
	private Activity context;
	private MyListener listener;	// 回调接口

	public ChoicePhotoDialog(Activity context, MyListener listener) {
		super(context);
		this.context = context;
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.choice_photo_dialog);
		btnChoiceXiangce = (Button) findViewById(R.id.choice_xiangce_btn);
		btnChoiceXiangji = (Button) findViewById(R.id.choice_xiangji_btn);

		btnChoiceXiangce.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {

				// Only DOWN and UP are handled; other actions, such as MOVE, change nothing, so
				// the grey stays until release.
				switch (arg1.getAction()) {
				case MotionEvent.ACTION_DOWN:

					btnChoiceXiangce
							.setBackgroundColor(context.getResources().getColor(R.color.huise));
					break;

				case MotionEvent.ACTION_UP:

					btnChoiceXiangce
							.setBackgroundColor(context.getResources().getColor(R.color.white));
					// 相册获取图片
					listener.refreshActivity("相册", 0);
					dismiss();
					
					break;
				}

				// Returning false leaves the event unconsumed, so the button's own touch handling,
				// such as its pressed state and any click listener, still runs.
				return false;
			}
		});

		//相机获取图片
		btnChoiceXiangji.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				
				switch (arg1.getAction()) {
				case MotionEvent.ACTION_DOWN:
					
					btnChoiceXiangji
							.setBackgroundColor(context.getResources().getColor(R.color.huise));
					break;
					
				case MotionEvent.ACTION_UP:
					
					btnChoiceXiangji
							.setBackgroundColor(context.getResources().getColor(R.color.white));
					listener.refreshActivity("相机", 1);
					dismiss();
					
					break;
				}
				
				return false;
			}
		});

	}

}
