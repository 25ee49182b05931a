// Stand-in for Bitmovin's UiConfig: the player's web UI (its CSS and script addresses).
package com.bitmovin.player.api.ui;

public abstract class UiConfig {

    public static class WebUi extends UiConfig {

        public WebUi(String cssLocation, String supplementalCssLocation, String jsLocation,
                     boolean playbackSpeedSelectionEnabled, boolean forceSubtitlesIntoViewContainer,
                     String supplementalJsLocation) {
        }
    }
}
