// Replacement of the absent API client library com.telraren.eitvcloudapi: IuguTokenRequestData.
package com.telraren.eitvcloudapi.network.requests.posts.subscriptions.iugu;

import java.io.Serializable;

public class IuguTokenRequestData implements Serializable {
    public String account_id;
    public IuguCardData data;
    public boolean test;
}
