package com.veldelor.zip;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 打包zip
 */
public class ZipControl {

	/**
	 * 把files（存在的）平铺压缩到zipPath，返回文件输出流（zip已写完，由调用方关闭）
	 */
	public static BufferedOutputStream writeByApacheZipOutputStream(String[] files,
			String zipPath, String comment) throws IOException {
		// zipPath is created or truncated before any entry is written.
		BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(zipPath));
		ZipOutputStream zos = new ZipOutputStream(out);
		try {
			zos.setComment(comment);
			byte[] buf = new byte[8192];
			for (String path : files) {
				File file = new File(path);
				if (!file.isFile()) {
					continue;// 未生成的文件跳过
				}
				// Entries are named by file name alone. Two paths ending in the same name make
				// putNextEntry throw a ZipException.
				zos.putNextEntry(new ZipEntry(file.getName()));
				FileInputStream in = new FileInputStream(file);
				try {
					int len;
					while ((len = in.read(buf)) != -1) {
						zos.write(buf, 0, len);
					}
				} finally {
					in.close();
				}
				zos.closeEntry();
			}
			// finish writes the central directory but leaves out open, which is why the caller
			// gets a stream to close.
			zos.finish();
		} catch (IOException e) {
			// On failure, both streams are closed before rethrowing, so the caller has nothing to
			// close.
			try {
				zos.close();
			} finally {
				out.close();
			}
			throw e;
		}
		return out;
	}
}
