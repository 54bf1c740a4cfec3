/*
 * Static helpers for hiding the soft keyboard and checking external storage space.
 */
package com.veldelor.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * 通用工具
 */
public class Utils {

	/** 录制答疑所需的最小剩余空间 */
	private static final long MIN_FREE_BYTES = 50L * 1024 * 1024;

	/** 关闭软键盘 */
	public static void closeSoftInput(Activity activity) {
		View view = activity.getCurrentFocus();
		// With no focused view there is no window token, so nothing is hidden.
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/** SD卡不存在或剩余空间不足时为true */
	public static boolean isSDCardFull() {
		// An unmounted card is reported as full, so a caller gets one answer for both cases.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return true;
		}
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// The long cast makes the product 64-bit; in int, 1,000,000 free blocks × 4096 bytes would
		// overflow 2^31.
		return (long) stat.getAvailableBlocks() * stat.getBlockSize() < MIN_FREE_BYTES;
	}
}
