// Replacement of the absent API client library com.telraren.eitvcloudapi: SubChannel.
package com.telraren.eitvcloudapi.model;

import java.io.Serializable;
import java.util.LinkedList;

public class SubChannel implements Serializable {
    public String id;
    public ChannelInfo channelInfo, rootChannelInfo;
    public SubChannelInfo subChannelInfo;
    public LinkedList<GeneralMediaInfo> medias;
    public Pagination pagination;
    public boolean restricted;
}
