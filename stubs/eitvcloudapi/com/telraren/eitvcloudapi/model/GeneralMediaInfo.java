// Replacement of the absent API client library com.telraren.eitvcloudapi: GeneralMediaInfo.
package com.telraren.eitvcloudapi.model;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class GeneralMediaInfo implements Serializable {
    public String id, name, type, collection, media_type, url, thumb_url, large_thumb_url, poster_url, security, start, duration, duration_in_seconds;
    public String parental_rating, time_ago_in_words, description, html_description, tvod_html_description, bsl_video_id;
    /** The user's rating: "up", "down" or "". */
    public String rating;
    public LinkedList<String> content_descriptor, tvod_purchase_payment_methods, tvod_rental_payment_methods;
    public int comments, likes, deslikes, views, num_media, num_audios, last_view_time, view_percent;
    public boolean audio_only, chat_perm, comment_perm, rating_perm, app_download, archive_download, donation_enabled, tvod_enabled, tvod_user;
    public boolean parental_rating_autoclassification, force_list, permanent, playlist_blocked, published, realtime, streaming, terminated, vr360;
    public List<String> formats;
    /** How many are watching a live event now. */
    public int watching;
    public LinkedList<Property> properties;
    public Advertisement advertisement;
    public ImageMetadata image_metadata;
    public TVODPrice tvOdPurchasePrice, tvOdRentalPrice;
    public SubscriptionInfo tvod_subscription;
    public GeneralMediaInfo quiz;

    /** Cast plays media it can reach by address: recorded video or audio, not an embed or a live event. */
    public boolean canEnableChromecast() {
        return ("video".equals(type) || "audio".equals(type)) && !realtime;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GeneralMediaInfo && id != null && id.equals(((GeneralMediaInfo) o).id)
                && (collection == null ? ((GeneralMediaInfo) o).collection == null : collection.equals(((GeneralMediaInfo) o).collection));
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
