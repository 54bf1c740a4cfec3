/*
 * Holds the title TextView of one child row for reuse through the row's tag.
 */
package com.veldelor.adapter;

import android.widget.TextView;

/**
 * 子元素布局
 */
class ChoiceGradeItemHolder {
	public TextView chlidTitle;
}
