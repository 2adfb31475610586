/*
 * Shows a picture scaled to the screen and applies image effects to it, starting with a warp as
 * soon as it opens. onCreate reads the input path and a list of rectangles in view coordinates
 * from the intent, decodes and rotates the bitmap, and starts a BackgroundTask with FUNNY. Each
 * task first maps the rectangles into bitmap pixels with mapToImage, then warps or filters on a
 * worker thread. onPostExecute puts the result in the view and, from the first non-null result,
 * builds the EffectsLoader that the other effect buttons use. Saving writes the view's current
 * bitmap to the gallery folder and registers it with MediaStore.
 */
package com.km.funnycaricaturemaker;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore.Images;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.dexati.adclient.AdMobManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.km.funnycaricaturemaker.util.DeformationEffects;
import com.km.funnycaricaturemaker.util.EffectsLoader;
import com.km.funnycaricaturemaker.util.ExifUtil;
import com.km.funnycaricaturemaker.util.ThumbnailLoader;
import com.km.funnycaricaturemaker.views.EffectsView;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * EffectsActivity class modify the bitmap according to face rectangle
 */

public class EffectsActivity extends FragmentActivity implements
		OnClickListener {

	/**
	 * Display size in pixels, used to size the decode and as the full drawing area in mapToImage.
	 */
	private Point screen;
	private EffectsView mView;
	/**
	 * Decoded, upright input; the FUNNY warp always starts from this bitmap, not from whatever the
	 * view currently shows.
	 */
	private Bitmap mainBitmap;
	/**
	 * Stays null until a task returns a non-null bitmap, then is built once from that result and
	 * reused by every filter button.
	 */
	private EffectsLoader mEffectsLoader;
	/**
	 * Rectangles in view coordinates from the intent; mapToImage rescales them into
	 * mActualPointList in bitmap pixels.
	 */
	private ArrayList<RectF> mListPoints;
	private ArrayList<RectF> mActualPointList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_effects);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		screen = getDisplaySize(d);
		mView = (EffectsView) findViewById(R.id.effects);
		String url = getIntent().getStringExtra(Constant.EXTRA_INPUT_PATH);
		// The task later reads entries 0, 1 and 2 of this list, so the sender must supply at least
		// three rectangles.
		mListPoints = (ArrayList<RectF>) getIntent().getSerializableExtra(
				Constant.EXTRA_ARRAYLIST);

		// Must run after screen and mView are set, because loading sizes the decode to the screen
		// and then starts the first effect.
		loadImage(url);
		/**
		 * GOOGLE ANALYTICS
		 */

		Tracker t = ((ApplicationController) getApplication()).getTracker();
		// Set screen name.
		t.setScreenName("EffectsActivity");

		// Send a screen view.
		t.send(new HitBuilders.AppViewBuilder().build());
		/*********************************************/

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean status = false;
		// Back is consumed only when an ad is ready: the ad shows and the activity finishes;
		// otherwise default key handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& AdMobManager.isReady(getApplication())) {
			AdMobManager.show();
			finish();
			status = true;
		} else {
			status = super.onKeyDown(keyCode, event);
		}
		return status;
	}

	/**
	 * @param inputUri
	 *            Path of the bitmap
	 */
	private void loadImage(String inputUri) {
		// Decodes with a loader given the screen dimensions, then applies the rotation ExifUtil
		// derives from the file so the bitmap is upright before drawing.
		ThumbnailLoader mLoader = new ThumbnailLoader(this, screen.x, screen.y);
		Bitmap mbitmap = mLoader.getBitmap(inputUri, true);
		mainBitmap = ExifUtil.rotateBitmap(inputUri, mbitmap);
		// The original is shown at once, so it stays visible behind the progress dialog while the
		// warp runs.
		mView.setBitmap(mainBitmap);
		mView.invalidate();
		// Start task for funny effects
		new BackgroundTask().execute(Constant.EFFECTS.FUNNY);

	}

	@SuppressLint("NewApi")
	@Deprecated
	private static Point getDisplaySize(final Display display) {
		final Point point = new Point();
		try {
			// Display.getSize is missing on old API levels; the NoSuchMethodError fallback uses
			// the older width and height getters.
			display.getSize(point);
		} catch (java.lang.NoSuchMethodError ignore) { // Older device
			point.x = display.getWidth();
			point.y = display.getHeight();
		}
		return point;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.imageButtonIcSave:
			// Save the current output to the gallery folder; on failure the screen stays
			if (!saveOutput(mView.getBitmap()))
				break;
			Toast.makeText(this,
					"Photo Saved to your creations can be viewed later!",
					Toast.LENGTH_LONG).show();
			if (AdMobManager.isReady(getApplication())) {
				AdMobManager.show();
			}
			finish();
			break;

		case R.id.imageButtonSketch:
			// Each filter button starts a fresh task; these effects come from mEffectsLoader,
			// which exists only after the first task has delivered a result.
			new BackgroundTask().execute(Constant.EFFECTS.ARTISTIC);
			break;

		case R.id.imageButtonBlackWhite:
			new BackgroundTask().execute(Constant.EFFECTS.BLACK_WHITE);
			break;

		case R.id.imageButtonOldPhoto:
			new BackgroundTask().execute(Constant.EFFECTS.OLD);
			break;

		case R.id.imageButtonOilPaint:
			new BackgroundTask().execute(Constant.EFFECTS.OIL_PAINT);
			break;

		case R.id.imageButtonNegative:
			new BackgroundTask().execute(Constant.EFFECTS.NEGATIVE);
			break;

		default:
			break;
		}

	}

	/**
	 * Writes the bitmap as JPEG at quality 100 to Caricature/<millis>.jpg, then inserts a
	 * MediaStore row for that path. If opening the file fails, the user is told and false is
	 * returned with no row inserted.
	 */
	private boolean saveOutput(Bitmap croppedImage) {

		String dstPath = Constant.CARICATURE;
		File dstDir = new File(dstPath);
		// Creates the DCIM Caricature folder on first save.
		if (!dstDir.exists())
			dstDir.mkdirs();

		String fileName = System.currentTimeMillis() + ".jpg";
		dstPath = dstPath + File.separator + fileName;

		Uri tempSaveUri = Uri.fromFile(new File(dstPath));
		if (tempSaveUri != null) {
			OutputStream outputStream = null;
			try {
				outputStream = getContentResolver().openOutputStream(
						tempSaveUri);
				if (outputStream != null) {
					croppedImage.compress(Bitmap.CompressFormat.JPEG, 100,
							outputStream);
				}
			} catch (IOException ex) {
				Log.e("KM", "Cannot open file: " + tempSaveUri, ex);
				Toast.makeText(this, "Photo could not be saved!",
						Toast.LENGTH_LONG).show();
				return false;
			} finally {
				try {
					outputStream.close();
				} catch (Exception e) {
				}
			}
			// MediaStore registration is best effort: any exception is printed and the method
			// still returns true, since the JPEG is already on disk.
			try {

				ContentValues image = new ContentValues();

				image.put(Images.Media.TITLE, getString(R.string.app_name));
				image.put(Images.Media.DISPLAY_NAME, fileName);
				image.put(Images.Media.DESCRIPTION, "App Image");
				image.put(Images.Media.DATE_ADDED, System.currentTimeMillis());
				image.put(Images.Media.MIME_TYPE, "image/jpeg");
				image.put(Images.Media.ORIENTATION, 0);
				// The bucket id is the hash of the lowercase folder path, so all saves land in one
				// gallery album named after the folder.
				image.put(Images.ImageColumns.BUCKET_ID, dstDir.toString()
						.toLowerCase().hashCode());
				image.put(Images.ImageColumns.BUCKET_DISPLAY_NAME,
						dstDir.getName().toLowerCase());
				image.put(Images.Media.SIZE, new File(dstPath).length());
				// The _data column carries the absolute file path, linking the row to the file
				// just written.
				image.put("_data", dstPath);
				ContentResolver cr = getContentResolver();
				cr.insert(Images.Media.EXTERNAL_CONTENT_URI, image);

				Toast.makeText(getApplicationContext(),
						"File  Saved in Gallery " + fileName, Toast.LENGTH_SHORT)
						.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * getting actual points
	 */
	private void mapToImage() {
		// Rebuilt on every call, so each task maps the rectangles afresh against the size of the
		// bitmap the view holds at that moment.
		mActualPointList = new ArrayList<RectF>();
		Bitmap bitmap = mView.getBitmap();
		Bitmap b = bitmap.copy(Bitmap.Config.ARGB_8888, true);

		float w = screen.x;
		float h = screen.y;
		int intrinsicHeight = b.getHeight();
		int intrinsicWidth = b.getWidth();
		// Drawable area is the screen minus the view's gap insets; the ratios convert view pixels
		// to bitmap pixels. Example: a 1080x1920 screen with left and right gaps of 40 and top and
		// bottom gaps of 360 gives 1000x1200, so a 2000x2400 bitmap yields quotients of 2.0 for
		// both width and height.
		int scaledHeight = (int) (h - (mView.gapRect.bottom + mView.gapRect.top));
		int scaledWidth = (int) (w - (mView.gapRect.right + mView.gapRect.left));
		float quotientHeight = intrinsicHeight * 1.0f / scaledHeight;
		float quotientWidth = intrinsicWidth * 1.0f / scaledWidth;

		for (RectF rect : mListPoints) {
			// Each edge is shifted by the top-left gap, then scaled; with the numbers above, a
			// left edge at 140 becomes (140 - 40) * 2.0 = 200 in bitmap pixels.
			float plotXMin = rect.left - mView.gapRect.left;
			float plotXMax = rect.right - mView.gapRect.left;

			float plotYMin = rect.top - mView.gapRect.top;
			float plotYMax = rect.bottom - mView.gapRect.top;

			float mapXMin = plotXMin * quotientWidth;
			float mapXMax = plotXMax * quotientWidth;

			float mapYMin = plotYMin * quotientHeight;
			float mapYMax = plotYMax * quotientHeight;

			RectF mRect = new RectF();
			mRect.set(mapXMin, mapYMin, mapXMax, mapYMax);
			mActualPointList.add(mRect);

		}
	}

	/**
	 * Runs one effect per execute call, taking the effect kind as its single parameter and
	 * returning the bitmap to show.
	 */
	class BackgroundTask extends AsyncTask<Constant.EFFECTS, Void, Bitmap> {
		private ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			// Each task has its own dialog, shown here and dismissed in onPostExecute.
			if (pd == null) {
				pd = new ProgressDialog(EffectsActivity.this);
				pd.setTitle("Please Wait");
				pd.setMessage("Applying effects....");
				pd.show();
			}

		}

		@Override
		protected Bitmap doInBackground(Constant.EFFECTS... param) {
			// call for mapping
			mapToImage();
			Bitmap tempBitmap = null;
			Point point = new Point();
			// Warp centre: y pushes rectangle 0's centre away from rectangle 2's by half their
			// gap, and x does the same against rectangle 1. Example: centre y values of 100 and 60
			// give 100 + (100 - 60) / 2 = 120.
			point.y = (int) (((mActualPointList.get(0)).centerY() + (mActualPointList
					.get(0).centerY() - mActualPointList.get(2).centerY()) / 2));
			point.x = (int) (((mActualPointList.get(0)).centerX() + (mActualPointList
					.get(0).centerX() - mActualPointList.get(1).centerX()) / 2));
			Constant.EFFECTS effect = param[0];
			if (effect == Constant.EFFECTS.FUNNY) {

				// FUNNY chains two warps on mainBitmap: a time warp around the computed point,
				// then a bulge over mapped rectangle 2.
				Bitmap returnBitmap = DeformationEffects.getTimeWarp(
						mainBitmap, 13, point);
				tempBitmap = DeformationEffects.bulge_warp(returnBitmap,
						mActualPointList.get(2));
			} else if (effect == Constant.EFFECTS.ARTISTIC) {
				tempBitmap = mEffectsLoader.effectsBitmap(Constant.EFFECTS.ARTISTIC,
						"");

			} else if (effect == Constant.EFFECTS.OLD) {

				tempBitmap = mEffectsLoader.effectsBitmap(Constant.EFFECTS.OLD, "");

			} else if (effect == Constant.EFFECTS.BLACK_WHITE) {

				tempBitmap = mEffectsLoader.effectsBitmap(Constant.EFFECTS.BLACK_WHITE,
						"");
			} else if (effect == Constant.EFFECTS.OIL_PAINT) {

				tempBitmap = mEffectsLoader.effectsBitmap(Constant.EFFECTS.OIL_PAINT,
						"");
			} else {
				// Any other kind, including NEGATIVE, ends up here.
				tempBitmap = mEffectsLoader.effectsBitmap(Constant.EFFECTS.NEGATIVE,
						"");
			}
			return tempBitmap;

		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (pd != null) {
				pd.dismiss();
				pd = null;
			}
			if (result != null) {
				// Only the first non-null result seeds the loader; later results replace what the
				// view shows but not the loader's source bitmap.
				if (mEffectsLoader == null) {
					mEffectsLoader = new EffectsLoader(EffectsActivity.this, 0,
							screen.x / 2, screen.x / 2, result);
				}
				mView.setBitmap(result);
			}
			// An ad is shown after each completed effect whenever one is ready.
			if (AdMobManager.isReady(getApplication())) {
				AdMobManager.show();
			}
			mView.invalidate();
		}

	}
}
