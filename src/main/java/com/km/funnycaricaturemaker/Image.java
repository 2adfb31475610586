package com.km.funnycaricaturemaker;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A sticker drawn from a drawable resource at its centre, scale and angle (in radians).
 */
public class Image {

	private final int resId;
	private Drawable drawable;
	private float centerX, centerY, angle;
	private float scaleX = 1, scaleY = 1;

	public Image(int resId) {
		this.resId = resId;
	}

	/** Loads the drawable and puts the sticker in the middle of the screen. */
	@SuppressWarnings("deprecation")
	public void load(Resources res) {
		drawable = res.getDrawable(resId);
		centerX = res.getDisplayMetrics().widthPixels / 2f;
		centerY = res.getDisplayMetrics().heightPixels / 2f;
	}

	/** Loads the drawable and puts the sticker in the middle of rect, shrunk to fit inside it. */
	public void load(Resources res, Rect rect) {
		load(res);
		centerX = rect.exactCenterX();
		centerY = rect.exactCenterY();
		float fit = Math.min(rect.width() * 1f / drawable.getIntrinsicWidth(),
				rect.height() * 1f / drawable.getIntrinsicHeight());
		scaleX = scaleY = Math.min(1, fit);
	}

	public void unload() {
		drawable = null;
	}

	public void draw(Canvas canvas) {
		if (drawable == null) {
			return;
		}
		float halfW = drawable.getIntrinsicWidth() * scaleX / 2;
		float halfH = drawable.getIntrinsicHeight() * scaleY / 2;
		canvas.save();
		canvas.translate(centerX, centerY);
		canvas.rotate((float) Math.toDegrees(angle));
		drawable.setBounds((int) -halfW, (int) -halfH, (int) halfW, (int) halfH);
		drawable.draw(canvas);
		canvas.restore();
	}

	/** Whether (x, y) on the screen falls on the turned and scaled sticker. */
	public boolean containsPoint(float x, float y) {
		if (drawable == null) {
			return false;
		}
		double dx = x - centerX, dy = y - centerY;
		double localX = dx * Math.cos(-angle) - dy * Math.sin(-angle);
		double localY = dx * Math.sin(-angle) + dy * Math.cos(-angle);
		return Math.abs(localX) <= drawable.getIntrinsicWidth() * scaleX / 2
				&& Math.abs(localY) <= drawable.getIntrinsicHeight() * scaleY / 2;
	}

	/** A sticker can always be moved. */
	public boolean isFixed() {
		return false;
	}

	public float getCenterX() {
		return centerX;
	}

	public float getCenterY() {
		return centerY;
	}

	public float getScaleX() {
		return scaleX;
	}

	public float getScaleY() {
		return scaleY;
	}

	public float getAngle() {
		return angle;
	}

	/** Takes the new position, and the scale and angle that pos says to update. */
	public boolean setPos(PositionAndScale pos) {
		centerX = pos.xOff;
		centerY = pos.yOff;
		if (pos.updateScaleXY) {
			scaleX = pos.scaleX;
			scaleY = pos.scaleY;
		} else if (pos.updateScale) {
			scaleX = scaleY = pos.scale;
		}
		if (pos.updateAngle) {
			angle = pos.angle;
		}
		return true;
	}

	public static class PositionAndScale {

		float xOff, yOff, scale, scaleX, scaleY, angle;
		boolean updateScale, updateScaleXY, updateAngle;

		public void set(float xOff, float yOff, boolean updateScale, float scale,
				boolean updateScaleXY, float scaleX, float scaleY, boolean updateAngle,
				float angle) {
			this.xOff = xOff;
			this.yOff = yOff;
			this.updateScale = updateScale;
			this.scale = scale;
			this.updateScaleXY = updateScaleXY;
			this.scaleX = scaleX;
			this.scaleY = scaleY;
			this.updateAngle = updateAngle;
			this.angle = angle;
		}
	}
}
