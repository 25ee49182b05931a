package app.callback;

public interface PlaybackCallbacks {
    void onPlaybackPaused();
    void onTooManyUsers();
    void onPlaybackFinished();

    void onSignOutRequested();
    void onPlaybackStarted();
    void onSeeked();

    void setMuted(boolean muted);
    void showError(String errorMsg);
    /**
     * Reports the playback position and the percent of the media watched so far.
     */
    void onProgress(long playbackPosition,int percent);
    boolean isSeekRestricted();

    default void onAdStarted() {
    }

    default void onAdError() {
    }

    default void onControllerVisibilityChanged(boolean visible) {
    }
}
