// Replacement of the absent API client library com.telraren.eitvcloudapi: ChannelInfoList.
package com.telraren.eitvcloudapi.model;

import java.io.Serializable;
import java.util.LinkedList;

public class ChannelInfoList implements Serializable {
    public LinkedList<ChannelInfo> list;
    public Pagination pagination;
}
