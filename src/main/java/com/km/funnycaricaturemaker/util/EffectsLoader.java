package com.km.funnycaricaturemaker.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import com.km.funnycaricaturemaker.Constant;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * Computes effect previews of one bitmap on a background thread. Results are kept as weak
 * references, so the garbage collector may drop them and they are then computed again.
 */
public class EffectsLoader {

	private static final String TAG = EffectsLoader.class.getSimpleName();
	Bitmap bitmap;
	int mImageHeight, mImageWidth;
	/**
	 * An entry can exist while its bitmap has been collected, so a present key does not guarantee
	 * a bitmap. The loader thread writes it while the UI thread reads it, so it is synchronized.
	 */
	private Map<Constant.EFFECTS, WeakReference<Bitmap>> cache = Collections
			.synchronizedMap(new HashMap<Constant.EFFECTS, WeakReference<Bitmap>>());

	int retryLimitCounter;
	int retryLimit = 1;

	PhotosQueue photosQueue = new PhotosQueue();
	PhotosLoader photoLoaderThread = new PhotosLoader();
	final int stub_id;
	private File cacheDir;

	public EffectsLoader(Context context, int mStubResource, int height,
			int width, Bitmap mainBitmap) {
		bitmap = mainBitmap;
		mImageHeight = height;
		mImageWidth = width;

		// Make background thread low priority, to avoid affecting UI
		// performance
		photoLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);

		// The external directory is used only while storage is mounted, otherwise the app's
		// internal cache. clearCache deletes the files in whichever was chosen.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {

			cacheDir = new File(
					android.os.Environment.getExternalStorageDirectory(),
					"/acme/photoeffects/cache");
		} else {

			cacheDir = context.getCacheDir();
		}

		if (!cacheDir.exists())
			cacheDir.mkdirs();

		stub_id = mStubResource;

	}

	// shows the effect from the cache if present, otherwise queues it for
	// loading
	public void DisplayImage(Constant.EFFECTS effect, String type, Activity act,
			ImageView imageView, View mProgressBar) {

		// Called from the UI thread. The loader thread touches views only through runOnUiThread.
		Bitmap bitmaps = null;

		// creating a temp weak reference to Bitmap from cache
		WeakReference<Bitmap> temp = cache.get(effect);

		// getting actual bitmap from weak reference if present else null will
		// be assiged
		if (temp != null)
			bitmaps = temp.get();

		// if bitmaps is not null that will mean that that effect is present in
		// cache else it has to be loaded
		if (bitmaps == null) {

			// if progressbar is not null then visibility has to check ie either
			// hide or show
			if (mProgressBar != null) {

				// check effect in cache so that later on we can set visibility
				// appropriately
				if (temp != null && cache.containsKey(effect)) {

					// it may happen that progress bar was set visible for the
					// scroll view where was already loaded so for that we will
					// not show the progress bar but just set the image
					mProgressBar.setVisibility(View.GONE);
				} else

					mProgressBar.setVisibility(View.VISIBLE);
			}

			queuePhoto(effect, type, act, imageView, mProgressBar);

		} else {

			// if progressbar is not null and already effect is present then we
			// will not show progressbar but only the image

			if (mProgressBar != null)
				mProgressBar.setVisibility(View.GONE);

			imageView.setImageBitmap(bitmaps);
		}

	}

	private void queuePhoto(Constant.EFFECTS effect, String type, Activity act,
			ImageView imageView, View mProgressBar) {
		// Drops pending requests for this ImageView, so only its latest request gets loaded.
		photosQueue.Clean(imageView);
		PhotoToLoad p = new PhotoToLoad(effect, type, imageView, mProgressBar);
		synchronized (photosQueue.photosToLoad) {

			// Requests go on a stack, so the most recent one is loaded first. notifyAll wakes the
			// loader if it is waiting.
			photosQueue.photosToLoad.push(p);
			photosQueue.photosToLoad.notifyAll();

		}
		// start thread if it's not started yet
		if (photoLoaderThread.getState() == Thread.State.NEW)

			photoLoaderThread.start();

	}

	// decodes image and scales it to reduce memory consumption
	private Bitmap decodeFile(File f) {
		Bitmap b = null;
		try {
			// decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			FileInputStream in = new FileInputStream(f);
			BitmapFactory.decodeStream(in, null, o);
			in.close();
			// find the correct scale value

			final int REQUIRED_SIZE = 72;
			// Halves both sides until one would fall below 72, adding 1 to scale each time:
			// 600x400 gives 300x200, then 150x100, so scale is 3.
			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			int scale = 1;
			while (true) {
				if (width_tmp / 2 < REQUIRED_SIZE
						|| height_tmp / 2 < REQUIRED_SIZE)
					break;
				width_tmp /= 2;
				height_tmp /= 2;
				scale++;
			}

			// decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			o2.inPurgeable = true;
			o2.inInputShareable = true;
			in = new FileInputStream(f);
			b = BitmapFactory.decodeStream(in, null, o2);
			in.close();
		} catch (OutOfMemoryError e) {

			// On out-of-memory the method returns null.
			System.gc();
		} catch (Exception e) {

		}
		return b;
	}

	public void stopThread() {
		// Interrupting wakes a waiting loader through InterruptedException, or ends the loop at
		// its next check.
		photoLoaderThread.interrupt();
	}

	// task for the queue
	private class PhotoToLoad {

		public Constant.EFFECTS effect;
		public ImageView imageView;
		public String id;
		public View mProgressBar;

		public PhotoToLoad(Constant.EFFECTS u, String f, ImageView i,
				View progress) {

			effect = u;
			imageView = i;
			id = f;
			mProgressBar = progress;

		}
	}

	// stores list of effects to load
	class PhotosQueue {

		private Stack<PhotoToLoad> photosToLoad = new Stack<PhotoToLoad>();

		// removes all instances of this ImageView
		public void Clean(ImageView view) {
			try {
				for (int i = 0; i < photosToLoad.size();) {

					if (photosToLoad.get(i).imageView == view)

						photosToLoad.remove(i);
					else
						++i;
				}
			} catch (Exception e) {

				e.printStackTrace();
			}
		}
	}

	class PhotosLoader extends Thread {

		public void run() {
			try {

				while (true) {
					// thread waits until there are images in the
					// queue to be loaded

					synchronized (photosQueue.photosToLoad) {

						// The size is checked under the lock, so a push cannot slip in before the
						// wait. wait releases the lock until queuePhoto calls notifyAll. The size is
						// checked again afterwards, so an early wake-up does nothing.
						if (photosQueue.photosToLoad.size() == 0)
							photosQueue.photosToLoad.wait();
					}

					if (photosQueue.photosToLoad.size() != 0) {

						PhotoToLoad photoToLoad;

						synchronized (photosQueue.photosToLoad) {

							photoToLoad = photosQueue.photosToLoad.pop();

						}
						Bitmap bmp = null;
						try {
							bmp = effectsBitmap(photoToLoad.effect, photoToLoad.id);
						} catch (OutOfMemoryError e) {
							// Only this request fails; the loader goes on with the next one.
							System.gc();
						}
						// A null result is cached too, and it reads back as missing.
						cache.put(photoToLoad.effect, new WeakReference<Bitmap>(
										bmp));

						// Each ImageView must carry its Constant.EFFECTS as its tag. A mismatch
						// means the view was reused for another effect, so the result is not shown
						// there.
						Object tag = photoToLoad.imageView.getTag();

						// only display the result if the image view is still
						// meant to show this effect
						if (((Constant.EFFECTS) tag).equals(photoToLoad.effect)) {

							BitmapDisplayer bd = new BitmapDisplayer(bmp,
									photoToLoad.imageView,
									photoToLoad.mProgressBar);

							// The view's context must be an Activity, because views may only be
							// changed on the UI thread.
							Activity a = (Activity) photoToLoad.imageView
									.getContext();
							a.runOnUiThread(bd);

						}

					}
					// Checked after each item, so a pending interrupt ends the loop even when the
					// queue is not empty.
					if (Thread.interrupted())

						break;

				}

			} catch (OutOfMemoryError e) {

				e.printStackTrace();
				System.gc();

			} catch (InterruptedException e) {

			}

		}
	}

	// displays the bitmap in the UI thread
	class BitmapDisplayer implements Runnable {

		Bitmap bitmap;
		ImageView imageView;
		View mProgressBar;

		public BitmapDisplayer(Bitmap b, ImageView i, View progress) {

			bitmap = b;
			imageView = i;
			mProgressBar = progress;

		}

		public void run() {
			try {
				if (mProgressBar != null)
					mProgressBar.setVisibility(View.GONE);

				// A null bitmap shows the stub image, unless stub_id is 0.
				if (bitmap != null)

					imageView.setImageBitmap(bitmap);
				else if (stub_id != 0)

					imageView.setImageResource(stub_id);

			} catch (OutOfMemoryError e) {

				if (bitmap != null)

					bitmap.recycle();

				bitmap = null;

				System.gc();
				e.printStackTrace();
			} catch (Exception e) {

				e.printStackTrace();
			}
		}
	}

	public void clearCache() {
		new clearCache().execute();

	}

	// clears the memory cache and deletes the cached files
	public class clearCache extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			cache.clear();
			File[] f = cacheDir.listFiles();

			for (File fs : f)
				fs.delete();

			return null;
		}

	}

	public interface ImageLoaderListener {
		void onComplete(Bitmap bitmap);

		void onError();
	}

	/**
	 * Returns null when no source bitmap is set, the effect has no case here, or the effect
	 * throws.
	 */
	public Bitmap effectsBitmap(Constant.EFFECTS effect, String type) {
		Bitmap bitmaps = null;

		if (bitmap != null) {
			try {
				if (effect == Constant.EFFECTS.NEGATIVE) {

					bitmaps = PhotoEffects.toNegative(bitmap);
				} else if (effect == Constant.EFFECTS.BLACK_WHITE) {

					bitmaps = PhotoEffects.toGray(bitmap);
				} else if (effect == Constant.EFFECTS.ARTISTIC) {

					bitmaps = PhotoEffects.detectEdges(bitmap);
				} else if (effect == Constant.EFFECTS.OIL_PAINT) {

					bitmaps = PhotoEffects.oilPaintEffect(bitmap);
				} else if (effect == Constant.EFFECTS.OLD) {

					bitmaps = PhotoEffects.changeToOld(bitmap);
				}

				if (effect == Constant.EFFECTS.ARTISTIC)
					bitmaps = PhotoEffects.detectEdges(bitmap);

			} catch (Exception e) {

			}

		}

		return bitmaps;

	}

	/**
	 * Reads the file twice: first only for its size, then to decode with the computed sample size.
	 */
	public static Bitmap decodeSampledBitmapFromStream(File f, int reqWidth,
			int reqHeight) {
		Bitmap bitmaps = null;
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		try {
			FileInputStream in = new FileInputStream(f);
			BitmapFactory.decodeStream(in, null, options);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth,
				reqHeight);

		// Provides a 16 KB scratch buffer for the decoder.
		options.inTempStorage = new byte[16 * 1024];
		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;

		try {
			FileInputStream in = new FileInputStream(f);
			bitmaps = BitmapFactory.decodeStream(in, null, options);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bitmaps;
	}

	public static Bitmap decodeSampledBitmapFromStream(InputStream is,
			int reqWidth, int reqHeight) {
		Bitmap bitmaps = null;

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// The stream is read twice, so it is marked here and reset after the size decode.
		if (!is.markSupported())
			is = new BufferedInputStream(is);
		is.mark(Integer.MAX_VALUE);

		try {
			BitmapFactory.decodeStream(is, null, options);
			is.reset();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth,
				reqHeight);

		options.inTempStorage = new byte[16 * 1024];
		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;

		try {
			bitmaps = BitmapFactory.decodeStream(is, null, options);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bitmaps;
	}

	/**
	 * The ratio is taken from the shorter side: 4000x3000 at 1000x1000 gives round(3000 / 1000) =
	 * 3. Images within both limits keep 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			if (width > height) {
				inSampleSize = Math.round((float) height / (float) reqHeight);
			} else {
				inSampleSize = Math.round((float) width / (float) reqWidth);
			}
		}

		return inSampleSize;

	}
}
