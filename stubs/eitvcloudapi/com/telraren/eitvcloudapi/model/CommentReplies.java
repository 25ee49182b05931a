// Replacement of the absent API client library com.telraren.eitvcloudapi: CommentReplies.
package com.telraren.eitvcloudapi.model;

import java.io.Serializable;
import java.util.LinkedList;

public class CommentReplies implements Serializable {
    public LinkedList<Comment.CommentInfo> children;
    public Pagination pagination;
}
