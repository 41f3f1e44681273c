package uk.co.zalnovik.fireballUI;

import android.app.Activity;
import android.os.Build;
import android.view.Display;

// screen configuration helper function
// general wrapper file for other API access helpers
public class HelperAPIs {

	// screen config screen-size constants
    public static final int SCREEN_CONFIG_SIZE_UNDEFINED = 0;
    public static final int SCREEN_CONFIG_SIZE_SMALL = 1;
    public static final int SCREEN_CONFIG_SIZE_NORMAL = 2;
    public static final int SCREEN_CONFIG_SIZE_LARGE = 3;
    public static final int SCREEN_CONFIG_SIZE_XLARGE = 4;

    // screen config density constants
    public static final int SCREEN_CONFIG_DENSITY_UNDEFINED = 160;
    public static final int SCREEN_CONFIG_DENSITY_LOW = 120;
    public static final int SCREEN_CONFIG_DENSITY_MEDIUM = 160;
    public static final int SCREEN_CONFIG_DENSITY_HIGH = 240;
    public static final int SCREEN_CONFIG_DENSITY_XHIGH = 320;
    public static final int SCREEN_CONFIG_DENSITY_XXHIGH = 480;
    
    // get the version of the running Android OS
    public static int getAndroidVersion(){
    	// read android version
    	String versionString = Build.VERSION.SDK;

    	// Only the string "3" is handled here; any other value goes to the other wrapper.
    	if (versionString.contentEquals("3")){
    		// SDK level 3
    		return 3;
    	}else{
    		// try and read version and return
    		return HelperAPIWrappers_Version.getAndroidVersionAfterCupcake();
    	}
    }
    
    // get the display's configuration size
    public static int getConfigScreenSize(Activity activity){
    	// check android version
    	if (getAndroidVersion() >= 4){
    		// The separate wrapper keeps newer configuration calls out of this class on older
    		// versions.
    		return HelperAPIWrappers_ConfigScreensize.getConfigScreenSize(activity);
    	}else{
    		return SCREEN_CONFIG_SIZE_UNDEFINED;
    	}
    }

    // get the display's configuration density
    public static int getConfigDensity(Activity activity){
    	// check android version
    	if (getAndroidVersion() >= 4){
    		return HelperAPIWrappers_ConfigScreensize.getConfigDensity(activity);
    	}else{
    		// Returns 0 here, not SCREEN_CONFIG_DENSITY_UNDEFINED, so callers see 0 on old
    		// versions.
    		return 0;
    	}
    }

    // read the screen size in pixels
    public static int[] getScreenSize(Activity activity) {
		// test android version and use alternate approaches
		if (getAndroidVersion() >= 13) {
			// android version 3.1 (API 13) and above
			return HelperAPIWrappers_Screensize
					.getScreenSizeAfter3pt1(activity);
		} else {
			// older versions
			int[] outputSize = new int[2];

			Display display = activity.getWindowManager().getDefaultDisplay();
			//noinspection deprecation - use but avoid compile warnings
			outputSize[0] = display.getWidth();
			//noinspection deprecation
			outputSize[1] = display.getHeight();
			// Either branch returns width at index 0 and height at index 1.
			return outputSize;
		}
	}

}
