package cast;

import com.google.android.gms.cast.framework.CastStateListener;

/**
 * Told of the cast states (CastState) and whether casting is on.
 */
public interface CastStateObserver extends CastStateListener {

    /**
     * Empty by default, so observers that only need the state don't have to write it.
     */
    default void onCastActiveChanged(boolean castActive) {
    }
}
