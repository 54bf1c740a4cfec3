/*
 * Hands out one lazily created BitmapUtils tied to the application context; synchronized, so
 * concurrent first calls create only one instance.
 */
package com.veldelor.xutils;

import android.content.Context;

import com.lidroid.xutils.BitmapUtils;

/**
 * 全局共用一个BitmapUtils
 */
public class BitmapHelp {

	private static BitmapUtils bitmapUtils;

	public static synchronized BitmapUtils getBitmapUtils(Context context) {
		if (bitmapUtils == null) {
			bitmapUtils = new BitmapUtils(context.getApplicationContext());
		}
		return bitmapUtils;
	}
}
