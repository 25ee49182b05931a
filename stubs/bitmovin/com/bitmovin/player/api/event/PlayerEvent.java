// Stand-in for Bitmovin's PlayerEvent: the player events the app listens to (the stand-in player sends none).
package com.bitmovin.player.api.event;

public abstract class PlayerEvent {

    public static class Ready extends PlayerEvent {
    }

    public static class Play extends PlayerEvent {
    }

    public static class Paused extends PlayerEvent {
    }

    public static class PlaybackFinished extends PlayerEvent {
    }

    public static class TimeChanged extends PlayerEvent {
    }

    public static class Error extends PlayerEvent {
        private final String message;

        public Error(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }
}
