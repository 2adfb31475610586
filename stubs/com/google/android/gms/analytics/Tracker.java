/*
 * Stand-in for Google Analytics' Tracker, which no package registry serves. It sends hits
 * nowhere: each hit is only written to the log under the tag "Tracker".
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

	private String screenName;

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> hit) {
		Log.i("Tracker", "screen=" + screenName + " hit=" + hit);
	}
}
