// Replacement of the absent API client library com.telraren.eitvcloudapi: Advertisement.
package com.telraren.eitvcloudapi.model;

import java.io.Serializable;

public class Advertisement implements Serializable {
    public String ad_id, ad_display, ad_inventory_type, ad_mobile_tag_url;
}
