/*
 * Callback with no arguments for reporting that an image was touched.
 */
package com.km.funnycaricaturemaker;

public interface OnImageTouchedListener {

	public void onImageTouched();
	
}
