// Replacement of the absent API client library com.telraren.eitvcloudapi: PlayerNotificationData.
package com.telraren.eitvcloudapi.model;

import android.app.Notification;

public class PlayerNotificationData {
    public Notification notification;
    public int notificationId;
}
