/*
 * Loads the picture once in onCreate, hands it to CropImageView with the requested ratio, and on
 * Save copies the box's region out of mBitmap and writes it as a JPEG. Every way out of the screen
 * goes through croppingDone or discarded, and each of them sets a result before finish, so the
 * caller always gets one.
 */
package com.km.funnycaricaturemaker.crop;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.km.funnycaricaturemaker.Constant;
import com.km.funnycaricaturemaker.R;
import com.km.funnycaricaturemaker.util.EffectsLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Crop screen. Shows the picture of the "image-path" extra (or the drawable of "res") with a crop
 * box of the "aspectX":"aspectY" ratio. Save writes the cropped part to Constant.TEMP +
 * "temp_img.jpg" and returns RESULT_OK; Cancel, Back or an unreadable picture return
 * RESULT_CANCELED.
 */
public class CropImage extends Activity implements ICrop, View.OnClickListener {

	private CropImageView mImageView;
	private Bitmap mBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.crop_image);
		mImageView = (CropImageView) findViewById(R.id.image);
		findViewById(R.id.save).setOnClickListener(this);
		findViewById(R.id.discard).setOnClickListener(this);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String path = extras.getString("image-path");
			int res = extras.getInt("res", 0);
			DisplayMetrics dm = getResources().getDisplayMetrics();
			// A path wins over "res". The file is decoded sampled down towards the screen size, so
			// the crop box is measured in that decoded bitmap's pixels, not the file's.
			if (path != null) {
				mBitmap = EffectsLoader.decodeSampledBitmapFromStream(new File(path),
						dm.widthPixels, dm.heightPixels);
			} else if (res != 0) {
				mBitmap = BitmapFactory.decodeResource(getResources(), res);
			}
			if (mBitmap != null) {
				// Missing aspect extras default to 1, giving a square box.
				mImageView.setImage(mBitmap, extras.getInt("aspectX", 1),
						extras.getInt("aspectY", 1));
			}
		}
		// This also covers an intent with no extras: the screen closes straight away with
		// RESULT_CANCELED.
		if (mBitmap == null) {
			discarded();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.save) {
			// getCropRect is already clipped to the bitmap, so the region passed to createBitmap
			// lies inside mBitmap.
			Rect r = mImageView.getCropRect();
			croppingDone(Bitmap.createBitmap(mBitmap, r.left, r.top, r.width(), r.height()));
		} else {
			discarded();
		}
	}

	@Override
	public void onBackPressed() {
		discarded();
	}

	@Override
	public void croppingDone(Bitmap croppedImage) {
		File file = new File(Constant.TEMP + "temp_img.jpg");
		// mkdirs creates Constant.TEMP when it is missing; its result is not checked, and a folder
		// that can't be made shows up as the IOException below.
		file.getParentFile().mkdirs();
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			croppedImage.compress(Bitmap.CompressFormat.JPEG, 90, out);
			// RESULT_OK is set only once the stream has opened and compress has returned.
			setResult(RESULT_OK);
		} catch (IOException e) {
			Log.e("CropImage", "Cannot write " + file, e);
			setResult(RESULT_CANCELED);
		} finally {
			// An error while closing is swallowed, so the result already set stands.
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException ignore) {
			}
		}
		finish();
	}

	@Override
	public void discarded() {
		setResult(RESULT_CANCELED);
		finish();
	}
}
