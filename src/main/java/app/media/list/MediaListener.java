package app.media.list;

import com.telraren.eitvcloudapi.model.GeneralMediaInfo;

/**
 * Told to play the next or previous media of the current list; null leaves the choice to the
 * list itself.
 */
public interface MediaListener {

    /**
     * media may be null; an implementation must accept it.
     */
    void playNextMedia(GeneralMediaInfo media);

    void playPreviousMedia(GeneralMediaInfo media);
}
