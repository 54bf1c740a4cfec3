/*
 * Shows a list of strings, one choice_area_item row per entry. Each recycled row carries its
 * AreaParameters holder in its tag, so the TextView lookup runs only once per row.
 */
package com.veldelor.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.veldelor.yiquatutor.R;

import java.util.List;

public class ChoiceAreaAdapter extends BaseAdapter {
	
	private List<String> provinceNameList;
	private Activity activity;
	
	public ChoiceAreaAdapter(Activity activity, List<String> provinceNameList) {
		this.provinceNameList = provinceNameList;
		this.activity = activity;
	}

	@Override
	public int getCount() {
		
		return provinceNameList.size();
	}

	/**
	 * Always returns null, and getItemId always returns 0. Callers work from the position and
	 * provinceNameList.
	 */
	@Override
	public Object getItem(int position) {
		
		return null;
	}

	@Override
	public long getItemId(int position) {
		
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		AreaParameters areaParameters = null;
		
		// The first bind of a row inflates it and attaches the holder. Later binds reuse that
		// holder, so convertView must come from this adapter.
		if(convertView == null) {
			areaParameters = new AreaParameters();
			convertView = LayoutInflater.from(activity).inflate(R.layout.choice_area_item, null);
			areaParameters.areaTitle = (TextView) convertView.findViewById(R.id.area_title_tv);
			convertView.setTag(areaParameters);
		}else {
			areaParameters = (AreaParameters) convertView.getTag();
		}

		// Read live by position, so the list must not shrink without notifying the adapter.
		areaParameters.areaTitle.setText(provinceNameList.get(position));
		
		return convertView;
	}
	
	private class AreaParameters {
		TextView areaTitle;
	}

}
