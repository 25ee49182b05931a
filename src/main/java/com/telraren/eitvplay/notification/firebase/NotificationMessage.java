package com.telraren.eitvplay.notification.firebase;

import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.Map;

/**
 * A push message as the app keeps it: its id, text and whether it was read. The data of the push
 * names its id ("notification_id") and its type; a "channel_update" tells of a media.
 */
public class NotificationMessage implements Serializable {

    /**
     * Gson reads and writes these by field name, so renaming one leaves kept messages unreadable
     * for that field.
     */
    String id;
    String type;
    String body;
    /**
     * False for every message parsed from a push.
     */
    boolean read;

    /**
     * Null when the message carries no notification id.
     */
    public static NotificationMessage parseRemoteMessage(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        NotificationMessage message;
        // The type picks the class before the common fields are filled.
        if ("channel_update".equals(data.get("type"))) {
            ChannelUpdateMessage update = new ChannelUpdateMessage();
            update.mediaId = data.get("media_id");
            update.subType = data.get("sub_type");
            message = update;
        } else {
            message = new NotificationMessage();
        }
        message.id = data.get("notification_id");
        message.type = data.get("type");
        // A push without a notification part has a null body.
        message.body = remoteMessage.getNotification() != null ? remoteMessage.getNotification().getBody() : null;
        // Callers must handle null: a message without an id is dropped even though it was parsed.
        return message.id != null ? message : null;
    }

    /**
     * From the extras of a push intent.
     */
    public static NotificationMessage parseBundle(Bundle extras) {
        // Null extras give null.
        return extras != null ? parseRemoteMessage(new RemoteMessage(extras)) : null;
    }

    /**
     * From the JSON it is kept as, a channel update as a ChannelUpdateMessage.
     */
    public static NotificationMessage fromJson(String json) {
        // Read twice: first to learn the type, then as the subclass, so mediaId and subType are
        // kept.
        NotificationMessage message = new Gson().fromJson(json, NotificationMessage.class);
        return "channel_update".equals(message.type) ? new Gson().fromJson(json, ChannelUpdateMessage.class) : message;
    }

    public String getNotificationId() {
        return id;
    }

    public String getBody() {
        return body;
    }

    public boolean notificationWasRead() {
        return read;
    }

    public void setNotificationWasRead(boolean read) {
        this.read = read;
    }
}
