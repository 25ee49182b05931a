// Stand-in for Bitmovin's SourceType: the kind of stream a source is.
package com.bitmovin.player.api.source;

public enum SourceType {
    Dash,
    Hls,
    Smooth,
    Progressive
}
