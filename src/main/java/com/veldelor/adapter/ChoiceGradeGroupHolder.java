package com.veldelor.adapter;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * 组元素布局
 */
class ChoiceGradeGroupHolder {
	//组名称
	public TextView groupTitle;
	//是否展开、关闭
	public ImageView groupIsCheck;
}
