// Replacement of the absent API client library com.telraren.eitvcloudapi: SubscribeUserGroupResponse.
package com.telraren.eitvcloudapi.network.responses;

import java.io.Serializable;

public class SubscribeUserGroupResponse implements Serializable {
    public boolean status;
    public DefaultStatusResponse.Errors errors;

    @Override
    public String toString() {
        return "status: " + status;
    }
}
