// Replacement of the absent API client library com.telraren.eitvcloudapi: ReactivateSubscriptionResponse.
package com.telraren.eitvcloudapi.network.responses;

import java.io.Serializable;

public class ReactivateSubscriptionResponse implements Serializable {
    public String status, message;

    public boolean isSuccessful() {
        return "success".equals(status);
    }
}
