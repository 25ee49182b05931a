// Replacement of the absent API client library com.telraren.eitvcloudapi: Property.
package com.telraren.eitvcloudapi.model;

import java.io.Serializable;

public class Property implements Serializable {
    public String id, custom_field_id, value;
}
