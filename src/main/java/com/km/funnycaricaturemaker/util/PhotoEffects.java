/*
 * Pixel filters that copy the whole bitmap into a row-major int array of ARGB colours, change the
 * array, and write it into a new bitmap through toBitmap. Negative, grey and sepia change each
 * pixel on its own and keep its alpha. Sketch and oil paint read neighbours, so they read from one
 * array and write to another, and their output is opaque. intensity is the brightness measure
 * shared by grey, sketch and oil paint.
 */
package com.km.funnycaricaturemaker.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Arrays;

/**
 * Photo effects of EffectsLoader. Each returns a new ARGB_8888 bitmap of the same size and
 * leaves its input as it was.
 */
public class PhotoEffects {

	/** Neighbourhood radius and number of intensity levels of the oil-paint effect. */
	private static final int OIL_RADIUS = 2;
	private static final int OIL_LEVELS = 20;

	public static Bitmap toNegative(Bitmap src) {
		int[] pixels = getPixels(src);
		for (int i = 0; i < pixels.length; i++) {
			// Alpha is kept and R, G and B are each flipped, e.g. rgb(10, 20, 30) becomes rgb(245,
			// 235, 225).
			pixels[i] = (pixels[i] & 0xFF000000) | (~pixels[i] & 0x00FFFFFF);
		}
		return toBitmap(src, pixels);
	}

	public static Bitmap toGray(Bitmap src) {
		int[] pixels = getPixels(src);
		for (int i = 0; i < pixels.length; i++) {
			// Weights 0.299, 0.587 and 0.114 are truncated to an int, e.g. pure red gives 76.
			int gray = intensity(pixels[i]);
			pixels[i] = Color.argb(Color.alpha(pixels[i]), gray, gray, gray);
		}
		return toBitmap(src, pixels);
	}

	/**
	 * Pencil sketch: the Sobel edge strength of the grey picture, drawn dark on white.
	 */
	public static Bitmap detectEdges(Bitmap src) {
		int w = src.getWidth(), h = src.getHeight();
		int[] pixels = getPixels(src);
		// The grey values get their own array so the loop can overwrite pixels while its
		// neighbours are still read unchanged.
		int[] gray = new int[pixels.length];
		for (int i = 0; i < pixels.length; i++) {
			gray[i] = intensity(pixels[i]);
		}
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// gx is the right column minus the left with weights 1, 2, 1; gy is the bottom row
				// minus the top. Out-of-range neighbours are clamped by at, so border pixels
				// repeat.
				int gx = at(gray, w, h, x + 1, y - 1) + 2 * at(gray, w, h, x + 1, y)
						+ at(gray, w, h, x + 1, y + 1) - at(gray, w, h, x - 1, y - 1)
						- 2 * at(gray, w, h, x - 1, y) - at(gray, w, h, x - 1, y + 1);
				int gy = at(gray, w, h, x - 1, y + 1) + 2 * at(gray, w, h, x, y + 1)
						+ at(gray, w, h, x + 1, y + 1) - at(gray, w, h, x - 1, y - 1)
						- 2 * at(gray, w, h, x, y - 1) - at(gray, w, h, x + 1, y - 1);
				// A flat area gives 0 and so white; a jump from grey 18 to 255 gives gx = 4 * 237
				// = 948, clamped to 255, so black.
				int value = 255 - Math.min(255, (int) Math.sqrt(gx * gx + gy * gy));
				pixels[y * w + x] = Color.rgb(value, value, value);
			}
		}
		return toBitmap(src, pixels);
	}

	/**
	 * Each pixel takes the mean colour of the most frequent intensity level around it.
	 */
	public static Bitmap oilPaintEffect(Bitmap src) {
		int w = src.getWidth(), h = src.getHeight();
		int[] pixels = getPixels(src);
		int[] out = new int[pixels.length];
		int[] count = new int[OIL_LEVELS];
		int[] red = new int[OIL_LEVELS], green = new int[OIL_LEVELS], blue = new int[OIL_LEVELS];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// The tallies are reused across pixels, so they are reset for each one.
				Arrays.fill(count, 0);
				Arrays.fill(red, 0);
				Arrays.fill(green, 0);
				Arrays.fill(blue, 0);
				int best = 0;
				// The window is clipped to the bitmap, so a corner pixel with radius 2 sees only 3
				// x 3 = 9 pixels.
				for (int j = Math.max(0, y - OIL_RADIUS); j <= Math.min(h - 1, y + OIL_RADIUS); j++) {
					for (int i = Math.max(0, x - OIL_RADIUS); i <= Math.min(w - 1, x + OIL_RADIUS); i++) {
						int c = pixels[j * w + i];
						// Maps intensity 0..255 onto levels 0..19, e.g. 255 goes to 19 and 76 to
						// 5.
						int level = intensity(c) * (OIL_LEVELS - 1) / 255;
						count[level]++;
						red[level] += Color.red(c);
						green[level] += Color.green(c);
						blue[level] += Color.blue(c);
						// Only a strictly higher count takes over, so on a tie the level that
						// reached that count first wins.
						if (count[level] > count[best]) {
							best = level;
						}
					}
				}
				// count[best] is at least 1 because the pixel itself is in its window; each
				// channel is an integer mean.
				out[y * w + x] = Color.rgb(red[best] / count[best],
						green[best] / count[best], blue[best] / count[best]);
			}
		}
		return toBitmap(src, out);
	}

	/** Old photo: the sepia tone. */
	public static Bitmap changeToOld(Bitmap src) {
		int[] pixels = getPixels(src);
		for (int i = 0; i < pixels.length; i++) {
			int r = Color.red(pixels[i]), g = Color.green(pixels[i]), b = Color.blue(pixels[i]);
			// Each channel is clamped to 255, e.g. white becomes rgb(255, 255, 238).
			pixels[i] = Color.argb(Color.alpha(pixels[i]),
					Math.min(255, (int) (0.393 * r + 0.769 * g + 0.189 * b)),
					Math.min(255, (int) (0.349 * r + 0.686 * g + 0.168 * b)),
					Math.min(255, (int) (0.272 * r + 0.534 * g + 0.131 * b)));
		}
		return toBitmap(src, pixels);
	}

	private static int intensity(int color) {
		return (int) (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color
				.blue(color));
	}

	/** The grey value at (x, y), clamped to the nearest edge pixel. */
	private static int at(int[] gray, int w, int h, int x, int y) {
		// The row and column are clamped separately, so (-1, -1) reads gray[0].
		return gray[Math.min(h - 1, Math.max(0, y)) * w + Math.min(w - 1, Math.max(0, x))];
	}

	private static int[] getPixels(Bitmap src) {
		int[] pixels = new int[src.getWidth() * src.getHeight()];
		// A stride equal to the width makes the array row-major, with pixel (x, y) at y * w + x.
		src.getPixels(pixels, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());
		return pixels;
	}

	private static Bitmap toBitmap(Bitmap src, int[] pixels) {
		// The result is ARGB_8888 whatever the config of src.
		Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(),
				Bitmap.Config.ARGB_8888);
		out.setPixels(pixels, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());
		return out;
	}
}
