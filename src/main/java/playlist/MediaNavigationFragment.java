/*
 * Shows the media before and after the current one in a playlist as two tappable panels, and
 * forwards taps to a MediaListener as previous or next requests. setPlaylist, setPlayerController
 * and setCurrentMedia are expected before the view is built, because onCreateView reads the
 * playlist and the current media to find the current index and fill the panels. A tap sets
 * navigating, so further taps are dropped until onMediaInfoChanged reports the new media.
 * setCurrentMedia recomputes the index and the panels, and onPlaylistSet appends more media to the
 * held playlist.
 */
package playlist;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import app.access.MediaInfoListener;
import app.images.ThumbnailLoader;
import app.media.list.MediaListener;

import base.BaseFragment2;

import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.Playlist;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.pekplay.R;

import utils.ThemeUtils;

public class MediaNavigationFragment extends BaseFragment2 implements PlaylistListener, MediaInfoListener {

    private RelativeLayout previousLayout;
    private AppCompatTextView previousTxt;
    private AppCompatImageView previousThumb;
    private AppCompatTextView previousName;

    private RelativeLayout nextLayout;

    private AppCompatTextView nextTxt;
    private AppCompatImageView nextThumb;
    private AppCompatTextView nextName;
    private Playlist playlist;
    private GeneralMediaInfo currentMedia;
    /**
     * Position of currentMedia inside playlist.media, found by id in findCurrentIndex; it keeps
     * its last value when no id matches.
     */
    private int currentIndex;
    private MediaListener playerController;
    private int viewPercent;
    /**
     * Set while a previous or next request is in progress, so repeated taps are ignored. It is
     * cleared by onMediaInfoChanged.
     */
    private boolean navigating;

    @Override
    public void onMediaInfoChanged() {
        Log.d("viewsStatistic", "onMediaInfoCreated CALLED");
        navigating = false;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.media_navigation_fragment, container, false);

        // Get references to views
        previousLayout = v.findViewById(R.id.previous_media_layout);
        previousTxt = v.findViewById(R.id.previous_media_txt);
        previousThumb = v.findViewById(R.id.previous_media_thumb);
        previousName = v.findViewById(R.id.previous_media_name);

        nextLayout = v.findViewById(R.id.next_media_layout);
        nextTxt = v.findViewById(R.id.next_media_txt);
        nextThumb = v.findViewById(R.id.next_media_thumb);
        nextName = v.findViewById(R.id.next_media_name);

        // Both panels start GONE so nothing shows before updateNavigation runs; after that a
        // missing neighbour is made INVISIBLE instead, which keeps its space in the layout.
        previousLayout.setVisibility(View.GONE);
        nextLayout.setVisibility(View.GONE);

        previousLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Drops the tap while an earlier request is still waiting for onMediaInfoChanged.
                if(!navigating)
                    playPreviousMedia();
            }
        });

        nextLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!navigating)
                    playNextMedia();
            }
        });

        // Order matters: the index must be known before updateNavigation picks the neighbours, and
        // the view fields must already be set, since updateNavigation does nothing while the
        // thumbnails are null.
        findCurrentIndex();
        applyTheme(getInstance());
        updateNavigation();
        return v;
    }


    public void playPreviousMedia()
    {
        if(playerController != null) {
            // Set before the call so taps that arrive during the request are ignored; without a
            // controller the flag stays cleared and taps keep being accepted.
            navigating = true;
            playerController.playPreviousMedia(null);
        }
        else
            navigating = false;
    }

    private void playNextMedia()
    {
        if(playerController != null) {
            // A forced playlist does not skip to a blocked next media, unless the current one is an archive
            if(playlist.playlistInfo.force_list && playlist.isNextMediaBlocked(currentMedia.id, currentMedia.collection) && !currentMedia.type.equals("archive"))
            {
                // Nothing is requested here and navigating stays false, so later taps are still
                // handled.
                Log.d("viewsStatistic", "getNextMedia");
            }
            else {
                navigating = true;
                playerController.playNextMedia(null);
            }
        }
        else
            navigating = false;
    }

    private void applyTheme(Instance instance)
    {
        if (instance != null && ThemeUtils.hasCustomColors())
        {
            // The colours come from the global current instance info, not from the instance
            // argument, which is only checked for null; Color.parseColor throws
            // IllegalArgumentException for a string it cannot parse.
            int backgroundColor = Color.parseColor(EitvApplication.currentInstanceInfo.color_body_bg);
            int fontColor = Color.parseColor(EitvApplication.currentInstanceInfo.color_body_font);

            v.setBackgroundColor(backgroundColor);

            previousTxt.setTextColor(fontColor);
            previousName.setTextColor(fontColor);

            nextTxt.setTextColor(fontColor);
            nextName.setTextColor(fontColor);
        }

    }

    private void updateNavigation() {
        // Update previous and next media information
        if (previousThumb != null && nextThumb != null) {

            // Example with three media: index 0 hides the previous panel and shows item 1 as next;
            // index 2 shows item 1 as previous and hides next, because 2 < 3 - 1 is false.
            if (currentIndex > 0) {
                // Update previous slot with actual previous media
                GeneralMediaInfo previousMedia = playlist.media.get(currentIndex - 1);

                ThumbnailLoader.loadForFragment(this, previousMedia.thumb_url, previousThumb);
                previousName.setText(previousMedia.name);
                previousLayout.setVisibility(View.VISIBLE);

            } else {
                previousLayout.setVisibility(View.INVISIBLE);
            }

            if (currentIndex < playlist.media.size() - 1) {
                // Update next slot with actual next media
                GeneralMediaInfo nextMedia = playlist.media.get(currentIndex + 1);
                ThumbnailLoader.loadForFragment(this, nextMedia.thumb_url, nextThumb);
                // Dim the thumbnail of a blocked media
                nextThumb.setImageAlpha(255);
                if (nextMedia.playlist_blocked)
                    nextThumb.setImageAlpha(100);
                nextName.setText(nextMedia.name);
                nextLayout.setVisibility(View.VISIBLE);
            } else {
                nextLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void findCurrentIndex()
    {
        try {
            for(int i = 0; i < playlist.media.size(); i++)
            {
                GeneralMediaInfo media = playlist.media.get(i);
                // Entries that are null or have a null or empty id are skipped, and the first
                // equal id wins.
                if(media != null && (media.id != null && !media.id.isEmpty()) && media.id.equals(currentMedia.id))
                {
                    currentIndex = i;
                    break;
                }
            }
        }catch(Exception e)
        {
            // Any failure, such as a null playlist or a null currentMedia, falls back to the first
            // position.
            e.printStackTrace();
            currentIndex = 0;
        }

    }

    @Override
    public void onPlaylistSet(Playlist playlist) {
        // Appends the given playlist's media to the held playlist, which setPlaylist must have set
        // first; entries already present are not checked for.
        this.playlist.media.addAll(playlist.media);
    }

    /*		INTERFACE SETTERS 	*/

    public void setPlaylist(Playlist playlist){
        this.playlist = playlist;
        // viewPercent starts from the playlist's view_percent and can later be replaced by
        // setViewPercent.
        viewPercent = playlist.view_percent;
    }

    public void setPlayerController(MediaListener listener){
        this.playerController = listener;
    }

    public void setCurrentMedia(GeneralMediaInfo info){
        this.currentMedia = info;
        // Recomputes the index and then the panels; before onCreateView only the index changes,
        // since updateNavigation waits for the views.
        findCurrentIndex();
        updateNavigation();
    }

    public void setViewPercent(int percent){
        viewPercent = percent;
        updateNavigation();
    }
}
