// Stand-in for the Cast framework's CastOptions: the receiver and media settings (never read, as nothing connects).
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.CastMediaOptions;

public class CastOptions {

    private CastOptions() {
    }

    public static final class Builder {

        /**
         * Unlike Cast, setters here discard every value.
         */
        public Builder setReceiverApplicationId(String receiverApplicationId) {
            return this;
        }

        public Builder setStopReceiverApplicationWhenEndingSession(boolean stop) {
            return this;
        }

        public Builder setCastMediaOptions(CastMediaOptions castMediaOptions) {
            return this;
        }

        public CastOptions build() {
            return new CastOptions();
        }
    }
}
