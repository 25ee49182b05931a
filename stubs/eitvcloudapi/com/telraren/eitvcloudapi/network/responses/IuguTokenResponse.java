// Replacement of the absent API client library com.telraren.eitvcloudapi: IuguTokenResponse.
package com.telraren.eitvcloudapi.network.responses;

import java.io.Serializable;

public class IuguTokenResponse implements Serializable {
    public String token;
    public PaymentProfile payment_profile;
    public static class PaymentProfile implements Serializable {
        public String gateway_token;
    }
}
