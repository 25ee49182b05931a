// Replacement of the absent API client library com.telraren.eitvcloudapi: PanaccessUser.
package com.telraren.eitvcloudapi.model.panaccess;

import java.io.Serializable;

public class PanaccessUser implements Serializable {
    public String username, password, key, pin;
}
