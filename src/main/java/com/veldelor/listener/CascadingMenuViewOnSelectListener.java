/*
 * Single callback that receives a MenuItem each time it is invoked.
 */
package com.veldelor.listener;

import com.veldelor.cascadingmenu.entity.MenuItem;

/**
 * 获取选择的数据
 */
public interface CascadingMenuViewOnSelectListener {

	void getValue(MenuItem menuItem);
}
