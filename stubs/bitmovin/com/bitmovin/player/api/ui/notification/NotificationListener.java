// Stand-in for Bitmovin's NotificationListener: hears the playback notification start and go.
package com.bitmovin.player.api.ui.notification;

import android.app.Notification;

public interface NotificationListener {

    void onNotificationStarted(int notificationId, Notification notification);

    void onNotificationCancelled(int notificationId);
}
