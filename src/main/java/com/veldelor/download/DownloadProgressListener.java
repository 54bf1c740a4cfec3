/*
 * Callback that receives a download size, used to drive a progress display.
 */
package com.veldelor.download;

/**
 * 类描述：监听的目的是为了显示下载进度条
 */
public interface DownloadProgressListener {
	public void onDownloadSize(int size);
}
