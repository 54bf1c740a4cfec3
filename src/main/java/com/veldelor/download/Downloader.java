/*
 * The constructor opens one HTTP connection, requires a 200 response, and records the content
 * length and a target file named after the URL's last path segment. download then streams the body
 * into that file over the same connection and closes it. So the constructor must succeed first,
 * and each instance can download only once.
 */
package com.veldelor.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.content.Context;

/**
 * 文件下载（单个连接），保存为URL的最后一段
 */
public class Downloader {

	/** 置为true时取消下载 */
	public volatile boolean endDownload = false;

	private HttpURLConnection conn;
	private File saveFile;
	/**
	 * Taken from getContentLength, which is -1 when the server sends no length; download then
	 * skips the size check.
	 */
	private int fileSize;

	public Downloader(Context context, String downloadUrl, File saveDir, int threadNum) throws Exception {
		conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(30000);
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			conn.disconnect();
			throw new Exception("server no response");
		}
		fileSize = conn.getContentLength();
		// For example, a URL ending in /files/app.apk is saved as saveDir/app.apk.
		saveFile = new File(saveDir, downloadUrl.substring(downloadUrl.lastIndexOf('/') + 1));
	}

	public int getFileSize() {
		return fileSize;
	}

	/**
	 * 下载，通过listener回传已下载的总字节数
	 * @return 已下载的字节数
	 */
	public int download(DownloadProgressListener listener) throws Exception {
		int downloaded = 0;
		int reported = 0;
		InputStream in = conn.getInputStream();
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(saveFile);
			byte[] buf = new byte[8192];
			int len;
			// endDownload is checked before each read, so setting it from another thread stops the
			// loop after the current chunk of at most 8 KB.
			while (!endDownload && (len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
				downloaded += len;
				// Reports at most once per 64 KB. With full 8 KB reads, every eighth read triggers
				// a report.
				if (downloaded - reported >= 64 * 1024) {
					reported = downloaded;
					listener.onDownloadSize(downloaded);
				}
			}
		} finally {
			if (out != null) {
				out.close();
			}
			in.close();
			conn.disconnect();
		}
		// A cancelled download deletes the partial file and returns the byte count without a final
		// report.
		if (endDownload) {
			saveFile.delete();
			return downloaded;
		}
		// The size is checked only when the length was known. A short or long body deletes the
		// file and throws.
		if (fileSize > 0 && downloaded != fileSize) {
			saveFile.delete();
			throw new Exception("download incomplete");
		}
		// This final report lets the listener see the full total even when the last bytes fell
		// below the 64 KB threshold.
		listener.onDownloadSize(downloaded);
		return downloaded;
	}
}
