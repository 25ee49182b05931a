// Replacement of the absent API client library com.telraren.eitvcloudapi: EmailVerificationResponse.
package com.telraren.eitvcloudapi.network.responses;

import java.io.Serializable;

public class EmailVerificationResponse implements Serializable {
    public String status;
}
