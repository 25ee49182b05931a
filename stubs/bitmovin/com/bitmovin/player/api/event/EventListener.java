// Stand-in for Bitmovin's EventListener: a callback for one player event type.
package com.bitmovin.player.api.event;

public interface EventListener<E> {

    void onEvent(E event);
}
