/*
 * Start screen that lets the user take a camera photo or pick a gallery image, sends either
 * through the crop screen, then looks for a face in the cropped image and opens the matching
 * editing screen. Control runs through chained activity results: the camera or gallery result
 * starts CropImage, and the crop result loads the cropped file at display size, applies its EXIF
 * rotation and hands the bitmap to BackgroundTask. That task runs the platform face detector off
 * the main thread, then opens EffectsActivity with eye and mouth rectangles, or StickerActivity
 * when none are found. resultPath, pd and the display size are shared between these steps, and the
 * other handlers open the gallery, an ad info page or store listings.
 */
package com.km.funnycaricaturemaker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.FaceDetector;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.dexati.adclient.AdMobManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.km.funnycaricaturemaker.crop.CropImage;
import com.km.funnycaricaturemaker.util.ExifUtil;
import com.km.funnycaricaturemaker.util.ThumbnailLoader;

import java.io.File;
import java.util.ArrayList;

public class MainActivity extends Activity implements OnClickListener {

	private String galleryImageFilePath = null;
	/**
	 * Size of the detector's result array; only the first entry is read.
	 */
	public static final int MAX_FACES = 1;
	private static final String EXTRA_ASPECT_X = "aspectX";
	private static final String EXTRA_ASPECT_Y = "aspectY";
	private static final String EXTRA_SCALE = "scale";
	/**
	 * Request codes routed by the second onActivityResult; the two crop codes share one branch,
	 * and REQUEST_THUMBNAIL has no branch there.
	 */
	public static final int REQUEST_SCAN_FROM_CAMERA = 1;
	public static final int REQUEST_SELECT_SINGLE_IMAGE = 2;
	public static final int CROP_REQUEST = 3;
	private static final int CROP_REQUEST_GALLERY_IMG = 4;
	public static final int REQUEST_THUMBNAIL = 5;
	/**
	 * Display size in pixels, set in onCreate and used as the target size when loading the cropped
	 * image.
	 */
	private Point point;
	/**
	 * Path of the cropped image, set in the crop branch and read later by
	 * BackgroundTask.onPostExecute to pass to the next screen.
	 */
	private String resultPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		point = getDisplaySize(display);
		// Creates the folders named by Constant.TEMP and Constant.CARICATURE, with any parents,
		// when they are missing.
		File temp = new File(Constant.TEMP);
		if (!temp.exists()) {
			temp.mkdirs();
		}
		File caricature = new File(Constant.CARICATURE);
		if (!caricature.exists()) {
			caricature.mkdirs();
		}

		//AdMob 
		startAdTime = System.currentTimeMillis();
		// Ad client setup, then an analytics screen view for this screen.
		AdMobManager.initialize(getApplication());
		ApplicationController application = (ApplicationController) getApplication();
		Tracker t = application.getTracker();
		t.setScreenName("MainActivity");
		t.send(new HitBuilders.AppViewBuilder().build());
		
		// Underlines the label so it reads as a link; a tap opens the ad info page in a browser as
		// a new task.
		TextView adChoiceText=(TextView) findViewById(R.id.bottom_label);
		SpannableString content = new SpannableString("About Ads");
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		adChoiceText.setText(content);
		adChoiceText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.adinfo.example/adcross.html"));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);	
			}
		});
	}

	@Deprecated
	@SuppressLint("NewApi")
	private static Point getDisplaySize(final Display display) {
		final Point point = new Point();
		try {
			display.getSize(point);
		} catch (java.lang.NoSuchMethodError ignore) { // Older device
			point.x = display.getWidth();
			point.y = display.getHeight();
		}
		return point;
	}

	/**
	 * Takes a camera photo that is then handed to the crop screen.
	 */
	public void onClickCatureBtn(View v) {
		// The camera app is told to write to temp_img.jpg at the root of external storage, and the
		// file is created first if absent; the camera result branch rebuilds the same path to find
		// the photo.
		Intent photoPickerIntent = new Intent();
		photoPickerIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		photoPickerIntent.putExtra(EXTRA_ASPECT_X, 1);
		photoPickerIntent.putExtra(EXTRA_ASPECT_Y, 2);
		Log.d("HomeScreen", "scanFromCamera");
		String filePath = "" + Environment.getExternalStorageDirectory();
		filePath = filePath + File.separator + "temp_img.jpg";
		File f = new File(filePath);
		try {
			if (!f.exists())
				f.createNewFile();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Uri uri = Uri.fromFile(f);
		photoPickerIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		startActivityForResult(photoPickerIntent, REQUEST_SCAN_FROM_CAMERA);
	}

	public void onClickGallaryBtn(View v) {
		// Lets the user choose any image through a chooser; the returned content Uri is turned
		// into a file path in the gallery branch of onActivityResult.
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.putExtra(EXTRA_ASPECT_X, 1);
		intent.putExtra(EXTRA_ASPECT_Y, 2);
		intent.setAction(Intent.ACTION_PICK);
		startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_SELECT_SINGLE_IMAGE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		try {
			
		// Only successful results are routed, and the Uri may be null since the camera branch does
		// not use it; any exception is printed and swallowed, so a failed step leaves the user on
		// this screen.
		if (resultCode == Activity.RESULT_OK) {
			Uri currImageURI = null;
			if (data != null) {
				currImageURI = data.getData();
			}
			onActivityResult(requestCode, currImageURI, data);
		}
	}catch (Exception e) {
		e.printStackTrace();
	}
	}

	/**
	 * Dispatches by request code: camera and gallery results go to the crop screen, and either
	 * crop result starts face detection on the cropped image. It returns null on every path.
	 */
	public Bitmap onActivityResult(int requestCode, Uri currImageURI, Intent intent) {

		String filePath;
		File f;
		switch (requestCode) {
		// Ignores the returned Uri and uses the fixed file the camera was told to write.
		case REQUEST_SCAN_FROM_CAMERA:
			filePath = "" + Environment.getExternalStorageDirectory();
			filePath = filePath + File.separator + "temp_img.jpg";
			f = new File(filePath);
			try {
				currImageURI = Uri.fromFile(f);
				if (currImageURI != null) {
					startCropImageActivity(currImageURI.getPath(), CROP_REQUEST, 0, intent);
				}
			}catch (Exception e) {
				startCropImageActivity(currImageURI.getPath(), CROP_REQUEST, 0, intent);
			}
			break;
		case REQUEST_SELECT_SINGLE_IMAGE:

			// Resolves the picked Uri to a file path through the MediaStore DATA column of its
			// first row; if the query or lookup throws, the error is printed, the cursor is closed
			// and the crop screen is not started.
			if (currImageURI != null) {
				Cursor cursor = null;
				try {
					// get gallery image file path from cursor
					String[] filePathColumn = { MediaStore.Images.Media.DATA };

					// Get the cursor
					cursor = getContentResolver().query(currImageURI, filePathColumn, null, null, null);
					cursor.moveToFirst();
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					galleryImageFilePath = cursor.getString(columnIndex);
					cursor.close();
					startCropImageActivity(galleryImageFilePath, CROP_REQUEST_GALLERY_IMG, 0, intent);
				} catch (Exception e) {
					e.printStackTrace();
					if (cursor != null)
						cursor.close();
				}
			}

			break;

		case CROP_REQUEST_GALLERY_IMG:
		case CROP_REQUEST:
			// The crop result is always read from temp_img.jpg under Constant.TEMP, not from the
			// returned intent.
			resultPath = Constant.TEMP + File.separator  + "temp_img.jpg";
			if(resultPath!=null){
				// Loads the image scaled for the display size, then rotates it by its EXIF
				// orientation before detection.
				ThumbnailLoader mLoader = new ThumbnailLoader(this, this.point.x, this.point.y);
				Bitmap mbitmap = mLoader.getBitmap(resultPath, true);
				Bitmap bmp = ExifUtil.rotateBitmap(resultPath, mbitmap);
				// Detection runs on a background thread; the next screen is opened from
				// onPostExecute.
				BackgroundTask backgroundTask = new BackgroundTask();
				backgroundTask.execute(bmp);
			}
			break;
		}
		return null;

	}

	/**
	 * Copies extras from the incoming result when there are any, then sets the aspect ratio to 1:1
	 * over any earlier values and turns scaling on. The path is sent as image-path; only when it
	 * is null is res sent instead, which callers here pass as 0.
	 */
	public void startCropImageActivity(String path, int reqCode, int res, Intent intent) {

		Intent myintent = new Intent();
		if ((intent != null) && (intent.getExtras() != null)) {
			myintent.putExtras(intent.getExtras());
		} else {
			myintent.putExtra(EXTRA_ASPECT_X, 1);
			myintent.putExtra(EXTRA_ASPECT_Y, 2);
		}
		myintent.putExtra(EXTRA_ASPECT_X, 1);
		myintent.putExtra(EXTRA_ASPECT_Y, 1);
		myintent.setClass(this, CropImage.class);
		if (path != null) {
			myintent.putExtra("image-path", path);
		} else {
			myintent.putExtra("res", res);
		}
		myintent.putExtra("scale", true);
		startActivityForResult(myintent, reqCode);

	}

	public void onAdClicked(View v) {
		
		// The view's tag must hold the package name to open in the store app.
		String packagename = v.getTag().toString();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packagename));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	/**
	 * Inner task that shares pd, mList and resultPath with the activity; it takes one bitmap and
	 * returns the face regions, or null when there is no bitmap or no face.
	 */
	class BackgroundTask extends AsyncTask<Bitmap, Void, ArrayList<RectF>> {

		@Override
		protected void onPreExecute() {

			// Checking the shared pd field keeps a second dialog from opening if a task starts
			// while one is showing.
			if (pd == null) {
				pd = new ProgressDialog(MainActivity.this);
				pd.setTitle("Please Wait");
				pd.setMessage("Detecting Faces....");
				pd.show();
			}

		}

		@Override
		protected ArrayList<RectF> doInBackground(Bitmap... params) {

			Bitmap bitmap = params[0];
			return detectFaces(bitmap);
		}

		@Override
		protected void onPostExecute(ArrayList<RectF> result) {

			// Clearing pd lets the next task show a fresh dialog.
			if (pd != null) {
				pd.dismiss();
				pd = null;
			}

			// A null result leads to StickerActivity with just the path; otherwise EffectsActivity
			// also gets the three regions in the order left eye, right eye, mouth.
			if (result == null) {
				Intent intent = new Intent();
				intent.putExtra(Constant.EXTRA_INPUT_PATH, resultPath);
				intent.setClass(MainActivity.this, StickerActivity.class);
				startActivity(intent);
			} else {
				Intent intent = new Intent();
				intent.putExtra(Constant.EXTRA_ARRAYLIST, result);
				intent.putExtra(Constant.EXTRA_INPUT_PATH, resultPath);
				intent.setClass(MainActivity.this, EffectsActivity.class);
				startActivity(intent);
			}
		}

		/**
		 * Runs the platform FaceDetector on the bitmap and turns the first face found into three
		 * square regions.
		 */
		private ArrayList<RectF> detectFaces(Bitmap bitmap) {

			ArrayList<RectF> list = null;
			if (bitmap != null) {
				int imgW = bitmap.getWidth();
				int imgH = bitmap.getHeight();
				// The platform FaceDetector expects an RGB_565 bitmap.
				FaceDetector myFaceDetect = new FaceDetector(imgW, imgH, MAX_FACES);
				FaceDetector.Face[] myFace = new FaceDetector.Face[MAX_FACES];
				int myNumberoffaces = myFaceDetect.findFaces(bitmap, myFace);
				PointF myPointF = new PointF();
				Log.i("FaceDetector", "Number of faces found: " + myNumberoffaces);
				// With mScale at 1 the coordinates stay in bitmap pixels.
				float mScale = 1;
				if (myNumberoffaces > 0) {
					FaceDetector.Face face = myFace[0];

					// The eye distance is in bitmap space; so scale it first
					int iEyeDist = (int) (face.eyesDistance() * mScale);
					// The mid-point lies between the eyes; the eyes sit half
					// the eye distance to each side and the mouth one eye
					// distance below it.
					face.getMidPoint(myPointF);
					myPointF.x *= mScale;
					myPointF.y *= mScale;
					// For eyesDistance 81 and midpoint (200, 150): iEyeDist / 2 is 40 by integer
					// division, so the eyes fall at (160, 150) and (240, 150) and the mouth at
					// (200, 231).
					Point pptLeftEye = new Point();
					pptLeftEye.x = (int) (myPointF.x - iEyeDist / 2);
					pptLeftEye.y = (int) (myPointF.y);
					Point pptRightEye = new Point();
					pptRightEye.x = (int) (myPointF.x + iEyeDist / 2);
					pptRightEye.y = (int) (myPointF.y);
					Point pptMouth = new Point();
					pptMouth.x = (int) (myPointF.x);
					pptMouth.y = (int) (myPointF.y) + iEyeDist;
					// Each region is a square of eye-distance size centred on its point.
					RectF cutoutLeftEye = new RectF(pptLeftEye.x, pptLeftEye.y, pptLeftEye.x, pptLeftEye.y);
					RectF cutoutRightEye = new RectF(pptRightEye.x, pptRightEye.y, pptRightEye.x, pptRightEye.y);
					RectF cutoutMouth = new RectF(pptMouth.x, pptMouth.y, pptMouth.x, pptMouth.y);
					// A negative inset grows each point rectangle outward, so the left eye in the
					// example becomes (120, 110, 200, 190).
					cutoutLeftEye.inset(-iEyeDist / 2, -iEyeDist / 2);
					cutoutRightEye.inset(-iEyeDist / 2, -iEyeDist / 2);
					cutoutMouth.inset(-iEyeDist / 2, -iEyeDist / 2);
					// The list is kept in the mList field as well as being returned.
					mList = new ArrayList<RectF>();
					mList.add(cutoutLeftEye);
					mList.add(cutoutRightEye);
					mList.add(cutoutMouth);
					list = mList;

				}

			}
			return list;
		}
	}
	
	@Override
	public void onClick(View v) {
				// Any view routed to this listener opens GalleryActivity; the clicked view is not
				// checked.
				Intent intent = new Intent();
				intent.setClass(this, GalleryActivity.class);
				startActivity(intent);
	}
	
	
	// cross Promotion 
	
	public void onAd1(View v) {

		// Each cross-promotion handler logs a CrossPromotion event and a screen view, then opens a
		// store listing whose referrer names this app's package as the campaign.
		ApplicationController application = (ApplicationController) getApplication();
		Tracker t = application.getTracker();
		t.send(new HitBuilders.EventBuilder().setCategory("CrossPromotion").setAction("App1").setLabel("App1").build());
		// The tracker keeps CrossPromote as its screen name for later hits until another screen
		// sets its own.
		t.setScreenName("CrossPromote");
		t.send(new HitBuilders.AppViewBuilder().build());
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.km.cutpaste.util&referrer=utm_source%3Dcrosspromotion%26utm_medium%3Dstartpage%26utm_campaign%3D" + getApplicationContext().getPackageName()));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * Same flow as onAd1, with the label App2 and its own listing.
	 */
	public void onAd2(View v) {

		ApplicationController application = (ApplicationController) getApplication();
		Tracker t = application.getTracker();
		t.send(new HitBuilders.EventBuilder().setCategory("CrossPromotion").setAction("App2").setLabel("App2").build());
		t.setScreenName("CrossPromote");
		t.send(new HitBuilders.AppViewBuilder().build());
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.km.waterfallframes&referrer=utm_source%3Dcrosspromotion%26utm_medium%3Dstartpage%26utm_campaign%3D" + getApplicationContext().getPackageName()));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * Same flow as onAd1, with the label App3 and its own listing.
	 */
	public void onAd3(View v) {

		ApplicationController application = (ApplicationController) getApplication();
		Tracker t = application.getTracker();
		t.send(new HitBuilders.EventBuilder().setCategory("CrossPromotion").setAction("App3").setLabel("App3").build());
		t.setScreenName("CrossPromote");
		t.send(new HitBuilders.AppViewBuilder().build());
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.km.photo.mixer&referrer=utm_source%3Dcrosspromotion%26utm_medium%3Dstartpage%26utm_campaign%3D" + getApplicationContext().getPackageName()));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	/**
	 * Same flow as onAd1, with the label App4 and its own listing.
	 */
	public void onAd4(View v) {

		ApplicationController application = (ApplicationController) getApplication();
		Tracker t = application.getTracker();
		t.send(new HitBuilders.EventBuilder().setCategory("CrossPromotion").setAction("App4").setLabel("App4").build());
		t.setScreenName("CrossPromote");
		t.send(new HitBuilders.AppViewBuilder().build());
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.km.photogridbuilder&referrer=utm_source%3Dcrosspromotion%26utm_medium%3Dstartpage%26utm_campaign%3D" + getApplicationContext().getPackageName()));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	/**
	 * Same flow as onAd1, with the label App5 and its own listing.
	 */
	public void onAd5(View v) {

		ApplicationController application = (ApplicationController) getApplication();
		Tracker t = application.getTracker();
		t.send(new HitBuilders.EventBuilder().setCategory("CrossPromotion").setAction("App5").setLabel("App5").build());
		t.setScreenName("CrossPromote");
		t.send(new HitBuilders.AppViewBuilder().build());
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.km.facemakeup&referrer=utm_source%3Dcrosspromotion%26utm_medium%3Dstartpage%26utm_campaign%3D" + getApplicationContext().getPackageName()));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	/**
	 * Same flow as onAd1, with the label App6 and its own listing.
	 */
	public void onAd6(View v) {

		ApplicationController application = (ApplicationController) getApplication();
		Tracker t = application.getTracker();
		t.send(new HitBuilders.EventBuilder().setCategory("CrossPromotion").setAction("App6").setLabel("App6").build());
		t.setScreenName("CrossPromote");
		t.send(new HitBuilders.AppViewBuilder().build());
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.km.picturequotes&referrer=utm_source%3Dcrosspromotion%26utm_medium%3Dstartpage%26utm_campaign%3D" + getApplicationContext().getPackageName()));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	/**
	 * Latest face regions built by detectFaces.
	 */
	private ArrayList<RectF> mList;
	/**
	 * Progress dialog shared with BackgroundTask, set to null when the task finishes.
	 */
	public ProgressDialog pd;
	/**
	 * Set in onCreate to the current time in milliseconds.
	 */
	long startAdTime=0;
}
