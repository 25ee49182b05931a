// Replacement of the absent API client library com.telraren.eitvcloudapi: Search.
package com.telraren.eitvcloudapi.model;

import java.io.Serializable;
import java.util.LinkedList;

public class Search implements Serializable {
    public LinkedList<GeneralMediaInfo> medias;
    public LinkedList<ChannelInfo> channels;
    public Pagination pagination, channel_pagination;
}
