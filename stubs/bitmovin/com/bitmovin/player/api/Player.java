// Stand-in for Bitmovin's Player: without a licence key it plays nothing; it keeps its config and source only.
package com.bitmovin.player.api;

import com.bitmovin.player.api.event.EventListener;
import com.bitmovin.player.api.event.PlayerEvent;
import com.bitmovin.player.api.source.Source;

public class Player {
    private final PlayerConfig config = new PlayerConfig();
    private Source source;

    Player() {
    }

    public PlayerConfig getConfig() {
        return config;
    }

    /**
     * Drops the listener, unlike Bitmovin's Player, which calls it for each such event.
     */
    public <E extends PlayerEvent> void on(Class<E> eventClass, EventListener<E> listener) {
    }

    public void load(Source source) {
        this.source = source;
    }

    public Source getSource() {
        return source;
    }

    public void unload() {
        source = null;
    }

    public void pause() {
    }

    public void seek(double time) {
    }

    public double getCurrentTime() {
        return 0;
    }

    public double getDuration() {
        return 0;
    }

    public void destroy() {
        source = null;
    }
}
