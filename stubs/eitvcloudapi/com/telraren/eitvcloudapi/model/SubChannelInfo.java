// Replacement of the absent API client library com.telraren.eitvcloudapi: SubChannelInfo.
package com.telraren.eitvcloudapi.model;

import java.io.Serializable;

public class SubChannelInfo implements Serializable {
    public String id, name, collection, thumb_url, live_stream_type, live_stream_media_type, live_stream_media_url;
    public boolean live_linear;
}
