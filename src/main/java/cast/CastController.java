package cast;

import android.content.Context;

import com.google.android.gms.cast.framework.CastContext;

/**
 * The cast framework as the player screens use it: its state and who hears of it.
 */
public class CastController {
    private final CastContext castContext;

    private CastController(CastContext castContext) {
        this.castContext = castContext;
    }

    public static CastController getInstance(Context context) {
        // Each call makes a new controller, but all of them wrap the one shared context. A
        // listener added through one can be removed through another.
        return new CastController(CastContext.getSharedInstance(context));
    }

    public int getState() {
        // One of the CastState values.
        return castContext.getCastState();
    }

    public void addStateListener(CastStateObserver observer) {
        // The shared context keeps the observer until removeStateListener is called.
        castContext.addCastStateListener(observer);
    }

    public void removeStateListener(CastStateObserver observer) {
        castContext.removeCastStateListener(observer);
    }
}
