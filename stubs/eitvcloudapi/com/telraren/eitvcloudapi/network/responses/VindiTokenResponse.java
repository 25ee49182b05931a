// Replacement of the absent API client library com.telraren.eitvcloudapi: VindiTokenResponse.
package com.telraren.eitvcloudapi.network.responses;

import java.io.Serializable;

public class VindiTokenResponse implements Serializable {
    public String token;
    public IuguTokenResponse.PaymentProfile payment_profile;
}
