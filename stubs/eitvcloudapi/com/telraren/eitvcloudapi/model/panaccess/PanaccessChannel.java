// Replacement of the absent API client library com.telraren.eitvcloudapi: PanaccessChannel.
package com.telraren.eitvcloudapi.model.panaccess;

import java.io.Serializable;

public class PanaccessChannel implements Serializable {
    public String serviceId;
}
