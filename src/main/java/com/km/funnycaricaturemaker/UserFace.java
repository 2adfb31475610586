/*
 * Plain holder pairing a face bitmap with its rectangle and a face number; each getter returns the
 * field as last set, null or zero before any setter.
 */
package com.km.funnycaricaturemaker;

import android.graphics.Bitmap;
import android.graphics.RectF;

public  class UserFace {

	private  Bitmap face;
	private  RectF rect;
	private  int faceno;

	public   Bitmap getFace() {
		return face;
	}

	public  void setFace(Bitmap face) {
		this.face = face;
	}

	public  RectF getRect() {
		return rect;
	}

	public  void setRect(RectF rect) {
		this.rect = rect;
	}

	public  int getFaceno() {
		return faceno;
	}

	public  void setFaceno(int faceno) {
		this.faceno = faceno;
	}

}
