package app.mediaaction;

import androidx.fragment.app.Fragment;

import com.telraren.eitvcloudapi.model.GeneralMedia;
import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvcloudapi.network.HttpRequester;

import java.util.HashMap;
import java.util.Map;

import actions.MediaAction;
import event.CountdownListener;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Follows the live events the screens show: the screens registered for an event hear whether it
 * has begun or ended.
 */
public class MediaActionManager {
    private static final MediaActionManager instance = new MediaActionManager();
    /**
     * Each screen with the event it follows.
     */
    private final Map<MediaActionListener, String> listeners = new HashMap<>();

    public static MediaActionManager getInstance() {
        return instance;
    }

    public void register(String mediaId, MediaActionListener listener, User user) {
        listeners.put(listener, mediaId);
    }

    public void requestActions(String mediaId, MediaActionListener listener, User user) {
        register(mediaId, listener, user);
    }

    public void requestViewers(String mediaId, MediaActionListener listener, User user) {
        register(mediaId, listener, user);
    }

    /**
     * Asks the server whether the event is on, and tells every screen registered for it.
     */
    public void requestStatus(String mediaId, MediaActionListener listener, User user) {
        register(mediaId, listener, user);
        fetch(mediaId, info -> {
            for (Map.Entry<MediaActionListener, String> entry : listeners.entrySet()) {
                if (entry.getValue().equals(mediaId) && info.terminated) {
                    entry.getKey().onEventFinished();
                } else if (entry.getValue().equals(mediaId) && info.streaming) {
                    entry.getKey().onEventStarted();
                }
            }
        });
    }

    /**
     * Tells the listener once the event it waits for is on.
     */
    public void request(String mediaId, MediaActionListener listener, Fragment owner) {
        fetch(mediaId, info -> {
            if (info.streaming) {
                listener.onMediaActionCompleted();
            }
        });
    }

    public void release() {
        listeners.clear();
    }

    private void fetch(String mediaId, EventInfoListener eventInfoListener) {
        HttpRequester.requestMedia(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful() && response.body() instanceof GeneralMedia) {
                    eventInfoListener.onEventInfo(((GeneralMedia) response.body()).info);
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
            }
        }, "events", mediaId, 1, false, false);
    }

    private interface EventInfoListener {
        void onEventInfo(GeneralMediaInfo info);
    }

    /**
     * A screen showing a live event. It hears only what concerns it.
     */
    public interface MediaActionListener {

        default void onEventStarted() {
        }

        default void onEventFinished() {
        }

        default void onWatchingCountChanged(int watchingCount) {
        }

        default void onMediaActionStarted() {
        }

        default void onMediaActionStopped() {
        }

        default void onMediaActionProgress(int progress) {
        }

        default void onMediaActionReceived(MediaAction action) {
        }

        default void onMediaActionCompleted() {
        }

        default void onMediaActionFailed(int errorCode) {
        }

        default void onMediaActionResult(MediaActionResult result) {
        }

        default void onActionResult(MediaActionResult result) {
        }

        default void onMediaEvent(MediaActionResult result) {
        }

        default void onProgress(int percentage) {
        }

        default void onRefresh() {
        }

        default void onRequestStart() {
        }

        default void onRequestCancel() {
        }

        default void onRequestFinish() {
        }

        /**
         * Who is told once the awaited event is on.
         */
        default void setListener(CountdownListener listener) {
        }
    }
}
