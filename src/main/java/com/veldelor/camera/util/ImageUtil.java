/*
 * Returns a new bitmap that is the source rotated by the given degrees, with filtering off. For 90
 * or 270 degrees, the width and height swap.
 */
package com.veldelor.camera.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * 图片旋转
 */
public class ImageUtil {

	public static Bitmap getRotateBitmap(Bitmap b, float rotateDegree) {
		Matrix matrix = new Matrix();
		matrix.postRotate(rotateDegree);
		return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, false);
	}
}
