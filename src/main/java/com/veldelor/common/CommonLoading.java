/*
 * Wraps one ProgressDialog that createLoading builds and shows at once, indeterminate and not
 * cancelable. show, hide and setCancelable use that dialog with no null check, so createLoading
 * must run first; only dismiss copes with a dialog that was never created.
 */
package com.veldelor.common;

import android.app.ProgressDialog;
import android.content.Context;

public class CommonLoading {

	ProgressDialog progressDialog;
	private Context context;

	/**
	 * 创建loading对话框
	 * @param context 上下文对象
	 * @param message 加载提示信息
	 */
	public void createLoading(Context context, String message){
		progressDialog = ProgressDialog.show(context, "", message, true);
		progressDialog.setCancelable(false);
		this.context = context;
	}
	
	public void show(){
		progressDialog.show();
	}
	
	public void hide(){
		progressDialog.hide();
	}
	
	public void setCancelable(boolean flag){
		progressDialog.setCancelable(flag);
	}
	
	public void dismiss(){
		if(progressDialog != null){
			progressDialog.dismiss();
		}
	}
	
	
}
