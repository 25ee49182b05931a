// Stand-in for Bitmovin's CustomMessageHandler: the bridge object the web UI would call (no UI runs).
package com.bitmovin.player.ui;

public class CustomMessageHandler {

    public CustomMessageHandler(Object javascriptInterface) {
    }
}
