package com.km.funnycaricaturemaker.util;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;

/**
 * Decodes a picture file at about the size it is shown at, as an RGB_565 bitmap with an even
 * width and height, the form android.media.FaceDetector takes (even height too, so the width
 * stays even after ExifUtil turns it by 90 degrees).
 */
public class ThumbnailLoader {

	private final int mWidth;
	private final int mHeight;

	public ThumbnailLoader(Context context, int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	/**
	 * Returns null when the file can't be decoded. With setScale the picture is scaled to fit
	 * inside width x height with its aspect ratio kept; without it, it keeps its sampled size.
	 */
	public Bitmap getBitmap(String path, boolean setScale) {
		Bitmap decoded = EffectsLoader.decodeSampledBitmapFromStream(
				new File(path), mWidth, mHeight);
		if (decoded == null) {
			return null;
		}
		float scale = 1;
		if (setScale) {
			scale = Math.min(mWidth * 1.0f / decoded.getWidth(), mHeight * 1.0f
					/ decoded.getHeight());
		}
		int width = Math.round(decoded.getWidth() * scale);
		int height = Math.round(decoded.getHeight() * scale);
		Bitmap sized = Bitmap.createScaledBitmap(decoded, width - width % 2,
				height - height % 2, true);
		return sized.copy(Bitmap.Config.RGB_565, true);
	}
}
