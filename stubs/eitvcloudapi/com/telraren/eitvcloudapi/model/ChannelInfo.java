// Replacement of the absent API client library com.telraren.eitvcloudapi: ChannelInfo.
package com.telraren.eitvcloudapi.model;

/** A channel as lists hold it: the app lists it among medias (type "channel"), so it is one. */
public class ChannelInfo extends GeneralMediaInfo {
    public String title;
    public String live_stream_type, live_stream_media_type, live_stream_media_url, live_stream_panaccess;
    public boolean live_linear, restricted, subscribed;

    /** Cast plays a stream it can reach by address: a plain HLS live stream, not an embed or a DRM one. */
    @Override
    public boolean canEnableChromecast() {
        return live_stream_media_url != null && !live_stream_media_url.isEmpty()
                && (live_stream_panaccess == null || live_stream_panaccess.isEmpty())
                && !"embed".equals(live_stream_type) && !"event".equals(live_stream_type);
    }
}
