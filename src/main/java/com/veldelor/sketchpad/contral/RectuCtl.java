/*
 * Records a rectangle dragged out by one touch gesture and draws it as an outline. touchDown pins
 * both corners to the press point. touchMove and touchUp move only the end corner. draw then
 * strokes the rectangle between the two corners with the paint set up in the constructor, so
 * touchDown must run before the moves for the rectangle to start where the finger landed.
 */
package com.veldelor.sketchpad.contral;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import com.veldelor.sketchpad.ISketchpadDraw;

/**
 *描述：矩形类
 */
public class RectuCtl implements ISketchpadDraw{
    private Paint mPaint;
    /**
     * Set true only by touchMove, so a tap with no drag leaves hasDraw false.
     */
    private boolean m_hasDrawn = false;
    private float  startx=0;//手指的初始x坐标
    private float  starty=0;//手指的初始y坐标
    private float  endx=0;//手指的结束x坐标
    private float  endy=0;//手指的结束y坐标

    /**
     * 画矩形构造方法
     * @param PenSize 画笔大小
     * @param PenColor 画笔颜色
     * */
    public RectuCtl(int PenSize,int PenColor) {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);//设置抗锯齿
        mPaint.setDither(true);// 设定是否使用图像抖动处理，会使绘制出来的图片颜色更加平滑和饱满，图像更加清晰
        mPaint.setColor(PenColor);// 设置颜色
        mPaint.setStyle(Paint.Style.STROKE);// 设置空心
        mPaint.setStrokeJoin(Paint.Join.ROUND);// 设置图形相交处的风格
        mPaint.setStrokeCap(Paint.Cap.ROUND);// 当画笔样式为STROKE或FILL_OR_STROKE时，设置笔刷的图形样式
        mPaint.setStrokeWidth(PenSize);// 设置画笔宽度
    }

    public Paint getmPaint(){
        return mPaint;
    }
    /**
     * 画矩形
     * */
    public void draw(Canvas canvas){
        if(null != canvas){
            // Corners are reordered so drawRect always gets left <= right and top <= bottom; e.g.
            // start (50,80) and end (10,20) take this branch and draw (10,20,50,80), while start
            // (10,80) and end (50,20) fall to the next branch and draw (10,20,50,80) too.
            if(startx > endx && starty>endy){
            canvas.drawRect(endx, endy, startx, starty, mPaint);
            }else if(starty > endy){
                canvas.drawRect(startx, endy, endx, starty, mPaint);
            }else if(startx > endx){
                canvas.drawRect(endx, starty, startx, endy, mPaint);
            }else {
                canvas.drawRect(startx, starty, endx, endy, mPaint);
                System.out.println("---------------else----------------");
            }
            Log.i("sada022", "Line实例");
        }
    }

    /**
     * 是否被绘制过
     * @return bool
     * */
    public boolean hasDraw(){
        return m_hasDrawn;
    }
    public void cleanAll() {
    }

    /**
     *手指按下屏幕执行的方法
     * @param x,y 按下屏幕的坐标
     */
    public void touchDown(float x,float y) {
        // All four coordinates start at the press point, so a draw before any move yields a
        // zero-size rectangle rather than one reaching back to the previous gesture.
        startx=x;
        starty=y;
        endx=x;
        endy=y;
    }

    /**
     * 手指屏幕上滑动执行的方法
     * @param x,y 滑动的坐标
     */
    public void touchMove(float x,float y){
        endx=x;
        endy=y;
        m_hasDrawn = true;
    }

    /**
     *手指离开屏幕时执行的方法
     * @param x,y 离开屏幕的坐标
     */
    public void touchUp(float x,float y){
        // Unlike touchMove, this leaves m_hasDrawn unchanged.
        endx=x;
        endy=y;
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
