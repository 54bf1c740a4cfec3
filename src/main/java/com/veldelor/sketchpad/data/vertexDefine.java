/*
 * Mutable 2D point with float coordinates, starting at (0,0). setPoint changes both coordinates
 * together.
 */
package com.veldelor.sketchpad.data;

/**
 *描述：点（x, y）
 */
public class vertexDefine {
	private float x = 0;
	private float y = 0;

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public void setPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
