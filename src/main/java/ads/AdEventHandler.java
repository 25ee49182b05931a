package ads;

import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;

import app.callback.PlaybackEventListener;

/**
 * Hears the IMA ads loader and tells the player; knows whether an ad is playing now.
 */
public class AdEventHandler implements AdEvent.AdEventListener, AdErrorEvent.AdErrorListener {
    private final PlaybackEventListener listener;
    private boolean adPlaying;
    private boolean postroll;

    public AdEventHandler(PlaybackEventListener listener) {
        this.listener = listener;
    }

    public boolean isAdPlaying() {
        return adPlaying;
    }

    /**
     * A postroll plays after the content, so its end is the end of the content too.
     */
    public void setPostroll(boolean postroll) {
        this.postroll = postroll;
    }

    @Override
    public void onAdEvent(AdEvent adEvent) {
        switch (adEvent.getType()) {
            case CONTENT_PAUSE_REQUESTED:
                // adPlaying follows IMA's requests to pause and resume the content, not STARTED,
                // which only notifies the listener.
                adPlaying = true;
                break;
            case CONTENT_RESUME_REQUESTED:
                adPlaying = false;
                break;
            case STARTED:
                listener.onAdStarted();
                break;
            case ALL_ADS_COMPLETED:
                adPlaying = false;
                // The flag is cleared here too. The postroll flag tells the listener whether the
                // content has ended as well.
                listener.onAllAdsCompleted(postroll);
                break;
        }
    }

    @Override
    public void onAdError(AdErrorEvent adErrorEvent) {
        // An ad error counts as the end of the ad, so the content is no longer treated as paused.
        adPlaying = false;
        listener.onAdError();
    }
}
