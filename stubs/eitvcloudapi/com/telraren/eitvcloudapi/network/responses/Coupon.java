// Replacement of the absent API client library com.telraren.eitvcloudapi: Coupon.
package com.telraren.eitvcloudapi.network.responses;

import java.io.Serializable;

public class Coupon implements Serializable {
    public String code;
}
