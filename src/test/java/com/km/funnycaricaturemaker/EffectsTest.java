/*
 * Robolectric tests of EffectsActivity and of the PhotoEffects, EffectsLoader and
 * DeformationEffects code it rests on. setUp makes AsyncTask work run on the calling thread, so
 * background work is done before the asserts that follow it. Input pictures are written by
 * TestUtil into Constant.TEMP. The screen test also empties and then inspects Constant.CARICATURE
 * and the MediaStore insert that TestUtil.Media records.
 */
package com.km.funnycaricaturemaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.km.funnycaricaturemaker.util.DeformationEffects;
import com.km.funnycaricaturemaker.util.EffectsLoader;
import com.km.funnycaricaturemaker.util.PhotoEffects;
import com.km.funnycaricaturemaker.views.EffectsView;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The effects screen, and the effect previews and warps that it rests on. */
@RunWith(RobolectricTestRunner.class)
public class EffectsTest {

	@Before
	public void setUp() {
		// Runnable::run runs each task at once on the thread that starts it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/**
	 * A 320 x 470 dp screen is the narrow case that the one-line button check needs.
	 */
	@Test
	@Config(qualifiers = "w320dp-h470dp")
	public void effectsScreenWarpsAppliesEffectsAndSaves() throws Exception {
		TestUtil.Media.setUp();
		TestUtil.clearCreations();
		String path = TestUtil.writeJpeg(new File(Constant.TEMP, "in.jpg"), 100, 150);
		// The three boxes go in the "list" extra; the test only checks that the shown picture
		// differs from the input.
		ArrayList<RectF> boxes = new ArrayList<RectF>(Arrays.asList(new RectF(80, 150, 120, 190),
				new RectF(200, 150, 240, 190), new RectF(140, 230, 180, 270)));
		Intent intent = new Intent().putExtra("inputpath", path).putExtra("list", boxes);
		EffectsActivity activity = Robolectric.buildActivity(EffectsActivity.class, intent).setup().get();
		TestUtil.idle();
		EffectsView view = (EffectsView) activity.findViewById(R.id.effects);
		Bitmap funny = view.getBitmap();
		Bitmap picture = BitmapFactory.decodeFile(path);
		// The view's bitmap, scaled back to the input's 100 x 150, must differ from the decoded
		// input in some pixel.
		assertFalse(Arrays.equals(pixels(picture), pixels(Bitmap.createScaledBitmap(funny, 100, 150, false))));

		// Each button's word stays on one line of a 320 dp wide screen.
		for (int id : new int[] { R.id.imageButtonIcSave, R.id.imageButtonSketch, R.id.imageButtonBlackWhite,
				R.id.imageButtonOldPhoto, R.id.imageButtonOilPaint, R.id.imageButtonNegative }) {
			Button button = (Button) activity.findViewById(id);
			assertEquals(button.getText().toString(), 1, button.getLineCount());
		}
		String[] buttons = { "Sketch", "B/W", "Old", "Oil", "Negative" };
		// Expected results come from the picture before any button is pressed, so each button must
		// work on that same base picture and not on the previous effect's output.
		Bitmap[] expected = { PhotoEffects.detectEdges(funny), PhotoEffects.toGray(funny),
				PhotoEffects.changeToOld(funny), PhotoEffects.oilPaintEffect(funny), PhotoEffects.toNegative(funny) };
		for (int i = 0; i < buttons.length; i++) {
			TestUtil.click(activity, buttons[i]);
			assertTrue(buttons[i], Arrays.equals(pixels(expected[i]), pixels(view.getBitmap())));
		}

		// A folder that can't take the file: nothing is recorded and the screen stays.
		File folder = new File(Constant.CARICATURE);
		// A plain file takes the folder's name, so the picture can't be written into it.
		folder.delete();
		folder.createNewFile();
		TestUtil.click(activity, "Save");
		assertNull(TestUtil.Media.inserted);
		assertFalse(activity.isFinishing());
		// Save must now create the folder itself.
		folder.delete();

		TestUtil.click(activity, "Save");
		File[] saved = new File(Constant.CARICATURE).listFiles();
		assertEquals(1, saved.length);
		// The file name is digits only, followed by .jpg.
		assertTrue(saved[0].getName().matches("\\d+\\.jpg"));
		assertNotNull(BitmapFactory.decodeFile(saved[0].getPath()));
		// The "_data" column of the recorded insert must hold the saved file's path.
		assertEquals(saved[0].getPath(), TestUtil.Media.inserted.getAsString("_data"));
		assertEquals("image/jpeg", TestUtil.Media.inserted.getAsString(MediaStore.Images.Media.MIME_TYPE));
		assertTrue(activity.isFinishing());

		// A tall picture, then a wide one: the wide one fills the width again.
		Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
		view.setBitmap(Bitmap.createBitmap(100, 400, Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		view.setBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		// gapRect.left 0 means the wide bitmap starts at the view's left edge, so the gap worked
		// out for the tall one is not kept.
		assertEquals(0f, view.gapRect.left, 0f);
	}

	private static int[] pixels(Bitmap b) {
		int[] p = new int[b.getWidth() * b.getHeight()];
		b.getPixels(p, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		return p;
	}

	@Test
	public void photoEffectsOnAKnownPicture() {
		// Left half dark blue-grey, right half white, one red pixel in the white.
		Bitmap src = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 8; x++) {
			for (int y = 0; y < 8; y++) {
				src.setPixel(x, y, x < 4 ? Color.rgb(10, 20, 30) : Color.WHITE);
			}
		}
		src.setPixel(6, 6, Color.RED);
		int[] before = pixels(src);

		// rgb(10, 20, 30) with each channel flipped.
		assertEquals(Color.rgb(245, 235, 225), PhotoEffects.toNegative(src).getPixel(0, 0));
		int gray = PhotoEffects.toGray(src).getPixel(6, 6);
		assertTrue(Color.red(gray) == Color.green(gray) && Color.green(gray) == Color.blue(gray));
		// The red pixel's grey is intensity 76, strictly between black and white.
		assertTrue(Color.red(gray) < 255 && Color.red(gray) > 0);
		Bitmap sketch = PhotoEffects.detectEdges(src);
		// Around (0, 0) all neighbours are equal, so gx = gy = 0 and the pixel is white.
		assertEquals(Color.WHITE, sketch.getPixel(0, 0));
		// Columns 3 and 4 lie on the boundary between grey 18 and 255; gx = 4 * 237 clamps to 255,
		// giving black.
		assertTrue(Color.red(sketch.getPixel(3, 0)) < 100 && Color.red(sketch.getPixel(4, 0)) < 100);
		// The lone red pixel takes the colour that most of its neighbours have.
		assertEquals(Color.WHITE, PhotoEffects.oilPaintEffect(src).getPixel(6, 6));
		int old = PhotoEffects.changeToOld(src).getPixel(0, 0);
		// For rgb(10, 20, 30) sepia gives 24, 22 and 17, in falling order.
		assertTrue(Color.red(old) > Color.green(old) && Color.green(old) > Color.blue(old));
		// None of the five effects may change their input.
		assertTrue(Arrays.equals(before, pixels(src)));
	}

	@Test
	public void effectPreviewsFillTaggedViewsInTheBackground() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Bitmap source = BitmapFactory.decodeFile(TestUtil.writeJpeg(new File(Constant.TEMP, "p.jpg"), 20, 20));
		EffectsLoader loader = new EffectsLoader(activity, 0, 10, 10, source);
		ImageView first = preview(activity, loader);
		View progress = new View(activity);
		TestUtil.awaitDrawable(first);
		assertNotNull(first.getDrawable());
		// A second preview of the same effect must already have its drawable when DisplayImage
		// returns.
		assertNotNull(preview(activity, loader).getDrawable());
		loader.clearCache();
		ImageView third = new ImageView(activity);
		third.setTag(Constant.EFFECTS.NEGATIVE);
		// After clearCache the preview has to be made again, and the progress view passed in must
		// be visible while that happens.
		loader.DisplayImage(Constant.EFFECTS.NEGATIVE, "", activity, third, progress);
		assertEquals(View.VISIBLE, progress.getVisibility());
		loader.stopThread();

		String big = TestUtil.writeJpeg(new File(Constant.TEMP, "big.jpg"), 200, 100);
		// A 200 x 100 picture asked for at 50 x 50 is sampled by 2 to 100 x 50, so neither side
		// falls below the request.
		Bitmap small = EffectsLoader.decodeSampledBitmapFromStream(new File(big), 50, 50);
		assertEquals(100, small.getWidth());
		assertEquals(50, small.getHeight());
		// The InputStream overload must sample the same way.
		small = EffectsLoader.decodeSampledBitmapFromStream(new FileInputStream(big), 50, 50);
		assertEquals(50, small.getHeight());
	}

	private static ImageView preview(Activity activity, EffectsLoader loader) {
		ImageView view = new ImageView(activity);
		view.setTag(Constant.EFFECTS.NEGATIVE);
		loader.DisplayImage(Constant.EFFECTS.NEGATIVE, "", activity, view, null);
		return view;
	}

	@Test
	public void warpsKeepTheSizeAndMovePixels() throws Exception {
		Bitmap src = BitmapFactory.decodeFile(TestUtil.writeJpeg(new File(Constant.TEMP, "w.jpg"), 60, 40));
		int[] before = pixels(src);
		Bitmap[] warped = { DeformationEffects.kaleidoscope_warp(src),
				DeformationEffects.bulge_warp(src, new RectF(20, 10, 40, 30)),
				DeformationEffects.getTimeWarp(src, 3, new Point()) };
		// Each warp keeps the 60 x 40 size, but must move some pixels.
		for (Bitmap w : warped) {
			assertEquals(60, w.getWidth());
			assertEquals(40, w.getHeight());
			assertFalse(Arrays.equals(before, pixels(w)));
		}
		assertTrue(Arrays.equals(before, pixels(src)));
	}
}
