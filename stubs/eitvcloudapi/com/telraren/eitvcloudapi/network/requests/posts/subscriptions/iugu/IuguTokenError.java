// Replacement of the absent API client library com.telraren.eitvcloudapi: IuguTokenError.
package com.telraren.eitvcloudapi.network.requests.posts.subscriptions.iugu;

import java.io.Serializable;
import java.util.List;

public class IuguTokenError implements Serializable {
    public static class DefaultError implements Serializable {
        public String errors;
    }
    public static class Error422 implements Serializable {
        public Errors errors;
    }
    public static class Errors implements Serializable {
        public List<String> number;
    }
}
