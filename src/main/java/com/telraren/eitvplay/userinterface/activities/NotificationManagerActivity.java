/*
 * Handles the opening of a push notification, carried as a NotificationMessage in the intent's
 * "notification" extra, and shows no screen of its own. onCreate reports the opening to the
 * server, marks the message read and saves it. It then starts playback for a ChannelUpdateMessage
 * or the notification list for any other message, and finishes at once.
 */
package com.telraren.eitvplay.userinterface.activities;

import android.content.Intent;
import android.os.Bundle;

import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.notification.firebase.ChannelUpdateMessage;
import com.telraren.eitvplay.notification.firebase.NotificationMessage;

import app.base.EitvBaseActivity;

/**
 * Where a tap on a push notification lands: confirms the opening, keeps the message as read and
 * opens its media (a channel update) or else the notification list.
 */
public class NotificationManagerActivity extends EitvBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NotificationMessage message = (NotificationMessage) getIntent().getSerializableExtra("notification");
        // Without a device token yet, the opening goes to requestDeviceToken with the "opened"
        // event and the notification id, instead of being confirmed directly.
        if (HttpRequester.firebaseDeviceTokenInitialized()) {
            HttpRequester.confirmOpenNotification(null, message.getNotificationId());
        } else {
            EitvApplication.requestDeviceToken("opened", message.getNotificationId());
        }
        message.setNotificationWasRead(true);
        saveNotificationMessage(message);

        if (message instanceof ChannelUpdateMessage) {
            ChannelUpdateMessage update = (ChannelUpdateMessage) message;
            playMediaById(update.getMediaId(), HttpRequester.requestCollection(update.getSubType()), update.getSubType(),
                    EitvApplication.getInstance().getCurrentInstance(), EitvApplication.getInstance().getCurrentUser());
        } else {
            startActivity(new Intent(this, NotificationsListActivity.class));
        }
        // Finishing here keeps this activity out of the back stack behind whatever was just
        // started.
        finish();
    }

    @Override
    public void setLoading(boolean loading) {
    }

    @Override
    public void onCookiesCleanup() {
    }
}
