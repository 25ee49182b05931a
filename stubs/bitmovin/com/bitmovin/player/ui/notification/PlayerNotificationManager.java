// Stand-in for Bitmovin's PlayerNotificationManager: posts no notification, as the stand-in player never plays.
package com.bitmovin.player.ui.notification;

import android.content.Context;

import com.bitmovin.player.api.Player;
import com.bitmovin.player.api.ui.notification.NotificationListener;

public class PlayerNotificationManager {

    private PlayerNotificationManager() {
    }

    public static PlayerNotificationManager createWithNotificationChannel(Context context, String channelId,
            int channelName, int channelDescription, int notificationId, DefaultMediaDescriptor mediaDescriptor) {
        return new PlayerNotificationManager();
    }

    public void setSmallIcon(int smallIcon) {
    }

    public void setOngoing(boolean ongoing) {
    }

    public void setNotificationListener(NotificationListener listener) {
    }

    /**
     * Ignores the player, whereas Bitmovin's manager ties its notification to that player's
     * playback.
     */
    public void setPlayer(Player player) {
    }
}
