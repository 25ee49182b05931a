/*
 * Callback interface for playback lifecycle events and for updates to an Instance.
 */
package app.listeners;

import com.telraren.eitvcloudapi.model.instance.Instance;

public interface PlaybackCallback {
    void onPlay();
    void onPause2();
    void onLoad();
    void onRetry();
    void onInstanceUpdated(Instance instance);
    void onStop();
    void onComplete2();
}
