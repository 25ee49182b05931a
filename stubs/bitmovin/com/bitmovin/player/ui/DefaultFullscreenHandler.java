// Stand-in for Bitmovin's DefaultFullscreenHandler: fullscreen requests change nothing, as nothing plays.
package com.bitmovin.player.ui;

import android.app.Activity;

import com.bitmovin.player.PlayerView;

public class DefaultFullscreenHandler {

    public DefaultFullscreenHandler(Activity activity, PlayerView playerView, boolean startInFullscreen) {
    }

    public void onFullscreenRequested() {
    }

    public void onFullscreenExitRequested() {
    }
}
