/*
 * Returns the current time as text by passing the current millisecond clock to
 * DateUtil.getStringDateTime.
 */
package com.veldelor.common;

import com.veldelor.utils.DateUtil;

/**
 * 日期工具
 */
public class DateUtils {

	/** 当前时间，格式yyyy-MM-dd HH:mm:ss */
	public static String getStringFormatDateTime() {
		return DateUtil.getStringDateTime(System.currentTimeMillis());
	}
}
