/*
 * Shows a title-less payment confirmation screen whose only wired control is a back button that
 * closes it; onCreate inflates the layout, looks up the button, sets its image and attaches the
 * closing listener.
 */
package com.veldelor.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import com.veldelor.yiquatutor.R;

public class ConfirmationOfPayment extends Activity{
	private ImageButton btnConfirmationPaymentBack;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, which Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.confirmation_of_payment);
		getId();
		btnConfirmationPaymentBack.setImageDrawable(getResources().getDrawable(R.drawable.back_bg));
		btnConfirmationPaymentBack.setOnClickListener(new QueryPaymentListener());
	}
	
    private void getId(){
		btnConfirmationPaymentBack = (ImageButton) findViewById(R.id.confirmation_payment_back_btn);
	}
	
	private class QueryPaymentListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// Only the back button's id closes the screen; clicks from any other view do nothing.
			switch (v.getId()) {
			   case R.id.confirmation_payment_back_btn:
				   ConfirmationOfPayment.this.finish();
				   break;
	           default:
			  	   break;
            }
		}
	}

}
