// Replacement of the absent API client library com.telraren.eitvcloudapi: TVODPrice.
package com.telraren.eitvcloudapi.model;

import java.io.Serializable;

public class TVODPrice implements Serializable {
    public String tvod_type;
    public int price;
    public boolean coupon;
    public PaymentGateway payment_gateway;
}
