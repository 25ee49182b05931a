// Replacement of the absent API client library com.telraren.eitvcloudapi: ChannelInfo.
package com.telraren.eitvcloudapi.model;

import java.io.Serializable;
import java.util.LinkedList;

public class ChannelInfo implements Serializable {
    public String id, name, title, type, collection, description, html_description, thumb_url, security;
    public LinkedList<Property> properties;
    public String live_stream_type, live_stream_media_type, live_stream_media_url, live_stream_panaccess;
    public boolean audio_only, live_linear, restricted, subscribed;

    /** Cast plays a stream it can reach by address: a plain HLS live stream, not an embed or a DRM one. */
    public boolean canEnableChromecast() {
        return live_stream_media_url != null && !live_stream_media_url.isEmpty()
                && (live_stream_panaccess == null || live_stream_panaccess.isEmpty())
                && !"embed".equals(live_stream_type) && !"event".equals(live_stream_type);
    }
}
