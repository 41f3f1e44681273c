/*
 * Reads the default display's size in pixels through Display.getSize into a two-element array,
 * width at index 0 and height at index 1.
 */
package uk.co.zalnovik.fireballUI;

import android.app.Activity;
import android.graphics.Point;
import android.view.Display;

// more screen configuration helper functions
public class HelperAPIWrappers_Screensize {

	// Screen size Android 3.1
	public static int[] getScreenSizeAfter3pt1(Activity activity) {
		int[] outputSize = new int[2];
		Display display = activity.getWindowManager().getDefaultDisplay();
		Point pt = new Point();
		display.getSize(pt);
		outputSize[0] = pt.x;
		outputSize[1] = pt.y;
		return outputSize;
	}
}
