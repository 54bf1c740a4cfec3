/*
 * Decodes an image file with a coarse sample size, then stretches it to exactly w by h without
 * keeping the aspect ratio.
 */
package com.veldelor.uri;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 图片缩放工具
 */
public class ExpressionUtil {

	/**
	 * 按采样率解码图片并缩放为w*h
	 */
	public static Bitmap convertToBitmap(String path, int w, int h) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// 设置为ture只获取图片大小
		opts.inJustDecodeBounds = true;
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		BitmapFactory.decodeFile(path, opts);
		int width = opts.outWidth;
		int height = opts.outHeight;
		float scaleWidth = 0.f, scaleHeight = 0.f;
		// Images that already fit within w by h keep scale 0, which the decoder treats as a sample
		// size of 1.
		if (width > w || height > h) {
			// 缩放
			scaleWidth = ((float) width) / w;
			scaleHeight = ((float) height) / h;
		}
		opts.inJustDecodeBounds = false;
		// The ratio is truncated. For example, 1000x800 into 300x300 gives 3.33 and 2.67, so the
		// sample size is 3.
		opts.inSampleSize = (int) Math.max(scaleWidth, scaleHeight);
		Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
		if (bitmap == null) {
			return null;// 文件不存在或无法解码
		}
		return Bitmap.createScaledBitmap(bitmap, w, h, true);
	}
}
