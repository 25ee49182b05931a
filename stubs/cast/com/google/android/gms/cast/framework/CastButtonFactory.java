// Stand-in for the Cast framework's CastButtonFactory: leaves the route button as it is, as no device is there.
package com.google.android.gms.cast.framework;

import android.content.Context;

import androidx.mediarouter.app.MediaRouteButton;

public final class CastButtonFactory {

    private CastButtonFactory() {
    }

    /**
     * Does nothing here; Cast sets the button up.
     */
    public static void setUpMediaRouteButton(Context context, MediaRouteButton mediaRouteButton) {
    }
}
