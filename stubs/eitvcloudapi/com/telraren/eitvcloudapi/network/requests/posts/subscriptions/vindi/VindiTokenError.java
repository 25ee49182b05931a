// Replacement of the absent API client library com.telraren.eitvcloudapi: VindiTokenError.
package com.telraren.eitvcloudapi.network.requests.posts.subscriptions.vindi;

import java.io.Serializable;
import java.util.List;

public class VindiTokenError implements Serializable {
    public List<DefaultError> errors;
    public static class DefaultError implements Serializable {
        public String id, parameter, message;
    }
}
