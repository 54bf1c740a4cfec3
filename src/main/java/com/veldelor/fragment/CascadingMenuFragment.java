/*
 * Two-list cascading picker. The left list shows the top-level MenuItems, the right list shows the
 * children of the selected one, and tapping a child passes that MenuItem to the select listener.
 * setMenuItems must be called before the view is created, because onCreateView iterates the list.
 * The listener must be set before a child is tapped. Both click handlers and showChildren share
 * the selected index and the children list, and showChildren rebuilds the right list whenever the
 * selection changes.
 */
package com.veldelor.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.veldelor.cascadingmenu.entity.MenuItem;
import com.veldelor.listener.CascadingMenuViewOnSelectListener;
import com.veldelor.yiquatutor.R;

import java.util.ArrayList;

/**
 * 两级联动菜单：左边一级（学段），右边所选一级的子项（年级或科目），选中子项回调
 */
public class CascadingMenuFragment extends Fragment {

	private ArrayList<MenuItem> menuItems;
	private CascadingMenuViewOnSelectListener menuViewOnSelectListener;
	/**
	 * Holds the same rows in the same order as the right adapter, so a tapped row position indexes
	 * straight into this list.
	 */
	private ArrayList<MenuItem> children = new ArrayList<MenuItem>();	// 当前右边的子项
	/**
	 * Index into menuItems. The left adapter paints this row white and the others transparent.
	 */
	private int selected;												// 当前选中的一级

	public static CascadingMenuFragment getInstance() {
		return new CascadingMenuFragment();
	}

	public void setMenuItems(ArrayList<MenuItem> menuItems) {
		this.menuItems = menuItems;
	}

	public void setMenuViewOnSelectListener(CascadingMenuViewOnSelectListener menuViewOnSelectListener) {
		this.menuViewOnSelectListener = menuViewOnSelectListener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.view_region, container, false);
		ListView parentListView = (ListView) view.findViewById(R.id.listView);
		ListView childListView = (ListView) view.findViewById(R.id.listView2);

		ArrayList<String> parentNames = new ArrayList<String>();
		for (MenuItem item : menuItems) {
			parentNames.add(item.getName());
		}
		// getView is overridden to highlight the selected row. Calling notifyDataSetChanged after
		// a selection makes the visible rows repaint with the new highlight.
		final ArrayAdapter<String> parentAdapter = new ArrayAdapter<String>(getActivity(), R.layout.choose_item, parentNames) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				v.setBackgroundColor(position == selected ? Color.WHITE : Color.TRANSPARENT);
				return v;
			}
		};
		// Starts empty. showChildren fills it with names only, while the MenuItems themselves stay
		// in children.
		final ArrayAdapter<String> childAdapter = new ArrayAdapter<String>(getActivity(), R.layout.choose_item);
		parentListView.setAdapter(parentAdapter);
		childListView.setAdapter(childAdapter);

		parentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				selected = position;
				parentAdapter.notifyDataSetChanged();
				showChildren(childAdapter);
			}
		});
		childListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				menuViewOnSelectListener.getValue(children.get(position));
			}
		});
		// Opens with the first group selected, so the right list is filled without a tap. An empty
		// menuItems leaves both lists empty because showChildren checks the bounds.
		selected = 0;
		showChildren(childAdapter);
		return view;
	}

	/** 右边显示当前一级的子项 */
	private void showChildren(ArrayAdapter<String> childAdapter) {
		children.clear();
		// Guards against both an out-of-range index and a top-level item with null children,
		// leaving the right list empty in either case.
		if (selected < menuItems.size() && menuItems.get(selected).getChildren() != null) {
			children.addAll(menuItems.get(selected).getChildren());
		}
		// Cleared and refilled one name at a time. By default each add notifies the ListView.
		childAdapter.clear();
		for (MenuItem item : children) {
			childAdapter.add(item.getName());
		}
	}
}
