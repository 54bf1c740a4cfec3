/*
 * Fixed pen and eraser widths for small, middle and large sizes, held as constants only.
 */
package com.veldelor.sketchpad;

public class CommonDef {
	public static final int SMALL_PEN_WIDTH = 1;
	public static final int MIDDLE_PEN_WIDTH = 10;
	public static final int LARGE_PEN_WIDTH = 15;

	public static final int SMALL_ERASER_WIDTH = 5;
	public static final int MIDDLE_ERASER_WIDTH = 10;
	public static final int LARGE_ERASER_WIDTH = 20;
}
