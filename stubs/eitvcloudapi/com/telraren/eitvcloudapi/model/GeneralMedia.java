// Replacement of the absent API client library com.telraren.eitvcloudapi: GeneralMedia.
package com.telraren.eitvcloudapi.model;

import java.io.Serializable;
import java.util.LinkedList;

public class GeneralMedia implements Serializable {
    public GeneralMediaInfo info;
    public LinkedList<Comment.CommentInfo> comments;
    public Pagination comments_pagination;
    public GeneralMediaInfo next_media, previous_media;
    public boolean watch_later, user_parental_permission;

    public boolean canEnableChromecast() {
        return info != null && info.canEnableChromecast();
    }
}
