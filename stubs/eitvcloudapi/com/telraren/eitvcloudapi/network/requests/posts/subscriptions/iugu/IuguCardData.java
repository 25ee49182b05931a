// Replacement of the absent API client library com.telraren.eitvcloudapi: IuguCardData.
package com.telraren.eitvcloudapi.network.requests.posts.subscriptions.iugu;

import java.io.Serializable;

public class IuguCardData implements Serializable {
    public String publicKey, number, verification_value, first_name, last_name, month, year;
}
