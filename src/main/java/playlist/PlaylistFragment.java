/*
 * Lists a playlist's media, with forced-order blocking, and loads further pages on demand.
 * setPlaylist fills the list and focuses the initial media. loadMore requests the next page, and
 * onResponse merges it into the held playlist, appends the new items and passes the grown playlist
 * to the navigation and player listeners. replaceBlockedNext rebuilds the item after the selected
 * one once the watch percentage reaches the playlist's threshold.
 */
package playlist;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.media.list.BaseMediaListFragment;

import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.Playlist;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.pekplay.R;

import retrofit2.Call;
import retrofit2.Response;

public class PlaylistFragment extends BaseMediaListFragment {

	private Playlist playlist;
	private PlaylistListener navigationListener;
	private PlaylistListener playerListener;
	private int watchPercent;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHeaderText(getString(R.string.related_videos));
		View result = super.onCreateView(inflater, container, savedInstanceState);
		replaceBlockedNext();
		return result;
	}

	public void setWatchPercent(int percent){
		watchPercent = percent;
		replaceBlockedNext();
	}

	public void setPlayerListener(PlaylistListener listener){
		playerListener = listener;
	}

	public void setPlaylist(Playlist playlist){
		this.playlist = playlist;
		watchPercent = playlist.view_percent;
		setMediaList(playlist.media);
		setFocusMediaId(this.playlist.initial_media.id);
	}

	public void setNavigationListener(PlaylistListener listener){
		navigationListener = listener;
	}

	@Override
	public void loadMore() {
		// Only one page request runs at a time: loading stays true until onResponse, and a
		// playlist whose pagination is marked last requests nothing.
		if(playlist != null && ! playlist.media_pagination.last && !loading){
			setProgressVisible(true);
			// Asks for the page after media_pagination.current, for example page 3 when page 2 is
			// the latest loaded.
			HttpRequester.requestPlaylist(this, playlist.playlistInfo.id, 1, playlist.media_pagination.current + 1);
			loading = true;
		}
	}

	@Override
	public void onResponse(Call apiCall, Response response) {

		Playlist page = null;

		if(response.body() instanceof Playlist)
			page = (Playlist) response.body();

		if(page != null) {

			// The new page and its pagination join this fragment's playlist. Blocked flags are then
			// recomputed over the whole media list.
			this.playlist.unblocked_media = page.unblocked_media;
			this.playlist.media.addAll(page.media);
			this.playlist.media_pagination = page.media_pagination;
			this.playlist.markBlockedMedias();
			// Only the newly loaded page is added to the list.
			for (GeneralMediaInfo info : page.media)
				addMediaItem(info, true);

			if (navigationListener != null)
				navigationListener.onPlaylistSet(this.playlist);
			if (playerListener != null)
				playerListener.onPlaylistSet(this.playlist);

			scrollForward();
		}

		// This also runs for an empty or non-Playlist body, so a failed page still clears loading
		// and wakes any thread waiting on lock.
		loading = false;
		setProgressVisible(false);
		synchronized (lock){
			lock.notify();
		}


	}

	@Override
	public void onBeforeListBuilt() {
		
	}

	// Once enough of the current media was watched, rebuild the next item if it is no longer blocked
	private void replaceBlockedNext(){
		if(playlist != null){
			GeneralMediaInfo info = playlist.playlistInfo;
			// Only forced playlists are touched, and only once watchPercent reaches the playlist's
			// view_percent, for example 80 against a threshold of 75.
			if(info.force_list && watchPercent >= info.view_percent){
				if(selectedView != null){
					try {
						// Assumes that list children line up with playlist.media, so the child
						// after the selected view is rebuilt from the media at that same position;
						// a view whose media is still blocked is left as it is.
						int index = mediaContainer.indexOfChild(selectedView);
						View view = mediaContainer.getChildAt(index + 1);
						if(view != null){
							info = playlist.media.get(index + 1);
							if(info != null && ! info.playlist_blocked){
								mediaContainer.removeView(view);
								// The new view is inserted at the removed view's position, so the
								// list order is kept.
								view = addMediaItem(info, false);
								mediaContainer.addView(view, index + 1);
							}
						}
					}catch (Exception e){
						e.printStackTrace();
					}
				}
			}
		}
	}

}
