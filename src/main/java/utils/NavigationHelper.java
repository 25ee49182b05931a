/*
 * Shows or hides the navigation bars of the activity's window through the window insets
 * controller, leaving the status bar as it is.
 */
package utils;

import android.app.Activity;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Shows or hides the system navigation bar of a screen.
 */
public class NavigationHelper {

    private final Activity activity;

    public NavigationHelper(Activity activity) {
        this.activity = activity;
    }

    public void show(boolean visible) {
        if (visible) {
            // Each call takes a controller for the window's current decor view, so no controller
            // is kept between calls.
            WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView()).show(WindowInsetsCompat.Type.navigationBars());
        } else {
            WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView()).hide(WindowInsetsCompat.Type.navigationBars());
        }
    }
}
