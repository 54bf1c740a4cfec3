/*
 * Makes a blocking HTTP request and reports whether the server answered 200.
 */
package com.veldelor.utils;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 判断URL是否可用（阻塞，需在子线程调用）
 */
public class URLAvailability {

	/** URL返回200时为true */
	public static boolean isConnect(String url) {
		// Returns false without opening a connection.
		if (url == null || url.length() == 0) {
			return false;
		}
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			// Any other status, such as 404, gives false, and so does any exception, including a
			// connect or read timeout after 5000 ms.
			return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
