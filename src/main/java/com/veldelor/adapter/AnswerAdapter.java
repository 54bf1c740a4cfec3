/*
 * Supplies the rows of a tool palette, each showing an icon from iTool and the label at the same
 * index in toolWords. A row's background is shaded from a per-page selection flag read from
 * recordTool, keyed by AnswerActivity.page. Row views are recycled through a holder stored in the
 * view's tag.
 */
package com.veldelor.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldelor.activity.AnswerActivity;
import com.veldelor.yiquatutor.R;

import java.util.List;
import java.util.Map;

public class AnswerAdapter extends BaseAdapter {
	
	private Activity activity;
	private int[] iTool;
	/**
	 * Maps a page number in string form to one flag per tool position; the current page needs an
	 * entry holding at least getCount() flags.
	 */
	private Map<String, List<Boolean>> recordTool;
	/**
	 * Read by the same index as iTool, so iTool must not hold more than six entries.
	 */
	private String[] toolWords = {"画笔", "橡皮", "直线", "矩形", "圆", "三角"};
	
	public AnswerAdapter(Activity activity, int[] iTool, Map<String, List<Boolean>> recordTool) {
		this.activity = activity;
		this.iTool = iTool;
		this.recordTool = recordTool;
	}

	@Override
	public int getCount() {
		
		return iTool.length;
	}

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
		// The key is the page as text, so page 3 reads the list under "3"; a page with no entry
		// makes get return null and this line throw.
		boolean state = recordTool.get(String.valueOf(AnswerActivity.page)).get(position).booleanValue();
		
		if(convertView == null) {
			areaParameters = new AreaParameters();
			convertView = LayoutInflater.from(activity).inflate(R.layout.answer_tool_item, null);
			areaParameters.toolItemIv = (ImageView) convertView.findViewById(R.id.answer_tool_item_iv);
			areaParameters.toolItemTv = (TextView) convertView.findViewById(R.id.answer_tool_item_tv);
			convertView.setTag(areaParameters);
		}else {
			// A recycled row already carries its holder, so the findViewById lookups run only once
			// per inflated view.
			areaParameters = (AreaParameters) convertView.getTag();
		}
		
		
		areaParameters.toolItemIv.setImageResource(iTool[position]);
		areaParameters.toolItemTv.setText(toolWords[position]);
		
		// Both branches set the colour because a recycled row keeps the background of whichever
		// tool it showed before.
		if(state) {
			convertView.setBackgroundColor(Color.parseColor("#8C8B8B"));
		}else {
			convertView.setBackgroundColor(Color.parseColor("#F1F1F1"));
		}
		
		return convertView;
	}
	
	private class AreaParameters {
		ImageView toolItemIv;
		TextView toolItemTv;
	}

}
