/*
 * Produces warped copies of a bitmap by inverse mapping: each destination pixel gets its colour
 * from a computed source coordinate. kaleidoscope_warp and bulge_warp load pixels into the static
 * input array and fill output through setPixelAt and getPixelAt. They then build a new ARGB_8888
 * bitmap from output. Those helpers use the size and arrays the current warp set, so two warps
 * must not run at once. getTimeWarp uses none of that state and reads and writes pixels one at a
 * time.
 */
package com.km.funnycaricaturemaker.util;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;

public class DeformationEffects {

	private static int image_width;
	private static int image_height;
	private static int[] input;
	private static int[] output;

	public static Bitmap kaleidoscope_warp(Bitmap mBitmap) {

		image_width = mBitmap.getWidth();
		image_height = mBitmap.getHeight();

		input = new int[image_width * image_height];
		output = new int[image_width * image_height];
		mBitmap.getPixels(input, 0, image_width, 0, 0, image_width,
				image_height);

		Bitmap newBitmap = Bitmap.createBitmap(image_width, image_height,
				Bitmap.Config.ARGB_8888);

		float radius;
		float angle = 45f;
		float angle2 = 60f;
		float xCentre = image_width / 2;
		float yCentre = image_height / 2;
		float sides = 5f;
		// The fold radius is the shorter half-dimension, e.g. 60 for a 200×120 image.
		radius = Math.min(xCentre, yCentre);

		int x, y;

		for (y = 0; y < image_height; y++) {

			float dy = y - yCentre;

			for (x = 0; x < image_width; x++) {

				float dx = x - xCentre;

				double distance = Math.sqrt(dx * dx + dy * dy);

				float a = (float) (Math.atan2(dy, dx) - angle - angle2);
				// The polar angle is scaled so one triangle period spans 2π/sides, then folded
				// into 0..1, which mirrors neighbouring wedges.
				a = triangle((float) (a / Math.PI * sides * 0.5));

				if (radius != 0) {

					// Distance is folded with period t, so points beyond t reflect back inward.
					float t = radius / (float) Math.cos(a);
					distance = t * triangle((float) (distance / t));

				}

				a += angle;
				int srcx = (int) (xCentre + distance * Math.cos(a));
				int srcy = (int) (yCentre + distance * Math.sin(a));

				setPixelAt(x, y, getPixelAt(srcx, srcy));
			}
		}
		newBitmap.setPixels(output, 0, image_width, 0, 0, image_width,
				image_height);

		return newBitmap;

	}

	static void setPixelAt(int x, int y, int rgb) {

		if (x > 0 && x < image_width) {
			if (y > 0 && y < image_height) {
				output[image_width * y + x] = rgb;

			}

		}
	}

	/**
	 * Out-of-range coordinates are clamped to the nearest edge pixel, so sampling stays inside the
	 * array.
	 */
	static int getPixelAt(int x, int y) {

		if (y >= image_height)
			y = image_height - 1;

		if (y < 0)
			y = 0;

		if (x >= image_width)
			x = image_width - 1;

		if (x < 0)
			x = 0;

		return input[image_width * y + x];

	}

	/**
	 * Returns a value in [0, b) for positive b; for example, mod(-0.25, 1) truncates n to 0,
	 * leaves -0.25 and then adds 1 to give 0.75.
	 */
	static float mod(float a, float b) {

		int n = (int) (a / b);
		a -= n * b;
		if (a < 0)
			a += b;
		return a;
	}

	/**
	 * Triangle wave of period 1 that rises from 0 to 1 and back: 0.25 gives 0.5, 0.5 gives 1 and
	 * 0.75 gives 0.5.
	 */
	static float triangle(float x) {
		float r = mod(x, 1);
		if (r < 0.5) {
			r *= 2;
		} else {
			r = 2 * (1 - r);
		}
		return r;
	}

	public static Bitmap bulge_warp(Bitmap mBitmap, RectF rec) {

		image_width = mBitmap.getWidth();
		image_height = mBitmap.getHeight();
		float mousex = rec.centerX();
		float mousey = rec.centerY();

		// b is the twist angle, a the bulge exponent
		float b = 0;
		float a = 1;
		float xCentre = mousex;
		float yCentre = mousey;

		// The radius is the centre's distance to the left or top edge, whichever is smaller.
		float radius = Math.min(xCentre, yCentre);
		float radius2 = radius * radius;

		input = new int[image_width * image_height];
		output = new int[image_width * image_height];
		mBitmap.getPixels(input, 0, image_width, 0, 0, image_width,
				image_height);

		int x, y;
		Bitmap newBitmap = Bitmap.createBitmap(image_width, image_height,
				Bitmap.Config.ARGB_8888);
		for (y = 0; y < image_height; y++) {

			for (x = 0; x < image_width; x++) {
				float dy = y - yCentre;
				float dx = x - xCentre;
				float distance = dx * dx + dy * dy;
				// Pixels outside the circle, and the centre itself, are copied unchanged.
				if (distance > radius2 || distance == 0) {
					setPixelAt(x, y, getPixelAt(x, y));
				} else {
					float distance2 = (float) Math.sqrt(distance / radius2);
					// With a = 1 the source lies at sin(π/2·d) of the pixel's offset; at half
					// radius that is about 0.707, so inner content is enlarged. With b = 0 the
					// twist angle is zero and dx, dy are not rotated.
					float f = (float) Math.pow(Math.sin((float) (Math.PI / 2
							* distance2)), a);
					dx *= f;
					dy *= f;
					float angle = b * (1 - distance2) * (1 - distance2);
					float sinangle = (float) Math.sin(angle);
					float cosangle = (float) Math.cos(angle);
					float srcx = xCentre + cosangle * dx - sinangle * dy;

					float srcy = yCentre + sinangle * dx + cosangle * dy;
					int i = (int) srcx;
					int j = (int) srcy;
					setPixelAt(x, y, getPixelAt(i, j));
				}
			}
		}
		newBitmap.setPixels(output, 0, image_width, 0, 0, image_width,
				image_height);
		return newBitmap;

	}

	public static Bitmap getTimeWarp(Bitmap bitmap, int SrcDestRatio, Point pt) {
		int width, height;
		width = bitmap.getWidth();
		height = bitmap.getHeight();

		PointF[][] pta = new PointF[width][height];

		Bitmap bmNew = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		// The passed point is overwritten with the bitmap centre, so its incoming coordinates are
		// ignored.
		pt.x = width / 2;
		pt.y = height / 2;

		int x, y;
		for (x = 0; x < width; x++)
			for (y = 0; y < height; y++) {
				int xPosNew, yPosNew;
				int i, j;
				float RadiusNew;

				xPosNew = x - pt.x;
				yPosNew = y - pt.y;

				float theta = (float) Math.atan2(yPosNew, xPosNew);

				float squaredR = (float) Math.sqrt(xPosNew * xPosNew + yPosNew
						* yPosNew);

				// The source radius is the square root of the distance times the ratio; a pixel
				// 100 away with ratio 2 samples at 20.
				RadiusNew = (float) (Math.sqrt(squaredR) * SrcDestRatio);

				float newX = (float) (pt.x + RadiusNew * Math.cos(theta));

				PointF fp = new PointF();
				// Each axis that falls outside the bitmap is set to 0 on its own, so such pixels
				// sample from the left column or top row.
				if (newX > 0 && newX < width)
					fp.x = newX;
				else
					fp.x = 0;

				float newY = (float) (pt.y + RadiusNew * Math.sin(theta));

				if (newY > 0 && newY < height)
					fp.y = newY;
				else
					fp.y = 0;
				pta[x][y] = fp;
				i = (int) pta[x][y].x;
				j = (int) pta[x][y].y;

				int pix = bitmap.getPixel(i, j);
				bmNew.setPixel(x, y, pix);

			}
		return bmNew;

	}

}
