/*
 * Date parsing and formatting helpers that use the default time zone and create a new
 * SimpleDateFormat on each call.
 */
package com.veldelor.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期格式化工具
 */
public class DateUtil {

	/** 按pattern解析日期，失败时返回当前时间 */
	public static Date getDate(String s, String pattern) {
		try {
			return new SimpleDateFormat(pattern).parse(s);
		} catch (Exception e) {
			e.printStackTrace();
			// A parse failure falls back to the current time rather than null.
			return new Date();
		}
	}

	/** yyyy-MM-dd HH:mm:ss */
	public static String getStringDateTime(long ms) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
	}

	/** 用于文件名的时间串：yyyyMMddHHmmss */
	public static String getStringDateTime2(long ms) {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(ms));
	}

	/** HH:mm:ss（默认时区） */
	public static String getStringHMS(long ms) {
		return new SimpleDateFormat("HH:mm:ss").format(new Date(ms));
	}

	/** 距今多久：x分钟前/x小时前/x天前 */
	public static String timeToMinOrHourOrDay(long ms) {
		// Whole minutes, truncated. 59 gives 59分钟前, 90 gives 1小时前, and 1500 gives 1天前. A time in
		// the future gives a negative minute count.
		long minutes = (System.currentTimeMillis() - ms) / 60000;
		if (minutes < 60) {
			return minutes + "分钟前";
		} else if (minutes < 60 * 24) {
			return minutes / 60 + "小时前";
		}
		return minutes / (60 * 24) + "天前";
	}
}
