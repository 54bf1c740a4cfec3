/*
 * Offers fixed e-coin amounts plus a manual-entry row in a list dialog. Picking an amount writes
 * it and its price straight into static views and fields of RechargeFragment; the manual row opens
 * InputEBNumbre instead. Either way, the dialog then dismisses itself.
 */
package com.veldelor.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.veldelor.adapter.ChoiceTimeAdapter;
import com.veldelor.fragment.RechargeFragment;
import com.veldelor.yiquatutor.R;

import java.util.ArrayList;
import java.util.List;

public class ChoiceEBDialog extends Dialog {

	private String[] ebNumber = { "10", "20", "30", "50", "100", "200","500", "手动输入"};
	private Activity context;
	private List<String> list;
	private ListView choiceTime;
	private ChoiceTimeAdapter timeAdapter;

	public ChoiceEBDialog(Activity context) {
		super(context);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.choice_time_pop);

		choiceTime = (ListView) findViewById(R.id.choice_time_lv);
		list = new ArrayList<String>();

		list = setTime();
		timeAdapter = new ChoiceTimeAdapter(context, list);
		choiceTime.setAdapter(timeAdapter);
		choiceTime.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {

				// 点击item的时候把选中的数据添加到控件展示上
				if(list.get(arg2).equals("手动输入")){
					//调用dialog输入
					Dialog inputDialog = new InputEBNumbre(context);
					inputDialog.show();
				}else{
					RechargeFragment.tvSurplusTime.setText(list.get(arg2)+" e币");
					RechargeFragment.tvPriceNum.setVisibility(View.VISIBLE);
					// The price equals the amount in yuan: picking "20" stores priceCount "20.0"
					// and shows 共20.0元, while the coin label keeps "20".
					RechargeFragment.priceCount = String.valueOf(Double.valueOf(list.get(arg2)));
					RechargeFragment.tvPriceNum.setText("共"+Double.valueOf(list.get(arg2))+"元");
				}
				dismiss();
			}
		});

	}

	/**
	 * Copies ebNumber into a new list in array order, so each row's position matches its array
	 * index.
	 */
	private List<String> setTime() {

		List<String> timeList = new ArrayList<String>();

		for (int i = 0; i < ebNumber.length; i++) {
			timeList.add(ebNumber[i]);
		}

		return timeList;
	}

}
