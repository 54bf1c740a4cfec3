package com.veldelor.sketchpad;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * 直线：从按下点画到抬起点（contral 中没有直线类，由画板提供）
 */
public class LineCtl implements ISketchpadDraw {
	protected Paint mPaint = new Paint();
	private boolean m_hasDrawn = false;
	protected float startx = 0;
	protected float starty = 0;
	protected float endx = 0;
	protected float endy = 0;

	public LineCtl(int penSize, int penColor) {
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setColor(penColor);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(penSize);
	}

	public void draw(Canvas canvas) {
		if (canvas != null) {
			canvas.drawLine(startx, starty, endx, endy, mPaint);
		}
	}

	public void touchDown(float x, float y) {
		startx = x;
		starty = y;
		endx = x;
		endy = y;
	}

	public void touchMove(float x, float y) {
		endx = x;
		endy = y;
		m_hasDrawn = true;
	}

	public void touchUp(float x, float y) {
		endx = x;
		endy = y;
	}

	public Paint getmPaint() {
		return mPaint;
	}

	public void cleanAll() {
	}

	public boolean hasDraw() {
		return m_hasDrawn;
	}

	public float getStartx() {
		return startx;
	}

	public void setStartx(float startx) {
		this.startx = startx;
	}

	public float getStarty() {
		return starty;
	}

	public void setStarty(float starty) {
		this.starty = starty;
	}

	public float getEndx() {
		return endx;
	}

	public void setEndx(float endx) {
		this.endx = endx;
	}

	public float getEndy() {
		return endy;
	}

	public void setEndy(float endy) {
		this.endy = endy;
	}
}
