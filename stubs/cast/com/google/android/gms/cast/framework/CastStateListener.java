// Stand-in for the Cast framework's CastStateListener: hears cast state changes (none come here).
package com.google.android.gms.cast.framework;

public interface CastStateListener {

    void onCastStateChanged(int newState);
}
