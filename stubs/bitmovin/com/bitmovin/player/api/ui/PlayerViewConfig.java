// Stand-in for Bitmovin's PlayerViewConfig: the player view's UI and scaling.
package com.bitmovin.player.api.ui;

public class PlayerViewConfig {

    public PlayerViewConfig(UiConfig uiConfig, boolean hideFirstFrame, ScalingMode scalingMode) {
    }
}
