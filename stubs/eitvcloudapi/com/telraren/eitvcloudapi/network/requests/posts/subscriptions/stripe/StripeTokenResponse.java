// Replacement of the absent API client library com.telraren.eitvcloudapi: StripeTokenResponse.
package com.telraren.eitvcloudapi.network.requests.posts.subscriptions.stripe;

import java.io.Serializable;

public class StripeTokenResponse implements Serializable {
    public String token;
}
