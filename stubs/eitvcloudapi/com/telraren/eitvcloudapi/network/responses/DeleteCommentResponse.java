// Replacement of the absent API client library com.telraren.eitvcloudapi: DeleteCommentResponse.
package com.telraren.eitvcloudapi.network.responses;

import java.io.Serializable;

public class DeleteCommentResponse implements Serializable {
    public String status, comment_id;

    public boolean isSuccessful() {
        return "success".equals(status);
    }

    public boolean isSuccessfull() {
        return isSuccessful();
    }
}
