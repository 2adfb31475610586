package com.km.funnycaricaturemaker;

import android.view.MotionEvent;

/**
 * Turns touches into moves of an Image: one finger drags it, two fingers also scale and rotate
 * it. The listener finds the Image under the finger and applies the new position.
 */
public class CustomTouch {

	/**
	 * While true, the controller leaves every touch alone.
	 */
	public static boolean notRequired = false;

	/** Fingers closer than this along an axis can't measure a separate scale on it. */
	private static final float MIN_AXIS_SPAN = 30;

	private final CommonListener listener;
	private final PointInfo currPoint = new PointInfo();
	private final Image.PositionAndScale startPosAndScale = new Image.PositionAndScale();
	private final Image.PositionAndScale newPosAndScale = new Image.PositionAndScale();
	private Image selected;
	/** Touch state when the gesture, or its current number of fingers, began. */
	private int startNumPoints;
	private float startX, startY, startSpan, startSpanX, startSpanY, startAngle;

	public CustomTouch(CommonListener listener) {
		this.listener = listener;
	}

	/**
	 * Returns true when the event moved, or selected, an Image.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		if (notRequired) {
			return false;
		}
		currPoint.set(event);
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			selected = listener.getDraggableObjectAtPoint(currPoint);
			listener.selectObject(selected, currPoint);
			anchor();
			return selected != null;
		}
		if (selected == null) {
			return false;
		}
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			selected = null;
			listener.selectObject(null, currPoint);
		} else if (action == MotionEvent.ACTION_MOVE) {
			if (currPoint.getNumTouchPoints() != startNumPoints) {
				anchor();
			} else {
				move();
			}
		}
		return true;
	}

	private void anchor() {
		if (selected == null) {
			return;
		}
		listener.getPositionAndScale(selected, startPosAndScale);
		startNumPoints = currPoint.getNumTouchPoints();
		startX = currPoint.getX();
		startY = currPoint.getY();
		startSpan = currPoint.getSpan();
		startSpanX = currPoint.getSpanX();
		startSpanY = currPoint.getSpanY();
		startAngle = currPoint.getAngle();
	}

	private void move() {
		Image.PositionAndScale start = startPosAndScale;
		float factor = 1;
		float factorX = 1;
		float factorY = 1;
		float angle = start.angle;
		if (startNumPoints > 1 && startSpan > 0) {
			factor = currPoint.getSpan() / startSpan;
			angle += currPoint.getAngle() - startAngle;
			if (!start.updateScaleXY) {
				factorX = factorY = factor;
			} else {
				// Separate x/y scale: each axis follows the fingers' spread along it.
				if (startSpanX >= MIN_AXIS_SPAN) {
					factorX = currPoint.getSpanX() / startSpanX;
				}
				if (startSpanY >= MIN_AXIS_SPAN) {
					factorY = currPoint.getSpanY() / startSpanY;
				}
			}
		}
		newPosAndScale.set(start.xOff + currPoint.getX() - startX,
				start.yOff + currPoint.getY() - startY, start.updateScale,
				start.scale * factor, start.updateScaleXY, start.scaleX * factorX,
				start.scaleY * factorY, start.updateAngle, angle);
		listener.setPositionAndScale(selected, newPosAndScale, currPoint);
	}

	/**
	 * The fingers of one touch event. getX and getY give their mid-point.
	 */
	public static class PointInfo {

		private static final int MAX_TOUCH_POINTS = 10;
		private final float[] xs = new float[MAX_TOUCH_POINTS];
		private final float[] ys = new float[MAX_TOUCH_POINTS];
		private final float[] pressures = new float[MAX_TOUCH_POINTS];
		private int numPoints;
		private boolean isDown;

		void set(MotionEvent event) {
			numPoints = Math.min(event.getPointerCount(), MAX_TOUCH_POINTS);
			for (int i = 0; i < numPoints; i++) {
				xs[i] = event.getX(i);
				ys[i] = event.getY(i);
				pressures[i] = event.getPressure(i);
			}
			int action = event.getActionMasked();
			isDown = action != MotionEvent.ACTION_UP
					&& action != MotionEvent.ACTION_CANCEL;
		}

		public void set(PointInfo other) {
			numPoints = other.numPoints;
			System.arraycopy(other.xs, 0, xs, 0, numPoints);
			System.arraycopy(other.ys, 0, ys, 0, numPoints);
			System.arraycopy(other.pressures, 0, pressures, 0, numPoints);
			isDown = other.isDown;
		}

		public boolean isDown() {
			return isDown;
		}

		public float getX() {
			return numPoints > 1 ? (xs[0] + xs[1]) / 2 : xs[0];
		}

		public float getY() {
			return numPoints > 1 ? (ys[0] + ys[1]) / 2 : ys[0];
		}

		/** Distance between the first two fingers. */
		float getSpan() {
			return (float) Math.hypot(xs[1] - xs[0], ys[1] - ys[0]);
		}

		/** Horizontal distance between the first two fingers. */
		float getSpanX() {
			return Math.abs(xs[1] - xs[0]);
		}

		/** Vertical distance between the first two fingers. */
		float getSpanY() {
			return Math.abs(ys[1] - ys[0]);
		}

		/** Angle in radians of the line from the first finger to the second. */
		float getAngle() {
			return (float) Math.atan2(ys[1] - ys[0], xs[1] - xs[0]);
		}

		public float[] getXs() {
			return xs;
		}

		public float[] getYs() {
			return ys;
		}

		public float[] getPressures() {
			return pressures;
		}

		public int getNumTouchPoints() {
			return numPoints;
		}
	}

	public interface CommonListener {

		/** The Image under the touch, or null. */
		Image getDraggableObjectAtPoint(PointInfo touchPoint);

		/** Called with the touched Image, or null, on down and with null on up. */
		void selectObject(Image img, PointInfo touchPoint);

		void onDoubleTap(Object img, PointInfo touchPoint);

		void getPositionAndScale(Image img, Image.PositionAndScale objPosAndScaleOut);

		boolean setPositionAndScale(Image img, Image.PositionAndScale newImgPosAndScale,
				PointInfo touchPoint);
	}
}
