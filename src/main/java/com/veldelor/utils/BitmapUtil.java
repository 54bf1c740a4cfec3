/*
 * Bitmap helpers that decode image files at a reduced size or lower colour depth, and compress a
 * bitmap to JPEG bytes.
 */
package com.veldelor.utils;

import java.io.ByteArrayOutputStream;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 图片工具
 */
public class BitmapUtil {

	/** 解码拍照/相册图片，按边长不超过1280缩小 */
	public static Bitmap imgToBitmap2(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int sample = 1;
		// Doubles the sample until the longer side fits. A 4000 px side gives 2000 and then 1000,
		// so the sample is 4. A failed bounds read leaves -1 and keeps the sample at 1.
		while (Math.max(opts.outWidth, opts.outHeight) / sample > 1280) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}

	/** 解码文件，失败返回null */
	public static Bitmap pathToBitmap(String path) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// RGB_565 uses two bytes per pixel and has no alpha channel.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		return BitmapFactory.decodeFile(path, opt);
	}

	/** 压缩为JPEG字节 */
	public static byte[] bitmap2Bytes(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Quality 90. Any transparency is lost, because JPEG has no alpha.
		bm.compress(Bitmap.CompressFormat.JPEG, 90, baos);
		return baos.toByteArray();
	}
}
