// Replacement of the absent API client library com.telraren.eitvcloudapi: TvOdInfoList.
package com.telraren.eitvcloudapi.model;

import java.io.Serializable;
import java.util.LinkedList;

public class TvOdInfoList implements Serializable {
    public LinkedList<GeneralMediaInfo> list;
    public Pagination pagination;
}
