// Replacement of the absent API client library com.telraren.eitvcloudapi: SubscriptionUserData.
package com.telraren.eitvcloudapi.network.requests.posts.subscriptions;

import com.telraren.eitvcloudapi.model.user.User;
import java.io.Serializable;

public class SubscriptionUserData implements Serializable {
    public String payment_method, card_token, card_brand, card_last_4_digits, sender_hash, coupon, duration, reload;
    public int installments;
    public CardHolder card_holder;
    public User.PaymentInfo payer;
}
