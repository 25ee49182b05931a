package app.comment;

import com.telraren.eitvcloudapi.model.Comment;

/**
 * Told by a reply about itself: that it was deleted, or that a reply to it was posted and should
 * be shown.
 */
public interface CommentListener {

    void onReplyDeleted(Comment.CommentInfo info);

    /**
     * Shows the replies to this comment, including the one just posted.
     */
    void openReplies(Comment.CommentInfo info);
}
