// Replacement of the absent API client library com.telraren.eitvcloudapi: Subscription.
package com.telraren.eitvcloudapi.model;

import java.io.Serializable;

public class Subscription implements Serializable {
    public SubscriptionInfo info;
}
