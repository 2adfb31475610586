/*
 * Shows one stored image full screen with zoom and lets the user share or delete it. onCreate
 * measures the display, builds a ThumbnailLoader from those dimensions and starts LoadImage, which
 * decodes the file named by the url extra off the main thread and then hides the progress bar.
 * Share sends the file through an app chooser. Delete asks for confirmation, removes the file,
 * finishes the activity and asks the media scanner to rescan the path. An ad is shown on opening
 * and on back whenever one is ready.
 */
package com.km.funnycaricaturemaker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dexati.adclient.AdMobManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.km.funnycaricaturemaker.util.ThumbnailLoader;
import com.km.funnycaricaturemaker.views.ZoomableImageView;

import java.io.File;

/**
 *  Class to show a saved image full screen, with share and delete actions
 *
 */
public class FullImageActivity extends Activity implements OnClickListener {

	private ZoomableImageView imgZoom;

	private int position = 0;
	private ThumbnailLoader mLoader;
	private String imageurl;
	private Point point;

	private ProgressDialog dialog;

	private LinearLayout progressbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_fillimage);

		imgZoom = (ZoomableImageView) findViewById(R.id.imageview_full);

		progressbar = (LinearLayout) findViewById(R.id.progressbar);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		point = getDisplaySize(d);
		// Built before LoadImage starts, since the background decode reads mLoader and imageurl.
		mLoader = new ThumbnailLoader(this, point.x, point.y);
		// Path of the file to show; share and delete both build a File from it, so it must be a
		// local file path.
		imageurl = getIntent().getStringExtra("url");
		position = getIntent().getIntExtra("position", -1);
		new LoadImage().execute();

		/**
		 * GOOGLE ANALYTICS
		 */

		Tracker t = ((ApplicationController) getApplication()).getTracker();
		// Set screen name.
		t.setScreenName("FullImageActivity");

		// Send a screen view.
		t.send(new HitBuilders.AppViewBuilder().build());
		/*********************************************/

		if (AdMobManager.isReady(getApplication())) {
			// Tried once on opening, independent of whether the image has loaded.
			AdMobManager.show();
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean status = false;
		// Back is consumed only when an ad is ready: the ad shows and the activity finishes;
		// otherwise default handling runs.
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

	@SuppressLint("NewApi")
	@Deprecated
	private static Point getDisplaySize(final Display display) {
		final Point point = new Point();
		try {
			// On API levels without getSize, the NoSuchMethodError fallback uses the older width
			// and height getters.
			display.getSize(point);
		} catch (java.lang.NoSuchMethodError ignore) { // Older device
			point.x = display.getWidth();
			point.y = display.getHeight();
		}
		return point;
	}

	/*
	 * Async task class to load bitmap of full image in background thread.
	 */
	private class LoadImage extends AsyncTask<String, Void, Bitmap> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Bitmap doInBackground(String... args) {
			Bitmap bitmap = null;
			// An empty or missing url yields null; onPostExecute then leaves the view unchanged
			// but still hides the progress bar.
			if (!TextUtils.isEmpty(imageurl)) {
				bitmap = mLoader.getBitmap(imageurl, true);
			}
			return bitmap;
		}

		@Override
		protected void onProgressUpdate(Void... values) {

		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {

			if (bitmap != null) {
				imgZoom.setImageBitmap(bitmap);
			}
			progressbar.setVisibility(View.GONE);
		}
	}

	private void refreshGallery(String dstPath) {
		File file;
		// A null path rescans the external storage root instead of a single file.
		if (dstPath == null) {
			file = Environment.getExternalStorageDirectory();
		} else {
			file = new File(dstPath);
		}
		Log.e("tag", "*******refresh gallery*******");
		Log.i("tag", "" + file.getAbsolutePath());
		// Asks the media scanner to re-read this path so MediaStore matches what is now on disk.
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
				.fromFile(file)));
	}

	public String dstPath;

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ButtonDelete:
			showDeleteConfirmationDialog();
			break;

		case R.id.ButtonShare:
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			Uri photoUri = Uri.fromFile(new File(imageurl));
			sharingIntent.setData(photoUri);
			// setType clears the data set just above, so the receiver gets the image only through
			// EXTRA_STREAM below.
			sharingIntent.setType("image/png");

			sharingIntent.putExtra(Intent.EXTRA_STREAM, photoUri);
			startActivity(Intent.createChooser(sharingIntent,
					"Share image using"));
			break;

		}

	}

	private void showDeleteConfirmationDialog() {
		// Nothing is deleted unless the user picks Yes; No just closes the dialog.
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle("Delete File ?")

				.setMessage(
						"Are you sure you want to delete the file?. You will lose it permanently.")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// The delete result only decides the toast; the activity finishes and the
						// file is rescanned either way, which drops its gallery entry.
						File file = new File(imageurl);
						boolean d = file.delete();

						if (d) {
							Toast.makeText(FullImageActivity.this,
									"Picture is Deleted.", Toast.LENGTH_SHORT)
									.show();
						}
						// finish only schedules teardown, so the rescan below is still sent.
						finish();
						refreshGallery(file.getPath());

					}

				}).setNegativeButton("No", null).show();
	}

}
