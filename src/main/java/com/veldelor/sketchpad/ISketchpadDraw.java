/*
 * Contract for an item drawn onto a Canvas, with getters and setters for its start and end points
 * and a Paint accessor for its style.
 */
package com.veldelor.sketchpad;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * 作画接口
 */
public interface ISketchpadDraw {
	
	/**
	 * 画图
	 * @param mbackground
	 */
	public void draw(Canvas mbackground);
	
	
	public void setStartx(float startx);
	
	
	public void setStarty(float starty);
	
	
	public void setEndx(float endx);

	
	public void setEndy(float endy);
	
	
	public float getStartx();
	
	
	public float getStarty();
	
	
	public float getEndx();

	
	public float getEndy();


	/**
	 * The three touch methods receive pointer x and y positions, from press through drag to
	 * release.
	 */
	public void touchDown(float x, float y);
	
	
	public void touchMove(float x, float y);
	
	
	public void touchUp(float x, float y);
	
	/**
	 * 获取画笔
	 */
	public Paint getmPaint();
	
	/**
	 * 清除所有内容
	 */
	public void cleanAll();
	
	
	/**
	 * 判断此对象是否含有绘制信息
	 */
	public boolean hasDraw();
}
