// Replacement of the absent API client library com.telraren.eitvcloudapi: Playlist.
package com.telraren.eitvcloudapi.model;

import java.io.Serializable;
import java.util.LinkedList;

public class Playlist implements Serializable {
    public GeneralMediaInfo playlistInfo;
    public LinkedList<GeneralMediaInfo> media;
    public Pagination media_pagination;
    public GeneralMediaInfo initial_media;
    public LinkedList<String> unblocked_media;
    public int view_percent;
    /** The initial media's comments and the user's permission to watch it, as its own answer gives them. */
    public LinkedList<Comment.CommentInfo> comments;
    public Pagination comments_pagination;
    public boolean user_parental_permission;

    /** In a forced-order playlist a media stays blocked until the server lists it as unblocked. */
    public void markBlockedMedias() {
        if (media == null) {
            return;
        }
        for (GeneralMediaInfo info : media) {
            info.playlist_blocked = playlistInfo.force_list && (unblocked_media == null || !unblocked_media.contains(info.id));
        }
    }

    public boolean isNextMediaBlocked(String id, String collection) {
        for (int i = 0; media != null && i < media.size() - 1; i++) {
            GeneralMediaInfo info = media.get(i);
            if (info.id.equals(id) && (collection == null || collection.equals(info.collection))) {
                return media.get(i + 1).playlist_blocked;
            }
        }
        return false;
    }

    /** The initial media as a GeneralMedia, for the player. */
    public GeneralMedia getGeneralMedia() {
        GeneralMedia general = new GeneralMedia();
        general.info = initial_media;
        general.comments = comments;
        general.comments_pagination = comments_pagination;
        general.user_parental_permission = user_parental_permission;
        return general;
    }
}
