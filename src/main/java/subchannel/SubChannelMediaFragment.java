/*
 * Shows the medias of one sub-channel as a list and fetches its later pages on demand.
 * setSubChannel has to run before the view is created, because onCreateView reads the
 * sub-channel's name for the header. loadMore asks the server for the page after
 * pagination.current and sets the loading flag. onResponse then appends that page's medias, takes
 * its pagination and clears the flag.
 */
package subchannel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.media.list.BaseMediaListFragment;

import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.SubChannel;
import com.telraren.eitvcloudapi.network.HttpRequester;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The media of one sub-channel under the player, headed by its name; more pages load at the end
 * of the list.
 */
public class SubChannelMediaFragment extends BaseMediaListFragment {

    private SubChannel subChannel;

    public void setSubChannel(SubChannel subChannel) {
        this.subChannel = subChannel;
        setMediaList(subChannel.medias);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHeaderText(subChannel.subChannelInfo.name);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onBeforeListBuilt() {
    }

    @Override
    public void loadMore() {
        // Does nothing once the last page is in or while a request is still out, so repeated calls
        // at the list end send at most one request.
        if (!subChannel.pagination.last && !loading) {
            setProgressVisible(true);
            // Asks for the next page, e.g. page 3 when pagination.current is 2.
            HttpRequester.requestSubChannel(this, subChannel.rootChannelInfo.id, subChannel.subChannelInfo.id, subChannel.pagination.current + 1, false);
            loading = true;
        }
    }

    @Override
    public void onResponse(Call apiCall, Response response) {
        if (response.body() instanceof SubChannel) {
            // Taking the new pagination makes the next loadMore ask for the page after this one,
            // and stops it after the last.
            subChannel.pagination = ((SubChannel) response.body()).pagination;
            for (GeneralMediaInfo item : ((SubChannel) response.body()).medias) {
                addMediaItem(item, true);
            }
            scrollForward();
        }
        // Cleared even when the body is no SubChannel, so a page that failed can be asked for
        // again.
        loading = false;
        setProgressVisible(false);
        // Wakes one thread waiting on the lock shared with the base class.
        synchronized (lock) {
            lock.notify();
        }
    }
}
