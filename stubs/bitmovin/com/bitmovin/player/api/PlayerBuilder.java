// Stand-in for Bitmovin's PlayerBuilder: builds the stand-in Player (no licence key, so it plays nothing).
package com.bitmovin.player.api;

import android.content.Context;

import com.bitmovin.analytics.api.AnalyticsConfig;

public class PlayerBuilder {

    public PlayerBuilder(Context context) {
    }

    public PlayerBuilder configureAnalytics(AnalyticsConfig analyticsConfig) {
        return this;
    }

    public Player build() {
        return new Player();
    }
}
