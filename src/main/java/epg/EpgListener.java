package epg;

import com.telraren.eitvcloudapi.model.ChannelInfo;

import app.access.EpgNavigationListener;
import app.epg.ProgramActionListener;

/**
 * Told when the user picks a program or, in the multi-channel guide, a channel (with its position
 * in the guide).
 */
public interface EpgListener extends ProgramActionListener, EpgNavigationListener {

    /**
     * position is the channel's index in the guide's list, counted from zero.
     */
    void onChannelSelected(ChannelInfo channelInfo, int position);
}
