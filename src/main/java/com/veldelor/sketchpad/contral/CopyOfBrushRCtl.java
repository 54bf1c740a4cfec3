/*
 * Draws a broad stroke as five paths sharing one paint, with strands offset toward the upper left
 * and lower right of the centre line. Call touchDown, then touchMove per event, then touchUp. Each
 * down begins another contour, so strokes build up in the same paths until cleanAll resets them.
 */
package com.veldelor.sketchpad.contral;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.veldelor.sketchpad.ISketchpadDraw;

public class CopyOfBrushRCtl implements ISketchpadDraw
{
	private Path  m_path = new Path();
	private Path  m_path2 = new Path();
	private Path  m_path3 = new Path();
	private Path  m_path4 = new Path();
	private Path  m_path5 = new Path();
	private Paint m_paint= new Paint();	
	private boolean m_hasDrawn = false;
	public CopyOfBrushRCtl(int penSize,int penColor)
	{
		m_paint.setAntiAlias(true);
		m_paint.setDither(true);
		m_paint.setColor(penColor);
		m_paint.setStyle(Paint.Style.STROKE);
		m_paint.setStrokeJoin(Paint.Join.ROUND);
		m_paint.setStrokeCap(Paint.Cap.ROUND);
		m_paint.setStrokeWidth(penSize);
		
	}
	/**
	 * 清除路径
	 */
	public void cleanAll() 
	{
        m_path.reset(); 
        m_path2.reset();
        m_path3.reset();
        m_path4.reset();
        m_path5.reset();
	}
	/**
	 * 绘制这个Path
	 */
	public void draw(Canvas canvas) 
	{
		if(canvas != null)
		{
			canvas.drawPath(m_path, m_paint);  
			canvas.drawPath(m_path2, m_paint);  
			canvas.drawPath(m_path3, m_paint);  
			canvas.drawPath(m_path4, m_paint);  
			canvas.drawPath(m_path5, m_paint);  
		}
	}	
	/**
	 * 是否有图案被绘制
	 */
	public boolean hasDraw() 
	{
		return m_hasDrawn;
	}
	/**
	 * 笔尖 绘制起点
	 */
	public void touchDown(float x, float y) 
	{
		// moveTo starts the contour, and the zero-length lineTo puts a first segment at the touch
		// point in every path.
		m_path.moveTo(x, y);
		m_path.lineTo(x,  y);
		m_path2.moveTo(x, y);
		m_path2.lineTo(x,  y);
		m_path3.moveTo(x, y);
		m_path3.lineTo(x,  y);
		m_path4.moveTo(x, y);
		m_path4.lineTo(x,  y);
		m_path5.moveTo(x, y);
		m_path5.lineTo(x,  y);
		mX = x;
		mY = y;
	}
	private static final float TOUCH_TOLERANCE = 4;
	
	private  float mX = 0;
	private  float mY = 0;
	public void touchMove(float x, float y) 
	{
		// Distance from the last accepted point; if both axes are under 4, the event is dropped
		// entirely.
		float dx = Math.abs(x - mX);
		float dy = Math.abs(y - mY);
		if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) 
		{
            // Centre line only: from old point (2,2) to (12,8) it curves to (7,5) with (2,2) as
            // control, then lines to (12,8).
            m_path.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
            // Set on the first accepted move and read by hasDraw.
            m_hasDrawn = true;
            mX = x;
            mY = y;
            m_path.lineTo(x,  y);
            // Strands take the new point shifted by (-1,-1), (-2,-2), (+1,+1) and (+2,+2).
            m_path2.lineTo(x - 1,  y - 1);
            m_path3.lineTo(x - 2,  y - 2);
            m_path4.lineTo(x + 1,  y + 1);
            m_path5.lineTo(x + 2,  y + 2);
        }
	}
	
	public void touchUp(float x, float y) 
	{
		m_path.lineTo(mX,  mY);
		mX = x;
		mY = y;
	}
	@Override
	public Paint getmPaint() {
		return null;
	}
	@Override
	public float getStartx() {
		return 0;
	}
	@Override
	public void setStartx(float startx) {
		
	}
	@Override
	public float getStarty() {
		return 0;
	}
	@Override
	public void setStarty(float starty) {
		
	}
	@Override
	public float getEndx() {
		return 0;
	}
	@Override
	public void setEndx(float endx) {
		
	}
	@Override
	public float getEndy() {
		return 0;
	}
	@Override
	public void setEndy(float endy) {
		
	}
}
