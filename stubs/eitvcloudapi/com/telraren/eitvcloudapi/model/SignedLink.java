// Replacement of the absent API client library com.telraren.eitvcloudapi: SignedLink.
package com.telraren.eitvcloudapi.model;

import java.io.Serializable;

public class SignedLink implements Serializable {
    public String url;
}
