/*
 * Offers two image sources and a cancel button for the user's avatar, and reports the choice as an
 * int to the ChoiceUserHeadListener given to the constructor. onCreate inflates the layout and
 * gives each button its own UserHeadOnClickListener. Every click dismisses the dialog, and only
 * the two source buttons call choiceEquipment before that.
 */
package com.veldelor.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.veldelor.listener.ChoiceUserHeadListener;
import com.veldelor.yiquatutor.R;

//用户头像获取
public class ChoiceUserHeadDialog extends Dialog {

	private Button photoGraphBtn;
	private Button fromTheCameraBtn;
	private Button cancelBtn;
	private static int SELECT_PICTURE = 0;
	private static int SELECT_CAMER = 1;
	private ChoiceUserHeadListener choiceUserHeadListener;
	
	public ChoiceUserHeadDialog(Activity context,ChoiceUserHeadListener listener) {
		super(context);
		this.choiceUserHeadListener = listener;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.choice_user_head);	
		photoGraphBtn = (Button) findViewById(R.id.photo_graph_btn);
		fromTheCameraBtn = (Button) findViewById(R.id.from_the_camera_btn);
		cancelBtn = (Button) findViewById(R.id.cancel_btn);
		photoGraphBtn.setOnClickListener(new UserHeadOnClickListener());
		fromTheCameraBtn.setOnClickListener(new UserHeadOnClickListener());
		cancelBtn.setOnClickListener(new UserHeadOnClickListener());
	}

	private class UserHeadOnClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.photo_graph_btn:
				// photo_graph_btn sends SELECT_CAMER (1) and from_the_camera_btn sends
				// SELECT_PICTURE (0); the listener receives only that int.
				choiceUserHeadListener.choiceEquipment(SELECT_CAMER);
				dismiss();
				break;
			case R.id.from_the_camera_btn:
				choiceUserHeadListener.choiceEquipment(SELECT_PICTURE);
				dismiss();
				break;
			case R.id.cancel_btn:
				dismiss();
				break;
			default:
				break;
			}
		}
	}
	
}
