// Replacement of the absent API client library com.telraren.eitvcloudapi: PageItem.
package com.telraren.eitvcloudapi.model.pages;

import com.telraren.eitvcloudapi.model.PageMedia;
import java.io.Serializable;

public class PageItem implements Serializable {
    public String id, title;
    public Values page_item_values;
    public static class Values implements Serializable {
        public PageMedia pageMedia;
        public String carousel_custom_collection_type;
    }
}
