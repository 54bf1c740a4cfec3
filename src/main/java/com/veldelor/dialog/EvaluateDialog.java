/*
 * Shows a rating dialog over an AnswerActivity and passes the star rating and typed message to
 * that activity's outAnswer when the finish button is pressed. The views are looked up in
 * onCreate, which runs when the dialog is first shown.
 */
package com.veldelor.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;

import com.veldelor.activity.AnswerActivity;
import com.veldelor.yiquatutor.R;

//答疑结束后评价老师的dialog
public class EvaluateDialog extends Dialog {

	/**
	 * Typed as AnswerActivity rather than Activity so the click handler can call outAnswer.
	 */
	private AnswerActivity context;
	private RatingBar ratingBar;
	private EditText etTheMessage;
	private Button btnFinish;

	public EvaluateDialog(AnswerActivity context) {
		super(context);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.evaluation_teacher_dialog);
		// The Back key and outside touches don't close it.
		setCancelable(false);

		ratingBar = (RatingBar) findViewById(R.id.evaluation_ratingBar_dialog);
		etTheMessage = (EditText) findViewById(R.id.dialog_he_message_et);
		btnFinish = (Button) findViewById(R.id.evaluation_teacher_dialog_finish_btn);
		btnFinish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismisses first, then reports. getRating returns a float, and the message may be
				// an empty string.
				dismiss();
				context.outAnswer(ratingBar.getRating(), etTheMessage.getText().toString());
			}
		});
	}

}
