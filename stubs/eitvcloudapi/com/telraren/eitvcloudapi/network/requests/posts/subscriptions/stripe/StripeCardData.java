// Replacement of the absent API client library com.telraren.eitvcloudapi: StripeCardData.
package com.telraren.eitvcloudapi.network.requests.posts.subscriptions.stripe;

import java.io.Serializable;

public class StripeCardData implements Serializable {
    public String publicKey, number, exp_month, exp_year, cvc, name;
}
