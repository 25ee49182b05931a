/*
 * Plays one media item, playlist entry, quiz or live channel, showing it in a native player
 * fragment, a web page player, an event countdown or a purchase lock. Intent extras seed
 * currentMedia, currentChannel, channelId and currentProgram, and configureMedia turns them into
 * server requests. Many of those requests name the activity as their callback, so onResponse
 * dispatches on the body type and ends in playCurrentMedia, loadChannelStream or
 * loadProgramStream. Player fragments report back through the callback interfaces the class
 * implements, which drive statistics, playlist unlocking, EPG navigation and cast sessions.
 * Pending requests are cancelled before each new selection, and the activity's own onFailure
 * ignores cancelled calls.
 */
package com.telraren.eitvplay.player;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;

import image.ThumbnailCache;
import image.ThumbnailCallback;
import app.images.ThumbnailLoader;

import transition.ImageTransition;

import com.google.gson.Gson;

import com.telraren.eitvcloudapi.model.Channel;
import com.telraren.eitvcloudapi.model.ChannelGuide;
import com.telraren.eitvcloudapi.model.ChannelInfo;
import com.telraren.eitvcloudapi.model.GeneralMedia;
import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.Guide;
import com.telraren.eitvcloudapi.model.Playlist;
import com.telraren.eitvcloudapi.model.Program;
import com.telraren.eitvcloudapi.model.ProgramInfo;
import com.telraren.eitvcloudapi.model.SignedLink;
import com.telraren.eitvcloudapi.model.SourceMedia;
import com.telraren.eitvcloudapi.model.SubChannel;
import com.telraren.eitvcloudapi.model.SubChannelInfo;
import com.telraren.eitvcloudapi.model.downloads.DownloadInfo;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.panaccess.PanaccessChannel;
import com.telraren.eitvcloudapi.model.panaccess.PanaccessUser;
import com.telraren.eitvcloudapi.model.quizzes.QuizMedia;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.player.cast.EitvExpandedControllerActivity;
import com.telraren.eitvplay.player.players.AppLifecycleListenerService;
import com.telraren.eitvplay.player.players.bitmovin.BitmovinPlayerFragment;
import com.telraren.eitvplay.player.players.bitmovin.PlaybackService;
import com.telraren.eitvplay.userinterface.widgets.FixedAspectRatioFrameLayout;
import com.telraren.pekplay.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import access.AccessListener;
import app.access.MediaInfoListener;
import app.access.PinDialog;
import app.access.ProfilesScreen;
import app.access.TooMuchUsersFragment;
import app.base.EitvBaseActivity;
import app.callback.PlaybackCallbacks;
import app.callback.PlaybackController;
import app.callback.ServiceBinder;
import app.callback.StringConsumer;
import app.comment.MediaCommentsFragment;
import app.downloads.DownloadActionListener;
import epg.EpgFragment;
import epg.EpgListener;
import epg.MultiEpgFragment;
import app.epg.ProgramActionListener;
import app.listeners.ItemClickListener;
import app.mediainfo.DonationFragment;
import app.mediainfo.MediaInfoFragment;
import app.mediainfo.TopInfo;
import app.mediainfo.TopInfoFragment;
import subchannel.SubChannelMediaFragment;
import app.media.list.BaseMediaListFragment;
import app.media.list.ChannelMediaFragment;
import app.media.list.MediaListener;
import medialist.QuizListFragment;
import app.statistics.AnalyticsTracker;
import app.statistics.StatisticsManager;
import app.webview.CertificateCallback;

import app.mediaaction.MediaActionManager;

import event.CountdownListener;
import event.EventCountdownFragment;

import session.SessionManager;

import chat.ChatFragment;

import dialogs.DialogHelper;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import playlist.MediaNavigationFragment;
import playlist.PlaylistFragment;
import playlist.PlaylistListener;

import panaccess.PanaccessClient;

import webplayer.WebPlayerFragment;

import utils.CurrencyFormatter;
import utils.PanaccessCrypto;
import utils.PathUtils;
import utils.ThemeUtils;

import player.hls.HlsPlayerFragment;

public class EitvPlayerActivity extends EitvBaseActivity implements Callback, PlaybackCallbacks, SwipeRefreshLayout.OnRefreshListener, ItemClickListener, EpgListener,
        CountdownListener, ProgramActionListener, CastStateListener, CertificateCallback, DownloadActionListener, StringConsumer, MediaListener,
        AccessListener, ProfilesScreen, PlaylistListener, ServiceBinder {

    /**
     * Non-null only between bindPlaybackService and stopPlaybackService. When no lifecycle intent
     * is held, stopLifecycleService falls back to stopping this service.
     */
    @Nullable
    private Intent playbackIntent;

    /**
     * Set by startLifecycleService and cleared by stopLifecycleService. While it is set,
     * stopLifecycleService stops the lifecycle service instead of the playback service.
     */
    @Nullable
    private Intent appLifecycleIntent;

    @Nullable
    private Toolbar toolbar;

    @Nullable
    private ImageButton backButton;
    /**
     * Gate for onBackPressed. configureMedia clears it while requests are in flight, and it is set
     * again once a player, web page, countdown, TVOD lock or playlist check has settled, so back
     * presses during loading are ignored.
     */
    private boolean backEnabled;

    private MediaRouteButton mediaRouteButton;

    /**
     * Set before a signed link is requested, so that an unsuccessful response in onResponse only
     * clears this flag instead of finishing the activity.
     */
    private boolean awaitingSignedLink;

    @Nullable
    private View decorView;

    @Nullable
    private Instance instance;

    @Nullable
    private User user;

    @Nullable
    private SwipeRefreshLayout swipeLayout;

    @Nullable
    private ProgressBar progressBar;

    private AppCompatTextView errorText;

    @Nullable
    private AppCompatImageView tvodLock;

    private LinearLayout mainContainer;
    private FixedAspectRatioFrameLayout mediaContainer;
    private ScrollView infoScrollView;

    /**
     * List fragments keyed by the channel id or playlist id they belong to. The next and previous
     * paths and onPlaybackFinished look up the playlist's entry to move focus, and the unlock
     * paths look it up to refresh the watch percent.
     */
    private Map<String, BaseMediaListFragment> playlistFragments;

    @Nullable
    private Channel currentChannel;
    @Nullable
    private ChannelGuide channelGuide;
    @Nullable
    private Guide guide;

    @Nullable
    private ProgramInfo currentProgram;
    @Nullable
    private GeneralMediaInfo currentMedia;
    @Nullable
    private GeneralMedia currentGeneralMedia;
    @Nullable
    private Playlist playlist;
    @Nullable
    private String channelId;

    @Nullable
    private EpgFragment epgFragment;
    @Nullable
    private LinearLayout infoContainer;
    private LinearLayout additionalControlsLayout;
    private AppCompatImageButton fullscreenButton;

    private AppCompatImageView actionBarImage;
    private AppCompatTextView actionBarTitle;
    /**
     * System UI flags read from the decor view in onCreate. They are restored on return to
     * portrait and passed to player fragments in multi-EPG mode.
     */
    private int systemUiVisibility;

    private StatisticsManager statisticsManager;
    private StatisticsManager adStatisticsManager;
    /**
     * Cleared by onParentalControlUnblocked and for archives and quizzes, so the next
     * playCurrentMedia skips the PIN dialog. playBitmovin, playSource and showWebPage set it back
     * to true, so the following item is checked again.
     */
    private boolean needsParentalCheck = true;

    private boolean isLive;
    private boolean hasEmbedStream = false;

    /**
     * The current player or web fragment. It is assigned in bindStatistics and cleared by
     * removeMediaFragments, so it is null while a new item loads and during offline playback,
     * where bindStatistics is not called.
     */
    private PlaybackController playerFragment;
    private int orientation;
    /**
     * Shared SessionManager, taken in onCreate and released in onDestroy; bindCastManager keeps it
     * pointed at the current player.
     */
    private SessionManager castManager;
    /**
     * Position of the current channel in guide.list. EPG previous and next and the channel dialog
     * move it, and player fragments in multi-EPG mode receive it as their starting index.
     */
    private int channelIndex = 0;

    private int permissionRequestCode = 1;

    /**
     * Requested before a realtime event page is shown, if any of them is not yet granted.
     */
    private String[] requiredPermissions = new String[]{
            Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA
    };

    /**
     * Guards onProgress so that only one playlist unlock request is in flight. It is reset when
     * the request fails or returns a playlist.
     */
    private boolean statisticsSent = false;
    /**
     * Set in onPlaybackStarted when the player reports picture-in-picture enabled.
     * onPlaybackFinished uses it to restore the route button and deactivate statistics instead of
     * advancing the playlist.
     */
    private boolean casting = false;
    private boolean externalActivityFinished;

    /**
     * Read from the intent. When set, the server is skipped, statistics and cast binding are left
     * out, and playUrl always picks the HLS fragment.
     */
    private boolean offline;

    /**
     * Read from the intent. It selects the multi-EPG layout and changes how the channel info,
     * program info and EPG fragments are shown.
     */
    private boolean multiEpgEnabled;
    private boolean isGuide;
    private LinearLayout multiEpgInfoLayout;
    /**
     * Component mode, read from the intent. It keeps the program panels and EPG visible in
     * multi-EPG mode and stops the multi-channel guide from being shown.
     */
    private boolean isComponent;
    private AppCompatImageButton infoButton;
    private AppCompatImageButton chatButton;
    private LinearLayout chatContainer;

    /**
     * Set when a secondary player or a download is opened. onResume then tells the player that the
     * secondary player has closed and clears the flag.
     */
    private boolean resumeNeedsRefresh = false;
    /**
     * Set by onChannelSelected so that configureMedia does not reselect the program passed in the
     * intent after a channel switch.
     */
    private boolean programSwitched = false;
    @Nullable
    private AppCompatImageView appMembersIcon;

    /**
     * Set by onPlaybackFinished so that the automatic advance to the next item skips the playlist
     * block check once. onItemSelected clears it when it plays without that check.
     */
    private boolean skipBlockCheck = false;
    @Nullable
    MediaInfoListener currentMediaFragment;
    /**
     * Set after the user picks a channel, program or media. unbindPlaybackService then also stops
     * the playback service and clears the flag.
     */
    private boolean serviceRunning = false;
    /**
     * Set when a channel is picked in landscape. While it is set, showFragment and replaceFragment
     * stop resetting the requested orientation to unspecified.
     */
    private boolean landscapeSwitch = false;


    /**
     * Any earlier lifecycle service is stopped first, so that only one intent is tracked. The
     * foreground start runs only on API 26 and above; on older versions the intent is stored but
     * no service is started here.
     */
    @Override
    public void startLifecycleService()
    {
        if (appLifecycleIntent != null)
            stopLifecycleService();

        appLifecycleIntent = new Intent(getApplicationContext(), AppLifecycleListenerService.class);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForegroundService(appLifecycleIntent);
    }

    /**
     * Builds a TopInfo header from the channel, with -1 as the media count. Multi-EPG mode
     * replaces the info container's content, while the single-channel layout adds the header on
     * top of what is already there.
     */
    private void showChannelInfo()
    {
        if (currentChannel != null) {
            TopInfoFragment channelInfoFragment = new TopInfoFragment();
            channelInfoFragment.setInstance(instance);

            channelInfoFragment.setInfo(new TopInfo(
                    currentChannel.channelInfo.name,
                    currentChannel.channelInfo.collection,
                    -1,
                    currentChannel.channelInfo.description,
                    currentChannel.channelInfo.html_description,
                    currentChannel.channelInfo.properties));

            channelInfoFragment.setWebViewListener(this);

            if (multiEpgEnabled)
                showFragment(R.id.eitv_player_media_info_container, channelInfoFragment, "topInfoFragment");
            else
                replaceFragment(R.id.eitv_player_media_info_container, channelInfoFragment);
        }
    }

    /**
     * Builds the Bitmovin fragment from a SourceMedia. Remote playback follows isLive and direct
     * URL mode follows hasEmbedStream, so both must be set before playUrl is called. Any exception
     * while building is printed, and no new player is shown.
     */
    private void playBitmovin(SourceMedia media)
    {
        try {
            // Drops the thumbnail background set by loadBackground so that it does not show behind
            // the player.
            mediaContainer.setBackground(null);

            BitmovinPlayerFragment playerFragment = new BitmovinPlayerFragment();

            playerFragment.setMedia(media);
            playerFragment.setRemotePlayback(isLive);
            playerFragment.setDirectUrl(hasEmbedStream);
            playerFragment.setInstance(instance);
            playerFragment.setUser(user);
            playerFragment.setLocalFile(offline);

            // Multi-EPG players receive the channel position and the current orientation up front,
            // because updateToolbarVisibility only reaches a fragment after bindStatistics has
            // stored it.
            if (multiEpgEnabled) {
                playerFragment.setInitialPosition(channelIndex);
                playerFragment.onOrientationChanged(orientation, systemUiVisibility);
            }

            boolean localPlayback = EitvApplication.currentInstanceInfo.player_progress;

            needsParentalCheck = true;

            additionalControlsLayout.setVisibility(View.GONE);
            configureBitmovinPlayer(playerFragment);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists the channel's medias below the player when there is at least one. Quizzes open through
     * openQuiz and other types go to playMediaById. The fragment is registered under the channel
     * id, so a later showRelatedQuizzes for the same channel overwrites that map entry.
     */
    private void showRelatedMedias()
    {
        if (currentChannel != null && currentChannel.medias.size() > 0) {
            ChannelMediaFragment channelMediaFragment = new ChannelMediaFragment();
            channelMediaFragment.setInstance(instance);

            channelMediaFragment.setItemListener(new ItemClickListener()
            {
                @Override
                public void onItemSelected(Object o)
                {
                    if (o instanceof GeneralMediaInfo) {
                        GeneralMediaInfo media = (GeneralMediaInfo) o;

                        if (media.type.equals("quiz"))
                            openQuiz(instance, user, media.id, null, null, false);
                        else
                            playMediaById(media.id, media.collection, media.type, instance, user);
                    }
                }
            });

            channelMediaFragment.setChannel(currentChannel);
            playlistFragments.put(currentChannel.channelInfo.id, channelMediaFragment);
            replaceFragment(R.id.eitv_player_media_related_content, channelMediaFragment);
        }
    }

    /**
     * Chat for the given media, placed in the chat container; callers make that container visible.
     */
    private void showChat(GeneralMediaInfo media)
    {

        ChatFragment chatFragment = new ChatFragment();
        chatFragment.setInstance(instance);
        chatFragment.setUser(user);
        chatFragment.setMediaInfo(media);

        replaceFragment(R.id.eitv_player_chat, chatFragment);
    }

    /**
     * Comments appear only when the media allows them and there is either a signed-in user or at
     * least one existing comment. For example, a guest viewing media with zero comments gets no
     * comments fragment.
     */
    private void showComments(GeneralMedia generalMedia)
    {
        if (generalMedia.info != null && generalMedia.info.comment_perm) {
            if (user != null || generalMedia.info.comments != 0) {
                MediaCommentsFragment commentsFragment = new MediaCommentsFragment();
                commentsFragment.setInstance(instance);
                commentsFragment.setUser(user);
                commentsFragment.setMedia(generalMedia);
                replaceFragment(R.id.eitv_player_media_comments_container, commentsFragment);
            }
        }
    }

    /**
     * Both the instance and the media must enable donations. generalMedia.info must be non-null
     * here, because it is read without a check.
     */
    private void showDonation(GeneralMedia generalMedia)
    {
        if (EitvApplication.currentInstanceInfo.donation_enabled && generalMedia.info.donation_enabled) {
            DonationFragment donationFragment = new DonationFragment();
            donationFragment.setInstance(instance);
            donationFragment.setMediaInfo(generalMedia.info);
            replaceFragment(R.id.eitv_player_media_info_container, donationFragment);
        }
    }

    /**
     * Lists the channel's quizzes when there is at least one. Each pick opens the quiz, and the
     * fragment takes the channel's slot in playlistFragments.
     */
    private void showRelatedQuizzes()
    {
        if (currentChannel != null && currentChannel.quizzes.size() > 0) {
            QuizListFragment quizListFragment = new QuizListFragment();
            quizListFragment.setInstance(instance);

            quizListFragment.setItemListener(new ItemClickListener()
            {
                @Override
                public void onItemSelected(Object o)
                {
                    if (o instanceof GeneralMediaInfo) {
                        GeneralMediaInfo media = (GeneralMediaInfo) o;

                        openQuiz(instance, user, media.id, null, null, false);
                    }
                }
            });

            quizListFragment.setChannel(currentChannel);
            playlistFragments.put(currentChannel.channelInfo.id, quizListFragment);
            replaceFragment(R.id.eitv_player_media_related_content, quizListFragment);
        }
    }

    /**
     * Shown when a media needs a purchase the user does not have. The player fragment is removed,
     * the lock icon appears and the media thumbnail loads as the container background. backEnabled
     * is set so the user can leave, and tapping the lock opens the purchase flow wired in
     * onCreate.
     */
    private void showTvodLock()
    {
        removeMediaFragments();
        tvodLock.setVisibility(View.VISIBLE);

        ThumbnailCallback callback = new ThumbnailCallback() {

            @Override
            public void onResourceReady(Object resource, ImageTransition transition)
            {
                super.onResourceReady(resource, transition);

                if (resource instanceof Bitmap) {
                    Bitmap bitmap = (Bitmap) resource;

                    // The thumbnail arrives asynchronously, so the container is checked before it
                    // is used.
                    if (mediaContainer != null)
                        mediaContainer.setBackground(new BitmapDrawable(getResources(), bitmap));
                }
            }
        };

        ThumbnailLoader.loadIntoTarget(getApplicationContext(), currentMedia.thumb_url, callback);
        backEnabled = true;
    }

    /**
     * Header, body and primary colours come from the current instance info as colour strings.
     * Color.parseColor throws IllegalArgumentException on a string it cannot parse, so these
     * values must be valid colours such as #RRGGBB. The fullscreen button is white on the accent
     * colour unless the instance has custom colours; in that case it uses the primary font colour
     * on the primary background.
     */
    private void applyColorTheme()
    {
        int headerBackground = Color.parseColor(EitvApplication.currentInstanceInfo.color_header_bg);
        int headerFont = Color.parseColor(EitvApplication.currentInstanceInfo.color_header_font);
        int bodyBackground = Color.parseColor(EitvApplication.currentInstanceInfo.color_body_bg);
        int primaryBackground = Color.parseColor(EitvApplication.currentInstanceInfo.color_primary_bg);
        int primaryFont = Color.parseColor(EitvApplication.currentInstanceInfo.color_primary_font);
        int fontColor = getResources().getColor(R.color.white);
        int messageBoxColor = getResources().getColor(R.color.colorAccent);

        if (instance != null && ThemeUtils.hasCustomColors()) {
            messageBoxColor = primaryBackground;
            fontColor = primaryFont;
        }
        fullscreenButton.setColorFilter(fontColor, PorterDuff.Mode.SRC_ATOP);
        fullscreenButton.getBackground().setColorFilter(messageBoxColor, PorterDuff.Mode.SRC_ATOP);

        if (multiEpgInfoLayout != null)
            multiEpgInfoLayout.setBackgroundColor(bodyBackground);

        // Only with custom colours are the toolbar, back button, lock, spinner and, outside
        // multi-EPG, the info and chat buttons recoloured. The multi-EPG info layout gets the body
        // colour in every case.
        if (instance != null && ThemeUtils.hasCustomColors()) {
            toolbar.setBackgroundColor(headerBackground);
            backButton.setColorFilter(headerFont, PorterDuff.Mode.SRC_ATOP);

            if (swipeLayout != null)
                swipeLayout.setBackgroundColor(bodyBackground);

            if (chatContainer != null)
                chatContainer.setBackgroundColor(bodyBackground);

            tvodLock.setBackgroundColor(primaryBackground);
            tvodLock.setColorFilter(primaryFont, PorterDuff.Mode.SRC_ATOP);

            progressBar.getIndeterminateDrawable().setColorFilter(primaryBackground, PorterDuff.Mode.MULTIPLY);

            // The info and chat buttons are looked up only in the single-channel layout, so they
            // are touched only outside multi-EPG mode.
            if (!multiEpgEnabled) {
                infoButton.setColorFilter(bodyBackground, PorterDuff.Mode.MULTIPLY);
                chatButton.setColorFilter(bodyBackground, PorterDuff.Mode.MULTIPLY);
                infoButton.getDrawable().setColorFilter(primaryBackground, PorterDuff.Mode.MULTIPLY);
                chatButton.getDrawable().setColorFilter(primaryBackground, PorterDuff.Mode.MULTIPLY);
            }
        }
    }

    /**
     * Finishes the Bitmovin fragment with media or channel metadata, statistics and ad tracking,
     * then puts it in the media container with its class name as tag. Media metadata wins when
     * both a media and a channel are set.
     */
    private void configureBitmovinPlayer(@NonNull BitmovinPlayerFragment playerFragment)
    {

        playerFragment.attachListener(this, null, user);
        playerFragment.setServiceBinder(this);

        if (currentMedia != null) {
            playerFragment.setMediaId(currentMedia.id);
            playerFragment.setTitle(currentMedia.name);
            playerFragment.setMediaType(currentMedia.collection);
            // setLive receives the audio check here, true for audio type or audio-only media.
            // isLive itself was passed through setRemotePlayback in playBitmovin.
            playerFragment.setLive(currentMedia.type.equals("audio") || currentMedia.audio_only);

            // Resuming needs player progress enabled and a saved position before the end. For
            // example, last_view_time 590 against a 600 second duration resumes at 590, while 600
            // starts from the beginning.
            if (currentMedia.duration_in_seconds != null
                    && EitvApplication.getInstance().getCurrentInstance().instanceInfo.player_progress
                    && currentMedia.last_view_time < CurrencyFormatter.durationSeconds(currentMedia.duration_in_seconds)) {
                playerFragment.setSeekPosition(currentMedia.last_view_time);
            }

        } else if (currentChannel != null) {
            playerFragment.setMediaId(currentChannel.channelInfo.id);
            playerFragment.setTitle(currentChannel.channelInfo.name);
            playerFragment.setMediaType(currentChannel.channelInfo.collection);
            playerFragment.setLive(currentChannel.channelInfo.audio_only);
        }

        // Offline playback skips statistics, cast binding and ad tracking entirely.
        if (!offline) {
            // bindStatistics also stores the fragment in playerFragment. Without a statistics
            // manager, the orientation, resume and playlist callbacks have no player to reach.
            if (statisticsManager != null) {
                bindStatistics(playerFragment);

                bindCastManager(playerFragment);

                statisticsManager.handlePlaybackAction(4);
            }

            // Ad tracking: an internal inventory creates or reuses adStatisticsManager and binds
            // it. Any other inventory discards it and marks the main statistics as interrupted,
            // and a media without an advertisement simply discards it.
            if (currentMedia != null && currentMedia.advertisement != null) {
                if (currentMedia.advertisement.ad_inventory_type.equals("internal")) {
                    if (adStatisticsManager == null) {
                        adStatisticsManager = new StatisticsManager();
                    }

                    bindAdStatistics(playerFragment);

                    adStatisticsManager.handlePlaybackAction(4);
                } else {
                    if (adStatisticsManager != null) {
                        adStatisticsManager.reset();
                        adStatisticsManager = null;
                    }
                    if (statisticsManager != null)
                        statisticsManager.setInterrupted(true);
                }

            } else {
                if (adStatisticsManager != null) {
                    adStatisticsManager.reset();
                    adStatisticsManager = null;
                }
            }
        }

        // showFragment replaces the container's content and also decides whether the cast button
        // is visible.
        showFragment(mediaContainer.getId(), playerFragment, playerFragment.getClassName());
        backEnabled = true;
        infoContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Runs on every configuration change and window focus change, so repeated calls must give the
     * same result. Landscape hides the toolbar and info panels, enters sticky immersive fullscreen
     * and centres the media container. Portrait restores the saved system UI flags, shows the
     * panels again and scrolls the info back to the top.
     */
    private void updateToolbarVisibility()
    {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (playerFragment != null) {
                playerFragment.onOrientationChanged(Configuration.ORIENTATION_LANDSCAPE, View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

                playerFragment.onVolumeChanged(true);
            }
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            toolbar.setVisibility(View.GONE);
            if (infoScrollView != null) {
                infoScrollView.setVisibility(View.GONE);
            }
            if (infoScrollView != null) {
                infoScrollView.setVisibility(View.GONE);
            }
            // The multi-EPG info panel is hidden only when the bound player is the Bitmovin
            // fragment.
            if (playerFragment instanceof BitmovinPlayerFragment && multiEpgEnabled && multiEpgInfoLayout != null) {
                multiEpgInfoLayout.setVisibility(View.GONE);
            }
            if (swipeLayout != null) {
                swipeLayout.setVisibility(View.GONE);
            }

            RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams) mediaContainer.getLayoutParams());
            // This centres the player in fullscreen. Passing 0 in portrait removes the rule again.
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            mediaContainer.setLayoutParams(params);

            Log.d("CURRENT_ORIENTATION", "LANDSCAPE_ORIENTATION");
        } else {
            if (playerFragment != null) {
                playerFragment.onOrientationChanged(Configuration.ORIENTATION_PORTRAIT, systemUiVisibility);
                playerFragment.onVolumeChanged(false);
            }
            decorView.setSystemUiVisibility(systemUiVisibility);
            toolbar.setVisibility(View.VISIBLE);
            if (infoScrollView != null) {
                infoScrollView.setVisibility(View.VISIBLE);
                if (swipeLayout != null) {
                    swipeLayout.setVisibility(View.VISIBLE);
                }
                // The scroll is posted so that it runs after the panel has become visible and been
                // laid out.
                infoScrollView.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        infoScrollView.smoothScrollTo(0, 0);
                    }
                });
            }
            if (playerFragment instanceof BitmovinPlayerFragment && multiEpgEnabled && multiEpgInfoLayout != null) {
                multiEpgInfoLayout.setVisibility(View.VISIBLE);
            }
            RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams) mediaContainer.getLayoutParams());
            params.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
            mediaContainer.setLayoutParams(params);
            Log.d("CURRENT_ORIENTATION", "PORTRAIT_ORIENTATION");

        }

    }

    /**
     * Switches to another channel from the guide. The index is stored before the request, and
     * programSwitched keeps configureMedia from reopening the intent's program. Any connected cast
     * session is stopped, and the channel is fetched with its own callback, then shown and
     * configured. For example, picking row 3 sets channelIndex to 3 even if the request later
     * fails.
     */
    @Override
    public void onChannelSelected(ChannelInfo channelInfo, int position)
    {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            landscapeSwitch = true;
        channelIndex = position;
        programSwitched = true;
        serviceRunning = true;

        if (castManager.isConnected()) {
            castManager.stopSession();
        }

        HttpRequester.requestChannel(new Callback()
        {
            @Override
            public void onFailure(Call call, Throwable t)
            {
                // A call cancelled by a newer selection leaves the player open.
                if (!call.isCanceled())
                    finishActivity();
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful() && response.body() instanceof Channel) {
                    currentChannel = (Channel) response.body();
                    showChannelInfo();
                    configureMedia();
                    // In component mode the channel guide is also requested right after
                    // configuration.
                    if (isComponent)
                        HttpRequester.requestChannelGuide(this, currentChannel.channelInfo.id, "");
                }
            }

        }, channelInfo.id, 1, 1, false);
    }

    @Override
    public void reloadLanguage() {

    }

    /**
     * When an event countdown ends, every fragment is removed and the media is configured again
     * from scratch, which fetches its current state from the server.
     */
    @Override
    public void onCountdownFinished()
    {
        progressBar.setVisibility(View.VISIBLE);
        updateSwipeRefresh(true);
        this.clearFragments();
        configureMedia();
    }

    /**
     * Same full reload as a finished countdown: all fragments go and configureMedia starts over
     * with the spinner on.
     */
    @Override
    public void onReloadRequested()
    {
        progressBar.setVisibility(View.VISIBLE);
        updateSwipeRefresh(true);
        this.clearFragments();
        configureMedia();
    }

    /**
     * Used by pull-to-refresh. It refetches the current media and redraws its info panels through
     * showGeneralMedia without replacing the playing fragment. Both outcomes end the refresh
     * spinner.
     */
    private void fetchMedia()
    {
        boolean tvod_enabled = EitvApplication.currentInstanceInfo.tvod_enabled;
        boolean donation_enabled = EitvApplication.currentInstanceInfo.donation_enabled;

        HttpRequester.requestMedia(new Callback()
        {
            @Override
            public void onFailure(Call call, Throwable t)
            {
                updateSwipeRefresh(false);
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful() && response.body() instanceof GeneralMedia) {
                    GeneralMedia media = (GeneralMedia) response.body();
                    showGeneralMedia(media);
                }

                updateSwipeRefresh(false);
            }
        }, currentMedia.collection, currentMedia.id, 1, tvod_enabled, donation_enabled);
    }

    /**
     * Program counterpart of fetchMedia: the program is refetched and its panels redrawn through
     * showProgram, and the spinner ends either way.
     */
    private void fetchProgram()
    {
        HttpRequester.requestProgram(new Callback()
        {
            @Override
            public void onFailure(Call call, Throwable t)
            {
                updateSwipeRefresh(false);
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful() && response.body() instanceof Program) {
                    Program program = (Program) response.body();
                    showProgram(program);
                }

                updateSwipeRefresh(false);
            }
        }, currentProgram.channel_id, currentProgram.id, 1);
    }

    /**
     * Steps back one channel in the guide. At index 0 the lookup of -1 throws
     * IndexOutOfBoundsException and the index is restored to 0, so nothing happens. Only that
     * exception restores the index.
     */
    private void showPreviousChannel()
    {
        try {
            channelIndex -= 1;
            onChannelSelected(guide.list.get(channelIndex), channelIndex);
        } catch (Exception e) {
            if (e instanceof IndexOutOfBoundsException) {
                e.printStackTrace();
                channelIndex += 1;
            }
        }
    }

    /**
     * Removes every fragment, including the player, EPG and playlist ones, releases
     * MediaActionManager and hides the TVOD lock. The commit allows state loss, so it also works
     * after onSaveInstanceState, for example when it runs from onActivityResult or while
     * finishing.
     */
    @Override
    public void clearFragments()
    {
        MediaActionManager.getInstance().release();

        final FragmentManager fm = this.getSupportFragmentManager();
        final FragmentTransaction transaction = fm.beginTransaction();

        for (Fragment fragment : fm.getFragments()) {
            transaction.remove(fragment);
        }

        transaction.commitAllowingStateLoss();

        if (tvodLock != null) {
            tvodLock.setVisibility(View.GONE);
        }
    }

    /**
     * Pull-to-refresh keeps the player and list fragments, because removeFragments spares them. It
     * cancels pending requests and reloads only the info for the current media or, when there is
     * none, for the current program.
     */
    @Override
    public void onRefresh()
    {
        updateSwipeRefresh(true);
        removeFragments();
        HttpRequester.cancelAllRequests();

        if (currentMedia != null) {
            fetchMedia();
        } else if (currentProgram != null) {
            fetchProgram();
        }
    }


    /**
     * Online, logout receives the reason string app_members or signout and the session fields are
     * cleared. Offline, the task goes to the background and the activity finishes without logging
     * out.
     */
    public void signOutAndExit(boolean deleteSaved, boolean closeAppMembers)
    {
        if (HttpRequester.isOnline()) {
            if (closeAppMembers)
                logout(user, deleteSaved, "app_members");
            else
                logout(user, deleteSaved, "signout");
            user = null;
            instance = null;
        } else {
            moveTaskToBack(true);
            finish();
        }
    }

    @Override
    public void onCastStateChanged(int state)
    {
        // The route button is shown in every cast state but this one.
        if (state == CastState.NO_DEVICES_AVAILABLE)
            mediaRouteButton.setVisibility(View.GONE);
        else
            mediaRouteButton.setVisibility(View.VISIBLE);
    }

    /**
     * Handles a tap in a media list. Taps during a refresh are ignored, and since refresh is
     * switched on at once, a quick second tap is ignored too. Tapping the media already playing,
     * unless it is a quiz, only ends the spinner. If the current item still blocks the next
     * playlist item, tracking is paused first and playback starts from the flush callback.
     */
    @Override
    public void onItemSelected(Object item)
    {
        if (!swipeLayout.isRefreshing()) {
            updateSwipeRefresh(true);

            if (item instanceof GeneralMediaInfo) {
                GeneralMediaInfo media = (GeneralMediaInfo) item;

                if (currentMedia != null && media.id.equals(currentMedia.id) && !media.type.equals("quiz")) {
                    updateSwipeRefresh(false);
                } else {
                    if (!skipBlockCheck && currentMedia != null && !currentMedia.type.equals("quiz") && playlist != null && playlist.isNextMediaBlocked(currentMedia.id, currentMedia.collection) && statisticsManager != null)
                        statisticsManager.pauseTracking(flushed -> playAfterFlush(media, flushed));
                    else {
                        skipBlockCheck = false;
                        playMedia(media);
                    }
                }
            }
        }
    }

    /**
     * Stores the playlist reported by a list fragment. isSeekRestricted, onProgress and
     * configureMedia read it later.
     */
    @Override
    public void onPlaylistSet(Playlist playlist)
    {
        this.playlist = playlist;
    }

    /**
     * A given media is configured and played directly. With null, the playlist's list fragment is
     * asked to focus its next item. A missing list fragment raises an exception that is logged and
     * not rethrown.
     */
    @Override
    public void playNextMedia(GeneralMediaInfo media)
    {
        if (playerFragment != null)
            playerFragment.stop();

        HttpRequester.cancelAllRequests();

        if (media != null) {
            currentMedia = media;
            configureMedia();
        } else if (playlist != null) {
            BaseMediaListFragment listFragment = playlistFragments.get(playlist.playlistInfo.id);
            try {
                listFragment.focusNext();
            } catch (Exception e) {
                EitvApplication.logMessage(getClass().getSimpleName(), "playNextMedia - listFragment may be null - goToNextMedia");
                EitvApplication.logException(e);
            }
        }
    }

    /**
     * Mirror of playNextMedia: the given media plays directly, otherwise the list fragment focuses
     * its previous item.
     */
    @Override
    public void playPreviousMedia(GeneralMediaInfo media)
    {
        if (playerFragment != null)
            playerFragment.stop();

        HttpRequester.cancelAllRequests();

        if (media != null) {
            currentMedia = media;
            configureMedia();
        } else if (playlist != null) {
            BaseMediaListFragment listFragment = playlistFragments.get(playlist.playlistInfo.id);
            try {
                listFragment.focusPrevious();
            } catch (Exception e) {
                EitvApplication.logMessage(getClass().getSimpleName(), "playPreviousMedia - listFragment may be null - goToPreviousMedia");
                EitvApplication.logException(e);
            }
        }
    }

    /**
     * Button codes from the EPG: 0 opens the channel picker, 1 goes to the previous channel and 2
     * to the next. Other values are ignored.
     */
    @Override
    public void onEpgButtonClicked(int pressedButton)
    {
        Log.d("EPGNavigation", "BUTTON CLICKED: " + pressedButton);
        switch (pressedButton) {
            case 0:
                showEpgChannelDialog();
                break;
            case 1:
                showPreviousChannel();
                break;
            case 2:
                showNextChannel();
                break;
        }
    }

    /**
     * Lists the guide's channel names. The chosen row index doubles as the new channelIndex,
     * because the names are built in guide.list order.
     */
    private void showEpgChannelDialog()
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.epg);

        builder.setItems(buildChannelNames(), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                ChannelInfo infoChannel = guide.list.get(which);
                onChannelSelected(infoChannel, which);
            }
        });

        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Copies each channel name in guide order, and returns null when no guide has been loaded.
     */
    private String[] buildChannelNames()
    {
        if (guide != null) {
            List<Object> list = new LinkedList();

            for (int i = 0; i < guide.list.size(); i++) {
                list.add(guide.list.get(i).name);
            }
            return list.toArray(new String[list.size()]);
        }

        return null;
    }

    /**
     * Starts loading a program. If the program belongs to a channel other than the one at
     * channelIndex, the index moves to that channel's position. The Program response in onResponse
     * then shows the program and picks the live or catch-up stream. For example, with channels a,
     * b and c, index 0 and a program on c, channelIndex becomes 2.
     */
    @Override
    public void onProgramSelected(ProgramInfo program)
    {
        serviceRunning = true;
        HttpRequester.cancelAllRequests();

        progressBar.setVisibility(View.VISIBLE);
        updateSwipeRefresh(true);
        if (guide != null && !guide.list.get(channelIndex).id.equals(program.channel_id)) {
            for (int i = 0; i < guide.list.size(); i++)
                if (guide.list.get(i).id.equals(program.channel_id))
                    channelIndex = i;
        }
        HttpRequester.requestProgram(this, program.channel_id, program.id, 1);
    }

    /**
     * When the player reports picture-in-picture, the main statistics are made active, the route
     * button is hidden and only the ad tracker receives the action. Otherwise the main tracker
     * receives it. The spinner is hidden in both cases.
     */
    @Override
    public void onPlaybackStarted()
    {
        progressBar.setVisibility(View.GONE);

        if (playerFragment != null && playerFragment.isPipEnabled()) {
            statisticsManager.setActive(true);
            casting = true;
            if (mediaRouteButton != null)
                mediaRouteButton.setVisibility(View.GONE);

            if (adStatisticsManager != null)
                adStatisticsManager.handlePlaybackAction(0);

        } else {
            if (statisticsManager != null)
                statisticsManager.handlePlaybackAction(0);
        }
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Another item was picked in a secondary player. It plays through playMediaById with the
     * current collection and type, the player is told a secondary player is active, and the
     * lifecycle service, or failing that the playback service, is stopped.
     */
    @Override
    public void accept(String itemId)
    {
        resumeNeedsRefresh = true;
        playMediaById(itemId, currentMedia.collection, currentMedia.type, instance, user);

        if (playerFragment != null)
            playerFragment.onSecondaryPlayerChanged(resumeNeedsRefresh);
        stopLifecycleService();
    }

    @Override
    public void onWebError(String error) {

    }

    /**
     * Hands a URL back to the caller under the url extra with result code 3100, then closes.
     * Offline sessions ignore it.
     */
    @Override
    public void onWebUrl(String url)
    {
        if (!offline) {
            Intent data = new Intent();

            data.putExtra("url", url);
            setResult(3100, data);
            finishActivity();
        }
    }

    /**
     * Forces backEnabled so that a back request from a fragment is honoured even while loading,
     * then goes through the normal back path.
     */
    @Override
    public void onBackRequested()
    {
        backEnabled = true;
        this.onBackPressed();
    }

    /**
     * Reports result code 3200 to the caller and closes.
     */
    @Override
    public void onCookiesCleanup()
    {
        setResult(3200);
        finishActivity();
    }

    @Override
    public boolean isSeekRestricted()
    {
        // Seeking ahead is restricted while the current playlist item still blocks the next one.
        return playlist != null && currentMedia != null && playlist.isNextMediaBlocked(currentMedia.id, currentMedia.collection);
    }

    @Override
    public void onFragmentAdded(Fragment fragment)
    {

    }

    /**
     * After a correct PIN the check is turned off and the media is configured again, so the
     * refetched media plays without the dialog.
     */
    @Override
    public void onParentalControlUnblocked()
    {
        Log.d("PARENTALCONTROLUNBLOCK", "onParentalControlUnblocked: YES");
        needsParentalCheck = false;
        configureMedia();
    }

    /**
     * The layout is disabled while refreshing, so a second pull cannot start during a load, and it
     * is enabled again when the load ends. Layouts without a swipe layout skip this.
     */
    private void updateSwipeRefresh(boolean refreshing)
    {
        if (swipeLayout != null) {
            swipeLayout.setEnabled(!refreshing);
            swipeLayout.setRefreshing(refreshing);
        }
    }

    /**
     * resumeNeedsRefresh is set before the download opens, so onResume resets the player when the
     * user comes back.
     */
    @Override
    public void onDownloadClicked(@NonNull DownloadInfo downloadInfo)
    {
        resumeNeedsRefresh = true;
        openDownload(downloadInfo, instance, user);

        // Same handover as accept: the player is told a secondary player took over, and the
        // playback service stops. A countdown or locked media has no player to tell.
        if (playerFragment != null)
            playerFragment.onSecondaryPlayerChanged(resumeNeedsRefresh);
        stopLifecycleService();
    }

    @Override
    public void onDownloadLongClicked(@NonNull DownloadInfo downloadInfo) {

    }

    /**
     * A seek is reported to statistics as action 1 followed by action 2, in that order.
     */
    @Override
    public void onSeeked()
    {
        statisticsManager.handlePlaybackAction(1);
        statisticsManager.handlePlaybackAction(2);
    }

    /**
     * Unlocks the next playlist item once enough of the current one has been watched. It fires
     * when the playlist forces order, the percent passes the playlist's view_percent, no request
     * is pending and the next item is still blocked. For example, with view_percent 80 the first
     * report of 81 sends statistics and asks for the unblocked list. If the response frees the
     * next item, the playlist views get the new percent and the player retries playback.
     */
    @Override
    public void onProgress(long position, int percent)
    {
        if (playlist != null && playlist.playlistInfo.force_list && percent > playlist.playlistInfo.view_percent && !statisticsSent && playlist.isNextMediaBlocked(currentMedia.id, currentMedia.collection)) {
            statisticsSent = true;
            Log.d("viewsStatistic", "");
            Log.d("viewsStatistic", " ******** will send current statistics ********");

            statisticsManager.handlePlaybackAction(5);
            Log.d("viewsStatistic", "requestPlaylistMedia - ID: " + currentMedia.id);

            HttpRequester.requestPlaylistMedia(new Callback()
            {
                @Override
                public void onFailure(Call call, Throwable t)
                {
                    // A failed request clears the guard, so the next progress report tries again.
                    statisticsSent = false;
                }

                @Override
                public void onResponse(Call call, Response response) {
                    if (response.isSuccessful() && response.body() instanceof Playlist) {
                        Playlist newPlaylist = (Playlist) response.body();

                        if (playlist != null) {
                            playlist.unblocked_media = newPlaylist.unblocked_media;
                            playlist.markBlockedMedias();
                            if (!playlist.isNextMediaBlocked(currentMedia.id, currentMedia.collection)) {
                                PlaylistFragment playlistFragment = (PlaylistFragment) playlistFragments.get(playlist.playlistInfo.id);

                                if (playlistFragment != null) {
                                    playlistFragment.setPlaylist(playlist);
                                    playlistFragment.setWatchPercent(percent);
                                }

                                MediaNavigationFragment playlistMediasNavigationFragment = (MediaNavigationFragment) findFragmentByTag("playlistmediasnavigation");

                                if (playlistMediasNavigationFragment != null) {
                                    playlistMediasNavigationFragment.setPlaylist(playlist);
                                    playlistMediasNavigationFragment.setViewPercent(percent);
                                }

                                if (playerFragment != null) {
                                    playerFragment.onPlaybackRetry();
                                }
                            }
                            // Cleared only when a playlist body arrives; an unsuccessful response
                            // leaves the guard set for this item.
                            statisticsSent = false;
                        }
                    }
                }
            }, playlist.playlistInfo.id, currentMedia.collection, currentMedia.id);
        }
    }

    /**
     * Logs out with the signout reason and keeps saved data.
     */
    @Override
    public void onSignOutRequested()
    {
        logout(user, false, "signout");
    }

    @Override
    public void setMuted(boolean mute) {

    }

    /**
     * Non-quiz media with statistics wait for the flush. Otherwise finish is requested at once and
     * the fragments are removed afterwards, which works because finish takes effect later.
     */
    private void handleBackPress()
    {
        if (statisticsManager != null && currentMedia != null && !currentMedia.type.equals("quiz")) {
            // Pending statistics are flushed before leaving. closeAfterFlush finishes the activity
            // once the tracker has reported.
            statisticsManager.pauseTracking(flushed -> closeAfterFlush(flushed));
        } else {
            finishActivity();
            clearFragments();
            removeMediaFragments();
            removeFragments();
        }
    }

    /**
     * Callback for pauseTracking in onItemSelected. It starts the chosen media once tracking has
     * paused.
     */
    private void playAfterFlush(GeneralMediaInfo media, boolean flushed)
    {
        playMedia(media);
    }

    /**
     * Decides how currentMedia is presented once its details are known. The parental lock comes
     * first, then the TVOD purchase lock, then the media type: HLS for video and audio, a web page
     * for archives and pages, a stream or a web page for embeds, and for events a countdown, web
     * page or HLS stream, often with chat. Unknown types close the activity.
     */
    private void playCurrentMedia()
    {
        if (currentMedia == null)
            return;

        EitvApplication.logMessage(getClass().getSimpleName(), "playCurrentMedia - " + currentMedia.type + " - " + currentMedia.id);

        // The PIN dialog names the channel when one is set, otherwise the media, and
        // currentGeneralMedia is cleared.
        if (isParentalLocked() && needsParentalCheck) {
            if (currentChannel != null)
                showParentalControl(currentChannel.channelInfo.name);
            else if (currentMedia != null)
                showParentalControl(currentMedia.name);

            currentGeneralMedia = null;
        } else if (this.currentMedia.tvod_enabled && !this.currentMedia.tvod_user) {
            // TVOD media the user has not bought shows the purchase lock instead of playing.
            showTvodLock();
        } else {
            switch (currentMedia.type) {
                case "embed":
                    // An embed plays natively when its media type or URL mentions m3u8, or when it
                    // is audio only; anything else is shown as a web page. Embeds matched by
                    // isPandaVideo play as not live.
                    if ((currentMedia.media_type != null && currentMedia.media_type.equals("m3u8")) || currentMedia.url.contains("m3u8") || currentMedia.audio_only) {
                        if (isPandaVideo(currentMedia))
                            isLive = false;
                        else
                            isLive = true;
                        String source = currentMedia.url;

                        // Direct URL mode is switched on here only for audio-only m3u8 embeds.
                        if (currentMedia.audio_only && "m3u8".equals(currentMedia.media_type))
                            hasEmbedStream = true;

                        playUrl(source, currentMedia.thumb_url, currentMedia.formats);
                    } else {
                        showWebPage(HttpRequester.getDefaultWebViewPlayUrl(currentMedia.collection, currentMedia.id));
                    }
                    break;
                case "video":
                    playUrl(HttpRequester.getDefaultHlsPlayUrl(currentMedia.collection, currentMedia.id), currentMedia.thumb_url, currentMedia.formats);
                    break;
                case "audio":
                    playUrl(HttpRequester.getDefaultHlsPlayUrl(currentMedia.collection, currentMedia.id), currentMedia.thumb_url, currentMedia.formats);
                    break;
                case "archive":
                    // Archives inside a playlist use the playlist-scoped web URL, so the playlist
                    // id is part of the request.
                    String webViewPlayUrl = playlist != null ? HttpRequester.getDefaultWebViewPlaylistArchivePlayUrl(playlist.playlistInfo.id, currentMedia.collection, currentMedia.id) : HttpRequester.getDefaultWebViewArchivePlayUrl(currentMedia.collection, currentMedia.id);
                    showWebPage(webViewPlayUrl);
                    break;
                case "event":
                    try {
                        // Ended events show the ended countdown and, when chat is allowed and the
                        // layout has a chat panel, the chat with its toggle buttons.
                        if (currentMedia.terminated) {
                            showLiveCountdown(true, null);

                            if (currentMedia.chat_perm && chatContainer != null) {
                                showChat(currentMedia);
                                chatContainer.setVisibility(View.VISIBLE);
                                infoButton.setVisibility(View.VISIBLE);
                                chatButton.setVisibility(View.VISIBLE);
                            }
                        } else if (currentMedia.published) {
                            // Published realtime events are shown as a web page and need the
                            // audio-settings, microphone and camera permissions, which are
                            // requested here if missing. The page is shown without waiting for the
                            // answer.
                            if (currentMedia.realtime) {
                                if (!hasPermissions(this, requiredPermissions)) {
                                    ActivityCompat.requestPermissions(this, requiredPermissions, permissionRequestCode);
                                }

                                showWebPage(HttpRequester.getDefaultWebViewPlayUrl(currentMedia.collection, currentMedia.id));

                                if (currentMedia.chat_perm && chatContainer != null) {
                                    showChat(currentMedia);
                                    chatContainer.setVisibility(View.VISIBLE);
                                    infoButton.setVisibility(View.VISIBLE);
                                    chatButton.setVisibility(View.VISIBLE);
                                }
                            }
                            // Streaming events play over HLS as live, except realtime ones, which
                            // use the web page.
                            if (currentMedia.streaming) {
                                if (!currentMedia.realtime) {
                                    isLive = true;
                                    playUrl(HttpRequester.getDefaultHlsPlayUrl(currentMedia.collection, currentMedia.id), currentMedia.thumb_url, currentMedia.formats);
                                } else {
                                    if (!hasPermissions(this, requiredPermissions)) {
                                        ActivityCompat.requestPermissions(this, requiredPermissions, permissionRequestCode);
                                    }

                                    showWebPage(HttpRequester.getDefaultWebViewPlayUrl(currentMedia.collection, currentMedia.id));
                                }

                                if (currentMedia.chat_perm && chatContainer != null) {
                                    showChat(currentMedia);
                                    chatContainer.setVisibility(View.VISIBLE);
                                    infoButton.setVisibility(View.VISIBLE);
                                    chatButton.setVisibility(View.VISIBLE);
                                }
                            }
                            // Published events that are neither streaming nor realtime play over
                            // HLS only when permanent; otherwise a countdown without a date is
                            // shown.
                            if (!currentMedia.streaming) {
                                if (!currentMedia.realtime) {
                                    if (currentMedia.permanent) {
                                        isLive = true;
                                        playUrl(HttpRequester.getDefaultHlsPlayUrl(currentMedia.collection, currentMedia.id), currentMedia.thumb_url, currentMedia.formats);
                                    } else
                                        showLiveCountdown(false, null);

                                    if (currentMedia.chat_perm && chatContainer != null) {
                                        showChat(currentMedia);
                                        chatContainer.setVisibility(View.VISIBLE);
                                        infoButton.setVisibility(View.VISIBLE);
                                        chatButton.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        } else {
                            // Unpublished permanent events show the dateless countdown and the
                            // chat whenever a chat panel exists, regardless of chat_perm.
                            if (currentMedia.permanent) {
                                showLiveCountdown(false, null);

                                if (chatContainer != null) {
                                    showChat(currentMedia);
                                    chatContainer.setVisibility(View.VISIBLE);
                                    infoButton.setVisibility(View.VISIBLE);
                                    chatButton.setVisibility(View.VISIBLE);
                                }
                            } else {
                                // The server time is parsed with literal 'T' and 'Z', in UTC. A
                                // future start shows a countdown to that date, and a past start
                                // shows the countdown without a date.
                                SimpleDateFormat startFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
                                startFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                                Date startDate = startFormat.parse(currentMedia.start);

                                if (startDate.getTime() > System.currentTimeMillis()) {
                                    showLiveCountdown(false, startDate);
                                } else {
                                    showLiveCountdown(false, null);
                                }
                            }
                        }
                    } catch (ParseException pe) {
                        // An unparseable start time closes the activity.
                        pe.printStackTrace();
                        finishActivity();
                    }
                    break;

                case "page":
                    String url = HttpRequester.getDefaultWebViewPlayUrl(currentMedia.collection, currentMedia.id);
                    showWebPage(url);
                    break;

                default:
                    finishActivity();
                    break;
            }
        }
    }

    /**
     * Connects the route button to the cast framework when the instance enables it, and registers
     * this activity for cast state changes. A preroll advertisement hides the button unless a
     * session is already connected. Any failure, such as the cast context being unavailable, is
     * printed and leaves the button as it was.
     */
    private void setupChromecast()
    {
        try {
            mediaRouteButton = findViewById(R.id.media_route_button);

            if (EitvApplication.currentInstanceInfo.chromecast_enabled) {
                CastContext castContext = CastContext.getSharedInstance(EitvApplication.getInstance());

                if (mediaRouteButton != null && castContext != null) {
                    CastButtonFactory.setUpMediaRouteButton(EitvApplication.getInstance(), mediaRouteButton);
                    castContext.addCastStateListener(this);

                    if (currentMedia != null && currentMedia.advertisement != null && currentMedia.advertisement.ad_display.equals("preroll") && !SessionManager.getInstance().isConnected()) {
                        mediaRouteButton.setVisibility(View.GONE);
                    } else {
                        mediaRouteButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs after an external activity reported completion. It refreshes which playlist items are
     * unblocked and, if the next item is now free, marks the current one as fully watched (100) in
     * the list and navigation views. The spinner and back are restored on every outcome. playlist
     * and currentMedia must be non-null.
     */
    private void checkPlaylistBlocked()
    {
        HttpRequester.requestPlaylistMedia(new Callback()
        {
            @Override
            public void onFailure(Call call, Throwable t)
            {
                updateSwipeRefresh(false);
                backEnabled = true;
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful() && response.body() instanceof Playlist) {
                    Playlist newPlaylist = (Playlist) response.body();

                    // Only unblocked_media is copied; the rest of the local playlist stays as it
                    // was loaded.
                    playlist.unblocked_media = newPlaylist.unblocked_media;
                    Log.d("markBlockedMedias", String.valueOf(playlist.unblocked_media));
                    playlist.markBlockedMedias();

                    if (!playlist.isNextMediaBlocked(currentMedia.id, currentMedia.collection)) {
                        PlaylistFragment playlistFragment = (PlaylistFragment) playlistFragments.get(playlist.playlistInfo.id);

                        if (playlistFragment != null) {
                            playlistFragment.setPlaylist(playlist);
                            playlistFragment.setWatchPercent(100);
                        }

                        MediaNavigationFragment playlistMediasNavigationFragment = (MediaNavigationFragment) findFragmentByTag("playlistmediasnavigation");

                        if (playlistMediasNavigationFragment != null) {
                            playlistMediasNavigationFragment.setPlaylist(playlist);
                            playlistMediasNavigationFragment.setViewPercent(100);
                        }
                    }
                }

                updateSwipeRefresh(false);
                backEnabled = true;
            }
        }, playlist.playlistInfo.id, currentMedia.collection, currentMedia.id);
    }

    /**
     * Passes the current media or channel to the cast session manager together with the player and
     * the live flag; media takes precedence. For channels, the program and the embed-stream check
     * are passed as well.
     */
    private void bindCastManager(@NonNull PlaybackController playerFragment)
    {
        if (currentMedia != null && castManager != null) {
            castManager.setMedia(currentMedia);
            castManager.setPlayer(playerFragment);
            castManager.setLive(isLive);
        } else if (currentChannel != null && castManager != null) {
            castManager.setChannel(currentChannel.channelInfo);
            castManager.setProgram(currentProgram);
            castManager.setEmbedStream(isEmbedStream(currentChannel.channelInfo));
            castManager.setPlayer(playerFragment);
            castManager.setLive(isLive);
        }
    }

    /**
     * Switches to another media. Pending requests are cancelled first, so late responses for the
     * old item end in onFailure as cancellations, and then configuration starts. If a cast session
     * is ready, the channel when one is set, or else the new media, is cast as well.
     */
    private void playMedia(GeneralMediaInfo mediaInfo)
    {
        serviceRunning = true;
        HttpRequester.cancelAllRequests();
        currentMedia = mediaInfo;
        configureMedia();

        if (castManager.isSessionReady()) {
            if (currentChannel != null)
                castManager.setChannel(currentChannel.channelInfo);
            else
                castManager.setMedia(currentMedia);

            castManager.startSession();
        }
    }

    /**
     * Wraps the URL, thumbnail and quality list in a SourceMedia and picks the player: the
     * Bitmovin fragment when the instance's video_player is bitmovin and playback is online,
     * otherwise the HLS fragment. Offline files therefore always use the HLS fragment. instance
     * must be non-null.
     */
    private void playUrl(@NonNull String videoUrl, @Nullable String thumbUrl, @Nullable List<String> formats)
    {
        SourceMedia source = new SourceMedia();
        source.url = videoUrl;
        source.thumb_url = thumbUrl;
        source.formats = formats;

        if ("bitmovin".equals(instance.instanceInfo.video_player) && !offline) {
            playBitmovin(source);
        } else {
            playSource(source);
        }
    }

    /**
     * Checks whether the channel's stream can be played directly from its media URL.
     */
    private boolean isEmbedStream(@NonNull ChannelInfo info)
    {
        // For example, type embed with media type m3u8 and a non-empty URL qualifies, while type
        // embed with media type mp4 does not. Type event only needs a non-empty URL.
        boolean isPlainEmbed = info.live_stream_type != null
                && info.live_stream_type.equals("embed")
                && info.live_stream_media_type != null
                && info.live_stream_media_type.equals("m3u8")
                && info.live_stream_media_url != null
                && !info.live_stream_media_url.isEmpty();

        boolean isEventEmbed = info.live_stream_type != null
                && info.live_stream_type.equals("event")
                && info.live_stream_media_url != null
                && !info.live_stream_media_url.isEmpty();

        return isPlainEmbed || isEventEmbed;
    }

    /**
     * A program is live when now lies strictly between its start and its end, both parsed as UTC.
     * For example, start 10:00Z and end 11:00Z is live at 10:30Z but not at exactly 10:00Z. Parse
     * errors count as not live, which leads to the catch-up stream.
     */
    private boolean isProgramLive(Program program)
    {
        try {
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date startDate = dateFormat.parse(program.info.start);
            Date endDate = dateFormat.parse(program.info.end);
            Calendar now = Calendar.getInstance();

            return startDate.before(now.getTime()) && endDate.after(now.getTime());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Start configuring the media for playback. The method delegates playback to player.
     */
    private void configureMedia()
    {

        if (currentMedia != null) {
            EitvApplication.logMessage(getClass().getSimpleName(), "configureMedia: " + currentMedia.type + " - " + currentMedia.id);
        } else if (currentChannel != null) {
            EitvApplication.logMessage(getClass().getSimpleName(), "configureMedia: " + currentChannel.channelInfo.type + " - " + currentChannel.channelInfo.id);
        }
        // Each configuration starts by hiding errors, removing the current player and disabling
        // back until a player or page is shown.
        errorText.setVisibility(View.GONE);
        removeMediaFragments();
        backEnabled = false;

        if (currentMedia != null) {
            infoContainer.setVisibility(View.VISIBLE);
        }

        progressBar.setVisibility(View.VISIBLE);
        // With a playlist loaded, currentMedia must be non-null. Playlist items reload the whole
        // playlist, and video or audio items fetch playlist-scoped media, whose Playlist response
        // is handled in onResponse.
        if (playlist != null) {
            if (currentMedia.type.equals("playlist")) {
                HttpRequester.requestPlaylist(this, currentMedia.id, 1, 0);
                return;
            } else if (currentMedia.type.equals("video") || currentMedia.type.equals("audio")) {
                HttpRequester.requestPlaylistMedia(this, playlist.playlistInfo.id, currentMedia.collection, currentMedia.id);
                return;
            }
        }

        if (currentMedia != null) {
            // Archives, and quizzes below, skip the parental PIN check.
            if (currentMedia.type.equals("archive"))
                needsParentalCheck = false;


            if (currentMedia.type.equals("playlist"))
                HttpRequester.requestPlaylist(this, currentMedia.id, 1, 0);
            else {
                // The thumbnail is shown as the container background while the details load.
                loadBackground(this.currentMedia.thumb_url);

                if (currentMedia.type.equals("quiz")) {
                    needsParentalCheck = false;
                    HttpRequester.requestQuiz(this, currentMedia.id);
                } else {
                    boolean tvod_enabled = EitvApplication.currentInstanceInfo.tvod_enabled;
                    boolean donation_enabled = EitvApplication.currentInstanceInfo.donation_enabled;

                    HttpRequester.requestMedia(this, currentMedia.collection, currentMedia.id, 1, tvod_enabled, donation_enabled);
                }
            }
        } else if (currentChannel != null) {
            // Multi-EPG mode needs the guide first: a guide cached in the application is used if
            // present, otherwise it is requested. showGuide sets guide before calling
            // configureMedia again, so this branch is not taken a second time.
            if (multiEpgEnabled && guide == null) {
                Guide guideData = EitvApplication.getInstance().getGuide();
                if (guideData != null)
                    showGuide(guideData);

                else
                    HttpRequester.requestGuideSimple(this);

            } else if (currentProgram != null && !isComponent && !programSwitched) {
                // A program passed in the intent is selected here, except in component mode or
                // after a channel switch.
                onProgramSelected(currentProgram);
                programSwitched = false;
            } else if (currentChannel.channelInfo.live_linear) {
                isLive = true;
                loadBackground(currentChannel.channelInfo.thumb_url);
                showChannelInfo();
                HttpRequester.requestChannelGuide(this, currentChannel.channelInfo.id, "");
            } else
                finishActivity();

        } else {
            if (multiEpgEnabled && guide == null) {
                Guide guideData = EitvApplication.getInstance().getGuide();
                if (guideData != null)
                    showGuide(guideData);

                else
                    HttpRequester.requestGuideSimple(this);
            } else if (channelId != null && !channelId.isEmpty()) {
                // With only a channel id, the channel is fetched and configuration runs again with
                // it. A failure or an unsuccessful response closes the activity.
                HttpRequester.requestChannel(new Callback()
                {
                    @Override
                    public void onFailure(Call call, Throwable t)
                    {
                        finishActivity();
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        if (response.isSuccessful() && response.body() instanceof Channel) {
                            currentChannel = (Channel) response.body();
                            configureMedia();
                        } else
                            finishActivity();
                    }
                }, channelId, 1, 1, false);
            } else
                finishActivity();
        }
    }

    /**
     * Builds the HLS fragment from the source and the current media, channel and EPG state.
     * Panaccess channels get DRM, with the service id taken from a decrypted token. With a
     * force_list playlist, the block state and watch progress are refreshed first and
     * configurePlayer runs after the request either way. Exceptions are printed and leave no
     * player.
     */
    private void playSource(@NonNull SourceMedia source)
    {
        try {
            mediaContainer.setBackground(null);

            HlsPlayerFragment playerFragment = new HlsPlayerFragment();

            playerFragment.setStreamUrl(source.url);
            playerFragment.setArtworkPath(source.thumb_url);
            playerFragment.setLive(isLive);
            playerFragment.setDirectUrl(hasEmbedStream);
            playerFragment.setInstance(instance);
            playerFragment.setUser(user);
            playerFragment.setQualities(source.formats);
            playerFragment.setOffline(offline);

            if (currentMedia != null) {
                playerFragment.setLanguageCount(currentMedia.num_audios);
                playerFragment.setAdvertisement(currentMedia.advertisement);
            }

            playerFragment.setServiceBinder(this);

            if (multiEpgEnabled) {
                playerFragment.setEpgGuide(guide);
                playerFragment.setEpgIndex(channelIndex);
                playerFragment.onOrientationChanged(orientation, systemUiVisibility);
            }

            if (EitvApplication.currentInstanceInfo.player_progress)
                playerFragment.setResumeFromSaved(true);

            if (currentMedia != null)
                playerFragment.setSpherical(currentMedia.vr360);

            // The token is decrypted and parsed as JSON. A serviceId that is not an integer throws
            // NumberFormatException, which the outer catch handles, so no player is shown.
            if (currentChannel != null
                    && currentChannel.channelInfo.live_stream_panaccess != null
                    && !currentChannel.channelInfo.live_stream_panaccess.isEmpty()) {
                String decryptedToken = PanaccessCrypto.decrypt(currentChannel.channelInfo.live_stream_panaccess);
                PanaccessChannel panaccess = new Gson().fromJson(decryptedToken, PanaccessChannel.class);
                playerFragment.setDrm(true);
                playerFragment.setStreamId(Integer.parseInt(panaccess.serviceId));
            }

            needsParentalCheck = true;

            additionalControlsLayout.setVisibility(View.GONE);

            // The time bar is shown only once enough has been watched. For example, a playlist
            // requiring 80 percent with 50 percent viewed hides it, and 80 or more shows it. After
            // a failure the player is configured without changing the time bar.
            if (playlist != null && playlist.playlistInfo.force_list) {
                HttpRequester.requestPlaylistMedia(new Callback()
                {
                    @Override
                    public void onFailure(Call call, Throwable t)
                    {
                        configurePlayer(playerFragment);
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        if (response.body() instanceof Playlist) {
                            Playlist playlistMedias = (Playlist) response.body();

                            if (playlist != null) {
                                playlist.unblocked_media = playlistMedias.unblocked_media;
                                playlist.view_percent = playlistMedias.view_percent;
                                playlist.markBlockedMedias();
                                playerFragment.setShowTimeBar(playlist.view_percent >= playlist.playlistInfo.view_percent);
                            }
                        }
                        configurePlayer(playerFragment);
                    }
                }, playlist.playlistInfo.id, currentMedia.collection, currentMedia.id);
            } else {
                // Outside a playlist the time bar is hidden for live streams. A playlist without
                // forced order leaves the fragment's default.
                if (playlist == null)
                    playerFragment.setShowTimeBar(!isLive);

                configurePlayer(playerFragment);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first EPG fragment is added to its container. Later calls build a new fragment and
     * replace the container's content, so a single EPG is shown.
     */
    private void showEpg(ChannelGuide channelGuideData)
    {
        if (epgFragment == null && currentChannel != null) {
            epgFragment = new EpgFragment();
            epgFragment.setInstance(instance);
            epgFragment.setChannelInfo(currentChannel.channelInfo);
            epgFragment.setEpgListener(this);
            epgFragment.setGuide(channelGuideData);

            addFragment(R.id.eitv_player_epg_container, epgFragment, "epgFragment");
        } else {
            epgFragment = new EpgFragment();
            epgFragment.setInstance(instance);
            epgFragment.setChannelInfo(currentChannel.channelInfo);
            epgFragment.setEpgListener(this);
            epgFragment.setGuide(channelGuideData);
            showFragment(R.id.eitv_player_epg_container, epgFragment, "epgFragment");
        }
    }

    /**
     * Pauses are forwarded to the main tracker only; the ad tracker is not told.
     */
    @Override
    public void onPlaybackPaused()
    {
        if (statisticsManager != null)
            statisticsManager.handlePlaybackAction(1);
    }

    /**
     * Hiding the route button and stopping the cast session run on the UI thread. The notice is
     * then shown in the media container in place of the player, and showFragment skips its cast
     * setup for this fragment type.
     */
    @Override
    public void onTooManyUsers()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (mediaRouteButton != null) {
                    mediaRouteButton.setVisibility(View.GONE);
                    if (castManager != null)
                        castManager.stopSession();
                }
            }
        });
        TooMuchUsersFragment fragment = new TooMuchUsersFragment();
        fragment.setInstance(instance);
        fragment.setListener(this);
        showFragment(mediaContainer.getId(), fragment, fragment.getTitle());
    }

    /**
     * Unbinding a connection that is not bound throws IllegalArgumentException, which is printed
     * and ignored. The service is also stopped only after the user switched content, since only
     * those paths set serviceRunning.
     */
    @Override
    public void unbindPlaybackService(@NonNull ServiceConnection connection)
    {
        try {
            unbindService(connection);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        if (serviceRunning) {
            stopPlaybackService();
            serviceRunning = false;
        }
    }

    /**
     * Nulling the intent makes a repeated call do nothing.
     */
    @Override
    public void stopPlaybackService()
    {

        if (playbackIntent != null) {
            stopService(playbackIntent);
            playbackIntent = null;
        }
    }

    /**
     * Binds and starts PlaybackService. The intent is kept so stopPlaybackService can stop the same
     * service later.
     */
    @Override
    public void bindPlaybackService(@NonNull ServiceConnection connection)
    {
        Log.d("PlaybackService", "activity -> startPlaybackService");
        playbackIntent = new Intent(this, PlaybackService.class);
        bindService(playbackIntent, connection, BIND_AUTO_CREATE);
        startService(playbackIntent);
    }

    /**
     * Stops the lifecycle service if one was started; otherwise it stops the playback service
     * instead. accept, onDownloadClicked, onDestroy and startLifecycleService call it.
     */
    public void stopLifecycleService()
    {
        if (appLifecycleIntent != null) {
            stopService(appLifecycleIntent);
            appLifecycleIntent = null;
        } else
            stopPlaybackService();
    }

    @Override
    public void setLoading(boolean loading) {

    }

    /**
     * Shows the error text and hides the spinner. The message itself is only logged.
     */
    @Override
    public void showError(String error)
    {
        Log.d("EitvPLayerActivity", "onPlaybackError: " + error);
        errorText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Removes every fragment except the player, the playlist list, the playlist navigation and
     * both EPG fragments, so a refresh redraws the panels without interrupting playback.
     */
    private void removeFragments()
    {
        final FragmentManager fm = this.getSupportFragmentManager();
        final FragmentTransaction transaction = fm.beginTransaction();
        List<Fragment> fragments = fm.getFragments();
        if (fragments != null && fragments.size() > 0) {
            for (Fragment fragment : fm.getFragments()) {
                if (!(fragment instanceof PlaybackController) && !(fragment instanceof PlaylistFragment) && !(fragment instanceof MediaNavigationFragment) && !(fragment instanceof EpgFragment) && !(fragment instanceof MultiEpgFragment)) {
                    transaction.remove(fragment);
                }
            }
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Removes only the first player fragment found, clears playerFragment so that callbacks no
     * longer reach it, and hides the purchase lock. tvodLock must already be looked up.
     */
    private void removeMediaFragments()
    {
        final FragmentManager fm = this.getSupportFragmentManager();
        final FragmentTransaction transaction = fm.beginTransaction();
        List<Fragment> fragments = fm.getFragments();
        if (fragments != null && fragments.size() > 0) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof PlaybackController) {
                    transaction.remove(fragment);
                    playerFragment = null;
                    break;
                }
            }
            transaction.commitAllowingStateLoss();
        }

        tvodLock.setVisibility(View.GONE);
    }

    /**
     * Replaces whatever is in the container; commit errors, such as a commit after state is saved,
     * are printed. The orientation request is reset so the device may rotate freely, unless a
     * landscape channel switch happened. Afterwards the cast button is set up when the online
     * media or the channel allows cast, and hidden otherwise. The too-many-users notice leaves the
     * button untouched.
     */
    private void showFragment(int id, Fragment fragment, String tag)
    {
        try {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(id, fragment, tag)
                    .commit();
        } catch (Exception e) {

            e.printStackTrace();
        }

        if (!landscapeSwitch) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        if (!(fragment instanceof TooMuchUsersFragment)) {
            if (currentMedia != null && currentMedia.canEnableChromecast() && !offline) {
                setupChromecast();
                return;
            }
            if (currentChannel != null && currentChannel.channelInfo.canEnableChromecast()) {
                setupChromecast();
                return;
            }
            mediaRouteButton = findViewById(R.id.media_route_button);

            if (mediaRouteButton != null)
                mediaRouteButton.setVisibility(View.GONE);
        }
    }

    /**
     * Despite the name, this adds the fragment with its class name as tag, so earlier fragments in
     * the same container stay until removeFragments or clearFragments runs.
     */
    private void replaceFragment(int id, Fragment fragment)
    {
        try {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(id, fragment, fragment.getClass().getName())
                    .commit();

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!landscapeSwitch) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * Adds without removing earlier fragments in the container, and without touching the
     * orientation or the cast button.
     */
    private void addFragment(int id, Fragment fragment, String tag)
    {
        try {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(id, fragment, tag)
                    .commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Stores the guide and, unless it is empty or the activity is in component mode, shows the
     * multi-channel EPG. In guide mode with no channel yet, the index goes back to 0 and the first
     * channel is fetched; a failure there does nothing. Otherwise configuration continues with the
     * guide now set.
     */
    private void showGuide(Guide guideData)
    {
        guide = guideData;
        if (!guideData.list.isEmpty() && !isComponent) {
            MultiEpgFragment multiEpgFragment = new MultiEpgFragment();
            multiEpgFragment.setInstance(instance);
            multiEpgFragment.setUser(user);
            multiEpgFragment.setGuide(guideData);
            multiEpgFragment.setEpgListener(this);
            replaceFragment(R.id.eitv_player_multi_epg_container, multiEpgFragment);
            updateSwipeRefresh(false);
        }
        if (multiEpgEnabled && isGuide && currentChannel == null) {
            channelIndex = 0;
            ChannelInfo info = guideData.list.get(0);
            HttpRequester.requestChannel(new Callback()
            {
                @Override
                public void onFailure(Call call, Throwable t)
                {
                }

                @Override
                public void onResponse(Call call, Response response) {
                    if (response.body() instanceof Channel) {
                        currentChannel = (Channel) response.body();
                        showChannelInfo();
                        configureMedia();
                    }
                }
            }, info.id, 1, 1, false);
        } else {
            configureMedia();
        }
    }

    /**
     * Adds the program's info panel, tagged programInfoFragment, to the info container.
     */
    private void showProgramInfo(@NonNull Program currentProgram)
    {
        MediaInfoFragment playlistInfoFragment = new MediaInfoFragment();
        playlistInfoFragment.setInstance(instance);
        playlistInfoFragment.setUser(user);
        playlistInfoFragment.setProgram(currentProgram);
        playlistInfoFragment.setHtmlListener(this);
        addFragment(R.id.eitv_player_media_info_container, playlistInfoFragment, "programInfoFragment");
    }

    /**
     * Finishes the HLS fragment: content id, title and type for media, or key and title for a
     * channel, then resume position, callbacks, statistics, cast binding and ad tracking. It is
     * shown with its player name as tag. The event id passed to the callbacks is the media id for
     * events, empty for other typed media and null otherwise.
     */
    private void configurePlayer(@NonNull HlsPlayerFragment playerFragment)
    {
        String eventId;

        if (currentMedia != null) {
            if (currentMedia.type != null) {
                eventId = currentMedia.type.equals("event") ? currentMedia.id : "";
                playerFragment.setContentId(currentMedia.id);
                playerFragment.setTitle(currentMedia.name);
                playerFragment.setContentType(currentMedia.collection);

                // Resuming from saved progress is turned on whenever a duration exists and the
                // instance tracks progress. The explicit position is set only when it lies before
                // the end, for example 590 of 600 seconds.
                if (currentMedia.duration_in_seconds != null && EitvApplication.currentInstanceInfo.player_progress) {
                    playerFragment.setResumeFromSaved(true);
                    if (currentMedia.last_view_time < CurrencyFormatter.durationSeconds(currentMedia.duration_in_seconds))
                        playerFragment.setResumePosition(currentMedia.last_view_time);
                }

                playerFragment.setLoadArtwork(currentMedia.type.equals("audio") || currentMedia.audio_only);
            } else {
                eventId = null;
            }
        } else {
            if (currentChannel != null) {
                playerFragment.setContentKey(currentChannel.channelInfo.id);
                playerFragment.setTitle(currentChannel.channelInfo.name);
                playerFragment.setLoadArtwork(currentChannel.channelInfo.audio_only);
            }
            eventId = null;
        }

        playerFragment.setPlaybackCallbacks(this, eventId, user);
        playerFragment.setEpgNavigationListener(this);

        if (!offline) {
            if (statisticsManager != null) {
                bindStatistics(playerFragment);

                bindCastManager(playerFragment);

                statisticsManager.handlePlaybackAction(4);
            }

            if (currentMedia != null && currentMedia.advertisement != null) {
                if (currentMedia.advertisement.ad_inventory_type.equals("internal")) {
                    if (adStatisticsManager == null) {
                        adStatisticsManager = new StatisticsManager();
                    }

                    bindAdStatistics(playerFragment);

                    adStatisticsManager.handlePlaybackAction(4);
                } else {
                    if (adStatisticsManager != null) {
                        adStatisticsManager.reset();
                        adStatisticsManager = null;
                    }
                    if (statisticsManager != null)
                        statisticsManager.setInterrupted(true);
                }
            } else if (adStatisticsManager != null) {
                adStatisticsManager.reset();
                adStatisticsManager = null;
            }
        }

        showFragment(mediaContainer.getId(), playerFragment, playerFragment.getPlayerName());
        backEnabled = true;
        infoContainer.setVisibility(View.VISIBLE);

    }

    /**
     * Also the place where playerFragment is assigned, so a player or web fragment becomes
     * reachable from the activity's callbacks only after this runs. The manager is reset and given
     * the current media, program, playlist and channel. A failing setChannel is logged, and the
     * rest of the binding stands.
     */
    private void bindStatistics(@NonNull PlaybackController playerFragment)
    {
        this.playerFragment = playerFragment;
        if (statisticsManager != null) {
            statisticsManager.reset();
            statisticsManager.setPlayer(playerFragment);
            statisticsManager.setMedia(currentMedia);
            statisticsManager.setProgram(currentProgram);
            statisticsManager.setPlaylist(playlist);
            if (currentChannel != null) {
                try {
                    statisticsManager.setChannel(currentChannel.channelInfo);
                } catch (Exception e) {
                    EitvApplication.logMessage(getClass().getSimpleName(), "configureStatisticsManager -if (currentChannel != null) ");
                    EitvApplication.logException(e);
                }
            }
        }
    }


    /**
     * adStatisticsManager and currentMedia.advertisement must be non-null; callers create the
     * manager just before calling this.
     */
    private void bindAdStatistics(@NonNull PlaybackController playerFragment)
    {
        adStatisticsManager.reset();
        adStatisticsManager.setPlayer(playerFragment);
        adStatisticsManager.setAdvertisement(currentMedia.advertisement);
        adStatisticsManager.setProgram(currentProgram);
        adStatisticsManager.setActive(true);
        adStatisticsManager.setPlaylist(playlist);
    }

    /**
     * Shared callback for requests sent with this activity as receiver; each branch tests the body
     * type. Media details show info and play, a channel shows info and loads its guide, a guide is
     * cached and shown, a channel guide selects the program on air, and a program chooses live or
     * catch-up. Quizzes, bare media info, playlists and signed links each lead to playback. An
     * unsuccessful response closes the activity unless it answers a signed link request.
     */
    @Override
    public void onResponse(Call call, Response response) {
        if (response.isSuccessful()) {
            if (response.body() instanceof GeneralMedia) {
                GeneralMedia media = (GeneralMedia) response.body();
                currentGeneralMedia = media;
                // currentMedia is replaced with the server's copy, whose permissions and TVOD
                // state playCurrentMedia then checks.
                currentMedia = currentGeneralMedia.info;
                updateSwipeRefresh(false);
                showGeneralMedia(media);
                playCurrentMedia();
            }

            if (response.body() instanceof Channel) {
                currentChannel = (Channel) response.body();
                showChannelInfo();
                HttpRequester.requestChannelGuide(this, currentChannel.channelInfo.id, "");
            }

            if (response.body() instanceof Guide) {
                Guide guideData = (Guide) response.body();
                // The guide is cached on the application, so a later multi-EPG start in
                // configureMedia can skip the request.
                EitvApplication.getInstance().setGuide(guideData);
                showGuide(guideData);
            }

            if (response.body() instanceof ChannelGuide) {
                channelGuide = (ChannelGuide) response.body();
                Date currentDate = new Date();
                currentProgram = null;

                // Each program is parsed as UTC, and the one whose span contains now becomes
                // currentProgram. If spans overlap, the last match wins; for example, at 10:30
                // with 09:00 to 11:00 and 10:00 to 11:00 listed in that order, the second is
                // chosen. A program with an unparseable date is skipped.
                for (ProgramInfo program : channelGuide.programs) {
                    try {
                        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
                        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        Date startDate = dateFormat.parse(program.start);
                        Date endDate = dateFormat.parse(program.end);

                        if (startDate.before(currentDate) && endDate.after(currentDate))
                            currentProgram = program;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // With no program on air, the EPG is shown in the single-channel layout only and
                // the channel stream plays. Otherwise the program's details are fetched first.
                if (currentProgram == null) {
                    if (!multiEpgEnabled)
                        showEpg(channelGuide);

                    loadChannelStream();
                    updateSwipeRefresh(false);
                } else {
                    HttpRequester.requestProgram(this, currentProgram.channel_id, currentProgram.id, 1);
                }
            }

            if (response.body() instanceof Program) {
                Program program = (Program) response.body();
                currentProgram = program.info;

                // Program panels are drawn in the single-channel layout or in component mode.
                if (!multiEpgEnabled || isComponent)
                    showProgram(program);

                if (isProgramLive(program))
                    loadChannelStream();
                else
                    loadProgramStream();

                updateSwipeRefresh(false);
            }

            // A quiz is shown as info plus its web page, and the quiz itself opens through
            // openQuiz.
            if (response.body() instanceof QuizMedia) {
                QuizMedia mediaQuiz = (QuizMedia) response.body();
                currentMedia = mediaQuiz.quiz;

                GeneralMedia media = new GeneralMedia();
                media.info = mediaQuiz.quiz;
                showGeneralMedia(media);
                showWebPage(HttpRequester.getDefaultWebViewPlayUrl(currentMedia.collection, currentMedia.id));
                openQuiz(instance, user, mediaQuiz.quiz.id, null, null, false);
                updateSwipeRefresh(false);
            }

            if (response.body() instanceof GeneralMediaInfo) {
                currentMedia = (GeneralMediaInfo) response.body();
                playCurrentMedia();
                updateSwipeRefresh(false);
            }

            // A playlist response marks its blocked items and starts at initial_media. Video or
            // audio plays from the playlist's media details, other types go through configureMedia
            // again, and a missing initial media closes the activity.
            if (response.body() instanceof Playlist) {
                playlist = (Playlist) response.body();
                playlist.markBlockedMedias();
                currentMedia = playlist.initial_media;

                if (currentMedia != null) {
                    if (currentMedia.type.equals("video") || currentMedia.type.equals("audio")) {
                        currentGeneralMedia = playlist.getGeneralMedia();

                        updateSwipeRefresh(false);
                        showGeneralMedia(currentGeneralMedia);
                        playCurrentMedia();
                    } else {
                        configureMedia();
                    }
                } else {
                    finishActivity();
                }
            }

            // isLive follows the item: the event type for media, live_linear for channels.
            // Realtime media and embed channels whose signed URL lacks m3u8 are shown as web
            // pages; everything else plays natively.
            if (response.body() instanceof SignedLink) {
                awaitingSignedLink = false;
                SignedLink signedLink = (SignedLink) response.body();

                if (currentMedia != null) {
                    isLive = currentMedia.type.equals("event");

                    if (!currentMedia.realtime) {
                        playUrl(signedLink.url,
                                currentMedia.thumb_url,
                                currentMedia.formats);
                    } else {
                        showWebPage(signedLink.url);
                    }
                } else if (currentChannel != null) {
                    isLive = currentChannel.channelInfo.live_linear;
                    String streamType = currentChannel.channelInfo.live_stream_type;

                    if (streamType != null) {
                        if (streamType.equals("embed")) {
                            if (!signedLink.url.contains("m3u8"))
                                showWebPage(HttpRequester.getDefaultWebViewPlayUrl(currentChannel.channelInfo.collection, currentChannel.channelInfo.id));
                            else {
                                playUrl(signedLink.url,
                                        currentChannel.channelInfo.thumb_url, null);
                            }
                        } else
                            playUrl(signedLink.url,
                                    currentChannel.channelInfo.thumb_url, null);
                    } else {
                        playUrl(signedLink.url,
                                currentChannel.channelInfo.thumb_url, null);
                    }
                }
            }
        } else {
            // A failed signed link request leaves the activity open with whatever is on screen.
            if (awaitingSignedLink) {
                awaitingSignedLink = false;
            } else {
                finishActivity();
            }
        }
    }

    /**
     * Plain substring test on the media URL; url must be non-null.
     */
    public boolean isPandaVideo(GeneralMediaInfo media)
    {
        return media.url.contains("pandavideo");
    }

    /**
     * Failure handler for requests sent with this activity as callback. Failures other than
     * cancellations close the activity after the cause is printed.
     */
    @Override
    public void onFailure(Call call, Throwable t)
    {
        t.printStackTrace();
        if (!call.isCanceled())
            finishActivity();
    }

    /**
     * Order matters here: window flags, then extras, session objects, layout and view lookups,
     * theming, and finally either offline playback of a downloaded file or configureMedia. The
     * window shows over the lock screen, is marked secure, which blocks screenshots and non-secure
     * displays, and keeps the screen on.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
            setShowWhenLocked(true);
        else
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        instance = EitvApplication.getInstance().getCurrentInstance();
        user = EitvApplication.currentUser;

        // Extras carry the serialized media, channel and program, a channel id, and mode flags for
        // offline, multi-EPG, guide and component use.
        if (getIntent().getExtras() != null) {
            currentMedia = (GeneralMediaInfo) getIntent().getSerializableExtra("media_info");
            currentChannel = (Channel) getIntent().getSerializableExtra("channel_info");
            channelId = getIntent().getStringExtra("channel_id");
            currentProgram = (ProgramInfo) getIntent().getSerializableExtra("program_info");
            offline = getIntent().getBooleanExtra("offline", false);
            multiEpgEnabled = getIntent().getBooleanExtra("multiEpgEnabled", false);
            isGuide = getIntent().getBooleanExtra("isGuide", false);
            isComponent = getIntent().getBooleanExtra("component", false);

            if (currentMedia != null)
                EitvApplication.logMessage(getClass().getSimpleName(), "onCreate - mediaType: " + currentMedia.type + " - ID: " + currentMedia.id);
        } else {
            // Without extras, a pending return-to-portal request from the expanded cast controller
            // is consumed and setup stops. Otherwise finishActivity is called, which does not
            // return from onCreate, so the setup below still runs.
            if (EitvExpandedControllerActivity.returnToPortal) {
                EitvExpandedControllerActivity.returnToPortal = false;
                returnToMainPortal(null);
                return;
            }
            finishActivity();
        }

        // For signed-in users with a Panaccess value, it is decrypted, parsed as JSON and handed
        // to a PanaccessClient as user and device credentials. Any failure is printed and startup
        // continues.
        if (EitvApplication.isLoggedIn()) {
            String panaccess = EitvApplication.currentUser.userInfo.panaccess;
            if (panaccess != null && !panaccess.isEmpty()) {
                try {
                    String decryptedUser = PanaccessCrypto.decrypt(EitvApplication.currentUser.userInfo.panaccess);
                    Gson gson = new Gson();
                    PanaccessClient panaccessClient = new PanaccessClient(getApplicationContext());
                    PanaccessUser panaccessUser = gson.fromJson(decryptedUser, PanaccessUser.class);
                    panaccessClient.setUserCredentials(panaccessUser.username, panaccessUser.password);
                    panaccessClient.setDeviceCredentials(panaccessUser.key, panaccessUser.pin);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        statisticsManager = new StatisticsManager();
        castManager = SessionManager.getInstance();

        // The multi-EPG layout has its own info panel; the single-channel layout instead has the
        // chat panel and its info and chat toggle buttons, looked up only in that case.
        if (multiEpgEnabled) {
            setContentView(R.layout.eitv_player_activity_multi_epg_layout);
            multiEpgInfoLayout = findViewById(R.id.media_info_multi_epg_layout);
        } else {
            setContentView(R.layout.eitv_player_activity_layout);
        }

        mainContainer = findViewById(R.id.eitv_player_media_main_container);
        mediaContainer = findViewById(R.id.eitv_player_media_default_container);
        tvodLock = findViewById(R.id.eitv_player_tvod_lock);
        infoScrollView = findViewById(R.id.eitv_player_media_info_scrollview);
        errorText = findViewById(R.id.eitv_player_media_error_txt);
        swipeLayout = findViewById(R.id.eitv_player_media_info_swipe_layout);
        progressBar = findViewById(R.id.eitv_player_media_progress);
        additionalControlsLayout = findViewById(R.id.additional_controls_layout);
        fullscreenButton = findViewById(R.id.fullscreen_button);
        infoContainer = findViewById(R.id.eitv_player_media_info_container);

        if (!multiEpgEnabled) {
            chatContainer = findViewById(R.id.eitv_player_chat);
            infoButton = findViewById(R.id.eitv_player_info_btn);
            chatButton = findViewById(R.id.eitv_player_chat_btn);

            // The info and chat buttons switch between the info panel and the chat. Both start
            // hidden and are shown when an event enables chat.
            if (infoButton != null) {
                infoButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        swipeLayout.setVisibility(View.VISIBLE);
                        chatContainer.setVisibility(View.GONE);
                    }
                });
            }

            if (chatButton != null) {
                chatButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        chatContainer.setVisibility(View.VISIBLE);
                        swipeLayout.setVisibility(View.GONE);
                    }
                });
            }

            if (chatContainer != null)
                chatContainer.setVisibility(View.GONE);

            infoButton.setVisibility(View.GONE);
            chatButton.setVisibility(View.GONE);
        }

        // Opens the current media's web URL, the archive variant for archives, in a web view;
        // currentMedia must be set when the button is tapped.
        fullscreenButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                String url = currentMedia.type.equals("archive")
                        ? HttpRequester.getDefaultWebViewArchivePlayUrl(currentMedia.collection, currentMedia.id)
                        : HttpRequester.getDefaultWebViewPlayUrl(currentMedia.collection, currentMedia.id);
                openWebView(url, instance);
            }
        });

        additionalControlsLayout.setVisibility(View.GONE);
        // The toolbar hosts a custom action bar view, and tapping its title returns to the main
        // portal.
        setSupportActionBar(toolbar = findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setCustomView(R.layout.actionbar);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBarImage = actionBar.getCustomView().findViewById(R.id.action_bar_image);
            actionBarTitle = actionBar.getCustomView().findViewById(R.id.title_app_member);
            actionBarImage.setVisibility(View.GONE);
            actionBarTitle.setText(HttpRequester.APP_NAME_ACTION_BAR);
            actionBarTitle.setOnClickListener(this::returnToMainPortal);
            ThemeUtils.styleTitle(actionBarTitle, instance);
            actionBarTitle.setVisibility(View.VISIBLE);

            // Unless the notification flag is set, an app-members icon asks for confirmation and
            // then signs out with the app_members reason.
            if (!EitvApplication.getInstance().isNotificationFlag()) {
                ThemeUtils.styleIcon(appMembersIcon = actionBar.getCustomView().findViewById(R.id.action_bar_app_members_icon), instance);
                appMembersIcon.setVisibility(View.VISIBLE);
                appMembersIcon.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        Runnable closeAppMembers = new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                signOutAndExit(false, true);
                            }
                        };
                        DialogHelper.showConfirmDialog(EitvPlayerActivity.this, instance,
                                getResources().getString(R.string.title_close_app_members),
                                getResources().getString(R.string.message_close_app_members), closeAppMembers);
                    }
                });
            }
        }

        (backButton = findViewById(R.id.back_bt)).setVisibility(View.VISIBLE);
        // Back stays disabled until the first player, page, countdown or lock is shown.
        backEnabled = false;
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onBackPressed();
            }
        });

        applyColorTheme();
        tvodLock.setVisibility(View.GONE);
        tvodLock.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (currentMedia != null)
                    openTvodPurchase(currentMedia, instance, user);
            }
        });

        // The initial system UI flags are saved here so that portrait mode can restore them after
        // immersive landscape.
        systemUiVisibility = (decorView = getWindow().getDecorView()).getSystemUiVisibility();
        errorText.setVisibility(View.GONE);

        if (swipeLayout != null) {
            swipeLayout.setOnRefreshListener(this);
            swipeLayout.setRefreshing(true);
        }

        progressBar.setVisibility(View.VISIBLE);
        playlistFragments = new HashMap<>();

        // Offline playback skips the server. Rating and download actions are turned off, the
        // stored media info is shown, and only audio or video downloads are played, from
        // downloads/collection/media under the encoded user folder in the app's files directory.
        // For example, encoded user u1, collection videos and encoded media m9 give
        // u1/downloads/videos/m9/playlist.m3u8. Other types show info only.
        if (offline) {
            if (swipeLayout != null) {
                swipeLayout.setRefreshing(false);
                swipeLayout.setEnabled(false);
            }

            currentMedia.rating_perm = false;
            currentMedia.app_download = false;
            removeFragments();

            GeneralMedia media = new GeneralMedia();
            media.info = currentMedia;
            showMediaInfo(media);

            String userFolder = PathUtils.encode(EitvApplication.currentUser.userInfo.id);
            String mediaFolder = PathUtils.encode(currentMedia.id);
            String type = currentMedia.type;

            if (type.equals("audio") || type.equals("video")) {
                String relativePath = String.format(Locale.getDefault(), "%s/%s/%s/%s/playlist.m3u8", userFolder, "downloads",
                        currentMedia.collection, mediaFolder);
                String localPath = new File(getFilesDir(), relativePath).toString();
                playUrl(localPath, currentMedia.thumb_url, currentMedia.formats);
            }
        } else {
            // Online starts are reported to the analytics tracker before configuration begins.
            if (currentMedia != null) {
                AnalyticsTracker tracker = AnalyticsTracker.getInstance();
                tracker.init(getApplicationContext());
                tracker.trackItemView(currentMedia.type, currentMedia.id);
            }
            configureMedia();
        }
    }

    /**
     * Tears down in order: drawables, both statistics managers, the cast manager's player
     * reference, the container views, the lifecycle or playback service and the notification data.
     * Then references are cleared and the cast state listener is removed before super.onDestroy.
     */
    @Override
    protected void onDestroy()
    {
        EitvApplication.logMessage(getClass().getSimpleName(), "onDestroy");
        unbindDrawables(mainContainer);

        if (statisticsManager != null) {
            statisticsManager.reset();
            statisticsManager = null;
        }

        if (adStatisticsManager != null) {
            adStatisticsManager.reset();
            adStatisticsManager = null;
        }

        if (castManager != null) {
            castManager.setPlayer(null);
            castManager = null;
        }

        if (infoScrollView != null)
            infoScrollView.removeAllViews();

        if (mediaContainer != null)
            mediaContainer.removeAllViews();

        if (progressBar != null)
            progressBar.setVisibility(View.GONE);

        stopLifecycleService();
        EitvApplication.getInstance().setPlayerNotificationData(null);

        playerFragment = null;
        toolbar = null;
        decorView = null;
        instance = null;
        user = null;
        currentMedia = null;
        currentChannel = null;
        currentProgram = null;
        playlist = null;
        epgFragment = null;
        backButton = null;
        mediaRouteButton = null;
        swipeLayout = null;
        errorText = null;
        tvodLock = null;
        statisticsSent = false;
        hasEmbedStream = false;

        if (playlistFragments != null) {
            playlistFragments.clear();
            playlistFragments = null;
        }

        try {
            CastContext castContext = CastContext.getSharedInstance(getApplicationContext());

            if (castContext != null) {
                castContext.removeCastStateListener(this);
                CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), mediaRouteButton);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    /**
     * Whatever view holds focus gives it up when the activity pauses.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        View current = getCurrentFocus();
        if (current != null)
            current.clearFocus();
    }

    /**
     * After returning from a secondary player or a download, the player is told the secondary
     * player is gone before the activity resumes.
     */
    @Override
    protected void onResume()
    {
        if (playerFragment != null && resumeNeedsRefresh) {
            resumeNeedsRefresh = false;
            playerFragment.onSecondaryPlayerChanged(false);
        }
        super.onResume();
    }

    /**
     * Every memory-trim level clears the in-memory thumbnail cache.
     */
    @Override
    public void onTrimMemory(int level)
    {
        Log.d("MAIN", "onTrimMemory: level: " + level);
        ThumbnailCache.clearMemory();
    }

    /**
     * Pending requests are cancelled first, because each branch starts its own. Request 2000 with
     * result 2100 or 6100 reloads the media: the whole configuration inside a playlist, otherwise
     * a fresh media request after all fragments are cleared. Request 6000 with result 3100
     * forwards the returned url. Request 5000 inside a playlist rechecks blocking when the
     * external activity finished, which defaults to true, and the next item is still blocked.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        HttpRequester.cancelAllRequests();

        if (requestCode == 2000 && (resultCode == 2100 || resultCode == 6100)) {
            if (playlist != null)
                configureMedia();
            else {
                clearFragments();
                progressBar.setVisibility(View.VISIBLE);
                if (swipeLayout != null) {
                    swipeLayout.setRefreshing(true);
                }

                boolean tvod_enabled = EitvApplication.currentInstanceInfo.tvod_enabled;
                boolean donation_enabled = EitvApplication.currentInstanceInfo.donation_enabled;

                HttpRequester.requestMedia(this, currentMedia.collection, currentMedia.id, 1, tvod_enabled, donation_enabled);
            }
        }

        if (requestCode == 6000 && resultCode == 3100) {
            String url = data.getStringExtra("url");
            onWebUrl(url);
        }

        if (playlist != null && requestCode == 5000) {
            externalActivityFinished = data.getBooleanExtra("externalActivityFinished", true);
            if (externalActivityFinished && playlist.isNextMediaBlocked(currentMedia.id, currentMedia.collection)) {
                updateSwipeRefresh(true);
                backEnabled = false;
                checkPlaylistBlocked();
            }
        }
    }

    /**
     * Back acts only when the back button is visible and backEnabled is set; otherwise the press
     * is swallowed, including the system default.
     */
    @Override
    public void onBackPressed()
    {
        if (backButton.getVisibility() == View.VISIBLE && backEnabled) {
            handleBackPress();
        }
    }

    /**
     * orientation is kept so that later player setups and updateToolbarVisibility know the current
     * mode.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        orientation = newConfig.orientation;
        updateToolbarVisibility();
    }

    /**
     * Re-applies the orientation layout whenever window focus changes.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        updateToolbarVisibility();
    }

    /**
     * Channels whose stream is a direct m3u8 embed or an event URL play it straight away. Others
     * need a signed link, requested with awaitingSignedLink set so that an error response does not
     * close the activity.
     */
    private void loadChannelStream()
    {
        if (currentChannel != null) {
            ChannelInfo info = currentChannel.channelInfo;
            isLive = info.live_linear;
            hasEmbedStream = isEmbedStream(info);

            if (hasEmbedStream) {
                String url = info.live_stream_media_url;
                playUrl(url, info.thumb_url, null);
            } else {
                awaitingSignedLink = true;
                HttpRequester.requestSignedLink(this, info.collection, info.id);
            }
        }
    }

    /**
     * Plays a program through the channel's HLS URL with a program query. For example, channel c1
     * and program p7 give the default HLS URL for channels and c1 followed by ?program=p7. If the
     * program belongs to another guide channel, that channel's info replaces
     * currentChannel.channelInfo, so the header and the embed check follow the program.
     * currentChannel must be non-null.
     */
    private void loadProgramStream()
    {
        if (currentProgram != null) {
            String sourceURL = HttpRequester.getDefaultHlsPlayUrl("channels", currentProgram.channel_id) + "?program=" + currentProgram.id;

            isLive = false;
            if (!currentChannel.channelInfo.id.equals(currentProgram.channel_id) && guide != null) {
                for (ChannelInfo channel : guide.list) {
                    if (channel.id.equals(currentProgram.channel_id)) {
                        currentChannel.channelInfo = channel;
                        hasEmbedStream = isEmbedStream(channel);
                        showChannelInfo();

                        break;
                    }
                }
            }
            playUrl(sourceURL, currentProgram.thumb_url, null);
        }
    }

    /**
     * The navigation fragment is found by tag and created once, then updated with the playlist and
     * current item and kept as currentMediaFragment. The playlist list fragment is created once
     * per playlist id, stored in playlistFragments and wired to the navigation fragment. An
     * existing entry of another list type is not updated.
     */
    private void showPlaylistNavigation(@NonNull GeneralMedia media)
    {
        if (playlist != null) {
            MediaNavigationFragment playlistMediasNavigationFragment = (MediaNavigationFragment) findFragmentByTag("playlistmediasnavigation");

            if (playlistMediasNavigationFragment == null) {
                playlistMediasNavigationFragment = new MediaNavigationFragment();

                playlistMediasNavigationFragment.setPlayerController(this);

                addFragment(R.id.eitv_player_next_medias_container, playlistMediasNavigationFragment, "playlistmediasnavigation");
            }

            playlistMediasNavigationFragment.setPlaylist(playlist);
            playlistMediasNavigationFragment.setCurrentMedia(media.info);

            currentMediaFragment = playlistMediasNavigationFragment;

            BaseMediaListFragment listFragment = playlistFragments != null ? playlistFragments.get(playlist.playlistInfo.id) : null;
            PlaylistFragment playlistFragment = null;

            if (listFragment == null && playlistFragments != null) {
                playlistFragment = new PlaylistFragment();
                playlistFragment.setItemListener(this);
                playlistFragment.setNavigationListener(playlistMediasNavigationFragment);
                playlistFragment.setPlayerListener(this);
                playlistFragments.put(playlist.playlistInfo.id, playlistFragment);
                replaceFragment(R.id.eitv_player_media_related_content, playlistFragment);

            } else if (listFragment instanceof PlaylistFragment) {
                playlistFragment = (PlaylistFragment) listFragment;
            }

            if (playlistFragment != null)
                playlistFragment.setPlaylist(playlist);
        }
    }

    /**
     * Adds a header built from the playlist's name, collection, media count and descriptions to
     * the info container.
     */
    private void showPlaylistInfo()
    {
        if (playlist != null) {
            TopInfoFragment playlistInfoFragment = new TopInfoFragment();
            playlistInfoFragment.setInstance(instance);

            playlistInfoFragment.setInfo(new TopInfo(
                    playlist.playlistInfo.name,
                    playlist.playlistInfo.collection,
                    playlist.playlistInfo.num_media,
                    playlist.playlistInfo.description,
                    playlist.playlistInfo.html_description,
                    playlist.playlistInfo.properties));

            playlistInfoFragment.setWebViewListener(this);
            replaceFragment(R.id.eitv_player_media_info_container, playlistInfoFragment);
        }
    }

    /**
     * Shows a URL in the web player, which is bound to statistics and cast like a native player
     * when online. Multi-EPG mode passes the guide and channel index so the page can navigate
     * channels. In a playlist, showing a web page marks the item as fully watched (100) in the
     * list.
     */
    private void showWebPage(@NonNull String url)
    {
        WebPlayerFragment fragment = new WebPlayerFragment();
        fragment.setUrl(url);
        fragment.setInstance(instance);
        fragment.setPlayerListener(this);
        if (multiEpgEnabled) {
            fragment.setEpgListener(this);
            fragment.setGuide(guide);
            fragment.setChannelIndex(channelIndex);
        }
        fragment.setCallback(this);

        // Additional controls appear only for archives and pages. With no media, currentChannel
        // must be set; embed channels hide the controls and other channel types leave them as they
        // are.
        if (currentMedia != null) {
            if (!currentMedia.type.equals("archive") && !currentMedia.type.equals("page"))
                additionalControlsLayout.setVisibility(View.GONE);
            else
                additionalControlsLayout.setVisibility(View.VISIBLE);
        } else if (currentChannel.channelInfo.type.equals("embed"))
            additionalControlsLayout.setVisibility(View.GONE);

        if (!offline) {
            bindStatistics(fragment);
            bindCastManager(fragment);
        }

        needsParentalCheck = true;

        showFragment(mediaContainer.getId(), fragment, fragment.getFragmentTag());

        backEnabled = true;

        if (playlist != null) {
            BaseMediaListFragment listFragment = playlistFragments.get(playlist.playlistInfo.id);

            if (listFragment instanceof PlaylistFragment) {
                ((PlaylistFragment) listFragment).setWatchPercent(100);
            }
        }
    }

    /**
     * Redraws all info panels for a media. Panels that are not kept are cleared, then the playlist
     * header, media info, donation, playlist navigation and, unless the notification flag is set,
     * comments are added. The scroll to the top is delayed 300 ms so that it runs after the
     * fragment transactions, and the navigation fragment is told the media changed.
     */
    private void showGeneralMedia(@NonNull GeneralMedia generalMedia)
    {

        removeFragments();
        showPlaylistInfo();
        showMediaInfo(generalMedia);
        showDonation(generalMedia);
        showPlaylistNavigation(generalMedia);

        if (!EitvApplication.getInstance().isNotificationFlag())
            showComments(generalMedia);

        if (infoScrollView != null) {
            infoScrollView.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    infoScrollView.smoothScrollTo(0, 0);
                }
            }, 300L);
        }

        if (currentMediaFragment != null)
            currentMediaFragment.onMediaInfoChanged();
    }

    /**
     * Loads a thumbnail asynchronously and sets it as the media container background. Only bitmap
     * results are used, and player setup clears the background again.
     */
    private void loadBackground(String url)
    {
        ThumbnailLoader.loadIntoTarget(EitvPlayerActivity.this, url, new ThumbnailCallback()
        {
            @Override
            public void onResourceReady(Object resource, ImageTransition transition)
            {
                super.onResourceReady(resource, transition);


                if (resource instanceof Bitmap) {

                    Bitmap bitmap = (Bitmap) resource;


                    mediaContainer.setBackground(new BitmapDrawable(getResources(), bitmap));

                }
            }
        });
    }

    /**
     * Likes are offered only outside playlists, and offline sessions hide extra actions.
     */
    private void showMediaInfo(@NonNull GeneralMedia currentMedia)
    {
        MediaInfoFragment playlistInfoFragment = new MediaInfoFragment();
        playlistInfoFragment.setUser(user);
        playlistInfoFragment.setMediaInfo(currentMedia);
        playlistInfoFragment.setHideExtras(offline);
        playlistInfoFragment.setLikeEnabled(playlist == null);
        playlistInfoFragment.setHtmlListener(this);
        playlistInfoFragment.setDownloadListener(this);
        playlistInfoFragment.setBslListener(this);
        replaceFragment(R.id.eitv_player_media_info_container, playlistInfoFragment);
    }

    /**
     * The media's permission takes precedence. With no media details, a channel without parental
     * permission is locked, and with neither a media nor a channel the answer is unlocked.
     */
    private boolean isParentalLocked()
    {
        if (currentGeneralMedia != null)
            return !currentGeneralMedia.user_parental_permission;

        return currentChannel != null && !currentChannel.user_parental_permission;
    }

    private void showParentalControl(String name)
    {
        PinDialog pinDialog = new PinDialog(this, instance, name, this, false);
        pinDialog.styleDialog(instance);
        pinDialog.show();
    }

    /**
     * Adds a countdown for the current media to the media container. A null startDate means no
     * target date, and ended marks an event that is over. When the countdown finishes,
     * onCountdownFinished reloads everything.
     */
    private void showLiveCountdown(boolean ended, Date startDate)
    {
        EventCountdownFragment liveCountdownFragment = new EventCountdownFragment();
        liveCountdownFragment.setStreamId(currentMedia.id);
        liveCountdownFragment.setEventEnded(ended);
        liveCountdownFragment.setStartDate(startDate);
        liveCountdownFragment.setListener(this);
        liveCountdownFragment.setUser(user);
        replaceFragment(mediaContainer.getId(), liveCountdownFragment);
        backEnabled = true;
    }

    /**
     * Sub-channel medias take over the channel's entry in playlistFragments, since they share the
     * channel id key. Each sub-channel response adds its own fragment to the related-content
     * container.
     */
    private void showSubChannel(SubChannel subChannel)
    {
        if (subChannel != null && subChannel.medias.size() > 0) {
            SubChannelMediaFragment subChannelFragment = new SubChannelMediaFragment();
            subChannelFragment.setInstance(instance);

            subChannelFragment.setItemListener(new ItemClickListener()
            {
                @Override
                public void onItemSelected(Object item)
                {
                    if (item instanceof GeneralMediaInfo) {
                        GeneralMediaInfo media = (GeneralMediaInfo) item;

                        if (media.type.equals("quiz"))
                            openQuiz(instance, user, media.id, null, null, false);
                        else
                            playMediaById(media.id, media.collection, media.type, instance, user);
                    }
                }
            });

            subChannelFragment.setSubChannel(subChannel);
            playlistFragments.put(currentChannel.channelInfo.id, subChannelFragment);
            replaceFragment(R.id.eitv_player_media_related_content, subChannelFragment);
        }
    }

    /**
     * Draws a channel program page: the channel header and then, in the single-channel layout or
     * component mode, the program info, EPG, related medias and quizzes. One request goes out per
     * sub-channel, and the responses may arrive in any order.
     */
    private void showProgram(Program program)
    {
        removeFragments();
        showChannelInfo();
        if (!multiEpgEnabled || isComponent) {
            if (program != null)
                showProgramInfo(program);
            showEpg(channelGuide);
            showRelatedMedias();
            showRelatedQuizzes();

            for (SubChannelInfo info : currentChannel.subchannels) {
                HttpRequester.requestSubChannel(new Callback()
                {
                    @Override
                    public void onFailure(Call call, Throwable t)
                    {
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        if (response.isSuccessful() && response.body() instanceof SubChannel) {
                            SubChannel subChannel = (SubChannel) response.body();
                            showSubChannel(subChannel);
                        }
                    }
                }, currentChannel.channelInfo.id, info.id, 1, false);
            }
        }
    }

    /**
     * Callback for finishTracking: once the ad tracker has finished, it is reset and dropped.
     */
    private void releaseAdStatistics(boolean flushed)
    {
        adStatisticsManager.reset();
        adStatisticsManager = null;
    }

    /**
     * Runs after statistics are flushed on back. The tracker is reset before the activity closes
     * and the fragments are removed.
     */
    private void closeAfterFlush(boolean flushed)
    {
        statisticsManager.reset();

        finishActivity();
        clearFragments();
        removeMediaFragments();
        removeFragments();
    }

    /**
     * Steps forward one channel. Past the last channel the lookup throws IndexOutOfBoundsException
     * and the index is restored; for example, with 5 channels at index 4, the attempt at 5 fails
     * and the index returns to 4.
     */
    private void showNextChannel()
    {
        try {
            channelIndex += 1;
            onChannelSelected(guide.list.get(channelIndex), channelIndex);
        } catch (Exception e) {
            if (e instanceof IndexOutOfBoundsException) {
                e.printStackTrace();
                channelIndex -= 1;
            }
        }
    }

    /**
     * Central exit. Requests are cancelled so their callbacks arrive as cancellations, the soft
     * keyboard is hidden, and then finish is called.
     */
    private void finishActivity()
    {
        HttpRequester.cancelAllRequests();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        finish();
    }

    private Fragment findFragmentByTag(String tag)
    {
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * End of playback. After picture-in-picture playback, the route button comes back, the ad
     * tracker finishes and is released, and the main statistics go inactive, with no advance.
     * Otherwise statistics record the end, a playlist moves to its next item with the block check
     * skipped once, and a channel refreshes its EPG info.
     */
    @Override
    public void onPlaybackFinished()
    {
        if (casting) {
            if (mediaRouteButton != null)
                mediaRouteButton.setVisibility(View.VISIBLE);

            if (adStatisticsManager != null) {
                adStatisticsManager.finishTracking(flushed -> releaseAdStatistics(flushed));
            }
            casting = false;
            statisticsManager.setActive(false);
            return;
        }

        if (statisticsManager != null)
            statisticsManager.handlePlaybackAction(3);

        if (playlist != null) {
            BaseMediaListFragment listFragment = playlistFragments.get(playlist.playlistInfo.id);
            try {
                skipBlockCheck = true;
                listFragment.focusNext();
            } catch (Exception e) {
                EitvApplication.logMessage(getClass().getSimpleName(), "onPlaybackFinish - listFragment may be null - goToNextMedia");
                EitvApplication.logException(e);
            }
            return;
        }

        if (epgFragment != null)
            epgFragment.refreshChannelInfo();
    }

}
