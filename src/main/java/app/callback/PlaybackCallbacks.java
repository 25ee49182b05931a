package app.callback;

public interface PlaybackCallbacks {
    default void onPlaybackStarted() {
    }

    void onPlaybackPrepared();
    void onPlaybackCompleted();
    void onBuffering();

    void release();
    void stop();
    void pause();

    void setMuted(boolean muted);
    void showError(String errorMsg);
    /**
     * Reports the playback position and the percent of the media watched so far.
     */
    void seekTo(long playbackPosition,int index);
    boolean isPlaying();

    default void onAdStarted() {
    }

    default void onAdError() {
    }

    default void onControllerVisibilityChanged(boolean visible) {
    }
}
