/*
 * Lists time strings, one choice_time_item row each. It uses a TimeList holder in the tag and
 * reads sTimeList live by position.
 */
package com.veldelor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.veldelor.yiquatutor.R;

import java.util.List;

/**
 * 选择部分时间
 */
public class ChoiceTimeAdapter extends BaseAdapter {

    private List<String> sTimeList;
    private Context context;

    public ChoiceTimeAdapter(Context context, List<String> sTimeList) {
        this.sTimeList = sTimeList;
        this.context = context;
    }

    @Override
    public int getCount() {

        return sTimeList.size();
    }

    @Override
    public Object getItem(int position) {

        // Returns null for all positions, and getItemId returns 0, so callers index sTimeList
        // directly.
        return null;
    }

    @Override
    public long getItemId(int position) {

        return 0;
    }

    @Override
    public View getView(final int point, View view, ViewGroup arg2) {

        TimeList timeList = null;


        // No recycled row: inflate one and tag it with a new holder. Otherwise the holder stored
        // earlier is reused.
        if (view == null) {
            timeList = new TimeList();
            view = View.inflate(context, R.layout.choice_time_item, null);
            timeList.timeTitle = (TextView) view.findViewById(R.id.choice_time);
            view.setTag(timeList);
        } else {
            timeList = (TimeList) view.getTag();
        }
        // point must be below sTimeList.size() at bind time.
        timeList.timeTitle.setText(sTimeList.get(point));

        return view;
    }

    private class TimeList {
        private TextView timeTitle;
    }

}
