package uk.co.zalnovik.fireballUI;

import android.os.Build;

// android version helper function
public class HelperAPIWrappers_Version {

	// SDK_INT exists from Android 1.6 (API 4)
	public static int getAndroidVersionAfterCupcake() {
		return Build.VERSION.SDK_INT;
	}
}
