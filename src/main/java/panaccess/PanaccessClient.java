package panaccess;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the user's and the device's Panaccess credentials, with which the DRM library signs in.
 */
public class PanaccessClient {
    private final SharedPreferences preferences;

    public PanaccessClient(Context context) {
        preferences = context.getSharedPreferences("panaccess", Context.MODE_PRIVATE);
    }

    public void setUserCredentials(String username, String password) {
        // Each pair is written in one edit, so its two values are replaced together. apply saves
        // in the background.
        preferences.edit().putString("username", username).putString("password", password).apply();
    }

    public void setDeviceCredentials(String key, String pin) {
        preferences.edit().putString("key", key).putString("pin", pin).apply();
    }
}
