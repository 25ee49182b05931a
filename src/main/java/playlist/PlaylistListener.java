package playlist;

import com.telraren.eitvcloudapi.model.Playlist;

/**
 * Told when a playlist has changed (a new page of media, or newly unblocked items).
 */
public interface PlaylistListener {

    /**
     * Receives the playlist as it stands after the change.
     */
    void onPlaylistSet(Playlist playlist);
}
