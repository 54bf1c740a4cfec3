/*
 * Alert shown when the server connection drops, displaying the message it was given. Its right
 * button resets the service held in UserInfoApplication.connectService, or starts ConnectService
 * anew when that static field is null. It stays cancelable, so Back just closes it without
 * reconnecting.
 */
package com.veldelor.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.veldelor.application.UserInfoApplication;
import com.veldelor.service.ConnectService;
import com.veldelor.yiquatutor.R;

//与服务器断开连接的dialog
public class ResetConnectDialog extends Dialog {

	private Activity context;
	/**
	 * Shown as-is in dialog_message and set only through the constructor.
	 */
	private String message;
	private TextView tvMessage;
	private Button btnReset;

	public ResetConnectDialog(Activity context, String message) {
		super(context);
		this.context = context;
		this.message = message;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_alert);

		tvMessage = (TextView) findViewById(R.id.dialog_message);
		tvMessage.setText(message);
		btnReset = (Button) findViewById(R.id.right_button);
		btnReset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				// 服务还在就重新登录,否则重新启动服务
				if (UserInfoApplication.connectService != null) {
					UserInfoApplication.connectService.reset();
				} else {
					context.startService(new Intent(context, ConnectService.class));
				}
			}
		});
	}

}
