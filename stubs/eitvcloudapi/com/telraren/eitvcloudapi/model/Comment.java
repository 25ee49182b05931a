// Replacement of the absent API client library com.telraren.eitvcloudapi: Comment.
package com.telraren.eitvcloudapi.model;

import java.io.Serializable;

public class Comment implements Serializable {
    public String id;
    public CommentInfo info;
    public static class CommentInfo implements Serializable {
        public String id, content, status, rating, time_ago_in_words, user_id, user_name, user_thum_url;
        public int likes, deslikes, num_children;
    }
}
