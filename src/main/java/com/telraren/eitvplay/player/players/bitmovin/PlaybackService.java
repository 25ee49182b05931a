package com.telraren.eitvplay.player.players.bitmovin;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.bitmovin.player.api.Player;
import com.bitmovin.player.api.PlayerBuilder;
import com.bitmovin.player.api.ui.notification.NotificationListener;
import com.bitmovin.player.ui.notification.DefaultMediaDescriptor;
import com.bitmovin.player.ui.notification.PlayerNotificationManager;
import com.telraren.pekplay.R;

/**
 * Hosts the Bitmovin player so playback can outlive the binding screen, with a media notification
 * that moves it to the foreground.
 */
public class PlaybackService extends Service {
    private Player player;
    private PlayerNotificationManager notificationManager;
    private String tag = "PlaybackService";

    public class PlaybackBinder extends Binder {
        Player getPlayer() {
            Log.d(tag, "getPlayer");
            return player;
        }
    }

    private final IBinder binder = new PlaybackBinder();

    /**
     * Counts bound clients; only logged, it does not stop the service.
     */
    private int bindCount = 0;

    public void initPlayer() {
        player = new PlayerBuilder(this)
                .configureAnalytics(new com.bitmovin.analytics.api.AnalyticsConfig(BitmovinPlayerFragment.LICENSE_KEY))
                .build();
    }

    public void initNotificationManager() {
        // Notification id 0 and channel description 1 are passed as they stand to the channel
        // factory.
        notificationManager = PlayerNotificationManager.createWithNotificationChannel(this, "background_playback_channel",
                R.string.player, 0, 1, new DefaultMediaDescriptor(getAssets()));
        notificationManager.setSmallIcon(R.drawable.notification_icon);
        // Not ongoing, so the user can swipe the notification away, which triggers
        // onNotificationCancelled and stops the service.
        notificationManager.setOngoing(false);

        notificationManager.setNotificationListener(new NotificationListener() {
            @Override
            public void onNotificationCancelled(int notificationId) {
                Log.d(tag, "onNotificationCancelled");

                // Stopping here ends the started state; onDestroy then releases the player.
                stopSelf();

                // Stops the service and removes the notification.
                // this may be called when the user dismisses the notification, as
                // the notification is ongoing=false, or you may let the notification manager do it
            }

            @Override
            public void onNotificationStarted(int notificationId, Notification notification) {
                Log.d(tag, "onNotificationStarted");
                // Moves the service into foreground and shows the notification.
                // this will be called when playback starts or resumes
                startForeground(notificationId, notification);
            }
        });
        notificationManager.setPlayer(player);
    }

    /**
     * Called when a client unbinds from this service.
     *
     * @param intent The Intent that was used to unbind from this service.
     * @return true if you would like onRebind to be called on subsequent binding to this service.
     * Return false otherwise (the default).
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // A count of 0 is only logged; the service keeps running because it was started as sticky.
        bindCount--;
        Log.d(tag, "onUnbind: " + bindCount);
        if (bindCount == 0) {
            Log.d(tag, "No more bindings");
        }

        return super.onUnbind(intent);
    }

    /**
     * Called by the system every time a client explicitly starts the service by calling
     * {@link Context#startService}, providing the arguments it supplied and a unique
     * integer token representing the start request.  Do not call this method directly.
     *
     * <p>For backwards compatibility, the default implementation calls
     * {@link #onStart} and returns either {@link #START_STICKY}
     * or {@link #START_STICKY_COMPATIBILITY}.
     *
     * <p>If you need your application to run on platform versions prior to API
     * level 5, you can use the following model to handle the older {@link #onStart}
     * callback in that case.  The <code>handleCommand</code> method is implemented by
     * you as appropriate:
     *
     * <pre>
     * &#64;Override
     * public int onStartCommand(Intent intent, int flags, int startId) {
     *     handleCommand(intent);
     *     // We want this service to continue running until it is explicitly
     *     // stopped, so return sticky.
     *     return START_STICKY;
     * }
     * &#64;Override
     * public void onStart(Intent intent, int startId) {
     *     handleCommand(intent);
     * }
     * </pre>
     *
     * @param intent  The Intent supplied to {@link Context#startService},
     *                as given.  This may be null if the service is being restarted after
     *                its process has gone away, and it had previously returned anything
     *                except {@link #START_STICKY_COMPATIBILITY}.
     * @param flags   Additional data about this start request.
     * @param startId A unique integer representing this specific request to
     *                start.  Use with {@link #stopSelfResult(int)}.
     * @return The return value indicates what semantics the system should
     * use for the service's current started state.  It may be one of the
     * constants associated with the {@link #START_CONTINUATION_MASK} bits.
     * @see #stopSelfResult(int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(tag, "onStartCommand");
        // Sticky: if the process is killed the system recreates the service with a null intent,
        // which this method ignores.
        return Service.START_STICKY;
    }

    /**
     * Called by the system when the service is first created.  Do not call this method directly.
     */
    @Override
    public void onCreate() {
        Log.d(tag, "onCreate");

        super.onCreate();
        // The player must exist before the notification manager, since initNotificationManager
        // attaches it with setPlayer.
        initPlayer();
        initNotificationManager();
    }

    @Override
    public IBinder onBind(Intent intent) {
        bindCount++;
        Log.d(tag, "onBind: " + bindCount);
        return binder;
    }

    /**
     * Called by the system to notify a Service that it is no longer used and is being removed.  The
     * service should clean up any resources it holds (threads, registered
     * receivers, etc) at this point.  Upon return, there will be no more calls
     * in to this Service object and it is effectively dead.  Do not call this method directly.
     */
    @Override
    public void onDestroy() {
        Log.d(tag, "onDestroy");

        // The notification manager is detached before the player is destroyed so it does not use a
        // destroyed player.
        notificationManager.setPlayer(null);
        player.destroy();
        player = null;

        super.onDestroy();
    }
}
