/*
 * Shows previous and next buttons for the media being played and turns clicks on them into
 * NavigationListener calls. After onCreateView finds the media's position in the current
 * subchannel, it starts two requests. One loads the media's server record to fill both buttons.
 * The other loads the parent channel, and its answer, handled in this fragment's onResponse,
 * starts loading the neighbouring subchannels. The previous subchannel is loaded page by page
 * until it is complete, and the next one only by its first page. Both are kept so that a step past
 * either end of the current list can switch subchannel. The index field is the shared cursor: each
 * click moves it one step, and it is set back when no step is possible.
 */
package app.media;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import base.BaseFragment2;
import app.images.ThumbnailLoader;

import com.telraren.eitvcloudapi.model.Channel;
import com.telraren.eitvcloudapi.model.GeneralMedia;
import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.SubChannel;
import com.telraren.eitvcloudapi.model.SubChannelInfo;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.pekplay.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import utils.ThemeUtils;

public class MediaNavigationFragment extends BaseFragment2 implements Callback {

    private NavigationListener navigationListener;
    private GeneralMedia media;
    /**
     * Its medias list grows as getNextMedia appends further pages, and its pagination is replaced
     * each time, so it describes the last page loaded.
     */
    private SubChannel currentSubChannel;
    /**
     * Parent channel from the requestChannel response. The subchannel requests use its id and copy
     * its channelInfo as root info.
     */
    private Channel channel;
    /**
     * Stays null until the first page of the previous subchannel arrives; after that it holds all
     * pages loaded so far, in order.
     */
    private SubChannel previousSubChannel;
    /**
     * Holds only the first page of the following subchannel. It is null until that page arrives,
     * or when there is no following subchannel.
     */
    private SubChannel nextSubChannel;
    /**
     * Position of the current media in currentSubChannel.medias. onCreateView sets it and the
     * navigation methods move it.
     */
    private int index;

    private RelativeLayout previousLayout;
    private AppCompatTextView previousText;
    private AppCompatImageView previousThumb;
    private AppCompatTextView previousName;

    private RelativeLayout nextLayout;
    private AppCompatTextView nextText;
    private AppCompatImageView nextThumb;
    private AppCompatTextView nextName;

    /**
     * True from a click until the adjacent-media request settles. It blocks a second navigation
     * while one is in flight. A click handler sets it; loadAdjacentMedia's callback clears it, as
     * does a step that stays on the current media.
     */
    private boolean busy;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.media_navigation_fragment, container, false);

        previousLayout = rootView.findViewById(R.id.previous_media_layout);
        previousText = rootView.findViewById(R.id.previous_media_txt);
        previousThumb = rootView.findViewById(R.id.previous_media_thumb);
        previousName = rootView.findViewById(R.id.previous_media_name);

        nextLayout = rootView.findViewById(R.id.next_media_layout);
        nextText = rootView.findViewById(R.id.next_media_txt);
        nextThumb = rootView.findViewById(R.id.next_media_thumb);
        nextName = rootView.findViewById(R.id.next_media_name);

        // Both buttons stay hidden until the response to loadAdjacentMedia shows a neighbour on
        // that side.
        previousLayout.setVisibility(View.GONE);
        nextLayout.setVisibility(View.GONE);

        previousLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!busy) {
                    busy = true;
                    getPreviousMedia();
                }
            }
        });

        nextLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!busy) {
                    busy = true;
                    getNextMedia();
                }
            }
        });

        // setMedia and setCurrentSubChannel must both be called before the view is created. With
        // no media or no media info, the whole bar is hidden.
        if (media != null && media.info != null) {

            // Linear search using equals against media.info. With no match the index keeps its
            // earlier value, and an IndexOutOfBoundsException from the list sets it to 0.
            try {
                for(int i = 0; i< currentSubChannel.medias.size(); i++){
                    GeneralMediaInfo generalMediaInfo = currentSubChannel.medias.get(i);
                    if (generalMediaInfo != null && generalMediaInfo.equals(media.info)) {
                        index = i;
                        break;
                    }
                }
            }catch (IndexOutOfBoundsException ioobe){
                ioobe.printStackTrace();
                index = 0;
            }

            if(index >= 0){
                // load the neighbouring media and the parent channel's subchannels
                loadAdjacentMedia(media);
                // The channel request reports to this fragment, so its answer arrives in
                // onResponse below, which needs currentSubChannel to be set. The returned call is
                // kept in the inherited request field.
                request =
                        HttpRequester.requestChannel(this, currentSubChannel.rootChannelInfo.id, 1, 1, false);
            }else {
                rootView.setVisibility(View.GONE);
            }

            applyTheme(getInstance());

        } else {
            rootView.setVisibility(View.GONE);
        }

        return rootView;
    }

    /**
     * Recolours the bar only when the instance is present and custom colours are on: the
     * background takes the body background colour, and all four labels take the body font colour.
     */
    private void applyTheme(Instance instance) {
        if (instance != null && ThemeUtils.hasCustomColors()) {
            int backgroundColor = Color.parseColor(EitvApplication.currentInstanceInfo.color_body_bg);
            int textColor = Color.parseColor(EitvApplication.currentInstanceInfo.color_body_font);
            rootView.setBackgroundColor(backgroundColor);
            previousText.setTextColor(textColor);
            previousName.setTextColor(textColor);
            nextText.setTextColor(textColor);
            nextName.setTextColor(textColor);
        }
    }

    public void setMedia(GeneralMedia media) {
        this.media = media;
    }

    public void setCurrentSubChannel(SubChannel subChannel) {
        this.currentSubChannel = subChannel;
    }

    public void setNavigationListener(NavigationListener listener) {
        this.navigationListener = listener;
    }

    /**
     * Asks the server for the media within its root channel, subchannel and collection, and fills
     * each button from the previous_media and next_media of the answer. Any failure or unexpected
     * body hides both buttons. The loaded record replaces the media field.
     */
    private void loadAdjacentMedia(GeneralMedia media) {

        Callback apiCallback = new Callback() {
            @Override
            public void onFailure(Call call, Throwable throwable) {
                previousLayout.setVisibility(View.GONE);
                nextLayout.setVisibility(View.GONE);
                busy = false;
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful() && response.body() instanceof GeneralMedia) {
                    GeneralMedia loadedMedia = (GeneralMedia) response.body();
                    MediaNavigationFragment.this.media = loadedMedia;

                    if(loadedMedia.previous_media != null){
                        ThumbnailLoader.loadThumbnail(getContext(), loadedMedia.previous_media.thumb_url, previousThumb);
                        previousName.setText(loadedMedia.previous_media.name);
                        previousLayout.setVisibility(View.VISIBLE);
                    }else {
                        previousLayout.setVisibility(View.GONE);
                    }

                    if(loadedMedia.next_media != null){
                        ThumbnailLoader.loadThumbnail(getContext(), loadedMedia.next_media.thumb_url, nextThumb);
                        nextName.setText(loadedMedia.next_media.name);
                        nextLayout.setVisibility(View.VISIBLE);
                    }else {
                        nextLayout.setVisibility(View.GONE);
                    }
                }else {
                    previousLayout.setVisibility(View.GONE);
                    nextLayout.setVisibility(View.GONE);
                }
                busy = false;
            }
        };

        HttpRequester.requestSubChannelMedia(apiCallback,
                currentSubChannel.rootChannelInfo.id, currentSubChannel.subChannelInfo.id, media.info.collection, media.info.id);

    }

    /**
     * Steps one media back. Going below 0 switches to the previous subchannel only if it has
     * already been loaded. Otherwise the index stays on the current media and clicks are taken again.
     */
    public void getPreviousMedia() {
        EitvApplication.logMessage(getClass().getSimpleName(), "getPreviousMedia");
        index--;
        // For example, at index 0 the step gives -1: with the previous subchannel loaded, the
        // listener switches to it; otherwise the index goes back to 0. From index 3 the listener
        // gets the media at 2.
        if(index < 0 && previousSubChannel != null){
            if(navigationListener != null){
                navigationListener.onPreviousSubChannel(previousSubChannel);
            }
        }else if (index < 0) {
            index++;
            busy = false;
        }else if (navigationListener != null) {
            navigationListener.onPreviousMedia(currentSubChannel.medias.get(index));
        }
    }

    /**
     * Public entry to a forward step; it skips the busy check and does not set busy.
     */
    public void showNextMedia() {
        getNextMedia();
    }


    /**
     * Moves one media forward. Inside the loaded list it hands the listener the next entry. Past
     * the end of the list it either fetches the following page or, when the current page is the
     * last, switches to the next subchannel if that has been loaded.
     */
    private void getNextMedia() {

        EitvApplication.logMessage(getClass().getSimpleName(), "getNextMedia");

        index++;
        // For example, with 20 medias loaded, index 19 becomes 20, which is past the last position
        // 19, so the end-of-list cases below apply.
        if (index > currentSubChannel.medias.size() - 1) {

            if (currentSubChannel.pagination.last) {

                if(nextSubChannel != null){
                    navigationListener.onNextSubChannel(nextSubChannel);
                } else {
                    // The last sub-channel has nothing after it, or the next one is not loaded yet:
                    // the index stays on the current media and clicks are taken again.
                    index--;
                    busy = false;
                }

            } else {

                Callback apiCallback = new Callback() {

                    @Override
                    public void onFailure(Call call, Throwable throwable) {
                        // The index steps back onto the current media and clicks are taken again.
                        index--;
                        busy = false;
                    }

                    @Override
                    public void onResponse(Call call, Response response) {

                        if (response.isSuccessful() && response.body() instanceof SubChannel) {
                            SubChannel page = (SubChannel) response.body();

                            // The new page is appended and the pagination replaced, so the index
                            // that overran the old list now points at the first media of the new
                            // page; for example, position 20 after a first page of 20 items.
                            currentSubChannel.medias.addAll(page.medias);
                            currentSubChannel.pagination = page.pagination;

                            if(navigationListener != null){
                                navigationListener.onNextMedia(currentSubChannel.medias.get(index));
                            }
                        } else {
                            // An unsuccessful answer or an unexpected body takes the failure path
                            // with a null throwable, which undoes the step.
                            onFailure(call, null);
                        }
                    }
                };

                // The root channel is known before the parent channel response has arrived.
                HttpRequester.requestSubChannel(apiCallback, currentSubChannel.rootChannelInfo.id, currentSubChannel.subChannelInfo.id,
                        currentSubChannel.pagination.current + 1, false);
            }
        } else {
            if(navigationListener != null){
                navigationListener.onNextMedia(currentSubChannel.medias.get(index));
            }
        }

    }

    /**
     * When the channel request fails, both neighbouring subchannels stay null. Stepping before the
     * first media, or past the end of the last page, then keeps the current media.
     */
    @Override
    public void onFailure(Call call, Throwable throwable) {

    }

    /**
     * Handles the requestChannel answer from onCreateView. It finds the current subchannel among
     * the channel's subchannels by id and requests the ones on either side.
     */
    @Override
    public void onResponse(Call call, Response response) {
        if (response.isSuccessful() && response.body() instanceof Channel) {

            channel = (Channel) response.body();

            for (SubChannelInfo subChannelInfo : channel.subchannels) {
                if (subChannelInfo.id.equals(currentSubChannel.subChannelInfo.id)) {
                    // found the current subchannel
                    // request the previous and next ones
                    int position = channel.subchannels.indexOf(subChannelInfo);
                    try {
                        // At the first position get(-1) throws and is caught, so no previous
                        // subchannel is requested; at the last position the same happens for the
                        // next one.
                        requestPreviousSubChannel(channel.subchannels.get(position - 1));
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                    try {
                        requestNextSubChannel(channel.subchannels.get(position + 1));
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Loads page 1 of the following subchannel into nextSubChannel, with the parent channel's info
     * as its root. A failure leaves the field as it was.
     */
    private void requestNextSubChannel(SubChannelInfo subChannelInfo) {
        EitvApplication.logMessage(getClass().getSimpleName(), "requestNextSubChannel");
        Callback apiCallback = new Callback() {
            @Override
            public void onFailure(Call call, Throwable throwable) {

            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful() && response.body() instanceof SubChannel) {

                    nextSubChannel = (SubChannel) response.body();
                    nextSubChannel.rootChannelInfo = channel.channelInfo;
                }
            }
        };
        HttpRequester.requestSubChannel(apiCallback, channel.channelInfo.id, subChannelInfo.id, 1, false);
    }

    /**
     * Loads every page of the preceding subchannel into previousSubChannel, one request after
     * another, and each stored value carries the parent channel's info as its root. A failed page
     * stops the chain and keeps the pages loaded so far.
     */
    private void requestPreviousSubChannel(SubChannelInfo subChannelInfo) {

        EitvApplication.logMessage(getClass().getSimpleName(), "requestPreviousSubChannel");

        Callback apiCallback = new Callback() {
            @Override
            public void onFailure(Call call, Throwable throwable) {

            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful() && response.body() instanceof SubChannel) {

                    SubChannel page = (SubChannel) response.body();
                    // Each page follows the ones before it, so the list ends up whole.
                    if (previousSubChannel != null) {
                        // For example, when pages 1 and 2 hold 40 medias and page 3 arrives, those
                        // 40 are inserted at its front, giving pages 1 to 3 in order.
                        page.medias.addAll(0, previousSubChannel.medias);
                    }
                    previousSubChannel = page;
                    previousSubChannel.rootChannelInfo = channel.channelInfo;

                    // keep paging until the last page of the previous subchannel is loaded
                    if (!previousSubChannel.pagination.last) {
                        // Reuses this callback, which puts the pages so far before each new one.
                        HttpRequester.requestSubChannel(this, channel.channelInfo.id,
                                previousSubChannel.subChannelInfo.id, previousSubChannel.pagination.current + 1, false);
                    }
                }
            }
        };

        HttpRequester.requestSubChannel(apiCallback, channel.channelInfo.id, subChannelInfo.id, 1, false);
    }
}
