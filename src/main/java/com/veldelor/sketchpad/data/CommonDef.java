/*
 * Defines constant widths for small, middle and large pen and eraser strokes; pen and eraser
 * differ only at the large size.
 */
package com.veldelor.sketchpad.data;

public class CommonDef {
    //一些常数
    public static final int LARGE_PEN_WIDTH = 15;//大笔触画笔宽度
    public static final int MIDDLE_PEN_WIDTH = 10;//中笔触画笔宽度
    public static final int SMALL_PEN_WIDTH = 5;//小笔触画笔宽度

    public static final int LARGE_ERASER_WIDTH = 20;//大擦除橡皮宽度
    public static final int MIDDLE_ERASER_WIDTH = 10;//中擦除橡皮宽度
    public static final int SMALL_ERASER_WIDTH = 5;//小擦除橡皮宽度
}
