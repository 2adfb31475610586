/*
 * Callback with two outcomes: a finished crop carrying its bitmap, or a discard.
 */
package com.km.funnycaricaturemaker.crop;

import android.graphics.Bitmap;

public interface ICrop {
	void croppingDone(Bitmap croppedImage);
	void discarded();
}
