package channel;

import com.telraren.eitvcloudapi.model.Channel;
import com.telraren.eitvcloudapi.model.ChannelInfo;
import com.telraren.eitvcloudapi.model.GeneralMediaInfo;

import java.util.List;

import base.MediaPagerFragment;

/**
 * A row of the medias of one channel; a click on its title hands the channel to the listener.
 */
public class ChannelFragment extends MediaPagerFragment {

    private ChannelInfo channelInfo;

    public void setChannel(Channel channel) {
        setItemTag(channel);
    }

    public void setChannelInfo(ChannelInfo channelInfo) {
        this.channelInfo = channelInfo;
    }

    public void setMedias(List<GeneralMediaInfo> medias) {
        addMediaItems(medias);
    }

    public void setHeaderTitle(String title) {
        setHeaderText(title);
    }
}
