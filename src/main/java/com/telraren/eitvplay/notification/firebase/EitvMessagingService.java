/*
 * Receives Firebase Cloud Messaging messages and turns those with a notification payload into a
 * NotificationMessage. Each one is posted as a system notification whose tap opens
 * NotificationManagerActivity, and a registered in-app listener is told about it. The raw message
 * is then handed to EitvJobIntentService for receipt confirmation and storage.
 */
package com.telraren.eitvplay.notification.firebase;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.telraren.eitvplay.userinterface.activities.NotificationManagerActivity;
import com.telraren.pekplay.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.lang.ref.WeakReference;

public class EitvMessagingService extends FirebaseMessagingService {
    public interface NotificationListener {
        void onNotificationArrived(NotificationMessage message);
    }

    /**
     * Held weakly so this static field doesn't keep a registered screen alive; get() returns null
     * once the listener has been collected.
     */
    public static WeakReference<NotificationListener> notificationListener;

    private static final String CHANNEL_ID = "EiTV_Notification";

    /**
     * Each call replaces the previous listener; only one is held at a time.
     */
    public static void setNotificationListener(NotificationListener listener) {
        notificationListener = new WeakReference<>(listener);
    }

    private void showSystemNotification(String notificationTitle, NotificationMessage notificationMessage) {
        Intent notificationIntent = new Intent(this, NotificationManagerActivity.class);
        notificationIntent.putExtra("notification", notificationMessage);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Request code 0 and notification id 0 are fixed, so each new message replaces the
        // previous notification, its tap intent updated to the new message.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // Posted on the same channel id that EitvJobIntentService registers; auto-cancel removes
        // the notification once it is tapped.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setSmallIcon(R.drawable.notification_icon)
                        .setContentTitle(notificationTitle)
                        .setContentText(notificationMessage.getBody())
                        .setAutoCancel(true)
                        .setContentIntent(contentIntent)
                        .setDefaults(NotificationCompat.DEFAULT_LIGHTS | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_SOUND);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(0, builder.build());
        }

        if (notificationListener != null) {
            // Any exception while reaching or running the listener is printed and swallowed, so
            // the notification already posted stays and processing goes on.
            try {
                notificationListener.get().onNotificationArrived(notificationMessage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Only messages with a payload from getNotification() are shown; others are dropped without a
        // notification.
        if (remoteMessage.getNotification() != null) {
            NotificationMessage notificationMessage = NotificationMessage.parseRemoteMessage(remoteMessage);
            if (notificationMessage != null) {
                // The app name serves as the title; only the body is taken from the message.
                String notificationTitle = getResources().getString(R.string.app_name);
                showSystemNotification(notificationTitle, notificationMessage);
                // Runs after the notification is posted and passes the RemoteMessage converted to
                // an Intent, so the job can parse the same data from its extras.
                EitvJobIntentService.enqueueWork(this, remoteMessage.toIntent());
            }
        }
    }
}
