/*
 * Tests for StickerActivity's face-marker screen, the handoff of its markers to EffectsActivity,
 * and StickerView's sticker dragging, pinching and one-axis stretching. Setup queues AsyncTask
 * bodies in a list instead of running them. This lets drawThenFinishWork draw the view once before
 * the background results arrive. It also writes a 200x100 photo tagged with a 90-degree rotation,
 * which is taller than wide once upright.
 */
package com.km.funnycaricaturemaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.view.MotionEvent;
import android.view.View;

import com.km.funnycaricaturemaker.views.StickerView;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The marker screen and the stickers of StickerView. */
@RunWith(RobolectricTestRunner.class)
public class StickerTest {

	/**
	 * Path of the rotated test photo, rewritten before each test.
	 */
	private String path;
	/**
	 * AsyncTask bodies captured by the overridden executor. They run only when drawThenFinishWork
	 * is called.
	 */
	private final ArrayList<Runnable> background = new ArrayList<Runnable>();

	@Before
	public void setUp() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		// A landscape photo taken sideways: shown upright, it leaves a gap on each side.
		path = TestUtil.writeJpeg(new File(Constant.TEMP, "face.jpg"), 200, 100);
		ExifInterface exif = new ExifInterface(path);
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
	}

	/** The picture is drawn on screen, then the background work ends, as on the phone. */
	private void drawThenFinishWork(View view) {
		drawn(view, 0, 0);
		for (Runnable task : background) {
			task.run();
		}
		// The list is cleared so a later call does not run the same work twice.
		background.clear();
		// Idling delivers the results the tasks posted to the main looper.
		TestUtil.idle();
	}

	private StickerActivity open() {
		StickerActivity activity = Robolectric.buildActivity(StickerActivity.class,
				new Intent().putExtra("inputpath", path)).setup().get();
		drawThenFinishWork(activity.findViewById(R.id.sticker));
		return activity;
	}

	@Test
	public void markersAreDraggedAndHandedToEffects() {
		StickerActivity activity = open();
		// No face is found in the plain red and blue picture, so the screen shows this toast and
		// places three guessed markers.
		assertEquals("Unable to detect face!", ShadowToast.getTextOfLatestToast());
		StickerView view = (StickerView) activity.findViewById(R.id.sticker);
		ArrayList<RectF> markers = view.getListDrawRect();
		assertEquals(3, markers.size());
		// The upright picture is taller than wide, so it is drawn with a margin on the left.
		assertTrue(view.gapRect.left > 0);
		for (RectF marker : markers) {
			// Each marker lies on the drawn picture.
			assertTrue(marker.left >= view.gapRect.left && marker.right <= view.getWidth() - view.gapRect.right);
			assertTrue(marker.top >= view.gapRect.top && marker.bottom <= view.getHeight() - view.gapRect.bottom);
		}
		RectF mouth = new RectF(markers.get(2));
		// Dragging from the mouth marker's centre by (30, 20) must move that marker by exactly
		// that amount. The same list object shows the change.
		TestUtil.drag(view, mouth.centerX(), mouth.centerY(), mouth.centerX() + 30, mouth.centerY() + 20);
		mouth.offset(30, 20);
		assertEquals(mouth, markers.get(2));

		TestUtil.click(activity, "Close");
		assertEquals(View.GONE, activity.findViewById(R.id.relativeLayoutActivityStickerInfo).getVisibility());

		TestUtil.click(activity, "Done");
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(EffectsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(path, next.getStringExtra("inputpath"));
		// The extra must equal the marker list as dragged.
		assertEquals(markers, next.getSerializableExtra("list"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void markerBoxesMapBackOntoThePicture() throws Exception {
		StickerActivity activity = open();
		StickerView view = (StickerView) activity.findViewById(R.id.sticker);
		// The picture as the view holds it, upright after the EXIF rotation.
		Bitmap picture = view.getBitmap();
		TestUtil.click(activity, "Done");
		Intent next = shadowOf(activity).getNextStartedActivity();
		EffectsActivity effects = Robolectric.buildActivity(EffectsActivity.class, next).setup().get();
		drawThenFinishWork(effects.findViewById(R.id.effects));
		// Read by reflection: the marker boxes mapped back into picture pixels.
		ArrayList<RectF> mapped = ReflectionHelpers.getField(effects, "mActualPointList");
		// StickerActivity's fallback guess: eyes at 0.3 of the height, 0.2 of the width apart.
		float eye = (int) (picture.getWidth() * 0.2f), midX = picture.getWidth() / 2, y = (int) (picture.getHeight() * 0.3f);
		// For example, a 100x200 bitmap gives eye = 20, midX = 50 and y = 60. That puts the eyes
		// at x 30 to 50 and 50 to 70 over y 50 to 70, and the mouth at x 40 to 60 over y 70 to 90.
		// A 1.5-px tolerance covers rounding in the mapping.
		RectF[] expected = { new RectF(midX - eye, y - eye / 2, midX, y + eye / 2),
				new RectF(midX, y - eye / 2, midX + eye, y + eye / 2),
				new RectF(midX - eye / 2, y + eye / 2, midX + eye / 2, y + 3 * eye / 2) };
		for (int i = 0; i < 3; i++) {
			assertEquals(expected[i].left, mapped.get(i).left, 1.5f);
			assertEquals(expected[i].top, mapped.get(i).top, 1.5f);
			assertEquals(expected[i].right, mapped.get(i).right, 1.5f);
			assertEquals(expected[i].bottom, mapped.get(i).bottom, 1.5f);
		}
	}

	@Test
	public void stickerIsDrawnDraggedAndPinched() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		StickerView view = new StickerView(activity);
		// The view is laid out by hand at 320x470 so drawn() has a size to render.
		view.layout(0, 0, 320, 470);
		Image sticker = new Image(R.drawable.cheeks_detecter_normal);
		view.init(sticker);
		view.loadImages(activity, new android.graphics.Rect(0, 0, 200, 200));
		// The sticker is centred in the 200x200 rect, so its colour shows at (100, 100).
		assertEquals(Color.rgb(0, 200, 255), drawn(view, 100, 100));

		// Dragging moves the sticker by (50, 80), leaving a transparent 0 where it was.
		TestUtil.drag(view, 100, 100, 150, 180);
		assertEquals(Color.rgb(0, 200, 255), drawn(view, 150, 180));
		assertEquals(0, drawn(view, 100, 100));

		TestUtil.touch(view, MotionEvent.ACTION_DOWN, 140, 180);
		TestUtil.touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 140, 180, 160, 180);
		// This first move sets the starting finger distance at 20. The next one spreads it to 40,
		// so the scale doubles.
		TestUtil.touch(view, MotionEvent.ACTION_MOVE, 140, 180, 160, 180);
		TestUtil.touch(view, MotionEvent.ACTION_MOVE, 130, 180, 170, 180);
		TestUtil.touch(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 130, 180, 170, 180);
		TestUtil.touch(view, MotionEvent.ACTION_UP, 130, 180);
		assertEquals(2f, sticker.getScaleX(), 0.01f);
		// At scale 2 around x 150, x 185 is still covered by the sticker.
		assertEquals(Color.rgb(0, 200, 255), drawn(view, 150 + 35, 180));

		// Mode 2 scales x and y apart; level fingers leave the y scale as it is.
		view.trackballClicked();
		TestUtil.touch(view, MotionEvent.ACTION_DOWN, 130, 180);
		TestUtil.touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 130, 180, 170, 180);
		TestUtil.touch(view, MotionEvent.ACTION_MOVE, 130, 180, 170, 180);
		// The fingers go from 40 apart to 120 apart, which triples x from 2 to 6. There is no
		// vertical spread, so y stays at 2.
		TestUtil.touch(view, MotionEvent.ACTION_MOVE, 90, 180, 210, 180);
		assertEquals(6f, sticker.getScaleX(), 0.01f);
		assertEquals(2f, sticker.getScaleY(), 0.01f);

		// A tall picture, then a wide one: the wide one fills the width again.
		view.setBitmap(Bitmap.createBitmap(100, 400, Bitmap.Config.ARGB_8888));
		drawn(view, 0, 0);
		view.setBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
		drawn(view, 0, 0);
		// After the tall picture, the wide 200x100 one must get no side margin.
		assertEquals(0f, view.gapRect.left, 0f);
	}

	/**
	 * Renders the whole view into a fresh ARGB bitmap and returns one pixel, where 0 means nothing
	 * was drawn there. Some calls only want the drawing step.
	 */
	private static int drawn(View view, int x, int y) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap.getPixel(x, y);
	}
}
