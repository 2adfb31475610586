/*
 * Tests for bringing a photo in and preparing it. They cover the camera and gallery paths into
 * CropImage, and CropImage's move, resize, save and cancel. They check which screen follows a
 * crop: StickerActivity when no face is found, or EffectsActivity with eye and mouth boxes when
 * the OneFace shadow reports one face. They also cover ExifUtil's rotation. Before each test,
 * TestUtil.Media is registered for the MediaStore authority, so media queries return Media.path.
 */
package com.km.funnycaricaturemaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.media.FaceDetector;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import com.km.funnycaricaturemaker.crop.CropImage;
import com.km.funnycaricaturemaker.util.ExifUtil;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Camera, gallery, crop and face detection. */
@RunWith(RobolectricTestRunner.class)
public class PhotoInTest {

	@Before
	public void playTheMediaStore() {
		// Registers the provider and resets its recorded insert, so each test starts with no
		// insert seen.
		TestUtil.Media.setUp();
	}

	@Test
	public void cameraPhotoGoesToCrop() throws Exception {
		MainActivity activity = TestUtil.launch();
		TestUtil.click(activity, "Camera");
		ShadowActivity.IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, sent.intent.getAction());
		Uri output = sent.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The camera must be told to write temp_img.jpg at the root of external storage.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "temp_img.jpg").getPath(),
				output.getPath());

		// The file is written before the result is delivered. The result carries no data intent,
		// so the activity must take the picture from the output file it chose.
		TestUtil.writeJpeg(new File(output.getPath()), 60, 40);
		shadowOf(activity).receiveResult(sent.intent, Activity.RESULT_OK, null);
		Intent crop = shadowOf(activity).getNextStartedActivity();
		assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
		assertEquals(output.getPath(), crop.getStringExtra("image-path"));
		// The crop is requested as a 1:1 square.
		assertEquals(1, crop.getIntExtra("aspectX", 0));
		assertEquals(1, crop.getIntExtra("aspectY", 0));
	}

	@Test
	public void galleryPickGoesToCropAndCancelDoesNothing() throws Exception {
		// Media.query returns this path for any URI, so the content URI handed back below resolves
		// to this file.
		TestUtil.Media.path = TestUtil.writeJpeg(new File(Environment.getExternalStorageDirectory(), "DCIM/p.jpg"), 60, 40);
		MainActivity activity = TestUtil.launch();
		TestUtil.click(activity, "Gallery");
		ShadowActivity.IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, sent.intent.getAction());
		Intent pick = sent.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals("image/*", pick.getType());
		// Robolectric also records the chooser among plain started activities. Popping it here
		// means the null check below sees only what the cancel causes.
		shadowOf(activity).getNextStartedActivity();

		shadowOf(activity).receiveResult(sent.intent, Activity.RESULT_CANCELED, null);
		// A cancelled pick must start nothing.
		assertNull(shadowOf(activity).getNextStartedActivity());

		shadowOf(activity).receiveResult(sent.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = shadowOf(activity).getNextStartedActivity();
		assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
		assertEquals(TestUtil.Media.path, crop.getStringExtra("image-path"));
	}

	/**
	 * Builds CropImage with the same three extras the main screen sends.
	 */
	private static CropImage crop(String path) {
		Intent intent = new Intent().putExtra("image-path", path).putExtra("aspectX", 1).putExtra("aspectY", 1);
		return Robolectric.buildActivity(CropImage.class, intent).setup().get();
	}

	@Test
	public void cropSavesTheMovedAndResizedSquare() throws Exception {
		// The picture is 200x100, red on its left half and blue on its right.
		String path = TestUtil.writeJpeg(new File(Constant.TEMP, "in.jpg"), 200, 100);
		// Save writes to Constant.TEMP plus "temp_img.jpg". It is deleted first, so a file left
		// from an earlier run cannot pass.
		File out = new File(Constant.TEMP + "temp_img.jpg");
		out.delete();
		CropImage activity = crop(path);
		View view = activity.findViewById(R.id.image);
		// s is the fit-centre scale the test expects, and left and top are the margins. Picture
		// point (px, py) is at (left + px*s, top + py*s) on screen.
		float s = Math.min(view.getWidth() / 200f, view.getHeight() / 100f);
		float left = (view.getWidth() - 200 * s) / 2, top = (view.getHeight() - 100 * s) / 2;
		// The box starts as the centred 100x100 square; drag it to the far right, then pull its
		// bottom-right corner in to make it 50x50 over the blue half.
		TestUtil.drag(view, left + 100 * s, top + 50 * s, left + 300 * s, top + 50 * s);
		// The first drag overshoots by 100 px. The box must stop at the right edge (x 100 to 200),
		// or this corner drag from (200, 100) would miss.
		TestUtil.drag(view, left + 200 * s, top + 100 * s, left + 150 * s, top + 50 * s);
		TestUtil.click(activity, "Save");

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
		Bitmap saved = BitmapFactory.decodeFile(out.getPath());
		assertEquals(50, saved.getWidth());
		assertEquals(50, saved.getHeight());
		// The saved crop's centre pixel, at picture (125, 25), must be blue.
		assertTrue(Color.blue(saved.getPixel(25, 25)) > 200 && Color.red(saved.getPixel(25, 25)) < 50);

		CropImage cancelled = crop(path);
		// Cancel returns RESULT_CANCELED and finishes.
		TestUtil.click(cancelled, "Cancel");
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
		assertTrue(cancelled.isFinishing());
	}

	/** Plays the native face detector: one face, eyes 20 px apart around (30, 20). */
	@Implements(FaceDetector.class)
	public static class OneFace {
		/**
		 * The detector this shadow is attached to. FaceDetector.Face is an inner class and needs
		 * it as its outer instance.
		 */
		@RealObject
		FaceDetector real;

		@Implementation
		protected int findFaces(Bitmap bitmap, FaceDetector.Face[] faces) {
			// The real detector takes only these.
			assertEquals(Bitmap.Config.RGB_565, bitmap.getConfig());
			// The bitmap width must also be even.
			assertEquals(0, bitmap.getWidth() % 2);
			// Face has no public constructor, so it is built by reflection and its fields are set
			// directly.
			FaceDetector.Face face = ReflectionHelpers.callConstructor(FaceDetector.Face.class,
					ClassParameter.from(FaceDetector.class, real));
			ReflectionHelpers.setField(face, "mMidPointX", 30f);
			ReflectionHelpers.setField(face, "mMidPointY", 20f);
			ReflectionHelpers.setField(face, "mEyesDist", 20f);
			ReflectionHelpers.setField(face, "mConfidence", 0.9f);
			// Only the first slot is filled, and 1 is returned as the number of faces found.
			faces[0] = face;
			return 1;
		}
	}

	/**
	 * Runs AsyncTask bodies inline and writes a 61x41 picture where the crop result is read. It
	 * then starts the crop through MainActivity, answers it with RESULT_OK, and returns the next
	 * screen's intent. Under OneFace, the odd width of 61 passes the even-width check only if the
	 * bitmap passed to the detector no longer has the file's width.
	 */
	private static Intent cropResult(String path) throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		TestUtil.writeJpeg(new File(Constant.TEMP + "temp_img.jpg"), 61, 41);
		MainActivity activity = TestUtil.launch();
		activity.startCropImageActivity(path, MainActivity.CROP_REQUEST, 0, null);
		Intent crop = shadowOf(activity).getNextStartedActivity();
		shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, null);
		// Idling delivers what the inline background work posted to the main looper, including the
		// start of the next screen.
		TestUtil.idle();
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void noFaceOpensTheStickerScreen() throws Exception {
		// The path given to the crop does not carry on: the next screen must read the crop's
		// output file.
		Intent next = cropResult("x.jpg");
		assertEquals(StickerActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(Constant.TEMP + File.separator + "temp_img.jpg", next.getStringExtra("inputpath"));
	}

	@Test
	@Config(shadows = OneFace.class)
	public void aFaceOpensTheEffectsScreenWithEyesAndMouth() throws Exception {
		Intent next = cropResult("x.jpg");
		assertEquals(EffectsActivity.class.getName(), next.getComponent().getClassName());
		@SuppressWarnings("unchecked")
		ArrayList<RectF> boxes = (ArrayList<RectF>) next.getSerializableExtra("list");
		// Eye distance 20 and mid-point (30, 20) give two 20-px eye squares on either side of x
		// 30, spanning y 10 to 30. The mouth square sits centred below them, at x 20 to 40 and y
		// 30 to 50.
		assertEquals(new RectF(10, 10, 30, 30), boxes.get(0));
		assertEquals(new RectF(30, 10, 50, 30), boxes.get(1));
		assertEquals(new RectF(20, 30, 40, 50), boxes.get(2));
	}

	@Test
	public void exifOrientationTurnsThePictureUpright() throws Exception {
		String path = TestUtil.writeJpeg(new File(Constant.TEMP, "exif.jpg"), 40, 20);
		Bitmap upright = BitmapFactory.decodeFile(path);
		// A picture with no orientation tag comes back as the same instance, and a null bitmap
		// gives null.
		assertTrue(upright == ExifUtil.rotateBitmap(path, upright));
		assertNull(ExifUtil.rotateBitmap(path, null));

		ExifInterface exif = new ExifInterface(path);
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		Bitmap turned = ExifUtil.rotateBitmap(path, upright);
		// After a quarter turn, the 40x20 picture becomes 20x40.
		assertEquals(20, turned.getWidth());
		assertEquals(40, turned.getHeight());
		// Turned clockwise: the red left half is now on top.
		assertTrue(Color.red(turned.getPixel(10, 5)) > 200);
		// The blue right half ends up at the bottom.
		assertTrue(Color.blue(turned.getPixel(10, 35)) > 200);
	}
}
