package webplayer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.access.EpgNavigationListener;
import app.callback.PlaybackCallbacks;
import app.callback.PlaybackController;
import app.webview.CertificateCallback;
import app.webview.WebViewFragment;

import com.telraren.eitvcloudapi.model.Guide;
import com.telraren.eitvplay.userinterface.widgets.EpgNavigationWidget;

/**
 * The player for media that play in a web page (embeds, archives, pages, realtime events): the
 * page the server serves for the media. With the multi-channel guide, the guide's bar is shown
 * over it.
 */
public class WebPlayerFragment extends WebViewFragment implements PlaybackController {

    private PlaybackCallbacks playerListener;
    private EpgNavigationListener epgListener;
    private Guide guide;
    private int channelIndex;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The bar is added to the view the superclass built, so that view must be a ViewGroup.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // setGuide, setEpgListener and setChannelIndex take effect only before the view is
        // created.
        if (guide != null) {
            EpgNavigationWidget widget = new EpgNavigationWidget(getContext(), null);
            widget.setInstance(getInstance());
            widget.setIsMultiEpgEnabled(true);
            widget.setEpgNavigationClickListener(epgListener);
            widget.setEpgGuide(guide);
            // Starts at the channel given by setChannelIndex, 0 when none was set.
            widget.setCurrentIndex(channelIndex);
            ((ViewGroup) view).addView(widget);
        }
        // The page is up, so the host stops its own loading indicator.
        if (playerListener != null) {
            playerListener.onPlaybackStarted();
        }
        return view;
    }

    public void setPlayerListener(PlaybackCallbacks listener) {
        this.playerListener = listener;
    }

    public void setCallback(CertificateCallback callback) {
        // The certificate callback is handed on as the page's progress listener.
        setProgressListener(callback);
    }

    public void setEpgListener(EpgNavigationListener listener) {
        this.epgListener = listener;
    }

    public void setGuide(Guide guide) {
        this.guide = guide;
    }

    public void setChannelIndex(int channelIndex) {
        this.channelIndex = channelIndex;
    }

    @Override
    public long getCurrentTime() {
        // A web page reports no position or length, so both read 0.
        return 0;
    }

    @Override
    public long getDuration() {
        return 0;
    }

    /**
     * Playback belongs to the page, so pause, seek and stop do nothing.
     */
    @Override
    public void pause() {
    }

    @Override
    public void seek(long position) {
    }

    @Override
    public void stop() {
    }
}
