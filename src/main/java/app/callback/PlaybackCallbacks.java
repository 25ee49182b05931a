package app.callback;

public interface PlaybackCallbacks {
    void onPlaybackStarted();
    void onPlaybackPrepared();
    void onPlaybackCompleted();
    void onBuffering();

    void release();
    void stop();
    void pause();

    void setMuted(boolean muted);
    void showError(String errorMsg);
    /**
     * Moves playback to the given position; the index selects which item of a playlist to seek
     * within.
     */
    void seekTo(long playbackPosition,int index);
    boolean isPlaying();
}
