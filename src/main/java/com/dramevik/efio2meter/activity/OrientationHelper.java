/*
 * Flips an activity's requested screen orientation from its current configuration. Landscape
 * becomes portrait, and any other value, including portrait or undefined, becomes landscape.
 */
package com.dramevik.efio2meter.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

public class OrientationHelper {
	@SuppressWarnings("deprecation")
	public static void toggle(Activity activity) {
		switch (activity.getResources().getConfiguration().orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		default:
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		}
	}
}
