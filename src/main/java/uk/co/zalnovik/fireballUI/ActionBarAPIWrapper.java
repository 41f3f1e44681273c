/*
 * Static helpers for an activity's action bar; when the activity has no action bar, the hide and
 * show helpers do nothing and isShowing reports false.
 */
package uk.co.zalnovik.fireballUI;

import android.app.ActionBar;
import android.app.Activity;

public class ActionBarAPIWrapper {
    public static void hideActionBar(Activity activity) {
        ActionBar actionBar = activity.getActionBar();
        if (actionBar == null) return;
        actionBar.hide();
    }

    public static void invalidateOptionsMenu(Activity activity) {
        activity.invalidateOptionsMenu();
    }

    public static boolean isShowing(Activity activity) {
        ActionBar actionBar = activity.getActionBar();
        if (actionBar == null) return false;
        return actionBar.isShowing();
    }

    public static void showActionBar(Activity activity, boolean showTitle) {
        ActionBar actionBar = activity.getActionBar();
        if (actionBar == null) return;
        // Title visibility is set before show(), so the bar appears with the requested title
        // setting.
        actionBar.setDisplayShowTitleEnabled(showTitle);
        actionBar.show();
    }
}
