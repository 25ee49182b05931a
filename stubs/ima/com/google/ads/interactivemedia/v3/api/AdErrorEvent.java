// Stand-in for the IMA SDK's AdErrorEvent: a failed ad (no ad is asked for, so none is sent).
package com.google.ads.interactivemedia.v3.api;

public interface AdErrorEvent {

    interface AdErrorListener {

        void onAdError(AdErrorEvent adErrorEvent);
    }
}
