package com.veldelor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * 查看大图：两指缩放，单指拖动
 */
public class TouchImageView extends ImageView {

	/**
	 * Gesture state: DRAG after one finger goes down, ZOOM once a second finger lands far enough
	 * away, and NONE as soon as any finger lifts.
	 */
	private static final int NONE = 0, DRAG = 1, ZOOM = 2;

	private Bitmap bitmap;
	private Matrix matrix = new Matrix();
	private Matrix savedMatrix = new Matrix();
	private int mode = NONE;
	private PointF start = new PointF();
	private PointF mid = new PointF();
	private float oldDist;

	public TouchImageView(Context context, Bitmap bitmap) {
		super(context);
		this.bitmap = bitmap;
		setImageBitmap(bitmap);
		setScaleType(ScaleType.MATRIX);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// A new view size discards any pan or zoom. The whole bitmap is fitted again, centred,
		// with its aspect ratio kept.
		super.onSizeChanged(w, h, oldw, oldh);
		// 初始居中适应屏幕
		matrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), new RectF(0, 0, w, h), Matrix.ScaleToFit.CENTER);
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Each move rebuilds the matrix from savedMatrix plus the total offset since the
			// gesture began, so small steps never accumulate drift.
			savedMatrix.set(matrix);
			start.set(event.getX(), event.getY());
			mode = DRAG;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);
			// Below 10 px the ratio spacing/oldDist would jump wildly, and it has no value at 0.
			// The gesture therefore stays a drag.
			if (oldDist > 10f) {
				savedMatrix.set(matrix);
				mid.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
				mode = ZOOM;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				matrix.set(savedMatrix);
				matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
			} else if (mode == ZOOM) {
				float scale = spacing(event) / oldDist;
				matrix.set(savedMatrix);
				matrix.postScale(scale, scale, mid.x, mid.y);
			}
			setImageMatrix(matrix);
			break;
		case MotionEvent.ACTION_UP:
		// Lifting either of two fingers ends the gesture. The finger still down moves nothing
		// until the next ACTION_DOWN.
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_CANCEL:
			mode = NONE;
			break;
		}
		// Consuming every event, DOWN included, is what makes the later MOVE and POINTER events
		// arrive here.
		return true;
	}

	/** 两指间距离 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
}
