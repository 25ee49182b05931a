/*
 * Passes the HLS player's questions about the cast session, and its request to stop casting,
 * straight to the shared SessionManager, keeping no state of its own.
 */
package cast;

import org.json.JSONObject;

import session.SessionManager;

/**
 * The cast session as the HLS player sees it.
 */
public class CastManager {
    /**
     * Created with the class, so every caller gets this one object.
     */
    private static final CastManager instance = new CastManager();

    public static CastManager getInstance() {
        return instance;
    }

    public boolean isConnected() {
        return SessionManager.getInstance().isConnected();
    }

    public JSONObject getCurrentMedia() {
        return SessionManager.getInstance().getMediaData();
    }

    public String getDeviceName() {
        return SessionManager.getInstance().getDeviceName();
    }

    public void stopCasting() {
        SessionManager.getInstance().stopSession();
    }
}
