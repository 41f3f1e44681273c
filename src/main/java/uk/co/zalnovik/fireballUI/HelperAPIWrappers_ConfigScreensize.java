package uk.co.zalnovik.fireballUI;

import android.app.Activity;
import android.content.res.Configuration;

// screen configuration helper functions for Android 1.6 (API 4) and above
public class HelperAPIWrappers_ConfigScreensize {

	// Returns one of HelperAPIs.SCREEN_CONFIG_SIZE_*, which equal Configuration.SCREENLAYOUT_SIZE_*.
	public static int getConfigScreenSize(Activity activity) {
		return activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	}

	// Returns the density in dpi, as in HelperAPIs.SCREEN_CONFIG_DENSITY_*.
	public static int getConfigDensity(Activity activity) {
		return activity.getResources().getDisplayMetrics().densityDpi;
	}
}
