/*
 * Robolectric tests for two screens: the gallery of saved creations and the full-picture screen.
 * The first test writes two JPEGs with different modification times into Constant.CARICATURE. It
 * opens the gallery through the main screen's "My creations" button and checks three things: the
 * pictures are ordered newest first, a tap sends the right extras, and a resume re-reads the
 * folder. The second test builds FullImageActivity directly and runs through loading, pinch zoom,
 * one-finger pan, sharing, and a delete that must be confirmed in a dialog.
 */
package com.km.funnycaricaturemaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Matrix;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.km.funnycaricaturemaker.views.ZoomableImageView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** My creations and the full picture. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

	@Test
	public void creationsShowNewestFirstAndOpenOnTap() throws Exception {
		// The folder outlives each test, so it is emptied first; leftover files would break the
		// count of 2 below.
		TestUtil.clearCreations();
		File older = new File(TestUtil.writeJpeg(new File(Constant.CARICATURE, "1.jpg"), 40, 40));
		File newer = new File(TestUtil.writeJpeg(new File(Constant.CARICATURE, "2.jpg"), 40, 40));
		// Only these timestamps decide the order. Because 2.jpg gets the larger one, it must show
		// at position 0 even though its name sorts later.
		older.setLastModified(1000000000000L);
		newer.setLastModified(1100000000000L);
		MainActivity main = TestUtil.launch();
		TestUtil.click(main, "My creations");
		Intent intent = shadowOf(main).getNextStartedActivity();
		// The gallery is built from the exact intent the main screen started, so it sees whatever
		// extras that button puts in.
		ActivityController<GalleryActivity> controller = Robolectric.buildActivity(GalleryActivity.class, intent).setup();
		GridView grid = (GridView) controller.get().findViewById(R.id.gridView);
		assertEquals(2, grid.getCount());
		ImageView first = (ImageView) grid.getChildAt(0);
		// Thumbnails fill in from background work. awaitDrawable idles the main looper every 10 ms
		// for up to five seconds, until a drawable appears.
		TestUtil.awaitDrawable(first);
		assertNotNull(first.getDrawable());

		// Tapping position 0 must send the newest file's absolute path as "url" and the index as
		// "position".
		grid.performItemClick(first, 0, 0);
		Intent full = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(FullImageActivity.class.getName(), full.getComponent().getClassName());
		assertEquals(newer.getAbsolutePath(), full.getStringExtra("url"));
		assertEquals(0, full.getIntExtra("position", -1));

		newer.delete();
		// The pause and resume make the gallery list the folder again, so deleting 2.jpg drops the
		// count from 2 to 1.
		controller.pause().resume();
		assertEquals(1, grid.getCount());
	}

	@Test
	public void fullPictureZoomsSharesAndDeletesAfterAsking() throws Exception {
		// AsyncTask bodies now run right away on the calling thread, so the picture has loaded
		// once the looper is idled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		File file = new File(TestUtil.writeJpeg(new File(Constant.CARICATURE, "3.jpg"), 40, 60));
		FullImageActivity activity = Robolectric.buildActivity(FullImageActivity.class,
				new Intent().putExtra("url", file.getPath()).putExtra("position", 0)).setup().get();
		TestUtil.idle();
		ZoomableImageView image = (ZoomableImageView) activity.findViewById(R.id.imageview_full);
		assertNotNull(image.getDrawable());
		assertEquals(View.GONE, activity.findViewById(R.id.progressbar).getVisibility());

		// For the pinch, the two fingers start 180 px apart (x 70 and 250). Each of the five moves
		// spreads them by 24 more, ending 300 apart at x 10 and 310. A ratio of about 1.67 has to
		// pass the 1.3 threshold.
		float before = scale(image);
		TestUtil.touch(image, MotionEvent.ACTION_DOWN, 70, 200);
		TestUtil.touch(image, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 70, 200, 250, 200);
		for (int step = 1; step <= 5; step++) {
			TestUtil.touch(image, MotionEvent.ACTION_MOVE, 70 - 12 * step, 200, 250 + 12 * step, 200);
		}
		assertTrue(scale(image) > before * 1.3f);
		float[] values = new float[9];
		image.getImageMatrix().getValues(values);
		float x = values[Matrix.MTRANS_X];
		// Lifting pointer 1 leaves one finger at x 10. Moving it to x 50 must shift the matrix
		// translation by exactly 40.
		TestUtil.touch(image, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 200, 310, 200);
		TestUtil.touch(image, MotionEvent.ACTION_MOVE, 50, 200);
		image.getImageMatrix().getValues(values);
		assertEquals(x + 40, values[Matrix.MTRANS_X], 0.01f);

		TestUtil.click(activity, "Share");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// Share wraps the ACTION_SEND intent in a chooser. The real intent sits in EXTRA_INTENT,
		// and its stream must be the file's URI.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));

		TestUtil.click(activity, "Delete");
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Choosing the negative answer must keep both the file and the screen.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestUtil.idle();
		assertTrue(file.exists());
		assertFalse(activity.isFinishing());

		TestUtil.click(activity, "Delete");
		ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Choosing the positive answer deletes the file and finishes the activity.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestUtil.idle();
		assertFalse(file.exists());
		assertTrue(activity.isFinishing());
	}

	/**
	 * Reads the x scale of the image matrix. The non-zero check keeps the ratio comparison in the
	 * zoom test meaningful.
	 */
	private static float scale(ImageView image) {
		float[] values = new float[9];
		image.getImageMatrix().getValues(values);
		assertNotEquals(0f, values[Matrix.MSCALE_X]);
		return values[Matrix.MSCALE_X];
	}
}
