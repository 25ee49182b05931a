// Stand-in for Bitmovin's SourceConfig: a stream URL with its type, title, poster and subtitles (never loaded).
package com.bitmovin.player.api.source;

import com.bitmovin.player.api.media.subtitle.SubtitleTrack;

public class SourceConfig {

    public SourceConfig(String url, SourceType type) {
    }

    public static SourceConfig fromUrl(String url) {
        return new SourceConfig(url, url.contains(".m3u8") ? SourceType.Hls : SourceType.Progressive);
    }

    public void setTitle(String title) {
    }

    public void setPosterImage(String url, boolean keepPersistent) {
    }

    public void addSubtitleTrack(SubtitleTrack subtitleTrack) {
    }
}
