/*
 * Draws a single smoothed pen line and records the bounding box of each stroke. touchDown starts a
 * contour and seeds the extremes, touchMove widens them on every event but extends the path only
 * past a 4-pixel jump, and touchUp stores the box as start and end corners. Earlier strokes stay
 * in the path until cleanAll.
 */
package com.veldelor.sketchpad.contral;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.veldelor.sketchpad.ISketchpadDraw;

/**
 * 绘制笔 笔状
 * 实现 ISketchpadDraw
 */
public class PenuCtl implements ISketchpadDraw
{
	private Path  m_path = new Path();

	private Paint m_paint= new Paint();	
	/**
	 * Goes true at the first accepted move and is returned by hasDraw.
	 */
	private boolean m_hasDrawn = false;

	
	public PenuCtl(int penSize,int penColor)
	{
		m_paint.setAntiAlias(true);
		m_paint.setDither(true);
		m_paint.setColor(penColor);
		m_paint.setStyle(Paint.Style.STROKE);
		m_paint.setStrokeJoin(Paint.Join.ROUND);
		m_paint.setStrokeCap(Paint.Cap.ROUND);
		m_paint.setStrokeWidth(penSize);
		
	}
	
	@Override
	public Paint getmPaint()
	{
		return m_paint;
	}
	
	/**
	 * 清除路径
	 */
	public void cleanAll() 
	{
        m_path.reset(); 
	}
	/**
	 * 绘制这个Path
	 */
	public void draw(Canvas canvas) 
	{
		if(canvas != null)
		{
			canvas.drawPath(m_path, m_paint);  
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
		m_path.moveTo(x, y);
		m_path.lineTo(x,  y);
		mX = x;
		mY = y;
		miniX = x;
		miniY = y;
		maxX = x;
		maxY = y;
		startx = x;
		starty = y;
		endx = x;
		endy = y;
	}
	private static final float TOUCH_TOLERANCE = 4;
	
	/**
	 * Last accepted point; small moves are measured from here and so accumulate.
	 */
	private  float mX = 0;
	private  float mY = 0;
	
	
	private  float startx = 0;
	private  float starty = 0;
	private  float endx = 0;
	private  float endy = 0;
	private float maxX = 0;
	private float miniX = 0;
	private float maxY = 0;
	private float miniY = 0;
	
	
	public void touchMove(float x, float y) 
	{
		float dx = Math.abs(x - mX);
		float dy = Math.abs(y - mY);
		// Extremes update even when the move is below the threshold, so the box may include points
		// the path skipped.
		if(x > maxX)
		{
			maxX = x;
		}
		else if(x < miniX)
		{
			miniX = x;
		}
		if(y > maxY)
		{
			maxY = y;
		}
		else if(y < miniY)
		{
			miniY = y;
		}
		if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) 
		{
            // A quadratic to the midpoint with the old point as control, then a straight finish;
            // (0,0) to (8,4) curves to (4,2).
            m_path.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
            m_hasDrawn = true;
            mX = x;
            mY = y;
            endx = x;
            endy = y;
            m_path.lineTo(x,  y);
        }
		
	}
	
	public void touchUp(float x, float y) 
	{
		m_path.lineTo(mX,  mY);
		mX = x;
		mY = y;
		endx = x;
		endy = y;
		if(x > maxX)
		{
			maxX = x;
		}
		else if(x < miniX)
		{
			miniX = x;
		}
		if(y > maxY)
		{
			maxY = y;
		}
		else if(y < miniY)
		{
			miniY = y;
		}
		// Overrides the release point just put in endx/endy with the box corners, e.g. (15,40) and
		// (90,120).
		startx = miniX;
		starty = miniY;
		endx = maxX;
		endy = maxY;
		System.out.println("---------miniX--------------->" +miniX);
		System.out.println("-----------miniY------------->" +miniY);
		System.out.println("-----------maxX------------->" + maxX);
		System.out.println("-----------maxY------------->" +maxY);
	}
	@Override
	public float getStartx() {
		// Raises values under 10 by 10, so 3 reads as 13; from 10 up, the stored value is
		// returned.
		if(startx < 10)
		{
			return startx + 10;
		}
		return startx;
	}

	@Override
	public void setStartx(float startx) {
		this.startx = startx;
	}

	@Override
	public float getStarty() {
		if(starty < 10)
		{
			return starty + 10;
		}
		return starty;
	}

	@Override
	public void setStarty(float starty) {
		this.starty = starty;
	}

	@Override
	public float getEndx() {
		if(endx < 10)
		{
			return endx + 10;
		}
		return endx;
	}

	@Override
	public void setEndx(float endx) {
		this.endx = endx;
	}

	@Override
	public float getEndy() {
		if(endy < 10)
		{
			return endy + 10;
		}
		return endy;
	}

	@Override
	public void setEndy(float endy) {
		this.endy = endy;
	}
	
}
