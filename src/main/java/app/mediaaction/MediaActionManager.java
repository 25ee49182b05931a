package app.mediaaction;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.telraren.eitvcloudapi.model.GeneralMedia;
import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvcloudapi.network.HttpRequester;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import actions.MediaAction;
import event.CountdownListener;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Follows the live events the screens show: while a screen is registered for an event, the server
 * is asked again every few seconds, and each screen hears what changed since it last heard: the
 * event began or ended, the count of who is watching it, new comments. Answers are told on the
 * main thread.
 */
public class MediaActionManager {
    /**
     * The first ask comes 5000 ms after the first registration, then one every 5000 ms.
     */
    private static final long POLL_MS = 5000;
    private static final MediaActionManager instance = new MediaActionManager();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Each screen with the event it follows.
     */
    private final Map<MediaActionListener, String> listeners = new HashMap<>();
    /**
     * What each screen last heard of its event.
     */
    private final Map<MediaActionListener, GeneralMediaInfo> heard = new HashMap<>();
    /**
     * The screens waiting for their event to be on, with the fragment that waits.
     */
    private final Map<MediaActionListener, Fragment> waiting = new HashMap<>();
    /**
     * Runs while any screen is registered; forget cancels it when the last one goes, and release
     * cancels it at any time.
     */
    private Timer timer;

    public static MediaActionManager getInstance() {
        return instance;
    }

    public void register(String mediaId, MediaActionListener listener, User user) {
        // A listener follows one event; registering again moves it to the new id.
        listeners.put(listener, mediaId);
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The timer ticks on its own thread, while the maps are touched only on the
                    // main thread.
                    mainHandler.post(MediaActionManager.this::poll);
                }
            }, POLL_MS, POLL_MS);
        }
    }

    /**
     * Actions and viewers both come from the one poll.
     */
    public void requestActions(String mediaId, MediaActionListener listener, User user) {
        register(mediaId, listener, user);
    }

    public void requestViewers(String mediaId, MediaActionListener listener, User user) {
        register(mediaId, listener, user);
    }

    /**
     * Asks the server about the event now, and tells every screen registered for it.
     */
    public void requestStatus(String mediaId, MediaActionListener listener, User user) {
        register(mediaId, listener, user);
        // The answer reaches every screen following this event, not only this one.
        check(mediaId);
    }

    /**
     * Tells the listener once the event it waits for is on, while its owner is shown.
     */
    public void request(String mediaId, MediaActionListener listener, Fragment owner) {
        // The wait ends when the event streams or when the owner is no longer added.
        waiting.put(listener, owner);
        register(mediaId, listener, null);
        check(mediaId);
    }

    /**
     * Stops asking and forgets every screen.
     */
    public void release() {
        listeners.clear();
        heard.clear();
        waiting.clear();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void poll() {
        // A set, so an event followed by several screens is asked about once per tick.
        for (String mediaId : new HashSet<>(listeners.values())) {
            check(mediaId);
        }
    }

    private void check(String mediaId) {
        fetch(mediaId, info -> {
            // A copy, since listeners can be forgotten during the loop.
            for (Map.Entry<MediaActionListener, String> entry : new HashMap<>(listeners).entrySet()) {
                MediaActionListener listener = entry.getKey();
                Fragment owner = waiting.get(listener);
                // The second test skips listeners forgotten earlier in this pass.
                if (!entry.getValue().equals(mediaId) || !listeners.containsKey(listener)) {
                    continue;
                }
                // A waiting screen whose fragment is gone is dropped without being told.
                if (owner != null && !owner.isAdded()) {
                    forget(listener);
                    continue;
                }
                // On the first answer, last is null: a streaming event is reported started and the
                // count is always sent; comments count only on a change.
                GeneralMediaInfo last = heard.put(listener, info);
                // Finished takes precedence: an event both terminated and streaming is reported
                // only as finished.
                if (info.terminated && (last == null || !last.terminated)) {
                    listener.onEventFinished();
                } else if (info.streaming && (last == null || !last.streaming)) {
                    listener.onEventStarted();
                }
                if (last == null || last.watching != info.watching) {
                    listener.onWatchingCountChanged(info.watching);
                }
                if (last != null && last.comments != info.comments) {
                    listener.onRefresh();
                }
                // The wait ends on the first answer with streaming, even in the pass that reports
                // the start.
                if (owner != null && info.streaming) {
                    forget(listener);
                    listener.onMediaActionCompleted();
                }
            }
        });
    }

    private void forget(MediaActionListener listener) {
        listeners.remove(listener);
        heard.remove(listener);
        waiting.remove(listener);
        // When the last screen goes, the timer stops.
        if (listeners.isEmpty()) {
            release();
        }
    }

    private void fetch(String mediaId, EventInfoListener eventInfoListener) {
        HttpRequester.requestMedia(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                // Failures and bodies of other types are dropped; the next tick asks again.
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
