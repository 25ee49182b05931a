// Stand-in for Bitmovin's HttpRequestType: what a player request fetches.
package com.bitmovin.player.api.network;

public enum HttpRequestType {
    ManifestHlsMaster,
    ManifestHlsVariant,
    MediaVideo,
    MediaAudio,
    MediaSubtitles
}
