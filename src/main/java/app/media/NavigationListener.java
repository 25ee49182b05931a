package app.media;

import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.SubChannel;

/**
 * Told to play the previous or next media of a sub-channel, or to cross into the neighbouring
 * sub-channel: from its end when going back, from its start when going forward.
 */
public interface NavigationListener {

    /**
     * Moves within the sub-channel; crossing into another goes through the sub-channel calls.
     */
    void onPreviousMedia(GeneralMediaInfo media);

    void onNextMedia(GeneralMediaInfo media);

    void onPreviousSubChannel(SubChannel subChannel);

    void onNextSubChannel(SubChannel subChannel);
}
