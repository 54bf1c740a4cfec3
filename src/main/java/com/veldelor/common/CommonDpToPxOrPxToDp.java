package com.veldelor.common;

import android.content.Context;

/**
 * dp与px转换
 */
public class CommonDpToPxOrPxToDp {

	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
}
