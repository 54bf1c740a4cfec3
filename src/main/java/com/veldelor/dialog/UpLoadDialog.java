/*
 * New-version prompt that reports the user's choice through UpLoadListener.refreshActivity. A null
 * argument means the update was accepted; the dialog itself is passed when it was cancelled by the
 * cancel button or Back. The listener must be non-null, because both paths call it.
 */
package com.veldelor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.veldelor.listener.UpLoadListener;
import com.veldelor.yiquatutor.R;

//有新版本的dialog
public class UpLoadDialog extends Dialog {

	private UpLoadListener listener;
	private Button btnQuery;
	private Button btnCancle;

	public UpLoadDialog(Context context, UpLoadListener listener) {
		super(context);
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.onload_new_editon);

		btnQuery = (Button) findViewById(R.id.dial_query_btn2);
		btnCancle = (Button) findViewById(R.id.dial_cancle_btn2);
		btnQuery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				// Passing null is how the listener tells acceptance apart from cancellation.
				listener.refreshActivity(null);
			}
		});
		btnCancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses cancel() rather than dismiss() so the OnCancelListener below fires, sharing
				// one path with the Back key.
				cancel();
			}
		});
		// 取消按钮、返回键都算取消更新
		setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				listener.refreshActivity(UpLoadDialog.this);
			}
		});
	}

}
