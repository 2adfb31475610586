/*
 * Tests for the start screen. They cover launching through the manifest's launcher intent, the
 * application class, the start-up log lines from Tracker and AdMobManager, and creation of both
 * storage folders. They also check that the underlined "About Ads" label opens an http page, that
 * each cross-promotion button opens a market page and logs its own tracker action, and that the
 * instructions preference round-trips.
 */
package com.km.funnycaricaturemaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startScreenComesUpFromTheLauncher() {
		// TestUtil.launch resolves the intent from the package manager, so this also checks that
		// the launcher entry builds a MainActivity.
		MainActivity activity = TestUtil.launch();
		// Prints the screen's texts to the test output to help when reading failures; nothing is
		// asserted on them.
		System.out.println("Start screen (" + activity.getClass().getSimpleName() + "): "
				+ texts(activity.getWindow().getDecorView()));
		assertTrue(activity.getApplication() instanceof ApplicationController);
		// logged searches ShadowLog's entries for that tag for the given substring.
		assertTrue(TestUtil.logged("Tracker", "screen=MainActivity"));
		assertTrue(TestUtil.logged("AdMobManager", "initialize"));
		assertTrue(new File(Constant.TEMP).isDirectory());
		assertTrue(new File(Constant.CARICATURE).isDirectory());

		TextView about = (TextView) activity.findViewById(R.id.bottom_label);
		assertEquals("About Ads", about.getText().toString());
		Spanned text = (Spanned) about.getText();
		// The label must carry exactly one underline span across its text.
		assertEquals(1, text.getSpans(0, text.length(), UnderlineSpan.class).length);
		about.performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http", intent.getData().getScheme());
	}

	@Test
	public void crossPromotionOpensMarketPages() {
		MainActivity activity = TestUtil.launch();
		String[] apps = { "com.km.cutpaste.util", "com.km.waterfallframes", "com.km.photo.mixer",
				"com.km.photogridbuilder", "com.km.facemakeup", "com.km.picturequotes" };
		for (int i = 0; i < apps.length; i++) {
			// The log is cleared on each round, so the Tracker check can only match this click's
			// action.
			ShadowLog.clear();
			// The buttons "App 1" to "App 6" map, in order, to the package ids in apps.
			TestUtil.click(activity, "App " + (i + 1));
			Uri uri = shadowOf(activity).getNextStartedActivity().getData();
			assertEquals("market", uri.getScheme());
			assertEquals(apps[i], uri.getQueryParameter("id"));
			assertTrue(TestUtil.logged("Tracker", "action=App" + (i + 1)));
		}
		TestUtil.click(activity, "More apps");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// For "More apps", only the presence of an id query parameter is checked, not its value.
		assertNotNull(intent.getData().getQueryParameter("id"));
		assertEquals("market", intent.getData().getScheme());
	}

	@Test
	public void instructionsFlagIsStored() {
		Context context = RuntimeEnvironment.getApplication();
		// On a fresh application the flag reads true. setShowInstructions returns true when the
		// value is stored.
		assertTrue(PreferencesManager.isShowInstructions(context));
		assertTrue(PreferencesManager.setShowInstructions(context, false));
		assertFalse(PreferencesManager.isShowInstructions(context));
	}

	/** The texts the screen shows, in layout order. */
	private static String texts(View view) {
		// A TextView, including a button, gives its text and is not searched further. Other views
		// that are not groups give an empty string.
		if (view instanceof TextView) {
			return "[" + ((TextView) view).getText() + "] ";
		}
		StringBuilder out = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return out.toString();
	}
}
