// Replacement of the absent API client library com.telraren.eitvcloudapi: PayTVODMediaResponse.
package com.telraren.eitvcloudapi.network.responses;

import java.io.Serializable;

public class PayTVODMediaResponse implements Serializable {
    public boolean success;
}
