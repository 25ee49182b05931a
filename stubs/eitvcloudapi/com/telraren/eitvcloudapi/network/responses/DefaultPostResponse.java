// Replacement of the absent API client library com.telraren.eitvcloudapi: DefaultPostResponse.
package com.telraren.eitvcloudapi.network.responses;

import java.io.Serializable;

public class DefaultPostResponse implements Serializable {
    public String status, message;
}
