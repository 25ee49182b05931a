// Replacement of the absent API client library com.telraren.eitvcloudapi: VindiTokenRequestData.
package com.telraren.eitvcloudapi.network.requests.posts.subscriptions.vindi;

import java.io.Serializable;

public class VindiTokenRequestData implements Serializable {
    public String publicKey, holder_name, card_expiration, card_number, card_cvv, payment_method_code;
}
