/*
 * Backs a two-level expandable list. groupList holds the group titles and itemList the children of
 * each group. groupIdList and itemIdList hold the matching IDs as decimal strings in the same
 * shape. Those strings are parsed both for getGroupId/getChildId and to set each title TextView's
 * id, so a handler can read the ID straight off the view. Rows are reused through holders in the
 * tag, and the arrow image tracks whether the group is expanded.
 */
package com.veldelor.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldelor.yiquatutor.R;

import java.util.List;

public class ChoiceGradeAdapter extends BaseExpandableListAdapter {

	private List<String> groupList;
	private List<List<String>> itemList;
	private LayoutInflater inflater;
	private List<String> groupIdList;
	private List<List<String>> itemIdList;
	
	/**
	 * The lists must be parallel: groupIdList must match groupList in size, and for each group g,
	 * itemIdList.get(g) must match itemList.get(g). Any mismatch throws IndexOutOfBoundsException
	 * in the ID lookups.
	 */
	public ChoiceGradeAdapter(Activity	activity,List<String> groupList,List<String> groupIdList,List<List<String>> itemList,List<List<String>> itemIdList) {
		inflater = LayoutInflater.from(activity);
		this.groupList = groupList; 
		this.groupIdList = groupIdList;
		this.itemList = itemList;
		this.itemIdList = itemIdList;
	}

	@Override
	public int getGroupCount() {
		return groupList.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// The group's child list must not be null, or this throws NullPointerException.
		return itemList.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		
		return groupList.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		
		return itemList.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		
		// Long.valueOf throws NumberFormatException for non-numeric text; for example, "12" gives
		// 12L.
		return Long.valueOf(groupIdList.get(groupPosition));//由于groupID在该适配器中是唯一的所以取该组件的值来作为ID
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		
		return Long.valueOf(itemIdList.get(groupPosition).get(childPosition));//由于childID在该适配器中是唯一的所以取该组件的值来作为ID
	}

	@Override
	public boolean hasStableIds() {
		
		// This holds only while each entry keeps the same ID string across data changes.
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		
		ChoiceGradeGroupHolder groupHolder = null;
		
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.grade_expendlist_group, null);
			groupHolder = new ChoiceGradeGroupHolder();
			groupHolder.groupTitle = (TextView) convertView.findViewById(R.id.grade_group_title);
			groupHolder.groupIsCheck = (ImageView) convertView.findViewById(R.id.grade_group_img);
			convertView.setTag(groupHolder);
		}else{
			groupHolder = (ChoiceGradeGroupHolder) convertView.getTag();
		}
		
		// The background is set on every bind, because a recycled row may come from a group in the
		// other state.
		if( isExpanded){
			groupHolder.groupIsCheck.setBackgroundResource(R.drawable.open);
		}else{
			groupHolder.groupIsCheck.setBackgroundResource(R.drawable.close);
		}
		
		groupHolder.groupTitle.setText(groupList.get(groupPosition));
		// Overwrites the view's id with the group ID, so "5" gives id 5. Integer.valueOf throws
		// for non-numeric text or values outside the int range.
		groupHolder.groupTitle.setId(Integer.valueOf(groupIdList.get(groupPosition)));
		
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		
		ChoiceGradeItemHolder itemHolder = null;
		
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.grade_expendlist_item, null);
			itemHolder = new ChoiceGradeItemHolder();
			itemHolder.chlidTitle = (TextView) convertView.findViewById(R.id.grade_child_title);
			convertView.setTag(itemHolder);
		}else{
			itemHolder = (ChoiceGradeItemHolder) convertView.getTag();
		}
		
		itemHolder.chlidTitle.setText(itemList.get(groupPosition).get(childPosition));
		// Same scheme for children: the child's parsed ID becomes the TextView id, so it must fit
		// in an int.
		itemHolder.chlidTitle.setId(Integer.parseInt(itemIdList.get(groupPosition).get(childPosition)));
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		
		// Every child is selectable, so child clicks reach the list's listener.
		return true;
	}

}
