// Replacement of the absent API client library com.telraren.eitvcloudapi: TvOdInfoId.
package com.telraren.eitvcloudapi.model;

import java.io.Serializable;

public class TvOdInfoId implements Serializable {
    public SubscriptionInfo tvod;
}
