// Stand-in for Bitmovin's Source: a media source and its config.
package com.bitmovin.player.api.source;

public class Source {
    private final SourceConfig config;

    Source(SourceConfig config) {
        this.config = config;
    }

    public SourceConfig getConfig() {
        return config;
    }
}
