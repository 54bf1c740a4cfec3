package com.veldelor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageButton;

/**
 * 带字的图片按钮：在图片上写出它的 contentDescription（返回、更多……），只有图片的按钮也看得出做什么
 */
public class WordImageButton extends ImageButton {

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public WordImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.rgb(0x21, 0x21, 0x21));
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// With no contentDescription, only the image is drawn.
		if (getContentDescription() != null) {
			// Putting the baseline at (h - ascent - descent) / 2 centres the text vertically,
			// since ascent is negative. For example, h=48, ascent=-11 and descent=3 give 28.
			canvas.drawText(getContentDescription().toString(), getWidth() / 2f,
					(getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
		}
	}
}
