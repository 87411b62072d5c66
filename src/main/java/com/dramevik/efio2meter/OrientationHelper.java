/*
 * Flips an Activity between portrait and landscape. A landscape configuration requests portrait,
 * and any other orientation, including undefined, requests landscape.
 */
package com.dramevik.efio2meter;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

public class OrientationHelper {
    public static void toggle(Activity context)
    {
        Configuration config = context.getResources().getConfiguration();
        switch(config.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            default:
                context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
        }
    }
}
