/*
 * Holds app-wide values: the effect kinds a task can apply, the DCIM folder where saved results
 * go, a scratch folder path under external storage that ends in a separator, and the intent extra
 * keys activities use to pass paths and rectangles.
 */
package com.km.funnycaricaturemaker;

import android.os.Environment;

import java.io.File;

/**
 * Constant class for constant use
 */

public class Constant {
	/**
	 * Enum for the bitmap effects
	 */
	public enum EFFECTS {
		OLD, BLACK_WHITE, OIL_PAINT, NEGATIVE, ARTISTIC, FUNNY
	}

	public static final String CARICATURE = Environment
			.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
			+ File.separator + "Caricature";
	public static final String TEMP = Environment
			.getExternalStorageDirectory()
			+ File.separator
			+ "dexati"
			+ File.separator + "caricature" + File.separator;
	public static final String EXTRA_INPUT_PATH = "inputpath";
	public static final String EXTRA_OUT_BITMAP_CHANGED = "bitmapchanged";
	public static final String EXTRA_OUTPUT = "savepath";
	public static final String EXTRA_ARRAYLIST = "list";

}
