// Replacement of the absent API client library com.telraren.eitvcloudapi: PropertiesAttributes.
package com.telraren.eitvcloudapi.network.requests.posts;

import java.io.Serializable;

public class PropertiesAttributes implements Serializable {
    public String id, custom_field_id, value;
}
