// Stand-in for the Cast framework's CastContext: a Cast device that is never found, so nothing connects.
package com.google.android.gms.cast.framework;

import android.content.Context;

public class CastContext {
    private static final CastContext instance = new CastContext();

    public static CastContext getSharedInstance(Context context) {
        return instance;
    }

    /**
     * Fixed here; Cast reports the live state.
     */
    public int getCastState() {
        return CastState.NO_DEVICES_AVAILABLE;
    }

    public void addCastStateListener(CastStateListener listener) {
    }

    public void removeCastStateListener(CastStateListener listener) {
    }
}
