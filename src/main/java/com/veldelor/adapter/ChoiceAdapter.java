/*
 * Lists course phases by name, one choice_time_item row each, and reuses recycled rows through a
 * TimeList holder kept in the view tag.
 */
package com.veldelor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.veldelor.bean.CoursePhase;
import com.veldelor.yiquatutor.R;

import java.util.List;

/**
 * 选择课程阶段
 *
 */
public class ChoiceAdapter extends BaseAdapter {


    private List<CoursePhase> coursePhases;
    private Context context;

    public ChoiceAdapter(Context context, List<CoursePhase> coursePhases) {
        this.coursePhases = coursePhases;
        this.context = context;
    }

    @Override
    public int getCount() {

        return coursePhases.size();
    }

    @Override
    public Object getItem(int position) {

        // Returns null for all positions; callers must read coursePhases themselves.
        return null;
    }

    @Override
    public long getItemId(int position) {

        return 0;
    }

    @Override
    public View getView(final int point, View view, ViewGroup arg2) {

        TimeList timeList = null;


        // A null view means there is no recycled row, so one is inflated and tagged. Otherwise the
        // tag set on an earlier call is read back.
        if (view == null) {
            timeList = new TimeList();
            view = View.inflate(context, R.layout.choice_time_item, null);
            timeList.timeTitle = (TextView) view.findViewById(R.id.choice_time);
            view.setTag(timeList);
        } else {
            timeList = (TimeList) view.getTag();
        }

        // Only CoursePhase's name is shown. point must be below coursePhases.size(), because the
        // list is read live.
        timeList.timeTitle.setText(coursePhases.get(point).getName());

        return view;
    }

    private class TimeList {
        private TextView timeTitle;
    }

}
