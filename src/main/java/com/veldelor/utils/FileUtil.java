/*
 * File helpers built on readAll, which loads a whole file into memory in 4 KB chunks. The writers
 * append or overwrite and print errors instead of throwing. readFileStr passes IOException on to
 * its caller, while getByte returns null.
 */
package com.veldelor.utils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 文件读写工具
 */
public class FileUtil {

	/** 追加写入文本（UTF-8），path为null时忽略 */
	public static void writeFile(String path, String text) {
		if (path == null) {
			return;
		}
		try {
			// true opens the file in append mode, so repeated calls add to the existing text.
			FileOutputStream fos = new FileOutputStream(path, true);
			try {
				fos.write(text.getBytes("UTF-8"));
			} finally {
				fos.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 读取整个文件（UTF-8） */
	public static String readFileStr(String path) throws IOException {
		return new String(readAll(path), "UTF-8");
	}

	/** 读取整个文件，失败返回null */
	public static byte[] getByte(String path) {
		try {
			return readAll(path);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** 写入（覆盖）文件 */
	public static void byteToFile(String path, byte[] data) {
		try {
			// Opening without append truncates any existing file first.
			FileOutputStream fos = new FileOutputStream(path);
			try {
				fos.write(data);
			} finally {
				fos.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static byte[] readAll(String path) throws IOException {
		FileInputStream in = new FileInputStream(path);
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				bos.write(buf, 0, len);
			}
			return bos.toByteArray();
		} finally {
			in.close();
		}
	}
}
