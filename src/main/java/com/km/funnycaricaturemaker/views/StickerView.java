/*
 * Shows a photo fitted and centred in the view. Two cheek markers and one mouth marker are drawn
 * at the centres of the first three rects in mListDrawRect, with a stack of Image stickers drawn
 * above them. Each touch goes first to CustomTouch, which uses the CommonListener callbacks here
 * to find, raise, read and reposition an Image. Touches it declines are hit-tested against the
 * marker rects, and the rect that is hit is dragged. The order of mImages sets both drawing order
 * and hit-test order. The view also keeps freehand cut-path helpers that use a dashed paint.
 */
package com.km.funnycaricaturemaker.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.km.funnycaricaturemaker.CustomTouch;
import com.km.funnycaricaturemaker.Image;
import com.km.funnycaricaturemaker.R;

import java.util.ArrayList;

public class StickerView extends View implements CustomTouch.CommonListener {

	public static final int GROW_NONE = 1;
	public static final int GROW_LEFT_EDGE = 2;
	public static final int GROW_RIGHT_EDGE = 4;
	public static final int GROW_TOP_EDGE = 8;
	public static final int GROW_BOTTOM_EDGE = 16;
	public static final int MOVE = 32;

	private static final int UI_MODE_ROTATE = 1;
	private static final int UI_MODE_ANISOTROPIC_SCALE = 2;

	/**
	 * Minimum movement in pixels along either axis before touch_move adds a segment to the cut
	 * path.
	 */
	private static final float TOUCH_TOLERANCE = 4;
	private float mX, mY;
	private Context context;
	/**
	 * Later entries are drawn on top, and getDraggableObjectAtPoint searches from the end, so the
	 * topmost one is found first.
	 */
	private ArrayList<Image> mImages = new ArrayList<Image>();
	private CustomTouch multiTouchController = new CustomTouch(this);

	private CustomTouch.PointInfo currTouchPoint = new CustomTouch.PointInfo();
	private boolean mShowDebugInfo = true;
	/**
	 * Bit flags read by getPositionAndScale: bit 1 enables rotation and bit 2 switches to separate
	 * X and Y scaling. trackballClicked cycles the value through 0, 1 and 2.
	 */
	private int mUIMode = UI_MODE_ROTATE;

	private Paint mPaint = new Paint();
	private Drawable mCheekDetector;
	private Drawable mMouthDetector;
	private Bitmap mbitmap;
	public RectF gapRect = new RectF();
	private boolean iscut;
	private float mInitialAspectRatio;
	private boolean mMaintainAspectRatio;
	private int mMotionEdge;
	private Object mode;
	private float mLastX;
	private float mLastY;
	PointF last = new PointF();
	PointF start = new PointF();
	/**
	 * After a touch-down on a marker, this is the same RectF object as that entry of
	 * mListDrawRect, so moving it moves the marker itself.
	 */
	private RectF bounds = new RectF();

	/**
	 * Point list, using dynamic array to store point data
	 * */
	private ArrayList<PointF> mPoints = new ArrayList<PointF>();

	private Paint mDrawPaint = new Paint();

	private Path mPath;
	private ArrayList<RectF> mListDrawRect;

	public static enum ModifyMode {
		None, Move, Grow
	};

	private ActionListener mListener;

	public interface ActionListener {
		public void onCutActionListener(RectF gapRect,
				Path path, ArrayList<PointF> mPoints);
	}

	public StickerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}

	public StickerView(Context context) {
		this(context, null);
		this.context = context;
		init();
	}

	public StickerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		this.context = context;
		init();
	}

	@SuppressWarnings("deprecation")
	void init() {
		Resources res = context.getResources();
		mCheekDetector = res.getDrawable(R.drawable.cheeks_detecter_normal);
		mMouthDetector = res.getDrawable(R.drawable.mouth_detecter_normal);
		mInitialAspectRatio = 1;
		mMaintainAspectRatio = false;
		CustomTouch.notRequired = false;

		/**
		 * init cut path
		 * */
		mPath = new Path();
		// The stroke is scaled by screen density so the dashed cut line is 3 dp wide, with dashes
		// 10 px on and 5 px off.
		float density = this.getResources().getDisplayMetrics().density;
		mDrawPaint.setStrokeWidth(3.0f * density);
		mDrawPaint.setColor(Color.WHITE);
		mDrawPaint.setStyle(Paint.Style.STROKE);
		mDrawPaint.setPathEffect(new DashPathEffect(
				new float[] { 10, 5 }, 0));

	}

	public void init(Image img) {
		mImages.add(img);
	}

	/**
	 * Loads only the most recently added Image, so call it right after init(Image). With no
	 * images, the get at index n - 1 fails. A null rect selects the load overload without bounds.
	 */
	public void loadImages(Context context, Rect rect) {
		Resources res = context.getResources();
		int n = mImages.size();
		if (rect == null)
			mImages.get(n - 1).load(res);
		else
			mImages.get(n - 1).load(res, rect);

	}

	public void setOnActionListener(ActionListener listener) {
		mListener = listener;
	}

	/**
	 * Calls unload on every Image but keeps them in the list. unloadImage does the reverse: it
	 * removes them all without unloading.
	 */
	public void unloadImages() {
		int n = mImages.size();
		for (int i = 0; i < n; i++) {
			mImages.get(i).unload();
		}
	}

	public void unloadImage() {
		int n = mImages.size();
		for (int i = n - 1; i >= 0; i--) {
			mImages.remove(i);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mbitmap != null) {

			// Same fit-and-centre step as in EffectsView. Example: a 2000x1000 bitmap in a
			// 1080x1920 view is drawn at 1080x540, with top and bottom gaps of 690.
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

			// Needs at least three rects: entries 0 and 1 get the cheek marker and entry 2 gets
			// the mouth marker, each icon centred on its rect at its intrinsic size. Example: rect
			// (100,200)-(140,260) has centre (120,230), so a 40x40 icon spans (100,210)-(140,250).
			if (mListDrawRect != null) {
				RectF re = mListDrawRect.get(0);

				int halfCheekW = mCheekDetector.getIntrinsicWidth() / 2;
				int halfMouthH = mMouthDetector.getIntrinsicHeight() / 2;
				int halfCheekH = mCheekDetector.getIntrinsicHeight() / 2;
				int halfMouthW = mMouthDetector.getIntrinsicWidth() / 2;

				int centerX = (int) (re.left + (re.right - re.left) / 2.0f);
				int centerY = (int) (re.top + (re.bottom - re.top) / 2.0f);
				mCheekDetector.setBounds(
						centerX - halfCheekW,
						centerY - halfCheekH,
						centerX + halfCheekW,
						centerY + halfCheekH);
				mCheekDetector.draw(canvas);

				re = mListDrawRect.get(1);

				centerX = (int) (re.left + (re.right - re.left) / 2.0f);
				centerY = (int) (re.top + (re.bottom - re.top) / 2.0f);
				mCheekDetector.setBounds(
						centerX - halfCheekW,
						centerY - halfCheekH,
						centerX + halfCheekW,
						centerY + halfCheekH);
				mCheekDetector.draw(canvas);

				re = mListDrawRect.get(2);

				centerX = (int) (re.left + (re.right - re.left) / 2.0f);
				centerY = (int) (re.top + (re.bottom - re.top) / 2.0f);
				mMouthDetector.setBounds(
						centerX - halfMouthW,
						centerY - halfMouthH,
						centerX + halfMouthW,
						centerY + halfMouthH);
				mMouthDetector.draw(canvas);
			}

		}

		// Stickers are drawn after the photo and markers, in list order, so they sit above both.
		int n = mImages.size();
		for (int i = 0; i < n; i++) {
			mImages.get(i).draw(canvas);
		}

		if (mShowDebugInfo) {
			printOnScreen(canvas);
		}
	}

	public void trackballClicked() {
		// Cycles 1, 2, 0, 1 and so on; getPositionAndScale decides what each value enables.
		mUIMode = (mUIMode + 1) % 3;
		invalidate();
	}

	/**
	 * Print profiling and debugging info on screen.
	 */
	private void printOnScreen(Canvas canvas) {
		// Only the first two touch points are drawn. Each circle's radius is pressure times 40,
		// and a line joins the points when there are two.
		if (currTouchPoint.isDown()) {
			// Draw circles over touch points
			mPaint.setColor(Color.GREEN);
			mPaint.setStrokeWidth(1.0f);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setAntiAlias(true);
			final float[] xs = currTouchPoint.getXs();
			final float[] ys = currTouchPoint.getYs();
			final float[] pressures = currTouchPoint.getPressures();
			final int numPoints = Math.min(currTouchPoint.getNumTouchPoints(),
					2);
			final int maxR = 20;

			for (int pointIdx = 0; pointIdx < numPoints; pointIdx++) {
				canvas.drawCircle(xs[pointIdx], ys[pointIdx],
						pressures[pointIdx] * maxR * 2,
						mPaint);
			}

			if (numPoints == 2) {
				mPaint.setStrokeWidth(2);
				canvas.drawLine(xs[0], ys[0], xs[1], ys[1], mPaint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch that CustomTouch takes moves an Image and leaves the markers alone.
		if (multiTouchController.onTouchEvent(event)) {
			invalidate();
			return true;
		}
		// Reached only when CustomTouch declines the event. The marker drag reads mListDrawRect,
		// so it must be set by then.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			int edge = GROW_NONE;
			// getHit returns only GROW_NONE or MOVE. So edge ends as MOVE if any rect contains the
			// point, with the first such rect becoming bounds, and as GROW_NONE otherwise.
			for (RectF rect : mListDrawRect) {
				edge = getHit(event.getX(), event.getY(), rect);
				if (edge != GROW_NONE) {
					if (edge == MOVE) {
						bounds = rect;
						break;
					}
				}
			}
			if (edge != GROW_NONE) {
				mMotionEdge = edge;
				// These are the reference point for the deltas that ACTION_MOVE passes to
				// handleMotion.
				mLastX = event.getX();
				mLastY = event.getY();

				mode = (edge == MOVE) ? ModifyMode.Move : ModifyMode.Grow;
			}

			break;
		case MotionEvent.ACTION_UP:
			mode = ModifyMode.None;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode != ModifyMode.None)
			{
				// Deltas are measured from the previous event, not the touch-down point, so mLastX
				// and mLastY must be updated after each step or the rect would jump.
				handleMotion(mMotionEdge, event.getX() - mLastX, event.getY()
						- mLastY);
				mLastX = event.getX();
				mLastY = event.getY();
			}
			break;
		}

		invalidate();
		return true;

	}

	/**
	 * Widens bounds by dx on each side and heightens it by dy on each side, then widens any side
	 * under 25 px back to 25. Example: a width of 20 is inset by -2.5 on each side, giving 25.
	 * With the aspect ratio kept, the other delta follows from mInitialAspectRatio, and the
	 * minimum height becomes 25 divided by it.
	 */
	void growBy(float dx, float dy) {
		if (mMaintainAspectRatio) {
			if (dx != 0) {
				dy = dx / mInitialAspectRatio;
			} else if (dy != 0) {
				dx = dy * mInitialAspectRatio;
			}
		}
		// Don't let the object get too small.
		RectF r = bounds;
		r.inset(-dx, -dy);
		float MIN_SIZE = 25;
		if (r.width() < MIN_SIZE) {
			r.inset(-(MIN_SIZE - r.width()) / 2, 0);
		}
		if (mMaintainAspectRatio) {
			MIN_SIZE /= mInitialAspectRatio;
		}
		if (r.height() < MIN_SIZE) {
			r.inset(0, -(MIN_SIZE - r.height()) / 2);
		}
		invalidate();

	}

	/**
	 * Starts a new freehand path at the touch point, discarding earlier points, and stores the
	 * start so touch_up can detect a tap.
	 */
	private void touch_start(float x, float y) {
		mPoints.clear();
		mPoints.add(new PointF(x, y));
		mPath.reset();
		mPath.moveTo(x, y);
		mX = x;
		mY = y;
		start.x = mX;
		start.y = mY;
	}

	private void touch_move(float x, float y) {
		float dx = Math.abs(x - mX);
		float dy = Math.abs(y - mY);
		if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
			// Curves to the midpoint of the previous and current points, using the previous point
			// as the control point, which smooths the stroke. mPoints keeps the raw sampled
			// points.
			mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
			mX = x;
			mY = y;
			mPoints.add(new PointF(x, y));

		}
	}

	private void touch_up(float x, float y) {
		last.x = mX;
		last.y = mY;
		// A release exactly at the start point counts as a tap and clears the path and points.
		// Otherwise the path ends with a line to the last accepted point.
		if (start.equals(x, y)) {
			bounds.setEmpty();
			mPath.reset();
			mPoints.clear();
		} else {
			mPath.lineTo(mX, mY);
		}
		// Afterwards bounds holds the path's extent, or an empty rect after a tap.
		mPath.computeBounds(bounds, false); // 把整条路径的边界计算出来
	}

	@Override
	public Image getDraggableObjectAtPoint(CustomTouch.PointInfo pt) {
		float x = pt.getX(), y = pt.getY();
		int n = mImages.size();
		// Searches from the topmost Image down. A fixed Image under the point returns null rather
		// than letting an Image beneath it be picked.
		for (int i = n - 1; i >= 0; i--) {
			Image im = mImages.get(i);
			if (im.containsPoint(x, y)) {
				if (im.isFixed()) {
					im = null;
				}
				return im;
			}
		}
		return null;
	}

	@Override
	public void selectObject(Image img, CustomTouch.PointInfo touchPoint) {
		currTouchPoint.set(touchPoint);
		if (img != null) {
			// Moving the picked Image to the end of the list draws it on top and makes it the
			// first one hit next time.
			mImages.remove(img);
			mImages.add(img);
		}
		invalidate();
	}

	@Override
	public void onDoubleTap(Object img, CustomTouch.PointInfo touchPoint) {
	}

	@Override
	public void getPositionAndScale(Image img,
			Image.PositionAndScale objPosAndScaleOut) {
		// By mode: 0 gives uniform scale without rotation, 1 gives uniform scale with rotation,
		// and 2 gives separate X and Y scale without rotation. Uniform scale starts from the mean
		// of the two axis scales.
		objPosAndScaleOut.set(img.getCenterX(), img.getCenterY(),
				(mUIMode & UI_MODE_ANISOTROPIC_SCALE) == 0,
				(img.getScaleX() + img.getScaleY()) / 2,
				(mUIMode & UI_MODE_ANISOTROPIC_SCALE) != 0, img.getScaleX(),
				img.getScaleY(), (mUIMode & UI_MODE_ROTATE) != 0,
				img.getAngle());
	}

	@Override
	public boolean setPositionAndScale(Image img,
			Image.PositionAndScale newImgPosAndScale, CustomTouch.PointInfo touchPoint) {
		currTouchPoint.set(touchPoint);
		// Redraws only when the Image accepts the new position, and returns that result to the
		// caller.
		boolean ok = img.setPos(newImgPosAndScale);
		if (ok) {
			invalidate();
		}
		return ok;
	}

	public void delete(Object currentObject) {
		mImages.remove(currentObject);
		invalidate();
	}

	/**
	 * Decodes a resource as dithered RGB_565, with setScale deciding whether density scaling
	 * applies. Returns null if decoding throws.
	 */
	private Bitmap getBitmap(int resId, boolean setScale) { // 根据资源ID, 图片
		Bitmap bitmap = null;
		try {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inDither = true;
			opt.inPreferredConfig = Bitmap.Config.RGB_565;
			if (setScale) {
				opt.inScaled = true;
			} else {
				opt.inScaled = false;
			}
			bitmap = BitmapFactory.decodeResource(this.getResources(), resId,
					opt);
		} catch (Exception e) {
			Log.v("ERROR", e.toString());
		}
		return bitmap;
	}

	public Bitmap getBitmap() {
		return mbitmap;
	}

	/**
	 * Returns 0 for a landscape bitmap and 1 otherwise, including square ones.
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

	public ArrayList<Image> getImages() {
		return mImages;
	}

	/**
	 * Only stores the flag; isCutMode reads it back.
	 */
	public void setMode(boolean mode) {
		iscut = mode;
	}

	public boolean isCutMode() {
		return iscut;
	}

	/**
	 * get the drawble item location according to the touch point
	 * */
	public int getHit(float x, float y, RectF rect) {
		// Coordinates are truncated to int before the containment test, so hits are decided at
		// whole-pixel positions.
		int retval = GROW_NONE;
		if (rect.contains((int) x, (int) y)) {
			retval = MOVE;
		}
		return retval;
	}

	public void handleMotion(int edge, float dx, float dy) {
		if (edge == GROW_NONE) {
		} else if (edge == MOVE) {
			moveBy(dx, dy);
		}
	}

	/**
	 * Offsets bounds in place. Because bounds shares the marker's RectF, the next onDraw shows the
	 * marker at its new centre.
	 */
	void moveBy(float dx, float dy) {
		RectF invalRect = new RectF(bounds);
		this.bounds.offset(dx, dy);
		invalRect.union(bounds);
		invalRect.inset(-10, -10);
	}

	public ArrayList<RectF> getListDrawRect() {
		return mListDrawRect;
	}

	/**
	 * The list is held by reference, so drags change the caller's RectF objects directly.
	 */
	public void setListDrawRect(ArrayList<RectF> mListDrawRect) {
		this.mListDrawRect = mListDrawRect;
	}

}
