// Stand-in for Bitmovin Analytics' AnalyticsConfig: sends no analytics (no licence key is valid here).
package com.bitmovin.analytics.api;

public class AnalyticsConfig {

    public AnalyticsConfig(String licenseKey) {
    }

    public static class Builder {

        public Builder setName(String name) {
            return this;
        }

        public AnalyticsConfig build() {
            return new AnalyticsConfig(null);
        }
    }
}
