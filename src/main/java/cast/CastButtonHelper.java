package cast;

import android.content.Context;

import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.gms.cast.framework.CastButtonFactory;

/**
 * Makes a route button open the cast device chooser.
 */
public class CastButtonHelper {

    public static void setUpButton(Context context, MediaRouteButton button) {
        // The button then lists and picks devices through the app's shared cast context.
        CastButtonFactory.setUpMediaRouteButton(context, button);
    }
}
