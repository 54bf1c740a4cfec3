/*
 * Lets the user type an e-coin amount and validates it. A valid amount is written into
 * RechargeFragment's static views and priceCount, which that fragment's pay button reads later.
 * The fragment's view must already exist, because its static TextViews are set here.
 */
package com.veldelor.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.veldelor.fragment.RechargeFragment;
import com.veldelor.yiquatutor.R;

//手动输入e币数量的dialog
public class InputEBNumbre extends Dialog {

	private Activity context;
	private EditText etNumber;
	private Button btnSure;

	public InputEBNumbre(Activity context) {
		super(context);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.input_eb_number);

		etNumber = (EditText) findViewById(R.id.input_EB_number_et);
		btnSure = (Button) findViewById(R.id.sure_button);
		btnSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String number = etNumber.getText().toString();
				// Only ASCII digits pass the regex, so "-5", "1.5" and empty input are rejected.
				// "0" and "000" pass the regex but fail the greater-than-zero check.
				if (!number.matches("[0-9]+") || Double.valueOf(number) <= 0) {
					Toast.makeText(context, "请输入正确的e币数量", Toast.LENGTH_SHORT).show();
					return;
				}
				RechargeFragment.tvSurplusTime.setText(number + " e币");
				RechargeFragment.tvPriceNum.setVisibility(View.VISIBLE);
				// Stored as a double string, so "12" becomes "12.0" and "007" becomes "7.0". The
				// label below then reads 共12.0元, because one yuan buys one e-coin.
				RechargeFragment.priceCount = String.valueOf(Double.valueOf(number));
				RechargeFragment.tvPriceNum.setText("共" + Double.valueOf(number) + "元");
				dismiss();
			}
		});
	}

}
