/*
 * Notice shown when the account is logged in elsewhere. Its one button stops ConnectService and
 * calls ScreenStopManager.popAllActivityExceptOne with LoadingActivity.
 */
package com.veldelor.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.veldelor.activity.LoadingActivity;
import com.veldelor.common.ScreenStopManager;
import com.veldelor.service.ConnectService;
import com.veldelor.yiquatutor.R;

//异地登录的dialog
public class RemoteLoadDialog extends Dialog {

	private Activity context;
	private Button btnReLanding;

	public RemoteLoadDialog(Activity context) {
		super(context);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.remote_login);
		// Cancel is disabled, so Back can't close it and skip the relogin path.
		setCancelable(false);

		btnReLanding = (Button) findViewById(R.id.btnReLanding);
		btnReLanding.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissing before the activities are popped keeps the dialog's window from
				// outliving its activity.
				dismiss();
				// 停掉服务,回到登录界面
				context.stopService(new Intent(context, ConnectService.class));
				ScreenStopManager.getScreenStopManager()
						.popAllActivityExceptOne(LoadingActivity.class);
			}
		});
	}

}
