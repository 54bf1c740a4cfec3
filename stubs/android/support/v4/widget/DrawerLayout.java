// Stands in for support-v4's DrawerLayout (r7 lacks it): a drawer child, placed by layout_gravity,
// stays hidden until openDrawer(gravity) shows it; a touch outside it closes it.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {

	private View openDrawer;

	public DrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private int side(int gravity) {
		return Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
	}

	private boolean isDrawer(View child) {
		int gravity = ((FrameLayout.LayoutParams) child.getLayoutParams()).gravity;
		return gravity != -1 && (side(gravity) == Gravity.LEFT || side(gravity) == Gravity.RIGHT);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		for (int i = 0; i < getChildCount(); i++) {
			if (isDrawer(getChildAt(i))) {
				getChildAt(i).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Here a side with no drawer does nothing, whereas the support-library DrawerLayout throws
	 * IllegalArgumentException; the drawer also appears at once rather than sliding in.
	 */
	public void openDrawer(int gravity) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (isDrawer(child) && side(((FrameLayout.LayoutParams) child.getLayoutParams()).gravity) == side(gravity)) {
				child.setVisibility(View.VISIBLE);
				child.bringToFront();
				openDrawer = child;
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (openDrawer != null && ev.getActionMasked() == MotionEvent.ACTION_DOWN
				&& (ev.getX() < openDrawer.getLeft() || ev.getX() > openDrawer.getRight())) {
			openDrawer.setVisibility(View.GONE);
			openDrawer = null;
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}
}
