/*
 * Polygon tool built from line strokes. Static fields carry the first vertex, the last vertex and
 * the edge count across separate instances, so consecutive strokes chain into one shape. Outside
 * code can reset the chain through setCountLine, for example with 0.
 */
package com.veldelor.sketchpad.contral;

import com.veldelor.sketchpad.ISketchpadDraw;
import com.veldelor.sketchpad.LineCtl;
import com.veldelor.sketchpad.data.vertexDefine;

/**
 * 多边形：逐边绘制。每一笔是一条边，按下点靠近上一个顶点时从该顶点接着画，
 * 抬起点回到第一个顶点附近时闭合，下一笔开始新的多边形。
 */
public class PlygonCtl extends LineCtl implements ISketchpadDraw {
	/**
	 * Snap distance in canvas units on each axis, which gives a 40-by-40 box around a vertex.
	 */
	private static final float TOLERANCE = 20;
	private static vertexDefine startPoint = new vertexDefine();// 第一个顶点
	private static vertexDefine lastPoint = new vertexDefine();// 最后一个顶点
	private static int countLine = 0;// 已画的边数，0 表示下一笔开始新的多边形

	public PlygonCtl(int penSize, int penColor) {
		super(penSize, penColor);
	}

	public static void setCountLine(int countLine) {
		PlygonCtl.countLine = countLine;
	}

	private static boolean near(vertexDefine p, float x, float y) {
		return Math.abs(p.getX() - x) <= TOLERANCE && Math.abs(p.getY() - y) <= TOLERANCE;
	}

	public void touchDown(float x, float y) {
		// A stroke continues the chain only if an edge exists and the press lands within TOLERANCE
		// of the last vertex; the start is then snapped onto that vertex. For example, last vertex
		// (100,100) and a press at (110,95) start the stroke at (100,100).
		if (countLine > 0 && near(lastPoint, x, y)) {
			x = lastPoint.getX();
			y = lastPoint.getY();
		} else {
			countLine = 0;
			startPoint.setPoint(x, y);
		}
		super.touchDown(x, y);
	}

	public void touchUp(float x, float y) {
		// Closing needs at least two edges already, so the third stroke can close a triangle. The
		// end is snapped onto the first vertex, and the count resets.
		if (countLine >= 2 && near(startPoint, x, y)) {
			super.touchUp(startPoint.getX(), startPoint.getY());
			countLine = 0;
		} else {
			super.touchUp(x, y);
			lastPoint.setPoint(x, y);
			countLine++;
		}
	}
}
