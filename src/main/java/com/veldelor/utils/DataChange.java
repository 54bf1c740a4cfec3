/*
 * Converts 16-bit samples into little-endian bytes, two per sample.
 */
package com.veldelor.utils;

/**
 * 音频数据转换
 */
public class DataChange {

	/** short数组转字节数组，低位在前（PCM 16bit） */
	public static byte[] shortsToBytes(short[] data) {
		byte[] bytes = new byte[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			// For example, 0x1234 gives 0x34 then 0x12, and -1 gives 0xFF, 0xFF.
			bytes[i * 2] = (byte) data[i];
			bytes[i * 2 + 1] = (byte) (data[i] >> 8);
		}
		return bytes;
	}
}
