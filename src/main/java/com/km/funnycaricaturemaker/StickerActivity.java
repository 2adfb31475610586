/*
 * Shows the chosen photo in a StickerView, finds one face in it and places three boxes on it, for
 * the left eye, right eye and mouth, which the view draws. Control runs from onCreate to
 * loadImage, which decodes the image at screen size and shows it, and then to BackgroundTask.
 * There, detectFaces runs off the main thread and fills mList in bitmap pixels. onPostExecute puts
 * in proportional boxes when no face was found, maps mList into mListDrawRect in screen pixels and
 * hands that list to the view. The done button sends the image path and the view's current boxes
 * to EffectsActivity.
 */
package com.km.funnycaricaturemaker;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.FaceDetector;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.km.funnycaricaturemaker.util.ExifUtil;
import com.km.funnycaricaturemaker.util.ThumbnailLoader;
import com.km.funnycaricaturemaker.views.StickerView;

import java.util.ArrayList;

public class StickerActivity extends FragmentActivity implements View.OnClickListener {

	/**
	 * FaceDetector is built for at most this many faces, so detection yields at most one set of
	 * three boxes.
	 */
	private static final int MAX_FACES = 1;
	private StickerView mView;
	/**
	 * Boxes in bitmap pixels, three per face in the order left eye, right eye, mouth, filled by
	 * detectFaces or by the fallback in onPostExecute.
	 */
	ArrayList<RectF> mList = new ArrayList<RectF>();
	/**
	 * The same boxes moved into screen pixels by mapRectToScreen; this is the list given to the
	 * view.
	 */
	ArrayList<RectF> mListDrawRect = new ArrayList<RectF>();
	private String url;
	private TextView textViewActivityStickerInfoSticker;
	private RelativeLayout relativeLayoutActivityStickerInfo;
	private ArrayList<UserFace> mFaceList;
	/**
	 * Bounds of the loaded bitmap, set in loadImage before detection starts; the fallback layout
	 * sizes its boxes from it.
	 */
	private Rect imageRect;
	private Point screen;
	private int mCountSave = 0;
	private String mImageUrl1;
	private String mImageUrl2;
	private RectF cropRect;
	private String finalImagePath;
	private long back_pressed;
	/**
	 * Progress dialog shared by BackgroundTask and onDestroy; null means none is showing.
	 */
	public ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Remove notification bar
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_sticker);

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		screen = getDisplaySize(display);
		mView = (StickerView) findViewById(R.id.sticker);

		Bundle bundle = getIntent().getExtras();
		relativeLayoutActivityStickerInfo = (RelativeLayout) findViewById(R.id.relativeLayoutActivityStickerInfo);
		mFaceList = new ArrayList<UserFace>();
			// Without an input path no image loads and no detection runs, so the view stays empty.
			if (bundle != null) {
				if (bundle.getString(Constant.EXTRA_INPUT_PATH) != null) {
				url = bundle.getString(Constant.EXTRA_INPUT_PATH);
				loadImage(url);
				}
		} 

	
	}

	private void loadImage(String url) {
		// The loader is given the screen size, and the bitmap returned by ExifUtil.rotateBitmap is
		// the one the view shows and the detector scans.
		ThumbnailLoader thumbnailLoader = new ThumbnailLoader(this, screen.x, screen.y);
		Bitmap b = thumbnailLoader.getBitmap(url, true);
		b = ExifUtil.rotateBitmap(url, b);

		imageRect = new Rect(0, 0, b.getWidth(), b.getHeight());
		mView.setBitmap(b);
		mView.invalidate();
		// Detection starts only after the view holds the bitmap, because doInBackground reads it
		// back from mView.
		new BackgroundTask().execute();
	}


	@Deprecated
	@SuppressLint("NewApi")
	private static Point getDisplaySize(final Display display) {
		final Point point = new Point();
		// Display.getSize exists from API 13 on; on older platforms the call throws
		// NoSuchMethodError and the deprecated width and height getters supply the size.
		try {
			display.getSize(point);
		} catch (NoSuchMethodError ignore) {
			point.x = display.getWidth();
			point.y = display.getHeight();
		}
		return point;
	}

	/**
	 * Returns the number of faces found, 0 or 1. For the first face it appends to mList three
	 * square boxes built from the eye midpoint and the eye distance d: the eyes sit d/2 to either
	 * side of the midpoint, the mouth sits d below it, and each box is d wide. Example: midpoint
	 * (200,300) and d 80 give left eye (120,260,200,340), right eye (200,260,280,340) and mouth
	 * (160,340,240,420). A null bitmap returns 0 and adds nothing.
	 */
	private int detectFaces(Bitmap bmp) {
		int FACE_NO = 0;
		if (bmp != null) {
			int width = bmp.getWidth();
			int height = bmp.getHeight();
			FaceDetector detector = new FaceDetector(width, height, MAX_FACES);
			FaceDetector.Face[] faces = new FaceDetector.Face[MAX_FACES];
			int no_of_faces = detector.findFaces(bmp, faces);

			PointF midpoint = new PointF();
			Log.i("FaceDetector",
					"Number of faces found: " + no_of_faces);

			float mScale = 1;
			if (no_of_faces > 0) {
				FACE_NO = no_of_faces;
				FaceDetector.Face face = faces[0];

				int eyedistance = (int) (face.eyesDistance() * mScale);
				face.getMidPoint(midpoint);

				midpoint.x *= mScale;
				midpoint.y *= mScale;

				Point leftEyePoint = new Point();
				leftEyePoint.x = (int) (midpoint.x - eyedistance / 2);
				leftEyePoint.y = (int) midpoint.y;

				Point rightEyePoint = new Point();
				rightEyePoint.x  = (int) (midpoint.x + eyedistance / 2);
				rightEyePoint.y = (int) midpoint.y;

				Point mouthPoint = new Point();
				mouthPoint.x = (int) (midpoint.x);
				mouthPoint.y = (int) (midpoint.y) + eyedistance;

				RectF leftEyeRect = new RectF(leftEyePoint.x, leftEyePoint.y,
						leftEyePoint.x, leftEyePoint.y);
				RectF rightEyeRect = new RectF(rightEyePoint.x,
						rightEyePoint.y, rightEyePoint.x, rightEyePoint.y);
				RectF mouthRect = new RectF(mouthPoint.x, mouthPoint.y,
						mouthPoint.x, mouthPoint.y);

				// A negative inset grows the zero-size rect outward by d/2 on every side; integer
				// division drops an odd remainder.
				leftEyeRect.inset(-eyedistance / 2, -eyedistance / 2);

				rightEyeRect.inset(-eyedistance / 2, -eyedistance / 2);
				mouthRect.inset(-eyedistance / 2, -eyedistance / 2);

				mList.add(leftEyeRect);
				mList.add(rightEyeRect);
				mList.add(mouthRect);
		}
	}
		return FACE_NO;

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {

		case R.id.imageButtonActivityStickerCloseNotification:
			relativeLayoutActivityStickerInfo.setVisibility(View.GONE);
			break;

		case R.id.imageButtonDone: {
			Intent i = new Intent();
			i.setClass(this, EffectsActivity.class);
			i.putExtra(Constant.EXTRA_INPUT_PATH, url);
			// Sends the boxes the view holds at this moment, in screen pixels, together with the
			// unchanged source path.
			i.putExtra(Constant.EXTRA_ARRAYLIST, mView.getListDrawRect());
			startActivity(i);
			// finish removes this screen, so pressing back in EffectsActivity does not return
			// here.
			finish();
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The screen area is taken as the full screen minus gapRect on both opposite sides, which is
	 * why each gap counts twice. Each call appends to mListDrawRect without clearing it.
	 */
	private void mapRectToScreen() {
		for (RectF rect : mList) {
			// The box is scaled, then shifted by the gap, the reverse of EffectsActivity.mapToImage.
			// Example: a 1080x1920 screen, gap left 0 and top 60, and a 540x900 bitmap give image
			// 1080x1800 and both ratios 2, so left 100 maps to 200 and top 100 to 260.
			Bitmap originalBitmap = mView.getBitmap().copy(Bitmap.Config.ARGB_8888,
					true);
			float screenW = screen.x;
			float screenH = screen.y;
			int bitmap_h = originalBitmap.getHeight();
			int bitmap_w = originalBitmap.getWidth();
			int image_h = (int) (screenH - 2 * mView.gapRect.top);
			int image_w = (int) (screenW - 2 * mView.gapRect.left);
			float ratio_h = image_h * 1.0f / bitmap_h;
			float ratio_w = image_w * 1.0f / bitmap_w;
			float left = rect.left * ratio_w + mView.gapRect.left;
			float right = rect.right * ratio_w + mView.gapRect.left;
			float top = rect.top * ratio_h + mView.gapRect.top;
			float bottom = rect.bottom * ratio_h + mView.gapRect.top;
			RectF updatedRect = new RectF(left, top, right, bottom);
			mListDrawRect.add(updatedRect);

		}
	}

	@Override
	protected void onDestroy() {
		// The dialog goes with the screen; onPostExecute then finds pd null.
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}
		super.onDestroy();
	}

	class BackgroundTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected void onPreExecute() {
			// A dialog that is already showing is reused, not stacked.
			if (pd == null) {
				pd = new ProgressDialog(StickerActivity.this);
				pd.setTitle("Please Wait");
				pd.setMessage("Detecting Faces....");
				pd.show();
			}
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// Runs on a worker thread; mList is read only afterwards, on the main thread, in
			// onPostExecute.
			return detectFaces(mView.getBitmap());
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (pd != null) {
				pd.dismiss();
				pd = null;
			}

			// When detection fails, the boxes are laid out in proportion to the image: the eye row
			// sits at 30% of the height, the eyes are 20% of the width apart around the centre,
			// and the mouth is one eye distance below. Example: a 600x800 image gives row 240,
			// centre 300 and distance 120, so left eye (180,180,300,300), right eye
			// (300,180,420,300) and mouth (240,300,360,420).
			if (result == 0) {
				Toast.makeText(StickerActivity.this, "Unable to detect face!",
						Toast.LENGTH_SHORT).show();
				int mouth_y = (int) (imageRect.height() * 0.3);
				int mid_x = imageRect.width() / 2;
				int eyeDistance = (int) (imageRect.width() * 0.2);

				Point leftEyePoint = new Point();
				leftEyePoint.x = mid_x - eyeDistance / 2;
				leftEyePoint.y = mouth_y;

				Point rightEyePoint = new Point();
				rightEyePoint.x = mid_x + eyeDistance / 2;
				rightEyePoint.y = mouth_y;

				Point mouthPoint = new Point();
				mouthPoint.x = mid_x;
				mouthPoint.y = mouth_y + eyeDistance;
				RectF leftEyeRect = new RectF(leftEyePoint.x, leftEyePoint.y,
						leftEyePoint.x, leftEyePoint.y);
				RectF rightEyeRect = new RectF(rightEyePoint.x,
						rightEyePoint.y, rightEyePoint.x, rightEyePoint.y);
				RectF mouthRect = new RectF(mouthPoint.x, mouthPoint.y,
						mouthPoint.x, mouthPoint.y);

				leftEyeRect.inset(-eyeDistance / 2, -eyeDistance / 2);

				rightEyeRect.inset(-eyeDistance / 2, -eyeDistance / 2);
				mouthRect.inset(-eyeDistance / 2, -eyeDistance / 2);

				mList.add(leftEyeRect);
				mList.add(rightEyeRect);
				mList.add(mouthRect);
			}
			// Runs for detected and fallback boxes alike, converting all of mList before the view
			// receives the screen-space list.
			mapRectToScreen();
			mView.setListDrawRect(mListDrawRect);
			mView.invalidate();
		}

	}

}
