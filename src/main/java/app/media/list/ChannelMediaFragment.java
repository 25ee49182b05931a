/*
 * Shows one channel's medias under a related-videos header and fetches later pages of that channel
 * on demand, appending each page's items to the strip. setChannel must run before the view is
 * built, because it supplies both the channel used for paging and the initial list.
 */
package app.media.list;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telraren.eitvcloudapi.model.Channel;
import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.pekplay.R;

import retrofit2.Call;
import retrofit2.Response;

public class ChannelMediaFragment extends BaseMediaListFragment
{
    private Channel currentChannel;

    @Override
    public void onBeforeListBuilt()
    {
        // Do nothing
    }

    public void setChannel(Channel channel)
    {
        this.currentChannel = channel;
        setMediaList(channel.medias);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        setHeaderText(getString(R.string.related_videos));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void loadMore()
    {
        // Requests page current + 1, one request at a time: the loading check drops calls while a
        // page is pending, and pagination.last stops paging after the final page. For example,
        // current 2 asks for page 3.
        if (!currentChannel.pagination.last && !loading)
        {
            setProgressVisible(true);
            HttpRequester.requestChannel(this, currentChannel.channelInfo.id, currentChannel.pagination.current + 1, 1, false);
            loading = true;
        }
    }

    @Override
    public void onResponse(Call apiCall, Response response)
    {
        // Non-Channel bodies still clear loading and wake any waiter, so a queued focus move isn't
        // left blocked.
        if (response.body() instanceof Channel)
        {
            for (GeneralMediaInfo item : ((Channel) response.body()).medias)
            {
                addMediaItem(item, true);
            }
            // Replacing pagination makes the next loadMore ask for the following page and see
            // whether this one was last.
            currentChannel.pagination = ((Channel) response.body()).pagination;

            scrollForward();
        }

        loading = false;
        setProgressVisible(false);

        synchronized (lock)
        {
            lock.notify();
        }
    }
}
