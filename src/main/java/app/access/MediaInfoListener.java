package app.access;

/**
 * Told when the player has shown the details of a new media.
 */
public interface MediaInfoListener {

    /**
     * Called after the details are on screen.
     */
    void onMediaInfoChanged();
}
