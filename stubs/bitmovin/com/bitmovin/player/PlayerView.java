// Stand-in for Bitmovin's PlayerView: an empty view; with no licensed player it shows no picture and no UI.
package com.bitmovin.player;

import android.content.Context;
import android.widget.FrameLayout;

import com.bitmovin.player.api.Player;
import com.bitmovin.player.api.ui.PlayerViewConfig;
import com.bitmovin.player.ui.CustomMessageHandler;
import com.bitmovin.player.ui.DefaultFullscreenHandler;

public class PlayerView extends FrameLayout {

    /**
     * Ignores the player and config, unlike Bitmovin's PlayerView, which shows that player's
     * video.
     */
    public PlayerView(Context context, Player player, PlayerViewConfig config) {
        super(context);
    }

    public void setPlayer(Player player) {
    }

    public void setUiVisible(boolean visible) {
    }

    public void setFullscreenHandler(DefaultFullscreenHandler fullscreenHandler) {
    }

    public void setCustomMessageHandler(CustomMessageHandler customMessageHandler) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }
}
