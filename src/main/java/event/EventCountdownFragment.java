/*
 * Fills the player area for an event that cannot play yet, showing one of three states chosen once
 * in onCreateView: "ended", a live countdown to startDate, or "about to begin" while a media
 * action is requested for streamId. The countdown runs on a java.util.Timer thread, and each tick
 * moves to the UI thread to redraw. When the time runs out it cancels the timer and calls
 * onCountdownFinished; a completed media action calls the same method. The PlaybackController
 * methods do nothing and report 0 or false, so the fragment can stand in where a player is
 * expected.
 */
package event;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.telraren.pekplay.R;

import app.callback.PlaybackController;
import base.BaseFragment2;
import app.mediaaction.MediaActionManager;
import app.mediaaction.MediaActionManager.MediaActionListener;
import app.mediaaction.MediaActionResult;

import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class EventCountdownFragment extends BaseFragment2 implements PlaybackController, MediaActionListener {

    /**
     * Exists only in the countdown branch; it is cancelled when time runs out or in onDestroy.
     */
    private Timer countdownTimer;

    private RelativeLayout rootLayout;
    private AppCompatTextView statusText;

    private String streamId;
    private Date startDate;
    /**
     * Takes precedence over startDate in onCreateView.
     */
    private boolean eventEnded;

    private CountdownListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Assigned to rootView, which is inherited from BaseFragment2 and not declared here.
        rootView = inflater.inflate(R.layout.eitv_player_not_started_event_layout, container, false);
        rootLayout = rootView.findViewById(R.id.event_main_layout);
        statusText = rootView.findViewById(R.id.event_status_text);

        if (eventEnded) {
            statusText.setText(R.string.event_ended);
        } else if (startDate != null) {
            countdownTimer = new Timer();
            // The first tick comes after one second, so until then the text keeps whatever the
            // layout defines. Later ticks follow every second.
            countdownTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    updateCountdown();
                }
            }, 1000, 1000);
        } else {
            statusText.setText(R.string.event_about_to_begin);
            // Completion is reported through onMediaActionCompleted; getRequestOwner comes from
            // the base fragment.
            MediaActionManager.getInstance().request(streamId, this, getRequestOwner());
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hands the root layout to the base class's release before the fields below are cleared.
        releaseViews(rootLayout);

        if (countdownTimer != null) {
            countdownTimer.cancel();
        }

        // The setters' values are cleared here, so reusing this instance needs them set again
        // before the next onCreateView.
        streamId = null;
        countdownTimer = null;
        statusText = null;
        startDate = null;
        listener = null;
    }

    // returns an empty string once the start time has passed
    private String formatDuration(long millis) {
        // Hours are not wrapped at a day, so a start 25 hours away shows 25:00:00.
        int hrs = (int) TimeUnit.MILLISECONDS.toHours(millis);
        // For example, 90,061,000 ms gives 25 hours, 1 minute and 1 second, shown as 25:01:01.
        int min = (int) (TimeUnit.MILLISECONDS.toMinutes(millis) % 60);
        int sec = (int) (TimeUnit.MILLISECONDS.toSeconds(millis) % 60);
        // Negative values truncate toward zero: -500 ms still formats as 00:00:00, and the string
        // is empty only from -1000 ms, where sec becomes -1. The heading string comes first,
        // followed by a line break.
        return (hrs >= 0 && min >= 0 && sec >= 0) ? String.format(Locale.getDefault(), "%s\n%02d:%02d:%02d", getString(R.string.event_begining), hrs, min, sec) : "";
    }

    private void updateCountdown() {
        // Called on the Timer thread; once the fragment is detached, getActivity is null and the
        // tick is skipped.
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Runs on the UI thread after the Timer tick, so it can follow onDestroy, which
                    // nulls statusText and startDate; the tick is then dropped.
                    if (statusText == null) {
                        return;
                    }
                    // startDate is non-null here because onDestroy clears it together with
                    // statusText, which was checked just above.
                    long difference = startDate.getTime() - System.currentTimeMillis();
                    String duration = formatDuration(difference);

                    if (duration.isEmpty()) {
                        statusText.setText(R.string.event_about_to_begin);
                        if (countdownTimer != null) {
                            countdownTimer.cancel();
                            // Nulled so onDestroy does not cancel it a second time.
                            countdownTimer = null;
                        }
                        if (listener != null) {
                            // Called at most once from this path because the timer is cancelled
                            // first; onMediaActionCompleted can also call it.
                            listener.onCountdownFinished();
                        }
                    } else {
                        statusText.setText(duration);
                    }
                }
            });
        }
    }

    /**
     * Setters must be called before the view is created; onCreateView reads them only once.
     */
    public void setEventEnded(boolean eventEnded) {
        this.eventEnded = eventEnded;
    }

    public void setStreamId(String streamId) {
        // Read only when the event has neither ended nor been given a start date.
        this.streamId = streamId;
    }

    public void setListener(CountdownListener listener) {
        this.listener = listener;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    @Override
    public void onMediaActionCompleted() {
        // Reports the same finish signal as the countdown, so listeners cannot tell which path
        // ended the wait.
        if (listener != null) {
            listener.onCountdownFinished();
        }
    }

    @Override
    public boolean isPlaying() {
        return false;
    }

    @Override
    public void setShouldUpdate(boolean shouldUpdate) {

    }

    @Override
    public void refresh() {

    }

    @Override
    public void reload() {

    }

    @Override
    public void stop() {

    }

    @Override
    public void pause() {

    }

    @Override
    public void restart() {

    }

    @Override
    public void setControlsVisible(boolean visible) {

    }

    @Override
    public void onPlayingChanged(boolean isPlaying) {

    }

    @Override
    public boolean isLive() {
        return false;
    }

    @Override
    public void selectTrack(int index) {

    }

    @Override
    public void seek(long position) {

    }

    @Override
    public long getDuration() {
        return 0;
    }

    @Override
    public long getCurrentTime() {
        return 0;
    }

    @Override
    public void resume() {

    }

    @Override
    public void prepare(boolean isFullScreen, String m3uBaseUrl) {

    }

    @Override
    public void release() {

    }

    @Override
    public void updateProgress(int position, int duration) {

    }

    @Override
    public void play() {

    }

    /**
     * The result is not examined; only onMediaActionCompleted reaches the listener.
     */
    @Override
    public void onMediaActionResult(MediaActionResult result) {

    }
}
