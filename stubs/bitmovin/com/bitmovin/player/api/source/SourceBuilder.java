// Stand-in for Bitmovin's SourceBuilder: builds a Source from its config.
package com.bitmovin.player.api.source;

import com.bitmovin.analytics.api.AnalyticsConfig;

public class SourceBuilder {
    private final SourceConfig config;

    public SourceBuilder(SourceConfig config) {
        this.config = config;
    }

    public SourceBuilder configureAnalytics(AnalyticsConfig analyticsConfig) {
        return this;
    }

    public Source build() {
        return new Source(config);
    }
}
