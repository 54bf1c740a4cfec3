/*
 * Performs blocking HTTP GET or form POST requests and returns the body as UTF-8 text, or "{}" on
 * any failure. doGet and doPost both go through request, which writes a body only when one is
 * given. Because failures look like an empty JSON object, a caller that expects a JSON array gets
 * a parse error instead. Calls block on the network, so they belong off the main thread.
 */
package com.veldelor.common;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * HTTP GET/POST请求，返回响应内容，失败时返回"{}"
 */
public class CommanHttpPostOrGet {

	private static final String FAIL = "{}";

	public static String doGet(String url) {
		return request(url, null);
	}

	/**
	 * 以表单(UTF-8)方式提交参数
	 */
	public static String doPost(String url, List<NameValuePair> params) {
		StringBuilder body = new StringBuilder();
		try {
			for (NameValuePair pair : params) {
				// Pairs are joined with '&', for example name="a b", id="1" gives "name=a+b&id=1".
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=');
				// A null value still sends its key with an empty value, as in "k=".
				if (pair.getValue() != null) {
					body.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return FAIL;
		}
		return request(url, body.toString());
	}

	/** post为null时发GET请求 */
	private static String request(String url, String post) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// The limits are 10 s to connect and 30 s between reads; a timeout throws and returns
			// "{}".
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			if (post != null) {
				byte[] data = post.getBytes("UTF-8");
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				// A fixed length lets the body stream without buffering and sets the
				// Content-Length header.
				conn.setFixedLengthStreamingMode(data.length);
				OutputStream out = conn.getOutputStream();
				out.write(data);
				out.close();
			}
			// Any status other than 200 counts as a failure, including other 2xx codes.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return FAIL;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			// The body is read in 4 KB chunks until the end of the stream.
			while ((len = in.read(buf)) != -1) {
				bos.write(buf, 0, len);
			}
			in.close();
			return bos.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return FAIL;
		} finally {
			if (conn != null) {
				// disconnect runs on every path, including the early returns.
				conn.disconnect();
			}
		}
	}
}
