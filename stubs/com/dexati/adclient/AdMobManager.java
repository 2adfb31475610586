/*
 * Stand-in for the ad client. It shows no ads: no ad is ever ready and show() does nothing;
 * initialize only writes to the log under the tag "AdMobManager".
 */
package com.dexati.adclient;

import android.app.Application;
import android.util.Log;

public class AdMobManager {

	public static void initialize(Application application) {
		Log.i("AdMobManager", "initialize " + application.getPackageName());
	}

	public static boolean isReady(Application application) {
		return false;
	}

	public static void show() {
	}
}
