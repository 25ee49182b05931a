// Replacement of the absent API client library com.telraren.eitvcloudapi: PaymentGateway.
package com.telraren.eitvcloudapi.model;

import java.io.Serializable;

public class PaymentGateway implements Serializable {
    public String provider, currency, public_api_key;
}
