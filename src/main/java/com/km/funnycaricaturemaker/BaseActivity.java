package com.km.funnycaricaturemaker;

import android.app.Activity;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 
 * BaseActivity is a parent Activity that provides the shared image loader
 */

public abstract class BaseActivity extends Activity {

	/**
	 * One loader instance shared by every subclass; they use it rather than creating their own.
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();

}
