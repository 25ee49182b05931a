package channel;

import com.telraren.eitvcloudapi.model.ChannelInfo;

import base.MediaPagerFragment;

/**
 * A row of the medias of one channel; a click on its title hands the channel to the listener.
 */
public class ChannelFragment extends MediaPagerFragment {

    /**
     * Null until set.
     */
    private ChannelInfo channelInfo;

    public void setChannelInfo(ChannelInfo channelInfo) {
        this.channelInfo = channelInfo;
    }
}
