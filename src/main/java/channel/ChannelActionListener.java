package channel;

import com.telraren.eitvcloudapi.model.ChannelInfo;
import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.SubChannel;

/**
 * Callback interface used to communicate user actions that originate from channel UI components.
 */
public interface ChannelActionListener {
    /**
     * Called when a channel row is selected.
     *
     * @param channelInfo Metadata of the selected channel.
     * @param isLive Flag supplied by the caller.
     */
    void onChannelClick(ChannelInfo channelInfo, boolean isLive);

    /**
     * Called when the user selects a media item of the given sub-channel.
     *
     * @param subChannel The sub-channel hosting the media item.
     * @param mediaInfo Metadata describing the selected media.
     * @param isLive Flag supplied by the caller.
     */
    void onSubChannelMediaClick(SubChannel subChannel, GeneralMediaInfo mediaInfo, boolean isLive);

    /**
     * Called when the user selects a sub-channel.
     *
     * @param subChannel Sub-channel payload, including the underlying media list.
     * @param isLive Flag supplied by the caller.
     */
    void onSubChannelClick(SubChannel subChannel, boolean isLive);
}
