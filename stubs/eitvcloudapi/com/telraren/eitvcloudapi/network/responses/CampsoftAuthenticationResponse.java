// Replacement of the absent API client library com.telraren.eitvcloudapi: CampsoftAuthenticationResponse.
package com.telraren.eitvcloudapi.network.responses;

import java.io.Serializable;

public class CampsoftAuthenticationResponse implements Serializable {
    public String accessToken;
}
