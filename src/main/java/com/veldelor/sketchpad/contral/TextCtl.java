/*
 * Draws a block of styled text on a canvas, starting at the point where a touch gesture began. The
 * constructor sets the colour, size and style flags on one TextPaint. touchDown, touchMove and
 * touchUp record the gesture's start and end points. draw then wraps the text to a width taken
 * from the drag's horizontal distance and paints it with its top-left corner at the start point.
 */
package com.veldelor.sketchpad.contral;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.veldelor.sketchpad.ISketchpadDraw;

/**
 *描述：文字类
 */
public class TextCtl implements ISketchpadDraw{
    TextPaint textPaint;
    private String text;
    private boolean m_hasDrawn = false;
    private float startx = 0;//手指的初始x坐标
    private float starty = 0;//手指的初始y坐标
    private float endx = 0;//手指的结束x坐标
    private float endy = 0;//手指的结束y坐标

    /**
     * 绘制普通文字
     *
     * @param penHeigh 画笔大小
     * @param penColor 画笔颜色
     * @param text     绘制文字
     * @param zitiSize 字体大小
     * @param cuti     是否粗体
     * @param xieti    是否斜体
     * @param xiehx    是否下划线
     * @param shanchux 是否删除线
     */
    public TextCtl(int penHeigh, int penColor, String text, int zitiSize, int cuti, int xieti, int xiehx, int shanchux) {
        this.textPaint = new TextPaint();
        this.textPaint.setAntiAlias(true);//设置抗锯齿
        this.textPaint.setDither(true);// 设定是否使用图像抖动处理，会使绘制出来的图片颜色更加平滑和饱满，图像更加清晰
        this.textPaint.setColor(penColor);// 设置颜色
        this.textPaint.setTextSize(zitiSize);// 设置字号
        // Each style flag is switched on only when its argument equals exactly 1; any other value
        // leaves the TextPaint default.
        if (cuti == 1) {
            this.textPaint.setFakeBoldText(true);//设置粗体
        }
        if (xiehx == 1) {
            this.textPaint.setUnderlineText(true);//设置下划线
        }
        if (shanchux == 1) {
            this.textPaint.setStrikeThruText(true);//设置删除线
        }
        if (xieti == 1) {
            Typeface font = Typeface.create(Typeface.DEFAULT, Typeface.ITALIC);//创建字体
            this.textPaint.setTypeface(font);//设置斜体
        }

        this.text = text;
    }

    public Paint getmPaint() {
        return textPaint;
    }

    /**
     * 绘制文字
     */
    public void draw(Canvas canvas) {

        if (null != canvas) {
            // The wrap width is the horizontal drag distance plus 30 pixels, so a tap with no
            // movement still gets a 30-pixel column; for example startx 100 and endx 40 give a
            // width of 90. The layout is rebuilt on every draw, so it follows the latest end
            // point.
            StaticLayout layout = new StaticLayout(text, textPaint, (int) Math.abs(endx - startx) + 30, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
            // save and restore bracket the translate, so the shift to the start point does not
            // carry over to anything drawn on the canvas afterwards.
            canvas.save();
            canvas.translate(startx, starty);
            layout.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * 是否被绘制过
     *
     * @return bool
     */
    public boolean hasDraw() {
        return m_hasDrawn;
    }

    public void cleanAll() {
    }

    /**
     * 手指按下屏幕执行的方法
     *
     * @param x, y 按下屏幕的坐标
     */
    public void touchDown(float x, float y) {
        // All four coordinates are reset, so the previous gesture's end point cannot affect the
        // wrap width.
        startx = x;
        starty = y;
        endx = x;
        endy = y;
    }

    /**
     * 手指屏幕上滑动执行的方法
     *
     * @param x, y 滑动的坐标
     */
    public void touchMove(float x, float y) {
        endx = x;
        endy = y;
        // Only a move marks the text as drawn; a down followed directly by an up leaves hasDraw
        // false.
        m_hasDrawn = true;
    }

    /**
     * 手指离开屏幕时执行的方法
     *
     * @param x, y 离开屏幕的坐标
     */
    public void touchUp(float x, float y) {
        endx = x;
        endy = y;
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
