package app.callback;

/**
 * Told by the ads loader and the cast session what happens around the content a player plays.
 */
public interface PlaybackEventListener {

    /**
     * An ad has begun playing.
     */
    void onAdStarted();

    void onAdError();

    /**
     * All ads are done; contentEnded when the last of them came after the content.
     */
    void onAllAdsCompleted(boolean contentEnded);

    void onCastLoading(boolean loading);

    /**
     * casting says whether a cast session is on now; deviceName goes with it.
     */
    void onCastStateChanged(boolean casting, String deviceName);
}
