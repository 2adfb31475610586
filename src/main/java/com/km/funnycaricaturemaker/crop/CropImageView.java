package com.km.funnycaricaturemaker.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a bitmap fitted in the view with a crop box of a fixed aspect ratio. A drag inside the
 * box moves it; a drag that starts near its bottom-right corner resizes it. The box is kept in
 * the bitmap's own pixels and inside the bitmap.
 */
public class CropImageView extends View {

	/** How near the corner, in dp, a touch must start to resize the box. */
	private static final float CORNER_DP = 24;
	/** The smallest box side, in bitmap pixels. */
	private static final float MIN_SIDE = 16;

	private final Paint mPaint = new Paint();
	private Bitmap mBitmap;
	private final RectF mCrop = new RectF();
	private final RectF mDrawRect = new RectF();
	private float mAspect = 1;
	private boolean mMoving, mResizing;
	private float mLastX, mLastY;

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(Color.WHITE);
		mPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
	}

	/** Shows bitmap with the largest centred box of aspectX:aspectY that fits in it. */
	public void setImage(Bitmap bitmap, int aspectX, int aspectY) {
		mBitmap = bitmap;
		mAspect = aspectX * 1f / aspectY;
		float w = Math.min(bitmap.getWidth(), bitmap.getHeight() * mAspect);
		float h = w / mAspect;
		mCrop.set((bitmap.getWidth() - w) / 2, (bitmap.getHeight() - h) / 2,
				(bitmap.getWidth() + w) / 2, (bitmap.getHeight() + h) / 2);
		invalidate();
	}

	/** The crop box in the bitmap's pixels. */
	public Rect getCropRect() {
		Rect r = new Rect();
		mCrop.round(r);
		r.intersect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
		return r;
	}

	/** Screen pixels per bitmap pixel; also sets mDrawRect, where the bitmap is drawn. */
	private float scale() {
		float s = Math.min(getWidth() * 1f / mBitmap.getWidth(), getHeight() * 1f
				/ mBitmap.getHeight());
		float left = (getWidth() - mBitmap.getWidth() * s) / 2;
		float top = (getHeight() - mBitmap.getHeight() * s) / 2;
		mDrawRect.set(left, top, left + mBitmap.getWidth() * s, top + mBitmap.getHeight() * s);
		return s;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mBitmap == null) {
			return;
		}
		float s = scale();
		canvas.drawBitmap(mBitmap, null, mDrawRect, null);
		canvas.drawRect(mDrawRect.left + mCrop.left * s, mDrawRect.top + mCrop.top * s,
				mDrawRect.left + mCrop.right * s, mDrawRect.top + mCrop.bottom * s, mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mBitmap == null) {
			return false;
		}
		float s = scale();
		float x = (event.getX() - mDrawRect.left) / s;
		float y = (event.getY() - mDrawRect.top) / s;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			float corner = CORNER_DP * getResources().getDisplayMetrics().density / s;
			mResizing = Math.abs(x - mCrop.right) < corner && Math.abs(y - mCrop.bottom) < corner;
			mMoving = !mResizing && mCrop.contains(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			if (mMoving) {
				float dx = Math.max(-mCrop.left, Math.min(x - mLastX, mBitmap.getWidth() - mCrop.right));
				float dy = Math.max(-mCrop.top, Math.min(y - mLastY, mBitmap.getHeight() - mCrop.bottom));
				mCrop.offset(dx, dy);
			} else if (mResizing) {
				float w = Math.max(MIN_SIDE, x - mCrop.left);
				w = Math.min(w, Math.min(mBitmap.getWidth() - mCrop.left,
						(mBitmap.getHeight() - mCrop.top) * mAspect));
				mCrop.right = mCrop.left + w;
				mCrop.bottom = mCrop.top + w / mAspect;
			}
			invalidate();
			break;
		default:
			mMoving = mResizing = false;
		}
		mLastX = x;
		mLastY = y;
		return true;
	}
}
