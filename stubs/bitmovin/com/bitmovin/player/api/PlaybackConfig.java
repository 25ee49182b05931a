// Stand-in for Bitmovin's PlaybackConfig: whether playback starts on load (unused, as nothing plays).
package com.bitmovin.player.api;

public class PlaybackConfig {

    public void setAutoplayEnabled(boolean autoplayEnabled) {
    }
}
