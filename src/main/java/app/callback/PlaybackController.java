package app.callback;

/**
 * A screen shown in the player area (a player, a web page, a countdown, a notice), as the player
 * screens and the statistics see it. Each kind answers the calls that concern it; the others
 * leave them as they are.
 */
public interface PlaybackController {

    /**
     * Every screen must answer time, duration, pause, seek and stop. Everything else has a
     * default.
     */
    long getCurrentTime();

    long getDuration();

    void pause();

    void seek(long position);

    void stop();

    /**
     * Screens that are not players keep these false, so callers see them as not playing, not live,
     * not casting and showing no ad.
     */
    default boolean isPlaying() {
        return false;
    }

    default boolean isLive() {
        return false;
    }

    default boolean isCasting() {
        return false;
    }

    default boolean isPipEnabled() {
        return false;
    }

    default boolean isAdPlaying() {
        return false;
    }

    /**
     * Controls a screen cannot act on do nothing by default.
     */
    default void play() {
    }

    default void resume() {
    }

    default void restart() {
    }

    default void release() {
    }

    default void prepare(boolean isFullScreen, String m3uBaseUrl) {
    }

    /**
     * Leaves playback, for instance when the server refuses more devices.
     */
    default void onExitRequested() {
    }

    default void onPlaybackRetry() {
    }

    default void onPlaybackComplete() {
    }

    default void onSecondaryPlayerChanged(boolean opened) {
    }

    default void onOrientationChanged(int orientation, int systemUiVisibility) {
    }

    default void onVolumeChanged(boolean landscape) {
    }

    default void setCasting(boolean casting, String deviceName) {
    }

    default void setInBackground(boolean inBackground) {
    }

    default void setBackgroundPlaybackDisabled(boolean disabled) {
    }

    default void setFullscreen(boolean fullscreen) {
    }

    default void hideUi(boolean hide) {
    }

    default void setControlsVisible(boolean visible) {
    }

    default void restoreTimeBar() {
    }

    default void setRepeat(boolean repeat) {
    }

    default void selectTrack(int index) {
    }

    default void setShouldUpdate(boolean shouldUpdate) {
    }

    default void refresh() {
    }

    default void reload() {
    }

    default void updateProgress(int position, int duration) {
    }

    default void onPrepared() {
    }

    default void onStarted() {
    }

    default void onEnded() {
    }

    default void onPlayingChanged(boolean isPlaying) {
    }

    default void onBufferingChanged(boolean isBuffering) {
    }

    default void onMuteChanged(boolean isMute) {
    }

    default void onError(boolean hasError, String message) {
    }

    default void onVideoSizeChanged(int width, int height) {
    }
}
