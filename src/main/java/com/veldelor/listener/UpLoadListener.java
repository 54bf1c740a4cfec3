/*
 * Single callback that receives an Android Dialog when it is invoked.
 */
package com.veldelor.listener;

import android.app.Dialog;

/**
 * 白板的上上下
 */
public interface UpLoadListener {

	public void refreshActivity(Dialog dialog);
}
