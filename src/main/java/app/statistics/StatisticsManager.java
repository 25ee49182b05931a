/*
 * Tracks viewing time for a media item, a channel program and an advertisement, and reports it to
 * the server through HttpRequester view calls. Callers set the targets and the player, then drive
 * handlePlaybackAction with the codes 0 start, 1 pause, 2 resume, 3 end and 4 impression. A Timer
 * also sends code 5 at each interval while playback runs. Each action runs on the UI thread and
 * compares the player position with lastPositionSent, or for live streams the wall clock with
 * lastSystemTime, to get the seconds played. The class is the Retrofit callback for every request;
 * a 429 reply or a TooManyRequestsException asks the player to exit. Its activity base supplies
 * runOnUiThread, and the UI overrides do nothing.
 */
package app.statistics;

import android.util.Log;

import androidx.fragment.app.Fragment;

import com.telraren.eitvcloudapi.model.Advertisement;
import com.telraren.eitvcloudapi.model.ChannelInfo;
import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.Playlist;
import com.telraren.eitvcloudapi.model.ProgramInfo;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvcloudapi.network.exceptions.TooManyRequestsException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import app.base.EitvBaseActivity;
import app.callback.PlaybackController;

import java.util.Timer;
import java.util.TimerTask;

public  class StatisticsManager extends EitvBaseActivity implements Callback {

    private static final String TAG = "EitvStatisticsManager";
    /**
     * Used as both the first delay and the period of the stats timer; start sets it back to 60000.
     */
    private static int statsIntervalMs = 60000;
    private Advertisement advertisement;
    /**
     * For on-demand media, the last position in seconds that was reported; for live streams, a
     * running count of the seconds reported since the last start or resume.
     */
    private long lastPositionSent = 0;
    /**
     * Duration in seconds, read at start; finishTracking may lower it to the current position.
     */
    private long totalTimeSeconds = 0;
    /**
     * Wall-clock seconds at which live counting last began; 0 means no live time is pending, so a
     * pause or end reports nothing.
     */
    private long lastSystemTime = 0;
    private Timer statsTimer;
    private PlaybackController player = null;
    private GeneralMediaInfo media = null;
    private ChannelInfo channel = null;
    private ProgramInfo program = null;
    private Playlist playlist = null;
    private long placeholderTime = 0;
    /**
     * Given by pauseTracking or finishTracking and called once the matching action has queued its
     * reports, or at once when there is nothing to report.
     */
    private StopCallback pendingCallback;
    private boolean started = false;
    /**
     * Start sends "start" only while this is false. Pause and end set it to true, and it is
     * cleared by a resume or when pause hands over its callback. So a pause without a callback
     * followed by a start sends no "start".
     */
    private boolean playing;
    /**
     * Together with active, this gates the timer: ticks are skipped only when active is true and
     * interrupted is true.
     */
    private boolean interrupted = false;
    private boolean active = false;

    public  StatisticsManager() {
    }

    @Override
    public void reloadLanguage() {
    }

    @Override
    public void setLoading(boolean loading) {
    }

    @Override
    public void addFragment(Fragment fragment) {
    }

    @Override
    public void onCookiesCleanup() {

    }

    /**
     * Cancelling the timer here stops periodic reports that would otherwise keep firing with
     * cleared targets.
     */
    public void reset() {
        this.player = null;
        this.pendingCallback = null;
        this.media = null;
        this.channel = null;
        this.advertisement = null;
        this.program = null;
        this.playlist = null;
        this.totalTimeSeconds = 0;
        this.lastPositionSent = 0;
        this.started = false;
        this.interrupted = false;

        if (statsTimer != null) {
            statsTimer.cancel();
            statsTimer = null;
        }
    }

    /**
     * Requires a player, since the position is read here before handlePlaybackAction checks for
     * null. For example, with a duration of 600 s and a position of 250 s, the total becomes 250,
     * so the end report counts up to 250 and not the full length.
     */
    public void finishTracking(StopCallback callback) {
        this.pendingCallback = callback;

        long currentTimeSeconds = player.getCurrentTime() / 1000;
        if (currentTimeSeconds > 0 && currentTimeSeconds < totalTimeSeconds) {
            totalTimeSeconds = currentTimeSeconds;
        }
        Log.d("viewsStatistic", "****** will send finish statistic to save ad watched time ******");
        handlePlaybackAction(3);
    }

    public void pauseTracking(StopCallback callback) {
        this.pendingCallback = callback;
        Log.d("viewsStatistic", "****** will send pause statistic to save media current time ******");

        handlePlaybackAction(1);
    }

    /**
     * Sends both events directly on the calling thread, without needing a player or a prior start.
     */
    public void sendImpression() {

        Log.d("viewsStatistic", "PLAYBACK_ACTION_IMPRESSION - PAGE");
        sendStatisticsToServer("impression", 0);
        sendStatisticsToServer("played", 0);
    }

    /**
     * Work is posted to the UI thread, so calls from the timer thread and from the player change
     * the counters on one thread, in the order they were posted.
     */
    public void handlePlaybackAction(final int action) {
        runOnUiThread(new Runnable() {
            public void run() {
                // With no player, any waiting callback still gets success, so a caller waiting for
                // a stop is not left hanging.
                if (player == null) {
                    if (pendingCallback != null) {
                        pendingCallback.onFinished(true);
                        pendingCallback = null;
                    }
                    return;
                }

                long currentPositionSeconds;
                long playedTime;
                switch (action) {
                    case 0: // playback started

                        player.isLive();
                        StatisticsManager.statsIntervalMs = 60000;
                        // Replaces any running timer, so a repeated start does not leave two
                        // timers reporting.
                        scheduleStatsTimer(true);
                        started = true;

                        if (!playing) {
                            sendStatisticsToServer("start", 0);
                            playing = false;
                        }

                        // Live streams count wall-clock time from this point, while on-demand
                        // media counts from the current position against the duration.
                        if (player.isLive()) {
                            lastSystemTime = System.currentTimeMillis() / 1000;

                            Log.d("viewsStatistic", " PLAYBACK_ACTION_START ===== - LIVESTREAM - last_system_time_sent: " + lastSystemTime);
                        } else {
                            lastPositionSent = (long) Math.round(player.getCurrentTime() / 1000);
                            totalTimeSeconds = player.getDuration() / 1000;
                            Log.d("viewsStatistic", "PLAYBACK_ACTION_START ===== total_time_seconds: " + totalTimeSeconds + " - last_position_statistics_sent: " + lastPositionSent);
                        }
                        break;
                    case 1: // playback paused
                        // A pause before any start reports nothing and only releases the callback.
                        if (!started) {
                            if (pendingCallback != null) {
                                pendingCallback.onFinished(true);
                                pendingCallback = null;
                            }
                            return;
                        }
                        playing = true;
                        // Stops periodic reports while paused; a resume restarts them.
                        scheduleStatsTimer(false);

                        // Live example: lastSystemTime 1000, now 1045, so playedTime is 45 and
                        // lastPositionSent goes from 120 to 165, and statistics(45, 165) is sent.
                        if (player.isLive()) {
                            if (lastSystemTime > 0) {
                                long currentSystemTime = System.currentTimeMillis() / 1000;
                                playedTime = currentSystemTime - lastSystemTime;
                                lastPositionSent = lastPositionSent + playedTime;

                                Log.d("viewsStatistic", "PLAYBACK_ACTION_PAUSED ==== - LIVESTREAM - last_system_time_sent: " + lastSystemTime + " - playedTime: " + playedTime);
                                // Counted once: a pause or end before the next start or resume
                                // reports nothing more.
                                lastSystemTime = 0;

                                // When both values are positive, one combined "statistics" call is
                                // made. Otherwise only "played" or only "time" is sent for the
                                // value that is positive, and if neither is positive the values
                                // are only logged.
                                if (playedTime > 0 && lastPositionSent > 0) {
                                    sendSingleStatisticsToServer("statistics", playedTime, lastPositionSent);
                                } else {
                                    if (playedTime > 0) {
                                        sendStatisticsToServer("played", playedTime);
                                        Log.e("viewsStatistic", " PLAYBACK_ACTION_PAUSED - LIVESTREAM - invalid last_position_statistics_sent: " + lastPositionSent);
                                    } else {
                                        if (lastPositionSent > 0) {
                                            sendStatisticsToServer("time", lastPositionSent);
                                            Log.e("viewsStatistic", " PLAYBACK_ACTION_PAUSED - LIVESTREAM - invalid playedTime: " + playedTime);
                                        } else {
                                            Log.e("viewsStatistic", " PLAYBACK_ACTION_PAUSED - LIVESTREAM - invalid playedTime: " + playedTime);
                                            Log.e("viewsStatistic", " PLAYBACK_ACTION_PAUSED - LIVESTREAM - invalid last_position_statistics_sent: " + lastPositionSent);
                                        }
                                    }
                                }
                            }
                        } else {
                            // Example: position 300 s and last sent 240 s give statistics(60,
                            // 300). After a seek back to 100 s, playedTime is -140, so only "time"
                            // 100 is sent.
                            currentPositionSeconds = (long) Math.round(player.getCurrentTime() / 1000);
                            playedTime = currentPositionSeconds - lastPositionSent;
                            Log.d("viewsStatistic", "PLAYBACK_ACTION_PAUSED ==== currentPositionSeconds: " + currentPositionSeconds + " - last_position_statistics_sent: " + lastPositionSent + " - playedTime: " + playedTime);
                            if (playedTime > 0 && currentPositionSeconds > 0) {
                                sendSingleStatisticsToServer("statistics", playedTime, currentPositionSeconds);
                            } else {
                                if (playedTime > 0) {
                                    sendStatisticsToServer("played", playedTime);
                                    Log.e("viewsStatistic", " PLAYBACK_ACTION_PAUSED - invalid currentPositionSeconds: " + currentPositionSeconds);
                                } else {
                                    if (currentPositionSeconds > 0) {
                                        sendStatisticsToServer("time", currentPositionSeconds);
                                        Log.e("viewsStatistic", " PLAYBACK_ACTION_PAUSED - invalid playedTime: " + playedTime);
                                    } else {
                                        Log.e("viewsStatistic", " PLAYBACK_ACTION_PAUSED - invalid playedTime: " + playedTime);
                                        Log.e("viewsStatistic", " PLAYBACK_ACTION_PAUSED - invalid currentPositionSeconds: " + currentPositionSeconds);
                                    }
                                }
                            }
                            // Updated even when nothing valid was sent, so the next interval is
                            // measured from the current position.
                            lastPositionSent = currentPositionSeconds;
                        }
                        if (pendingCallback != null) {
                            pendingCallback.onFinished(true);
                            pendingCallback = null;
                            playing = false;
                        }
                        break;
                    case 2: // playback resumed
                        // A resume before any start is ignored; no timer is started.
                        if (!started) {
                            return;
                        }
                        Log.d("viewsStatistic", "PLAYBACK_ACTION_RESUME");
                        if (player.isLive()) {
                            // Resets the live running position, so live statistics count again
                            // from zero after a resume, and played time counts from now.
                            lastPositionSent = 0;
                            lastSystemTime = System.currentTimeMillis() / 1000;
                        }
                        playing = false;
                        scheduleStatsTimer(true);
                        break;
                    case 4: // impression
                        Log.d("viewsStatistic", "PLAYBACK_ACTION_IMPRESSION");
                        sendStatisticsToServer("impression", 0);
                        break;
                    // A live tick counts a full 60 seconds, matching the interval that start sets.
                    // Moving lastSystemTime to now means a later pause adds only the seconds since
                    // this tick. For example, two ticks then a pause 20 s later report 60, 60 and
                    // then 20.
                    case 5: // periodic statistics from the timer

                        if (player.isLive()) {
                            lastSystemTime = System.currentTimeMillis() / 1000;
                            lastPositionSent += 60;
                            Log.d("viewsStatistic", "PLAYBACK_ACTION_STATS ==== LIVE STREAM - playedTime: 60 - last_position_statistics_sent: " + lastPositionSent);
                            sendSingleStatisticsToServer("statistics", 60, lastPositionSent);
                        } else {

                            // Same computation and fallbacks as an on-demand pause, so ticks and
                            // pauses share lastPositionSent.
                            currentPositionSeconds = (long) Math.round(player.getCurrentTime() / 1000);
                            playedTime = currentPositionSeconds - lastPositionSent;
                            Log.d("viewsStatistic", "PLAYBACK_ACTION_STATS ==== currentPositionSeconds: " + currentPositionSeconds + " - last_position_statistics_sent: " + lastPositionSent + " - playedTime: " + playedTime);
                            if (playedTime > 0 && currentPositionSeconds > 0) {
                                sendSingleStatisticsToServer("statistics", playedTime, currentPositionSeconds);
                            } else {
                                if (playedTime > 0) {
                                    sendStatisticsToServer("played", playedTime);
                                    Log.e("viewsStatistic", " PLAYBACK_ACTION_STATS - invalid currentPositionSeconds: " + currentPositionSeconds);
                                } else {
                                    if (currentPositionSeconds > 0) {
                                        sendStatisticsToServer("time", currentPositionSeconds);
                                        Log.e("viewsStatistic", " PLAYBACK_ACTION_STATS - invalid playedTime: " + playedTime);
                                    } else {
                                        Log.e("viewsStatistic", " PLAYBACK_ACTION_STATS - invalid playedTime: " + playedTime);
                                        Log.e("viewsStatistic", " PLAYBACK_ACTION_STATS - invalid currentPositionSeconds: " + currentPositionSeconds);
                                    }
                                }
                            }
                            lastPositionSent = currentPositionSeconds;
                        }
                        break;
                    // Live streams take the total from the player's duration at this moment.
                    // On-demand media uses totalTimeSeconds from start or from finishTracking.
                    case 3: // playback ended
                        playing = true;
                        scheduleStatsTimer(false);

                        if (player.isLive()) {
                            if (lastSystemTime > 0) {
                                long currentSystemTime = System.currentTimeMillis() / 1000;
                                playedTime = currentSystemTime - lastSystemTime;
                                totalTimeSeconds = player.getDuration() / 1000;
                                Log.d("viewsStatistic", "PLAYBACK_ACTION_ENDED ==== - LIVE STREAM - total_time_seconds: " + totalTimeSeconds + " - playedTime: " + playedTime);
                                lastSystemTime = 0;
                                if (playedTime > 0 && totalTimeSeconds > 0) {
                                    sendSingleStatisticsToServer("statistics", playedTime, totalTimeSeconds);
                                } else {
                                    if (playedTime > 0) {
                                        sendStatisticsToServer("played", playedTime);
                                    } else {
                                        if (totalTimeSeconds > 0) {
                                            Log.e("viewsStatistic", " PLAYBACK_ACTION_ENDED - LIVESTREAM - invalid playedTime: " + playedTime);
                                            sendStatisticsToServer("time", totalTimeSeconds);
                                        } else {
                                            Log.e("viewsStatistic", " PLAYBACK_ACTION_ENDED - LIVESTREAM - invalid playedTime: " + playedTime);
                                            Log.e("viewsStatistic", " PLAYBACK_ACTION_ENDED - LIVESTREAM - invalid total_time_seconds: " + totalTimeSeconds);
                                        }
                                    }
                                }
                            }
                        } else {
                                // Example: total 600 s and last sent 540 s give statistics(60,
                                // 600). If the last report was already at 600, playedTime is 0 and
                                // only "time" 600 is sent.
                                playedTime = totalTimeSeconds - lastPositionSent;
                                Log.d("viewsStatistic", "PLAYBACK_ACTION_ENDED ==== total_time_seconds: " + totalTimeSeconds + " - last_position_statistics_sent: " + lastPositionSent + " - playedTime: " + playedTime);

                                if (playedTime > 0) {
                                    sendSingleStatisticsToServer("statistics", playedTime, totalTimeSeconds);
                                } else {
                                    sendStatisticsToServer("time", totalTimeSeconds);
                                    Log.e("viewsStatistic", " PLAYBACK_ACTION_ENDED - invalid playedTime: " + playedTime);
                                }
                            // After the final figures, on-demand media reports a position of 0.
                            sendStatisticsToServer("time", 0);
                        }
                        if (pendingCallback != null) {
                            pendingCallback.onFinished(true);
                            pendingCallback = null;
                        }
                        break;
                }

            }

        });
    }

    /**
     * Sends one request for each target that is set: the media item, the channel (with the program
     * id, or "undefined" when no program is set) and the advertisement under the "ads" collection.
     * The playlist id is passed only when a playlist is set, and "" otherwise.
     */
    private void sendSingleStatisticsToServer(String action, long playedTime, long currentPositionSeconds) {

        Log.d(TAG, "sendSingleStatisticsToServer - action: " + action + " - played: " + playedTime + " - time: " + currentPositionSeconds);

        boolean inPlaylist = playlist != null;

        if (media != null)
            HttpRequester.newMediaViews(this, this.media.collection, this.media.id, action, playedTime, currentPositionSeconds, inPlaylist, inPlaylist ? playlist.playlistInfo.id : "");

        if (channel != null) {
            if (program != null)
                HttpRequester.newChannelViews(this, this.channel.id, this.program.id, action, playedTime, currentPositionSeconds, inPlaylist);
            else
                HttpRequester.newChannelViews(this, this.channel.id, "undefined", action, playedTime, currentPositionSeconds, inPlaylist);
        }

        if (this.advertisement != null)
            HttpRequester.newMediaViews(this, "ads", String.valueOf(this.advertisement.ad_id), action, playedTime, currentPositionSeconds, inPlaylist, inPlaylist ? playlist.playlistInfo.id : "");


    }

    /**
     * Same fan-out as sendSingleStatisticsToServer, but with a single value per action.
     */
    private void sendStatisticsToServer(String action, long seconds) {

        Log.d(TAG, "sendStatisticsToServer - action: " + action + " - value: " + seconds);

        boolean inPlaylist = playlist != null;

        if (media != null)
            HttpRequester.mediaViews(this, this.media.collection, this.media.id, action, seconds, inPlaylist, inPlaylist ? playlist.playlistInfo.id : "");

        if (channel != null) {
            if (program != null)
                HttpRequester.channelViews(this, this.channel.id, this.program.id, action, seconds, inPlaylist);
            else
                HttpRequester.channelViews(this, this.channel.id, "undefined", action, seconds, inPlaylist);
        }

        if (this.advertisement != null)
            HttpRequester.mediaViews(this, "ads", String.valueOf(this.advertisement.ad_id), action, seconds, inPlaylist,inPlaylist ? playlist.playlistInfo.id : "");


    }

    /**
     * Always cancels the current timer first, so at most one is running. A new Timer is built each
     * time because a cancelled java.util.Timer cannot schedule again.
     */
    private void scheduleStatsTimer(boolean enabled) {

        if (statsTimer != null) {
            statsTimer.cancel();
            statsTimer = null;
        }

        if (enabled) {
            Log.d("viewsStatistic", "------------------ SETTING "  + "triggerStatsTimer" + " ------------------");
            statsTimer = new Timer();
            TimerTask action = new TimerTask() {
                @Override
                public void run() {
                    // Ticks are posted unless the manager is both active and interrupted; the two
                    // branches run the same action.
                    if (active && !interrupted)
                        handlePlaybackAction(5);
                    else if (!active)
                        handlePlaybackAction(5);

                }
            };
            // At a fixed rate, the first tick comes one full interval after scheduling, not at
            // once.
            statsTimer.scheduleAtFixedRate(action, StatisticsManager.statsIntervalMs, StatisticsManager.statsIntervalMs);
        }
    }

    /**
     * Rate-limit replies from any of the view requests end playback through the player, when one
     * is set.
     */
    private void onTooManyRequests() {
        if (player != null)
            player.onExitRequested();
    }
    /**
     * Receives true on every path in this class, including when nothing was sent.
     */
    public interface StopCallback {
        void onFinished(boolean success);
    }

    @Override
    public void onFailure(Call call, Throwable t) {
        Log.d(TAG, "onFailure: " + t);

        // Any other failure is only logged; no retry is made.
        if(t instanceof TooManyRequestsException){
            onTooManyRequests();
        }
    }

    @Override
    public void onResponse(Call call, Response response) {

        Log.d(TAG, "onResponse: " + response.code());

        // Successful replies, and replies without a raw response, need no further handling.
        if (response.isSuccessful() || response.raw() == null) {
            return;
        }
        if (response.raw().code() == 429) {

            onTooManyRequests();
        }

    }

    /**
     * Targets can be combined; each non-null target receives every report until reset clears it.
     */
    public void setAdvertisement(Advertisement advertisement) {
        this.advertisement = advertisement;
    }

    public void setChannel(ChannelInfo channel) {
        this.channel = channel;
    }

    public void setMedia(GeneralMediaInfo media) {
        this.media = media;
    }

    public void setProgram(ProgramInfo program) {
        this.program = program;
    }

    /**
     * Must be set before start; every playback action except the null-player path reads position,
     * duration or the live flag from it.
     */
    public void setPlayer(PlaybackController player) {
        this.player = player;
    }

    public void setInterrupted(boolean interrupted) {
        this.interrupted = interrupted;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

}
