// Replacement of the absent API client library com.telraren.eitvcloudapi: Page.
package com.telraren.eitvcloudapi.model.pages;

import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import java.io.Serializable;
import java.util.LinkedList;

public class Page implements Serializable {
    public PageMediaInfo media;

    public static class PageMediaInfo extends GeneralMediaInfo {
        public LinkedList<PageItem> page_items;
    }
}
