// Stand-in for the IMA SDK's AdEvent: an ad's progress (no ad plays, so none is sent).
package com.google.ads.interactivemedia.v3.api;

public interface AdEvent {

    AdEventType getType();

    /**
     * Only four of the SDK's many event types are defined here.
     */
    enum AdEventType {
        CONTENT_PAUSE_REQUESTED,
        CONTENT_RESUME_REQUESTED,
        STARTED,
        ALL_ADS_COMPLETED
    }

    interface AdEventListener {

        void onAdEvent(AdEvent adEvent);
    }
}
