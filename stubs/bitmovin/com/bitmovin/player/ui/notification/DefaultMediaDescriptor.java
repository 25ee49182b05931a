// Stand-in for Bitmovin's DefaultMediaDescriptor: describes the playing media in the notification.
package com.bitmovin.player.ui.notification;

import android.content.res.AssetManager;

public class DefaultMediaDescriptor {

    public DefaultMediaDescriptor(AssetManager assetManager) {
    }
}
