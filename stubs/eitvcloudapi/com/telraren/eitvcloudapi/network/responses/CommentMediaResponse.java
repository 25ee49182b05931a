// Replacement of the absent API client library com.telraren.eitvcloudapi: CommentMediaResponse.
package com.telraren.eitvcloudapi.network.responses;

import java.io.Serializable;

public class CommentMediaResponse implements Serializable {
    public String status, comment_id;

    public boolean isSuccessful() {
        return "success".equals(status);
    }

    public boolean isSuccessfull() {
        return isSuccessful();
    }
}
