package app.access;

/**
 * Told when the user switched to another profile.
 */
public interface ProfileSwitchListener {

    void onProfileChanged();
}
