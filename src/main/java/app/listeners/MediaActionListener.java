package app.listeners;

import com.telraren.eitvcloudapi.model.GeneralMediaInfo;

/**
 * Told when the user clicks a media of a list (with the tag of the list), a tag, a channel or a
 * sub-channel; a listener ignores the clicks it does not implement.
 */
public interface MediaActionListener {

    /**
     * tag tells which list the media came from, for screens with several lists.
     */
    void onMediaClick(GeneralMediaInfo media, Object tag);

    default void onTagClick(Object tag) {
    }

    default void onChannelClick(Object channel) {
    }

    default void onSubChannelSelected(Object subChannel) {
    }
}
