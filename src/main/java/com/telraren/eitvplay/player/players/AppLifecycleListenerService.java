package com.telraren.eitvplay.player.players;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.telraren.eitvcloudapi.model.PlayerNotificationData;
import com.telraren.eitvplay.EitvApplication;

/**
 * Keeps the app in the foreground, under the player's notification, while playback goes on in
 * the background; it ends when the app is swiped away.
 */
public class AppLifecycleListenerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PlayerNotificationData data = EitvApplication.getInstance().getPlayerNotificationData();
        // Without notification data the service does not go to the foreground.
        if (data != null) {
            startForeground(data.notificationId, data.notification);
        }
        // The system does not restart it after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // The data is cleared so a later start does not show the notification of the playback that
        // ended.
        EitvApplication.getInstance().setPlayerNotificationData(null);
        stopSelf();
    }
}
