package com.veldelor.utils;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 判断URL是否可用（阻塞，需在子线程调用）
 */
public class URLAvailability {

	/** URL返回200时为true，失败重试一次 */
	public static boolean isConnect(String url) {
		if (url == null || url.length() == 0) {
			return false;
		}
		for (int i = 0; i < 2; i++) {
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(5000);
				conn.setReadTimeout(5000);
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
		return false;
	}
}
