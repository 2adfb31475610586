/*
 * Draws one bitmap scaled to fit the view with its aspect ratio kept, centred with equal margins,
 * and records those margins in gapRect for other code to read. setBitmap stores the bitmap and
 * reports its orientation. The rect list is only held and handed back; onDraw does not read it.
 */
package com.km.funnycaricaturemaker.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;

public class EffectsView extends View {

	public static final int GROW_NONE = 1;
	public static final int GROW_LEFT_EDGE = 2;
	public static final int GROW_RIGHT_EDGE = 4;
	public static final int GROW_TOP_EDGE = 8;
	public static final int GROW_BOTTOM_EDGE = 16;
	public static final int MOVE = 32;

	private boolean mShowDebugInfo = true;

	private Context context;
	private Paint mPaint = new Paint();
	private Bitmap mbitmap;
	/**
	 * Holds margin sizes, not a rectangle: top and bottom both equal the vertical gap, and left
	 * and right both equal the horizontal gap. onDraw rewrites it on every pass.
	 */
	public RectF gapRect = new RectF();

	PointF last = new PointF();
	PointF start = new PointF();

	private ArrayList<RectF> mListDrawRect;

	public enum ModifyMode {
		None, Move, Grow
	};

	public EffectsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}

	public EffectsView(Context context) {
		this(context, null);
		this.context = context;
		init();
	}

	public EffectsView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		this.context = context;
		init();
	}

	void init() {

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mbitmap != null) {

			// Fits to width first, then fits to height if that is too tall. Example: a 1000x2000
			// bitmap in a 1080x1920 view gives ratio 0.5 and newH 2160. That exceeds 1920, so newH
			// becomes 1920, newW becomes 960 and the left and right gaps are 60.
			float ratio = mbitmap.getWidth() * 1.0f / mbitmap.getHeight();

			float newW = getWidth(), newH = getWidth() * 1.0f / ratio;

			gapRect.top = ((getHeight() - newH) / 2);
			gapRect.bottom = ((getHeight() - newH) / 2);
			gapRect.left = 0;
			gapRect.right = 0;

			if (newH > getHeight()) {
				newH = getHeight();
				newW = ratio * getHeight();

				gapRect.left = ((getWidth() - newW) / 2);
				gapRect.right = ((getWidth() - newW) / 2);

				gapRect.top = 0;
				gapRect.bottom = 0;

				Log.e("View", getHeight() + " height : newHeight" + newH);
			}

			Rect drawRect = new Rect((int) gapRect.left, (int) gapRect.top,
					(int) (gapRect.left + newW), (int) (gapRect.top + newH));

			canvas.drawBitmap(mbitmap, null, drawRect, null);
			mPaint.setColor(Color.BLUE);

		}

	}

	public Bitmap getBitmap() {
		return mbitmap;
	}

	/**
	 * Returns 0 for a landscape bitmap and 1 when height is at least width, so a square bitmap
	 * gives 1. The bitmap is stored in both cases.
	 */
	public int setBitmap(Bitmap mbitmap) {
		int i = 0;
		if (mbitmap.getWidth() > mbitmap.getHeight()) {
			this.mbitmap = mbitmap;
			i = 0;
		} else {
			this.mbitmap = mbitmap;
			i = 1;
		}

		return i;
	}

	public ArrayList<RectF> getListDrawRect() {
		return mListDrawRect;
	}

	public void setListDrawRect(ArrayList<RectF> mListDrawRect) {
		this.mListDrawRect = mListDrawRect;
	}
}
