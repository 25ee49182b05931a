package com.telraren.eitvplay.notification.firebase;

/**
 * A push message telling of a new media on a channel: the media's id and type ("video", ...).
 */
public class ChannelUpdateMessage extends NotificationMessage {

    /**
     * From "media_id" and "sub_type" of the push data or from the kept JSON; null when absent.
     */
    String mediaId;
    String subType;

    public String getMediaId() {
        return mediaId;
    }

    public String getSubType() {
        return subType;
    }
}
