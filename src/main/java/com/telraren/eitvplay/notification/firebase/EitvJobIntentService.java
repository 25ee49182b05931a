/*
 * Runs the background half of push-notification handling. enqueueWork prepares the notification
 * channel and HttpRequester, then queues the message intent. onHandleWork later parses that
 * intent, confirms receipt to the server and saves the message as JSON in shared preferences,
 * keyed by its notification id.
 */
package com.telraren.eitvplay.notification.firebase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.JobIntentService;

import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.userinterface.activities.NotificationManagerActivity;
import com.telraren.pekplay.R;
import com.google.gson.Gson;

public class EitvJobIntentService extends JobIntentService {

    /**
     * Must match the channel id that EitvMessagingService posts to, because on API 26+ a
     * notification on an unregistered channel is not shown.
     */
    private static final String CHANNEL_ID = "EiTV_Notification";

    private static void createNotificationChannel(Context ctx) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = ctx.getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // Creating a channel whose id already exists keeps its existing importance, so calling
            // this for every enqueued message leaves the channel's settings as they were.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = ctx.getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    static void enqueueWork(Context context, Intent work) {
        createNotificationChannel(context);
        // HttpRequester is configured before the work is queued because onHandleWork sends the
        // receipt through it.
        HttpRequester.setApplication(EitvApplication.getInstance());
        HttpRequester.setServerName("pekplay");
        // Every call uses the same job id, as JobIntentService requires for one service class, so
        // queued messages are handled one at a time.
        EitvJobIntentService.enqueueWork(context, EitvJobIntentService.class, 999, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        NotificationMessage notificationMessage = NotificationMessage.parseBundle(intent.getExtras());
        // Extras that don't parse into a message are ignored: nothing is confirmed or stored.
        if (notificationMessage != null) {
            // If a token is already known, the receipt is confirmed now; otherwise the token is
            // fetched first and the confirmation happens in its callback.
            if (HttpRequester.firebaseDeviceTokenInitialized()) {
                HttpRequester.confirmReceiveNotification(null, notificationMessage.getNotificationId());
            } else {
                EitvApplication.requestDeviceToken("received", notificationMessage.getNotificationId());
            }
            //Adding notificationMessage to shared preferences.
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("pekplay_shared_prefs", MODE_PRIVATE);
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            Gson gson = new Gson();
            String notificationToString = gson.toJson(notificationMessage);
            // A message with the same notification id overwrites the earlier entry; apply() writes
            // to disk asynchronously.
            sharedPreferencesEditor.putString(notificationMessage.getNotificationId(), notificationToString);
            sharedPreferencesEditor.apply();

            Intent notificationIntent = new Intent(getApplicationContext(), NotificationManagerActivity.class);
            notificationIntent.putExtra("notification", notificationMessage);
            PendingIntent pendingIntent = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
        }
    }

}
