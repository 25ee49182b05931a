// Replacement of the absent API client library com.telraren.eitvcloudapi: PageMedia.
package com.telraren.eitvcloudapi.model;

import java.io.Serializable;
import java.util.LinkedList;

public class PageMedia implements Serializable {
    public LinkedList<GeneralMediaInfo> medias;
    public Pagination pagination;
}
