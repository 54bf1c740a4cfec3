/*
 * Lets the user pick a recharge duration from a list of minute values and writes the choice
 * straight into static fields of RechargeFragment. onCreate fills the list through setTime and
 * binds it to the ListView with ChoiceTimeAdapter. The click handler then updates the minutes
 * label, the stored time and the total price, computed with OnlineRechargeActivity.price, and
 * dismisses the dialog.
 */
package com.veldelor.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.veldelor.activity.OnlineRechargeActivity;
import com.veldelor.adapter.ChoiceTimeAdapter;
import com.veldelor.fragment.RechargeFragment;
import com.veldelor.yiquatutor.R;

import java.util.ArrayList;
import java.util.List;

//时间的dialog
public class ChoiceTimeDialog extends Dialog {

	private Activity context;
	private List<String> list;
	private ListView choiceTime;
	private ChoiceTimeAdapter timeAdapter;

	public ChoiceTimeDialog(Activity context) {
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
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				RechargeFragment.tvSurplusTime.setText(list.get(position)+"分钟");
				RechargeFragment.tvPriceNum.setVisibility(View.VISIBLE);
				RechargeFragment.time = Double.valueOf(list.get(position));
				
				//充值剩余的总价格
				double price = OnlineRechargeActivity.price;
				// Entries are plain digit strings, so Double.valueOf parses them directly; e.g.
				// "90" with a unit price of 0.5 gives priceCount "45.0".
				RechargeFragment.priceCount = String.valueOf(Double.valueOf(list.get(position))*price);
				
				RechargeFragment.tvPriceNum.setText("共"+(OnlineRechargeActivity.price
						*Double.valueOf(list.get(position)))+"元");
				dismiss();
			}
		});
	}
	
	//设置时间
	private List<String> setTime() {
		List<String> timeList = new ArrayList<String>();
		// Steps by 30 from 30 up to 600 inclusive, since the bound 601 lets 600 in, giving 20
		// entries.
		for (int i = 30; i < 601; i += 30) {
			timeList.add(String.valueOf(i));
		}
		return timeList;
	}

}
