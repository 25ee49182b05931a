// Stand-in for the Cast framework's CastMediaOptions: media notification and controller settings.
package com.google.android.gms.cast.framework.media;

public class CastMediaOptions {

    private CastMediaOptions() {
    }

    /**
     * Setters ignore their arguments; the Cast framework's builder keeps them.
     */
    public static final class Builder {

        public Builder setNotificationOptions(NotificationOptions notificationOptions) {
            return this;
        }

        public Builder setExpandedControllerActivityClassName(String className) {
            return this;
        }

        public CastMediaOptions build() {
            return new CastMediaOptions();
        }
    }
}
