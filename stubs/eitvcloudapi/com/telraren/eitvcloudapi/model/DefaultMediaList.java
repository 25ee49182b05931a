// Replacement of the absent API client library com.telraren.eitvcloudapi: DefaultMediaList.
package com.telraren.eitvcloudapi.model;

import java.io.Serializable;
import java.util.LinkedList;

public class DefaultMediaList implements Serializable {
    public LinkedList<GeneralMediaInfo> list;
    public Pagination pagination;

    public LinkedList<GeneralMediaInfo> getMediaList() {
        return list;
    }

    public Pagination getPagination() {
        return pagination;
    }
}
