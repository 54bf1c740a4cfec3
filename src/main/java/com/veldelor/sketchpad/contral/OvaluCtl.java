/*
 * Draws a stroked oval inside the rectangle spanned by a start point and an end point. touchDown
 * puts both points at the touch, and touchMove and touchUp move only the end point. draw orders
 * the two points so that left ≤ right and top ≤ bottom, then strokes the oval. The point fields
 * and rectf are shared state, and each setter updates both together.
 */
package com.veldelor.sketchpad.contral;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;

import com.veldelor.sketchpad.ISketchpadDraw;

/**
 * 椭圆
 */
public class OvaluCtl implements ISketchpadDraw 
{
	private Paint mPaint = new Paint();
	private boolean m_hasDrawn = false;
	
	public OvaluCtl(int penSize,int penColor)
	{
		// The paint strokes only the outline, with the given width and color and with round joins
		// and caps.
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setColor(penColor);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(penSize);		
	}
	
	@Override
	public Paint getmPaint() 
	{
		return mPaint;
	}

	@Override
	public void cleanAll() 
	{
	}
	//起点
	private  float startx = 0;
	private  float starty = 0;
	//终点
	private  float endx = 0;
	private  float endy = 0;
	
	private RectF rectf = new RectF();
	@Override
	public void draw(Canvas canvas) 
	{
		float left;
		 float right;
		 float up;
		 float down;
		 if(canvas != null)
		{
			 // 按起点与终点的相对位置规整矩形
			  if(startx > endx  && starty > endy)
			  {
				  left = endx;
				  up = endy;
				  right = startx;
				  down = starty;
				  rectf.left = left; 
			      rectf.top = up; 
			      rectf.right = right; 
			      rectf.bottom = down; 
			      canvas.drawOval(rectf, mPaint); 
			  }
			  else if(starty > endy)
			  {
			     left = startx;
				 up = endy;
				 right = endx;
			     down = starty;
				 rectf.left = left; 
			     rectf.top = up; 
			     rectf.right = right; 
			     rectf.bottom = down; 
			     canvas.drawOval(rectf, mPaint); 
			  }
			  else if(startx > endx)
			  {
				  left = endx;
				  up = starty;
				  right = startx;
				  down = endy;
				  rectf.left = left; 
				  rectf.top = up; 
				  rectf.right = right; 
				  rectf.bottom = down; 
				  canvas.drawOval(rectf, mPaint); 
			  }
			  else
			  {
				  left = startx;
				  up = starty;
				  right = endx;
				  down = endy;
				  rectf.left = left; 
				  rectf.top = up; 
				  rectf.right = right; 
				  rectf.bottom = down; 
				  canvas.drawOval(rectf, mPaint); 
			  }
			 Log.i("sada022","Oval实例！");
		 }		 
	}

	@Override
	public boolean hasDraw() 
	{
		return m_hasDrawn;
	}

	@Override
	public void touchDown(float x, float y)
	{
		// Start and end begin at the same point, so the rectangle is empty until the first move.
		rectf.left = x;
		rectf.top = y;
		rectf.right = x;
		rectf.bottom = y;
		startx = x;
		starty = y;
		endx = x;
		endy = y;
	}

	@Override
	public void touchMove(float x, float y) 
	{
		rectf.right = x;
		rectf.bottom = y;
		endx = x;
		endy = y;
		// Only a move sets the drawn flag, so touchDown followed straight by touchUp leaves it
		// unchanged.
		m_hasDrawn = true;
	}

	@Override
	public void touchUp(float x, float y) 
	{
		rectf.right = x;
		rectf.bottom = y;
		endx = x;
		endy = y;
	}

	@Override
	public float getStartx() 
	{
		return startx;
	}

	@Override
	public void setStartx(float startx)
	{
		// The matching rectf edge is written too, but draw rebuilds rectf from the four fields.
		rectf.left = startx;
		this.startx = startx;
	}

	@Override
	public float getStarty() 
	{
		return starty;
	}

	@Override
	public void setStarty(float starty) 
	{
		rectf.top = starty;
		this.starty = starty;
	}

	@Override
	public float getEndx() 
	{
		return endx;
	}

	@Override
	public void setEndx(float endx) 
	{
		rectf.right = endx;
		this.endx = endx;
	}

	@Override
	public float getEndy() 
	{
		return endy;
	}

	@Override
	public void setEndy(float endy)
	{
		rectf.bottom = endy;
		this.endy = endy;
	}
	
}
