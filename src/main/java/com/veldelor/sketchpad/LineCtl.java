/*
 * Straight-line tool that keeps RectuCtl's touch handling, start and end points, and paint, but
 * draws a single line between the two points.
 */
package com.veldelor.sketchpad;

import android.graphics.Canvas;

import com.veldelor.sketchpad.contral.RectuCtl;

/**
 * 直线：从按下点画到抬起点（contral 中没有直线类，由画板提供；按下、移动、抬起与矩形相同）
 */
public class LineCtl extends RectuCtl {

	public LineCtl(int penSize, int penColor) {
		super(penSize, penColor);
	}

	public void draw(Canvas canvas) {
		if (canvas != null) {
			canvas.drawLine(getStartx(), getStarty(), getEndx(), getEndy(), getmPaint());
		}
	}
}
