/*
 * Static converters between numbers and byte arrays. The long is written big-endian, and the ints
 * are read little-endian.
 */
package com.veldelor.common;

/**
 * 数据类型与字节数组的转换
 */
public class DataTypeChangeHelper {

	/**
	 * long转8字节数组，高位在前（调用方倒序写入）
	 */
	public static byte[] longToByteArray(long v) {
		byte[] b = new byte[8];
		for (int i = 0; i < 8; i++) {
			// For example, 0x0102 becomes {0,0,0,0,0,0,1,2}.
			b[i] = (byte) (v >>> (56 - i * 8));
		}
		return b;
	}

	/**
	 * 从offset起读4字节，低位在前
	 */
	public static int bytesToInt(byte[] src, int offset) {
		// Masking each byte with 0xFF stops sign extension, so bytes FF 00 00 00 read as 255
		// rather than -1.
		return (src[offset] & 0xFF)
				| ((src[offset + 1] & 0xFF) << 8)
				| ((src[offset + 2] & 0xFF) << 16)
				| ((src[offset + 3] & 0xFF) << 24);
	}

	/**
	 * 读2字节，低位在前
	 */
	public static int byte2int(byte[] b) {
		return (b[0] & 0xFF) | ((b[1] & 0xFF) << 8);
	}
}
