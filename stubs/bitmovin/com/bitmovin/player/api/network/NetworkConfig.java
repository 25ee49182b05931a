// Stand-in for Bitmovin's NetworkConfig: the hook that may rewrite player requests (none are made).
package com.bitmovin.player.api.network;

public class NetworkConfig {

    public void setPreprocessHttpRequestCallback(PreprocessHttpRequestCallback callback) {
    }
}
