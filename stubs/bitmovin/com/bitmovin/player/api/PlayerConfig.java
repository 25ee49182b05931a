// Stand-in for Bitmovin's PlayerConfig: the player's playback and network settings (unused, as nothing plays).
package com.bitmovin.player.api;

import com.bitmovin.player.api.network.NetworkConfig;

public class PlayerConfig {

    public void setPlaybackConfig(PlaybackConfig playbackConfig) {
    }

    public void setNetworkConfig(NetworkConfig networkConfig) {
    }
}
