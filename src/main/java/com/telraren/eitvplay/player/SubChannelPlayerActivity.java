/*
 * Plays the media of one sub-channel and shows its details, navigation, donation and comment
 * panels around the player. A request for the current media goes through HttpRequester with the
 * activity as the Retrofit callback. onResponse stores the result in currentMedia and
 * currentGeneralMedia, rebuilds the info area in showMediaContent, and then calls
 * routeByMediaType. That method chooses an HLS or Bitmovin player, a web player, an event
 * countdown, a TVOD lock or a parental PIN dialog. The player callbacks feed statisticsManager and
 * adStatisticsManager and drive cast visibility, while the navigation callbacks replace
 * currentMedia and start the load cycle again. onCreate must assign every view and the statistics
 * manager before its final loadCurrentMedia call, because the response handlers use them without
 * waiting.
 */
package com.telraren.eitvplay.player;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import images.ImageCache;
import images.ImageLoader;
import images.ImageTarget;
import transition.ImageTransition;

import com.google.android.gms.cast.framework.CastState;
import com.telraren.eitvcloudapi.model.Advertisement;
import com.telraren.eitvcloudapi.model.GeneralMedia;
import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.ProgramInfo;
import com.telraren.eitvcloudapi.model.SourceMedia;
import com.telraren.eitvcloudapi.model.SubChannel;
import com.telraren.eitvcloudapi.model.downloads.DownloadInfo;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.instance.InstanceInfo;
import com.telraren.eitvcloudapi.model.quizzes.QuizMedia;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.player.players.AppLifecycleListenerService;
import com.telraren.eitvplay.player.players.bitmovin.BitmovinPlayerFragment;
import com.telraren.eitvplay.player.players.bitmovin.PlaybackService;
import com.telraren.eitvplay.userinterface.widgets.FixedAspectRatioFrameLayout;
import com.telraren.pekplay.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import app.base.EitvBaseActivity;
import app.epg.ProgramActionListener;
import app.callback.PlaybackCallbacks;
import app.callback.PlaybackController;
import app.callback.ServiceBinder;
import app.callback.StringConsumer;
import app.listeners.ItemClickListener;
import app.webview.CertificateCallback;
import app.downloads.DownloadActionListener;
import app.media.NavigationListener;
import app.media.MediaNavigationFragment;
import app.access.ProfilesScreen;
import app.access.PinDialog;
import app.access.TooMuchUsersFragment;
import app.comment.MediaCommentsFragment;
import app.mediainfo.DonationFragment;
import app.mediainfo.MediaInfoFragment;
import app.media.list.BaseMediaListFragment;
import app.statistics.StatisticsManager;
import app.statistics.AnalyticsTracker;
import event.CountdownListener;
import event.EventCountdownFragment;
import player.hls.HlsPlayerFragment;
import webplayer.WebPlayerFragment;
import session.SessionManager;
import dialogs.DialogHelper;
import utils.ThemeUtils;
import app.mediaaction.MediaActionManager;
import cast.CastController;
import cast.CastButtonHelper;
import cast.CastStateObserver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The activity is its own network callback, player listener, navigation listener and service
 * binder. Requests started with `this` come back to onResponse and onFailure below, and each
 * player fragment reports playback events and service bind requests back here.
 */
public class SubChannelPlayerActivity extends EitvBaseActivity implements Callback, PlaybackCallbacks, SwipeRefreshLayout.OnRefreshListener, ItemClickListener, CountdownListener, ProgramActionListener, CastStateObserver, CertificateCallback, DownloadActionListener, StringConsumer, NavigationListener, ProfilesScreen, ServiceBinder {


    /**
     * Taken from the application when the activity is constructed and again in onCreate when
     * extras are present. handleSignOut and onDestroy set it to null.
     */
    private Instance instance = EitvApplication.getInstance().getCurrentInstance();
    /**
     * The player currently attached to the statistics and cast managers. setPlayerFragment sets
     * it. removePlayerFragment and onDestroy clear it, and it stays null while a lock, countdown
     * or web-less placeholder is shown.
     */
    private PlaybackController playerFragment;
    /**
     * Created in onCreate and reset each time a new player is attached. Most player callbacks
     * null-check it, but onSeeked and the ad branches of onPlaybackStarted and onPlaybackFinished
     * do not.
     */
    private StatisticsManager statisticsManager;
    /**
     * Exists only while the current media carries an advertisement whose inventory type is
     * "internal". The player setup methods create it lazily and drop it for any other ad setup.
     */
    private StatisticsManager adStatisticsManager;
    private User user;
    private SubChannel subChannel;
    /**
     * The media being shown. It starts from the intent or the sub-channel's first item and is
     * replaced by navigation, item selection and every successful media response.
     */
    private GeneralMediaInfo currentMedia;
    /**
     * The last full GeneralMedia response. Only the parental check reads it, and routeByMediaType
     * clears it after showing the PIN dialog.
     */
    private GeneralMedia currentGeneralMedia;
    /**
     * Created in onCreate and cleared and nulled in onDestroy.
     */
    private Map<String, BaseMediaListFragment> mediaCache;
    /**
     * The navigation panel built in showMediaContent. When playback finishes without an ad
     * session, onPlaybackFinished asks it to advance to the next media.
     */
    private MediaNavigationFragment nextMediasFragment;

    private LinearLayout mainContainer;
    private View decorView;
    private Toolbar toolbar;
    private LinearLayout additionalControlsLayout;
    private ImageButton backButton;
    private MediaRouteButton mediaRouteButton;
    private ScrollView infoScrollView;
    /**
     * The decor view flags captured in onCreate before any fullscreen change, so portrait mode can
     * restore them exactly.
     */
    private int originalUiVisibility;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar progressBar;
    private AppCompatTextView errorText;
    private SessionManager castManager;
    /**
     * Zero until the first onConfigurationChanged. Any value other than landscape takes the
     * portrait branch of updateToolbarVisibility.
     */
    private int orientation;
    private AppCompatImageView tvodLockIcon;
    /**
     * When true, routeByMediaType enforces parental blocking. onParentalControlUnblocked sets it
     * to false for one reload. Archive and quiz loads also set it to false, and routing or a quiz
     * response set it back to true.
     */
    private boolean canAutoPlay = true;
    /**
     * True from the moment an ad starts playing until onPlaybackFinished. While true, casting
     * stays suspended and the finish event ends ad tracking instead of advancing to the next
     * media.
     */
    private boolean castActive = false;
    /**
     * Set when another screen is opened over the player. onResume clears it and brings the player
     * back to the foreground.
     */
    private boolean resumePending = false;
    private FixedAspectRatioFrameLayout defaultContainer;
    private AppCompatImageView actionBarImage;
    private AppCompatTextView actionBarTitle;
    private AppCompatImageButton chatButton;
    private AppCompatImageButton infoButton;
    private AppCompatImageView appMembersIcon;
    /**
     * Set by the four navigation callbacks. The next unbindPlaybackService then also stops the
     * playback service and clears the flag.
     */
    private boolean playbackServiceStarted = false;

    /**
     * Non-null only between startLifecycleService and stopLifecycleService. Its presence decides
     * which service stopLifecycleService stops.
     */
    private Intent lifecycleServiceIntent;
    /**
     * Kept from bindPlaybackService so stopPlaybackService can stop the same service later.
     */
    private Intent playbackServiceIntent;

    /**
     * Refreshes only the info area. It uses its own callback, so the response rebuilds the panels
     * through showMediaContent without routing playback again. A failure here only stops the
     * refresh spinner and does not close the player as the activity's onFailure would.
     */
    private void loadMediaDetails() {
        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, Throwable t) {
                setRefreshing(false);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // A successful response with any other body type is ignored, but the spinner is
                // still turned off below.
                if (response.isSuccessful() && response.body() instanceof GeneralMedia) {
                    GeneralMedia general = (GeneralMedia) response.body();
                    showMediaContent(general);
                }
                setRefreshing(false);
            }
        };
        InstanceInfo info = EitvApplication.currentInstanceInfo;
        HttpRequester.requestMedia(callback, currentMedia.collection, currentMedia.id, 1, info.tvod_enabled, info.donation_enabled);
    }

    /**
     * Switches between the landscape and portrait layouts. Landscape gets immersive fullscreen,
     * hides the toolbar, info scroll and swipe layout, and centres the player container. Portrait
     * restores the saved flags and panels. onConfigurationChanged and onWindowFocusChanged both
     * call it.
     */
    private void updateToolbarVisibility() {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (playerFragment != null) {
                // The player gets the same flag set as the decor view, so its own controls can
                // follow the fullscreen state.
                playerFragment.onOrientationChanged(Configuration.ORIENTATION_LANDSCAPE, View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            toolbar.setVisibility(View.GONE);
            infoScrollView.setVisibility(View.GONE);
            swipeRefreshLayout.setVisibility(View.GONE);
            // The cast assumes the player container sits inside a RelativeLayout. Any other parent
            // makes this throw a ClassCastException.
            RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) defaultContainer.getLayoutParams();
            layout.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            defaultContainer.setLayoutParams(layout);
        } else {
            if (playerFragment != null) {
                playerFragment.onOrientationChanged(Configuration.ORIENTATION_PORTRAIT, originalUiVisibility);
            }
            decorView.setSystemUiVisibility(originalUiVisibility);
            toolbar.setVisibility(View.VISIBLE);
            infoScrollView.setVisibility(View.VISIBLE);
            swipeRefreshLayout.setVisibility(View.VISIBLE);
            // Posted so the scroll happens after the panels have been made visible and laid out
            // again.
            infoScrollView.post(new Runnable() {
                @Override
                public void run() {
                    infoScrollView.smoothScrollTo(0, 0);
                }
            });
            RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) defaultContainer.getLayoutParams();
            // A value of 0 turns the centring rule off, so the container returns to its normal
            // position in portrait.
            layout.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
            defaultContainer.setLayoutParams(layout);
        }
    }

    /**
     * Adds the fragment without removing others in the container, so several panels can stack in
     * one container, tagged by class name. A commit failure, for example after the state is saved,
     * is printed and the panel is skipped.
     */
    private void addFragment(int container, Fragment fragment) {
        try {
            getSupportFragmentManager().
                    beginTransaction().
                    add(container, fragment, fragment.getClass().getName()).
                    commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocks only when a full GeneralMedia is known and denies permission. With no GeneralMedia,
     * for example after a GeneralMediaInfo-only response, the media is not blocked.
     */
    private boolean isParentallyBlocked() {
        return currentGeneralMedia != null && !currentGeneralMedia.user_parental_permission;
    }

    /**
     * Callers create adStatisticsManager first and check that currentMedia has an advertisement.
     * This method resets the manager, points it at the new player and marks it active.
     */
    private void bindAdStatistics(PlaybackController fragment) {
        adStatisticsManager.reset();
        adStatisticsManager.setPlayer(fragment);
        Advertisement ad = currentMedia.advertisement;
        adStatisticsManager.setAdvertisement(ad);
        adStatisticsManager.setActive(true);
    }

    /**
     * Builds a Bitmovin player for the given source, wires statistics, cast and ad tracking, then
     * replaces whatever sits in the player container. Any exception during setup is printed and no
     * player is committed.
     */
    private void playBitmovinMedia(SourceMedia media) {
        try {
            defaultContainer.setBackground(null);
            BitmovinPlayerFragment fragment = new BitmovinPlayerFragment();
            fragment.setMedia(media);
            fragment.setInstance(instance);
            fragment.setUser(user);

            // Events pass their own id to the listener, and every other type passes an empty
            // string. The id stays null only when no current media exists.
            String mediaId = null;
            if (currentMedia != null) {
                if (currentMedia.type.equals("event")) {
                    mediaId = currentMedia.id;
                } else {
                    mediaId = "";
                }

                fragment.setMediaId(currentMedia.id);
                fragment.setTitle(currentMedia.name);
                fragment.setMediaType(currentMedia.collection);
                // The live flag is true only when the media type is exactly "audio".
                fragment.setLive("audio".equals(currentMedia.type));
            }

            boolean progress = EitvApplication.currentInstanceInfo.player_progress;
            fragment.attachListener(this, mediaId, user);
            fragment.setServiceBinder(this);

            // The statistics manager is bound to the new player before the fragment is committed, so
            // statistics follow the new instance from the start.
            if (statisticsManager != null) {
                // Attach to the statistics manager
                setPlayerFragment(fragment);
                // The cast manager gets the same player only when a current media and cast manager
                // exist.
                bindCastManager(fragment);

                // Code 4 is reported to the freshly reset manager. The HLS path reports the same
                // code when it attaches a new player.
                statisticsManager.handlePlaybackAction(4);
            }

            // Create the ad statistics manager if we need to
            if (currentMedia != null && currentMedia.advertisement != null) {
                // Internal ads get a dedicated statistics manager that follows the ad. Any other
                // inventory type drops that manager and marks the main statistics as interrupted
                // instead.
                if (currentMedia.advertisement.ad_inventory_type.equals("internal")) {
                    if (adStatisticsManager == null) {
                        adStatisticsManager = new StatisticsManager();
                    }

                    bindAdStatistics(fragment);
                    adStatisticsManager.handlePlaybackAction(4);
                } else {
                    if (adStatisticsManager != null) {
                        adStatisticsManager.reset();
                        adStatisticsManager = null;
                    }

                    if (statisticsManager != null) {
                        statisticsManager.setInterrupted(true);
                    }
                }
            } else {
                // With no advertisement, a manager left from the previous media is reset and
                // dropped, so ad counters never carry over.
                if (adStatisticsManager != null) {
                    adStatisticsManager.reset();
                    adStatisticsManager = null;
                }
            }

            // Replace removes the previous player, placeholder or background-only state from the
            // container in the same transaction.
            commitFragment(defaultContainer.getId(), fragment, fragment.getFragmentTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows or hides the cast button from the instance setting, the cast state and the ad setup.
     * The activity also registers as a cast state listener, so later changes arrive in
     * onCastStateChanged.
     */
    private void setupChromecast() {
        try {
            mediaRouteButton = findViewById(R.id.media_route_button);
            if (EitvApplication.currentInstanceInfo.chromecast_enabled) {
                CastController castController = CastController.getInstance(getApplicationContext());
                if (mediaRouteButton != null && castController != null) {
                    // Setup the media cast button inside the toolbar
                    CastButtonHelper.setUpButton(getApplicationContext(), mediaRouteButton);
                    castController.addStateListener(this);
                    // With no devices the button is left in its layout state. With preroll ads, the button shows only while a cast session
                    // is already connected.
                    if (castController.getState() != CastState.NO_DEVICES_AVAILABLE) {
                        // For example, a preroll advertisement with no connected session hides the
                        // button, and the same media without ads shows it.
                        if (currentMedia != null && (currentMedia.advertisement != null && currentMedia.advertisement.ad_display.equals("preroll"))) {
                            // We are playing prerolls so allow cast based on session status
                            if (SessionManager.getInstance().isConnected()) {
                                mediaRouteButton.setVisibility(View.VISIBLE);
                            } else {
                                mediaRouteButton.setVisibility(View.GONE);
                            }
                        } else {
                            mediaRouteButton.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } else {
                // When casting is disabled the button is hidden. If the layout has no such button,
                // the resulting NullPointerException is caught and printed below.
                mediaRouteButton.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both the media and the player must be set on the cast session together. Without a current
     * media, neither is updated.
     */
    private void bindCastManager(PlaybackController fragment) {
        if (currentMedia != null && castManager != null) {
            castManager.setMedia(currentMedia);
            castManager.setPlayer(fragment);
        }
    }

    /**
     * Requires comment permission. An anonymous viewer sees the panel only when the media already
     * has comments, while a signed-in user sees it even at zero comments.
     */
    private void showComments(GeneralMedia media) {
        if (media.info != null && media.info.comment_perm) {
            if (user != null || media.info.comments != 0) {
                MediaCommentsFragment fragment = new MediaCommentsFragment();
                fragment.setInstance(instance);
                fragment.setUser(user);
                fragment.setMedia(media);
                addFragment(R.id.eitv_player_media_comments_container, fragment);
            }
        }
    }

    /**
     * Both the media and the instance must allow donations. The panel is added after the info
     * panel in the same container.
     */
    private void showDonationInfo(GeneralMediaInfo media) {
        if (media != null && media.donation_enabled && EitvApplication.currentInstanceInfo.donation_enabled) {
            DonationFragment donationFragment = new DonationFragment();
            donationFragment.setInstance(instance);
            donationFragment.setMediaInfo(media);
            addFragment(R.id.eitv_player_media_info_container, donationFragment);
        }
    }

    /**
     * Builds the HLS player fragment with the stream URL, artwork, quality list and the current
     * media's metadata. It then wires statistics, cast and ad tracking exactly as the Bitmovin
     * path does before replacing the player container.
     */
    private void playSourceMedia(SourceMedia media) {
        try {
            defaultContainer.setBackground(null);
            HlsPlayerFragment fragment = new HlsPlayerFragment();
            fragment.setStreamUrl(media.url);
            fragment.setArtworkPath(media.thumb_url);
            fragment.setInstance(instance);
            fragment.setUser(user);
            fragment.setQualities(media.formats);

            String mediaId = null;
            if (currentMedia != null) {
                if (currentMedia.type.equals("event")) {
                    mediaId = currentMedia.id;
                } else {
                    mediaId = "";
                }

                fragment.setContentId(currentMedia.id);
                fragment.setTitle(currentMedia.name);
                fragment.setContentType(currentMedia.collection);
                // Artwork is loaded only for audio media, which have no video frames to show.
                fragment.setLoadArtwork(currentMedia.type.equals("audio"));
                fragment.setSpherical(currentMedia.vr360);
                fragment.setLanguageCount(currentMedia.num_audios);
                fragment.setAdvertisement(currentMedia.advertisement);
            }

            // When the instance enables player progress, the player resumes from its saved
            // position.
            if (EitvApplication.currentInstanceInfo.player_progress) {
                fragment.setResumeFromSaved(true);
            }

            fragment.setPlaybackCallbacks(this, mediaId, user);
            fragment.setServiceBinder(this);

            if (statisticsManager != null) {
                // Attach to the statistics manager
                setPlayerFragment(fragment);
                bindCastManager(fragment);
                statisticsManager.handlePlaybackAction(4);
            }

            // Create the ad statistics manager if we need to
            if (currentMedia != null && currentMedia.advertisement != null) {
                if (currentMedia.advertisement.ad_inventory_type.equals("internal")) {
                    if (adStatisticsManager == null) {
                        adStatisticsManager = new StatisticsManager();
                    }

                    bindAdStatistics(fragment);
                    adStatisticsManager.handlePlaybackAction(4);
                } else {
                    if (adStatisticsManager != null) {
                        adStatisticsManager.reset();
                        adStatisticsManager = null;
                    }

                    if (statisticsManager != null) {
                        statisticsManager.setInterrupted(true);
                    }
                }
            } else {
                if (adStatisticsManager != null) {
                    adStatisticsManager.reset();
                    adStatisticsManager = null;
                }
            }

            commitFragment(defaultContainer.getId(), fragment, fragment.getFragmentTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the instance colours only when custom colours are set. Color.parseColor throws an
     * IllegalArgumentException for a colour string it cannot parse, and nothing here catches it.
     */
    private void applyColorTheme() {
        if (instance != null && ThemeUtils.hasCustomColors()) {
            int colorHeaderBg = Color.parseColor(EitvApplication.currentInstanceInfo.color_header_bg);
            int colorHeaderFont = Color.parseColor(EitvApplication.currentInstanceInfo.color_header_font);
            int colorBodyBg = Color.parseColor(EitvApplication.currentInstanceInfo.color_body_bg);
            int colorPrimaryBg = Color.parseColor(EitvApplication.currentInstanceInfo.color_primary_bg);
            int colorPrimaryFont = Color.parseColor(EitvApplication.currentInstanceInfo.color_primary_font);

            toolbar.setBackgroundColor(colorHeaderBg);
            backButton.setColorFilter(colorHeaderFont, PorterDuff.Mode.SRC_ATOP);

            swipeRefreshLayout.setBackgroundColor(colorBodyBg);
            tvodLockIcon.setBackgroundColor(colorPrimaryBg);
            tvodLockIcon.setColorFilter(colorPrimaryFont, PorterDuff.Mode.SRC_ATOP);
            progressBar.getIndeterminateDrawable().setColorFilter(colorPrimaryBg, PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * Shows a TVOD purchase lock in place of the player. The player is removed first, because
     * removePlayerFragment hides the lock icon, which must then be shown again here.
     */
    private void loadTvodBackground() {
        removePlayerFragment();
        tvodLockIcon.setVisibility(View.VISIBLE);

        ImageTarget target = new ImageTarget() {
            @Override
            public void onImageReady(Object resource, ImageTransition transition) {
                super.onImageReady(resource, transition);
                if (resource instanceof Bitmap) {
                    Bitmap bitmap = (Bitmap) resource;
                    // The image can arrive after onDestroy has nulled the container, so the
                    // background is set only while the container still exists.
                    if (defaultContainer != null) {
                        defaultContainer.setBackground(new BitmapDrawable(getResources(), bitmap));
                    }
                }
            }
        };
        ImageLoader.load(getApplicationContext(), currentMedia.thumb_url, target);
    }

    /**
     * Starts a full load of currentMedia. All fragments are cleared, the thumbnail becomes the
     * background, the spinner is shown, and one request matching the media type is sent, with the
     * reply handled in onResponse.
     */
    private void loadCurrentMedia() {
        errorText.setVisibility(View.GONE);
        clearFragments();
        loadBackground(currentMedia.thumb_url);
        progressBar.setVisibility(View.VISIBLE);
        // Archive and quiz media never auto-play. The flag is set back once the media is routed or
        // the quiz has come.
        if (currentMedia.type.equals("archive")) {
            canAutoPlay = false;
        }
        if (currentMedia != null) {
            if (currentMedia.type.equals("playlist")) {
                // Playlists are requested through their own endpoint. Quiz media go to the quiz
                // endpoint, and every other type goes to the general media endpoint.
                HttpRequester.requestPlaylist(this, currentMedia.id, 1, 1);
            } else {
                if (currentMedia.type.equals("quiz")) {
                    canAutoPlay = false;
                    HttpRequester.requestQuiz(this, currentMedia.id);
                } else {
                    InstanceInfo info = EitvApplication.currentInstanceInfo;
                    HttpRequester.requestMedia(this, currentMedia.collection, currentMedia.id, 1, info.tvod_enabled, info.donation_enabled);
                }
            }
        }
    }

    /**
     * The info panel reports HTML links, download clicks and string ids back to this activity,
     * handled in onWebUrl, onDownloadClicked and accept.
     */
    private void showMediaInfo(GeneralMedia media) {
        MediaInfoFragment infoFragment = new MediaInfoFragment();
        infoFragment.setInstance(instance);
        infoFragment.setUser(user);
        infoFragment.setMediaInfo(media);
        infoFragment.setLikeEnabled(true);
        infoFragment.setHtmlListener(this);
        infoFragment.setDownloadListener(this);
        infoFragment.setBslListener(this);
        addFragment(R.id.eitv_player_media_info_container, infoFragment);
    }

    /**
     * Wraps a URL in a SourceMedia. The instance's video_player value "bitmovin" selects the
     * Bitmovin player, and any other value, including null, selects the HLS player.
     */
    private void playMediaUrl(String url, String thumbUrl, List<String> formats) {
        SourceMedia sourceMedia = new SourceMedia();
        sourceMedia.url = url;
        sourceMedia.thumb_url = thumbUrl;
        sourceMedia.formats = formats;

        if ("bitmovin".equals(instance.instanceInfo.video_player)) {
            playBitmovinMedia(sourceMedia);
        } else {
            playSourceMedia(sourceMedia);
        }
    }

    /**
     * The countdown panel is added to the player container. A null start date is passed for ended,
     * not-yet-streaming, permanent or already-started events, and a date only when the start lies
     * in the future.
     */
    private void showEventPlaceholder(boolean ended, Date nextEventStart) {
        EventCountdownFragment eventCountdownFragment = new EventCountdownFragment();
        eventCountdownFragment.setStreamId(currentMedia.id);
        eventCountdownFragment.setEventEnded(ended);
        eventCountdownFragment.setStartDate(nextEventStart);
        eventCountdownFragment.setListener(this);
        eventCountdownFragment.setUser(user);
        addFragment(defaultContainer.getId(), eventCountdownFragment);
    }

    /**
     * Swapping players always resets the statistics manager first, so counters from the previous
     * player do not carry over.
     */
    private void setPlayerFragment(PlaybackController fragment) {
        playerFragment = fragment;
        // The reset comes before the new player is attached, so the manager never reports old
        // counters against the new player.
        statisticsManager.reset();
        statisticsManager.setPlayer(fragment);
        statisticsManager.setMedia(currentMedia);
    }

    /**
     * Shows a web player for the media URL and treats it as the current player for statistics and
     * cast. Archive and page media also get a fullscreen button, which opens the same default web
     * view URL through openWebView.
     */
    private void showWebView(String url) {
        WebPlayerFragment webViewFragment = new WebPlayerFragment();
        webViewFragment.setUrl(url);
        webViewFragment.setInstance(instance);
        webViewFragment.setPlayerListener(this);
        webViewFragment.setCallback(this);

        String mediaType = currentMedia.type;
        if (mediaType.equals("archive") || mediaType.equals("page")) {
            additionalControlsLayout.setVisibility(View.VISIBLE);
            AppCompatImageButton fullscreenButton = findViewById(R.id.fullscreen_button);
            // The listener reads currentMedia when clicked, so it opens whatever media is current
            // at that moment.
            fullscreenButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = HttpRequester.getDefaultWebViewPlayUrl(currentMedia.collection, currentMedia.id);

                    openWebView(url, instance);
                }
            });
        }
        setPlayerFragment(webViewFragment);
        bindCastManager(webViewFragment);
        commitFragment(defaultContainer.getId(), webViewFragment, webViewFragment.getFragmentTag());
    }

    /**
     * Common exit path. It resets both statistics managers, cancels pending requests so no
     * callback runs after finish, hides the soft keyboard and finishes the activity.
     */
    private void finishPlayer() {
        if (statisticsManager != null) {
            statisticsManager.reset();
        }

        if (adStatisticsManager != null) {
            adStatisticsManager.reset();
        }

        HttpRequester.cancelAllRequests();
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            inputManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
        finish();
    }

    /**
     * Called once ad tracking has finished. It resets and drops the ad manager so the next media
     * starts without one.
     */
    private void releaseAdStatistics(boolean flushed) {
        adStatisticsManager.reset();
        adStatisticsManager = null;
    }

    /**
     * Decides what fills the player container for currentMedia. Parental blocking is checked
     * first, then the TVOD lock, then a switch on the media type. Unknown types close the player.
     */
    private void routeByMediaType() {
        if (currentMedia == null) {
            return;
        }

        // Parental blocking applies only while auto-play is allowed. After the PIN is accepted,
        // onParentalControlUnblocked clears canAutoPlay so the next load skips this check; that
        // skip holds for this one media, and the next media is checked again.
        // currentGeneralMedia is cleared so the block does not apply again to stale data.
        if (isParentallyBlocked() && canAutoPlay) {
            if (currentMedia != null) {
                showParentalControl(currentMedia.name);
            }
            currentGeneralMedia = null;
            return;
        }
        // Auto-play is set back here, so the parental skip granted by one PIN entry covers only
        // this routing.
        canAutoPlay = true;

        // A TVOD media the user has not bought shows the lock and purchase background instead of
        // any player.
        if (currentMedia.tvod_enabled && !currentMedia.tvod_user) {
            loadTvodBackground();
        } else {
            String mediaType = currentMedia.type;
            switch (mediaType) {
                case "video":
                case "audio":
                    // Video and audio play from the default HLS URL built from the collection and
                    // id. Embeds play their own URL only when their media type is "m3u8", and
                    // other embeds go to the web view.
                    String url = HttpRequester.getDefaultHlsPlayUrl(currentMedia.collection, currentMedia.id);
                    playMediaUrl(url, currentMedia.thumb_url, currentMedia.formats);
                    break;
                case "embed":
                    if (currentMedia.media_type.equals("m3u8")) {
                        playMediaUrl(currentMedia.url, currentMedia.thumb_url, currentMedia.formats);
                    } else {
                        showWebView(HttpRequester.getDefaultWebViewPlayUrl(currentMedia.collection, currentMedia.id));
                    }
                    break;
                case "page":
                case "archive":
                    showWebView(HttpRequester.getDefaultWebViewPlayUrl(currentMedia.collection, currentMedia.id));
                    break;
                // Terminated events show the ended panel. Published events play only while
                // streaming, and unpublished ones show a countdown to a future start.
                case "event":
                    try {
                        if (currentMedia.terminated) {
                            showEventPlaceholder(true, null);
                        } else if (currentMedia.published) {
                            if (currentMedia.streaming) {
                                String eventUrl = HttpRequester.getDefaultHlsPlayUrl(currentMedia.collection, currentMedia.id);
                                playMediaUrl(eventUrl, currentMedia.thumb_url, currentMedia.formats);
                            } else {
                                showEventPlaceholder(false, null);
                            }
                        } else {
                            if (currentMedia.permanent) {
                                showEventPlaceholder(false, null);
                            } else {
                                // The start string must match this exact ISO-like pattern with
                                // milliseconds and a literal Z, for example
                                // "2020-01-01T10:00:00.000Z", a UTC time. A parse failure closes
                                // the player.
                                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
                                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                                Date time = format.parse(currentMedia.start);
                                // For example, a start one hour from now yields a countdown with
                                // that date, and a start already passed yields the panel with no
                                // date.
                                if (time.getTime() > System.currentTimeMillis()) {
                                    showEventPlaceholder(false, time);
                                } else {
                                    showEventPlaceholder(false, null);
                                }
                            }
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                        finishPlayer();
                    }
                    break;
                default:
                    finishPlayer();
                    break;
            }
        }
    }

    /**
     * Removes the info-area panels but keeps any player and the navigation panel, so a refresh
     * does not interrupt playback. It commits allowing state loss, so it also works after the
     * state is saved.
     */
    private void removeFragments() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        List<Fragment> fragments = fragmentManager.getFragments();
        if (fragments != null && fragments.size() > 0) {
            for (Fragment f : fragmentManager.getFragments()) {
                if (!(f instanceof PlaybackController) && !(f instanceof MediaNavigationFragment)) {
                    ft.remove(f);
                }
            }
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Removes only the first PlaybackController found and forgets it. playerFragment is cleared
     * only if such a fragment is attached. The lock icon is hidden in every case.
     */
    private void removePlayerFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        List<Fragment> fragments = fragmentManager.getFragments();
        if (fragments != null && fragments.size() > 0) {
            for (Fragment f : fragments) {
                if (f instanceof PlaybackController) {
                    ft.remove(f);
                    playerFragment = null;
                    break;
                }
            }
            ft.commitAllowingStateLoss();
        }
        tvodLockIcon.setVisibility(View.GONE);
    }

    /**
     * Replace removes every fragment already in that container before adding the new one. Failures
     * are printed and ignored.
     */
    private void commitFragment(int container, Fragment fragment, String tag) {
        try {
            getSupportFragmentManager().beginTransaction().replace(container, fragment, tag).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the info area for a GeneralMedia: navigation, details, donation and, unless the app
     * runs in notification mode, comments. Pending requests are cancelled first, so a slower
     * earlier request cannot overwrite this content.
     */
    private void showMediaContent(GeneralMedia media) {
        removeFragments();
        HttpRequester.cancelAllRequests();
        nextMediasFragment = new MediaNavigationFragment();
        nextMediasFragment.setMedia(media);
        nextMediasFragment.setInstance(instance);
        nextMediasFragment.setCurrentSubChannel(subChannel);
        nextMediasFragment.setNavigationListener(this);
        commitFragment(R.id.eitv_player_next_medias_container, nextMediasFragment, nextMediasFragment.getClass().getName());

        showMediaInfo(media);

        // Donation settings are read from currentMedia rather than from the response passed in, so
        // callers set currentMedia first.
        showDonationInfo(currentMedia);

        if (!EitvApplication.getInstance().isNotificationFlag()) {
            showComments(media);
        }

        // The 300 ms delay lets the newly added panels lay out before scrolling back to the top.
        infoScrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                infoScrollView.smoothScrollTo(0, 0);
            }
        }, 300);
    }

    /**
     * A correct PIN calls back onParentalControlUnblocked on this activity.
     */
    private void showParentalControl(String mediaTitle) {
        PinDialog pinDialog = new PinDialog(this, instance, mediaTitle, this, false);
        pinDialog.styleDialog(instance);
        pinDialog.show();
    }

    private void setRefreshing(boolean refreshing) {
        swipeRefreshLayout.setRefreshing(refreshing);
    }

    /**
     * Offline, the task is moved to the back and the activity closes without logging out. Online,
     * it logs out with the "app_members" or "signout" reason and then forgets the user and
     * instance.
     */
    public void handleSignOut(boolean deleteSaved, boolean isAppMembers) {
        if (!HttpRequester.isOnline()) {
            moveTaskToBack(true);
            finish();
        } else {
            if (isAppMembers) {
                logout(user, deleteSaved, "app_members");
            } else {
                logout(user, deleteSaved, "signout");
            }
            user = null;
            instance = null;
        }
    }

    @Override
    public void onWebError(String text) {
    }

    /**
     * Selecting the media already shown does nothing. Any other media cancels pending requests and
     * reloads everything, and a connected cast session is pointed at the new media and restarted.
     */
    @Override
    public void onItemSelected(Object item) {
        if (item instanceof GeneralMediaInfo) {
            GeneralMediaInfo selectedMedia = (GeneralMediaInfo) item;
            if (currentMedia != null && selectedMedia.id.equals(currentMedia.id)) {
                return;
            }

            HttpRequester.cancelAllRequests();
            currentMedia = selectedMedia;
            loadCurrentMedia();

            if (castManager.isConnected()) {
                castManager.setMedia(currentMedia);
                castManager.startSession();
            }
        }
    }

    /**
     * Pull to refresh keeps the player. removeFragments leaves it in place and loadMediaDetails
     * rebuilds only the panels.
     */
    @Override
    public void onRefresh() {
        setRefreshing(true);
        removeFragments();
        HttpRequester.cancelAllRequests();
        if (currentMedia != null) {
            loadMediaDetails();
        }
    }

    @Override
    public void onBackRequested() {
        onBackPressed();
    }

    /**
     * Cancels pending requests, shows loading, and requests the selected program for its channel,
     * with the result handled in onResponse.
     */
    @Override
    public void onProgramSelected(ProgramInfo program) {
        HttpRequester.cancelAllRequests();
        progressBar.setVisibility(View.VISIBLE);
        setRefreshing(true);
        HttpRequester.requestProgram(this, program.channel_id, program.id, 1);
    }

    /**
     * Any state other than no devices available shows the cast button, regardless of the ad checks
     * made in setupChromecast.
     */
    @Override
    public void onCastStateChanged(int state) {
        if (state == CastState.NO_DEVICES_AVAILABLE) {
            mediaRouteButton.setVisibility(View.GONE);
        } else {
            mediaRouteButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCastActiveChanged(boolean castActive) {

    }

    /**
     * Retry reloads the current media from scratch, clearing all fragments including the player.
     */
    @Override
    public void onRetry() {
        progressBar.setVisibility(View.VISIBLE);
        setRefreshing(true);
        clearFragments();
        loadCurrentMedia();
    }

    /**
     * When the countdown ends, the event is loaded again so routeByMediaType can pick its new
     * state.
     */
    @Override
    public void onCountdownFinished() {
        progressBar.setVisibility(View.VISIBLE);
        setRefreshing(true);
        clearFragments();
        loadCurrentMedia();
    }

    /**
     * Returns the URL to the calling screen with result code 3100 in the "url" extra, then closes
     * the player.
     */
    @Override
    public void onWebUrl(String url) {
        Intent intent = new Intent();
        intent.putExtra("url", url);
        setResult(3100, intent);
        finishPlayer();
    }

    /**
     * resumePending marks the player as backgrounded while another screen is open. onResume clears
     * it and brings the player to the foreground. A locked media or event placeholder has no
     * player.
     */
    @Override
    public void onDownloadClicked(DownloadInfo info) {
        resumePending = true;
        openDownload(info, instance, user);
        if (playerFragment != null) {
            playerFragment.setInBackground(resumePending);
        }
    }

    @Override
    public void onDownloadLongClicked(DownloadInfo info) {
    }

    /**
     * Seeking is never restricted on this screen.
     */
    @Override
    public boolean isSeekRestricted() {
        return false;
    }

    @Override
    public void onSignOutRequested() {
        logout(user, false, "signout");
    }

    @Override
    public void onProgress(long position, int percent) {

    }

    /**
     * Any lifecycle service already tracked is stopped first, so only one intent is kept. On
     * versions before O the intent is still stored although no service is started.
     */
    @Override
    public void startLifecycleService() {
        if (lifecycleServiceIntent != null) {
            stopLifecycleService();
        }
        lifecycleServiceIntent = new Intent(getApplicationContext(), AppLifecycleListenerService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(lifecycleServiceIntent);
        }
    }

    @Override
    public void setLoading(boolean loading) {

    }

    /**
     * While cast is active, this restores the cast button and ends ad tracking. The release
     * happens in the callback once tracking finishes. Otherwise the statistics manager is notified
     * and the next media in the list starts.
     */
    @Override
    public void onPlaybackFinished() {
        // An active ad session ends here: the cast button returns and ad tracking is finished
        // asynchronously, releasing the manager in its callback.
        if (castActive) {
            if (mediaRouteButton != null) {
                mediaRouteButton.setVisibility(View.VISIBLE);
            }

            if (adStatisticsManager != null) {
                adStatisticsManager.finishTracking(completed -> releaseAdStatistics(completed));
            }

            castActive = false;
            statisticsManager.setActive(false);
        } else {
            if (statisticsManager != null) {
                // Code 3 is reported for a normal end, then the navigation panel moves to the next
                // media.
                statisticsManager.handlePlaybackAction(3);
            }
            if (nextMediasFragment != null) {
                nextMediasFragment.showNextMedia();
            }
        }
    }

    @Override
    public void onPlaybackPaused() {
        // Code 1 is reported on pause. onSeeked sends the same code before its own.
        if (statisticsManager != null) {
            statisticsManager.handlePlaybackAction(1);
        }
    }

    /**
     * Setting playbackServiceStarted makes the next unbindPlaybackService also stop the playback service.
     */
    @Override
    public void onPreviousMedia(GeneralMediaInfo mediaInfo) {
        playbackServiceStarted = true;
        if (playerFragment != null) {
            playerFragment.stop();
        }
        HttpRequester.cancelAllRequests();
        if (mediaInfo != null) {
            currentMedia = mediaInfo;
            loadCurrentMedia();
        }
    }

    /**
     * Works like onPreviousMedia: it marks the service for stopping, stops the current player,
     * cancels requests and loads the given media. A null media leaves the stopped player as it is.
     */
    @Override
    public void onNextMedia(GeneralMediaInfo mediaInfo) {
        playbackServiceStarted = true;
        if (playerFragment != null) {
            playerFragment.stop();
        }
        HttpRequester.cancelAllRequests();
        if (mediaInfo != null) {
            currentMedia = mediaInfo;
            loadCurrentMedia();
        }
    }

    /**
     * Switches to the previous sub-channel and starts its last media, so stepping back continues
     * from that channel's end.
     */
    @Override
    public void onPreviousSubChannel(SubChannel channel) {
        playbackServiceStarted = true;
        if (playerFragment != null) {
            playerFragment.stop();
        }
        HttpRequester.cancelAllRequests();
        subChannel = channel;
        currentMedia = channel.medias.getLast();
        loadCurrentMedia();
    }

    /**
     * Switches to the next sub-channel and starts its first media.
     */
    @Override
    public void onNextSubChannel(SubChannel channel) {
        playbackServiceStarted = true;
        if (playerFragment != null) {
            playerFragment.stop();
        }
        HttpRequester.cancelAllRequests();
        subChannel = channel;
        currentMedia = channel.medias.getFirst();
        loadCurrentMedia();
    }

    /**
     * Opens the media with the given id in another screen, reusing the current media's collection
     * and type. The player goes to the background until onResume, and the lifecycle service is
     * stopped.
     */
    @Override
    public void accept(String id) {
        resumePending = true;
        playMediaById(id, currentMedia.collection, currentMedia.type, instance, user);
        if (playerFragment != null) {
            playerFragment.setInBackground(resumePending);
        }
        stopLifecycleService();
    }

    /**
     * If an ad is playing, casting is suspended: the button is hidden and any session is
     * disconnected until onPlaybackFinished clears castActive. playerFragment must be non-null here.
     */
    @Override
    public void onPlaybackStarted() {
        // A NullPointerException occurs here if a playback start is reported while no player is
        // attached.
        if (playerFragment.isAdPlaying()) {
            statisticsManager.setActive(true);
            castActive = true;

            if (mediaRouteButton != null) {
                mediaRouteButton.setVisibility(View.GONE);
                if (castManager.isConnected()) {
                    castManager.stopSession();
                }
            }

            if (adStatisticsManager != null) {
                adStatisticsManager.handlePlaybackAction(0);
            }
        } else {
            if (statisticsManager != null) {
                statisticsManager.handlePlaybackAction(0);
            }
        }
        // The spinner is hidden for both ad and content starts.
        progressBar.setVisibility(View.GONE);
    }

    /**
     * A seek is reported as code 1, the same as a pause, followed by code 2.
     */
    @Override
    public void onSeeked() {
        statisticsManager.handlePlaybackAction(1);
        statisticsManager.handlePlaybackAction(2);
    }

    /**
     * Returns result code 3200 to the caller and closes the player.
     */
    @Override
    public void onCookiesCleanup() {
        setResult(3200);
        finishPlayer();
    }

    /**
     * Shows the error text and hides the spinner, but leaves the player fragment in place so a
     * retry can follow.
     */
    @Override
    public void showError(String error) {
        Log.d("SubChannelPlayer", "onPlaybackError: " + error);
        errorText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * The three instanceof checks are independent, and each handles one body type. GeneralMedia
     * builds the info area and routes playback. QuizMedia shows a web view and opens the quiz
     * screen. GeneralMediaInfo only routes. Any unsuccessful response closes the player.
     */
    @Override
    public void onResponse(Call call, Response response) {
        if (response.isSuccessful()) {
            // GeneralMedia
            if (response.body() instanceof GeneralMedia) {
                GeneralMedia item = (GeneralMedia) response.body();
                // Stored before routing so the parental check sees this response's permission.
                currentGeneralMedia = item;
                currentMedia = item.info;
                setRefreshing(false);
                showMediaContent(item);
                routeByMediaType();
            }

            // QuizMedia
            if (response.body() instanceof QuizMedia) {
                QuizMedia item = (QuizMedia) response.body();
                currentMedia = item.quiz;
                // The quiz arrived, so auto-play is allowed again after loadCurrentMedia turned it
                // off.
                canAutoPlay = true;
                // The quiz info is wrapped in an otherwise empty GeneralMedia, so the info panels
                // can be built from it.
                GeneralMedia general = new GeneralMedia();
                general.info = item.quiz;
                showMediaContent(general);
                showWebView(HttpRequester.getDefaultWebViewPlayUrl(currentMedia.collection, currentMedia.id));
                setRefreshing(false);
                openQuiz(instance, user, item.quiz.id, null, null, false);
            }

            // GeneralMediaInfo
            if (response.body() instanceof GeneralMediaInfo) {
                // The info area is not rebuilt for this body type. Only playback routing changes.
                currentMedia = (GeneralMediaInfo) response.body();
                routeByMediaType();
                setRefreshing(false);
            }
        } else {
            finishPlayer();
        }
    }

    @Override
    public void onFailure(Call call, Throwable t) {
        t.printStackTrace();
        // Requests cancelled by cancelAllRequests while switching media are ignored. Any other
        // failure closes the player.
        if (!call.isCanceled()) {
            finishPlayer();
        }
    }

    @Override
    public void addFragment(Fragment fragment) {

    }

    /**
     * Removes every fragment, including the player and navigation panel, after releasing the media
     * action manager. The lock icon is null-checked because onDestroy nulls it before calling
     * this.
     */
    @Override
    public void clearFragments() {
        MediaActionManager.getInstance().release();

        FragmentManager fragmentManager = getSupportFragmentManager();

        FragmentTransaction ft = fragmentManager.beginTransaction();
        for (Fragment f : fragmentManager.getFragments()) {
            ft.remove(f);
        }

        ft.commitAllowingStateLoss();

        if (tvodLockIcon != null) {
            tvodLockIcon.setVisibility(View.GONE);

        }
    }

    @Override
    protected void onPause() {
        super.onPause();


        // Clearing focus on pause drops any focused input from the info panels.
        View currentFocus = getCurrentFocus();
        if (currentFocus != null) {
            currentFocus.clearFocus();
        }
    }

    @Override
    protected void onResume() {
        // Runs before super.onResume. The player leaves background mode only when another screen
        // was opened from here through a download or accept.
        if (playerFragment != null && resumePending) {
            resumePending = false;
            playerFragment.setInBackground(false);
        }

        super.onResume();
    }

    @Override
    public void onTrimMemory(int level) {
        // Any trim level clears the image memory cache.
        Log.d("MAIN", "onTrimMemory: level: " + level);
        ImageCache.clearMemory();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // From O_MR1 the activity API is used to show over the lock screen, and earlier versions
        // use the window flag.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }

        // FLAG_SECURE prevents screenshots and display on non-secure screens, and
        // FLAG_KEEP_SCREEN_ON keeps the display awake during playback.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        GeneralMediaInfo startMedia = null;


        if (getIntent().getExtras() != null) {
            subChannel = (SubChannel) getIntent().getSerializableExtra("sub_channel");
            instance = EitvApplication.getInstance().getCurrentInstance();
            startMedia = (GeneralMediaInfo) getIntent().getSerializableExtra("selected_media");
        } else {
            // finish only schedules the close. The rest of onCreate still runs with no sub-channel
            // or start media set.
            finishPlayer();
        }

        user = EitvApplication.getInstance().getCurrentUser();
        castManager = SessionManager.getInstance();
        setContentView(R.layout.eitv_player_activity_layout);

        mainContainer = findViewById(R.id.eitv_player_media_main_container);
        defaultContainer = findViewById(R.id.eitv_player_media_default_container);
        tvodLockIcon = findViewById(R.id.eitv_player_tvod_lock);
        infoScrollView = findViewById(R.id.eitv_player_media_info_scrollview);
        errorText = findViewById(R.id.eitv_player_media_error_txt);
        swipeRefreshLayout = findViewById(R.id.eitv_player_media_info_swipe_layout);
        progressBar = findViewById(R.id.eitv_player_media_progress);
        additionalControlsLayout = findViewById(R.id.additional_controls_layout);
        infoButton = findViewById(R.id.eitv_player_info_btn);
        chatButton = findViewById(R.id.eitv_player_chat_btn);
        infoButton.setVisibility(View.GONE);
        chatButton.setVisibility(View.GONE);
        additionalControlsLayout.setVisibility(View.GONE);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setCustomView(R.layout.actionbar);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBarImage = actionBar.getCustomView().findViewById(R.id.action_bar_image);
            actionBarTitle = actionBar.getCustomView().findViewById(R.id.title_app_member);
            actionBarImage.setVisibility(View.GONE);

            actionBarTitle.setText(HttpRequester.APP_NAME_ACTION_BAR);

            // Tapping the title returns to the main portal through the base activity's handler.
            actionBarTitle.setOnClickListener(this::returnToMainPortal);
            ThemeUtils.styleTitle(actionBarTitle, instance);
            actionBarTitle.setVisibility(View.VISIBLE);
            // In notification mode the app members icon stays hidden, just as the comments panel
            // does in showMediaContent.
            if (!EitvApplication.getInstance().isNotificationFlag()) {
                appMembersIcon = actionBar.getCustomView().findViewById(R.id.action_bar_app_members_icon);
                ThemeUtils.styleIcon(appMembersIcon, instance);
                appMembersIcon.setVisibility(View.VISIBLE);

                appMembersIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Runnable closeAppMembers = new Runnable() {
                            @Override
                            public void run() {
                                handleSignOut(false, true);
                            }
                        };

                        // Closing app members asks for confirmation first. On confirm it signs out
                        // with deleteSaved false and the app members reason.
                        DialogHelper.showConfirmDialog(SubChannelPlayerActivity.this, instance, getResources().getString(R.string.title_close_app_members), getResources().getString(R.string.message_close_app_members), closeAppMembers);
                    }
                });
            }
        }

        backButton = findViewById(R.id.back_bt);
        backButton.setVisibility(View.VISIBLE);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        applyColorTheme();
        mediaCache = new HashMap<>();

        // Without a selected media, playback starts at the sub-channel's first media.
        if (startMedia == null) {
            currentMedia = subChannel.medias.getFirst();
        } else {
            currentMedia = startMedia;
        }

        boolean isHlsEmbed = false;

        if (currentMedia != null) {
            if (currentMedia.type.equals("embed")) {
                if (currentMedia.media_type != null && currentMedia.media_type.equals("m3u8")) {
                    isHlsEmbed = true;
                }
            }

            // The cast button is set up only for video media or HLS embeds. Other types leave it
            // in its layout state.
            if (currentMedia.type.equals("video") || isHlsEmbed) {
                setupChromecast();
            }
        }


        tvodLockIcon.setVisibility(View.GONE);
        tvodLockIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentMedia != null) {
                    // Tapping the lock opens the purchase screen for the current media.
                    // onActivityResult reloads the media when request code 2000 returns result
                    // 2100.
                    openTvodPurchase(currentMedia, instance, user);
                }
            }
        });

        decorView = getWindow().getDecorView();
        // Captured before any fullscreen change, so portrait mode can restore it.
        originalUiVisibility = decorView.getSystemUiVisibility();
        // The statistics manager is created here, after the views exist. setPlayerFragment
        // dereferences it without a null check, so web views must not be shown before this line.
        statisticsManager = new StatisticsManager();

        errorText.setVisibility(View.GONE);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setRefreshing(true);
        progressBar.setVisibility(View.VISIBLE);

        if (currentMedia != null) {
            AnalyticsTracker tracker = AnalyticsTracker.getInstance();
            tracker.init(getApplicationContext());

            // Tracks a view only for the media the screen opens with. Later navigation is not
            // tracked here.
            tracker.trackItemView(currentMedia.type, currentMedia.id);
        }

        // The first request is sent last, so its callback finds every view and the statistics manager
        // already assigned.
        loadCurrentMedia();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // orientation starts at 0 (undefined), so the portrait branch applies until the first
        // configuration change.
        orientation = newConfig.orientation;

        updateToolbarVisibility();
    }

    // This snippet hides the system bars.
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on every focus change, for example after a dialog closes, so the layout for the
        // current orientation is applied again.
        updateToolbarVisibility();
    }

    @Override
    protected void onDestroy() {
        // Drawables are unbound while mainContainer is still referenced, before the fields below
        // are nulled.
        unbindDrawables(mainContainer);
        if (castManager != null) {
            castManager.setPlayer(null);
            castManager = null;
        }

        if (statisticsManager != null) {
            statisticsManager.reset();
            statisticsManager = null;
        }

        if (adStatisticsManager != null) {
            adStatisticsManager.reset();
            adStatisticsManager = null;
        }

        // Stops the lifecycle service or, when none is tracked, the playback service.
        stopLifecycleService();
        progressBar = null;
        playerFragment = null;
        toolbar = null;
        decorView = null;
        instance = null;
        user = null;
        currentMedia = null;
        backButton = null;
        mediaRouteButton = null;
        infoScrollView = null;
        swipeRefreshLayout = null;
        errorText = null;
        tvodLockIcon = null;
        defaultContainer = null;
        mediaCache.clear();
        mediaCache = null;
        // Runs after tvodLockIcon is nulled. clearFragments skips the icon in that case and still
        // removes every fragment.
        clearFragments();

        try {
            CastController castController = CastController.getInstance(getApplicationContext());
            if (castController != null) {
                // The activity stops listening for cast state changes, so no callback reaches its
                // nulled views.
                castController.removeStateListener(this);
                CastButtonHelper.setUpButton(getApplicationContext(), mediaRouteButton);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pending requests are cancelled for every returning screen, whatever its result.
        HttpRequester.cancelAllRequests();
        // Request 2000 with result 2100 reloads the current media from scratch, and request 6000
        // with result 3100 passes the returned URL on to this activity's caller.
        if (requestCode == 2000 && resultCode == 2100) {
            clearFragments();
            progressBar.setVisibility(View.VISIBLE);
            swipeRefreshLayout.setRefreshing(true);
            InstanceInfo info = EitvApplication.currentInstanceInfo;
            HttpRequester.requestMedia(this, currentMedia.collection, currentMedia.id, 1, info.tvod_enabled, info.donation_enabled);
        }

        if (requestCode == 6000 && resultCode == 3100) {
            String url = data.getStringExtra("url");
            onWebUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        // Back always goes through finishPlayer, so statistics are reset and requests cancelled
        // before the activity closes.
        finishPlayer();
    }

    /**
     * The thumbnail becomes the container background while loading. Both player setups clear it
     * with setBackground(null) when a player is committed.
     */
    private void loadBackground(String url) {
        ImageLoader.load(this, url, new ImageTarget() {
            @Override
            public void onImageReady(Object resource, ImageTransition transition) {
                super.onImageReady(resource, transition);
                if (resource instanceof Bitmap) {
                    Bitmap bitmap = (Bitmap) resource;
                    defaultContainer.setBackground(new BitmapDrawable(getResources(), bitmap));
                }
            }
        });
    }


    /**
     * Stops the lifecycle service when one is tracked and otherwise the playback service, never
     * both in one call. For example, right after startLifecycleService a call stops only the
     * lifecycle service.
     */
    public void stopLifecycleService() {
        if (lifecycleServiceIntent != null) {
            stopService(lifecycleServiceIntent);
            lifecycleServiceIntent = null;
        } else {
            stopPlaybackService();
        }
    }

    @Override
    public void setMuted(boolean muted) {

    }

    @Override
    public void stopPlaybackService() {
        // A second call does nothing, because the intent is cleared after stopping.
        if (playbackServiceIntent != null) {
            stopService(playbackServiceIntent);
            playbackServiceIntent = null;
        }
    }

    @Override
    public void unbindPlaybackService(ServiceConnection serviceConnection) {
        try {
            // Unbinding a connection that is not bound throws IllegalArgumentException, which is
            // printed and ignored.
            unbindService(serviceConnection);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        // The service is stopped on unbind only after a navigation callback marked it. Otherwise
        // it keeps running after unbind.
        if (playbackServiceStarted) {
            stopPlaybackService();
            playbackServiceStarted = false;
        }
    }

    /**
     * Binding with BIND_AUTO_CREATE and also calling startService keeps the service running after
     * unbind until stopService is called through stopPlaybackService.
     */
    @Override
    public void bindPlaybackService(ServiceConnection serviceConnection) {
        Log.d("PlaybackService", "subchannel activity -> startPlaybackService");
        // The intent is kept so stopPlaybackService can stop this service later. A second bind
        // replaces the stored intent.
        playbackServiceIntent = new Intent(this, PlaybackService.class);
        bindService(playbackServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        startService(playbackServiceIntent);
    }

    @Override
    public void onParentalControlUnblocked() {
        Log.d("PARENTALCONTROLUNBLOCK", "onParentalControlUnblocked: YES");
        // Turning auto-play off makes the reload skip the parental check once, so the media plays
        // after the correct PIN.
        canAutoPlay = false;
        loadCurrentMedia();
    }

    @Override
    public void onTooManyUsers() {
        // Only the cast button change is posted to the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                if (mediaRouteButton != null) {
                    mediaRouteButton.setVisibility(View.GONE);
                }
            }
        });

        // The limit panel replaces the player in the main container, and its actions call back
        // this activity as the profiles screen.
        TooMuchUsersFragment fragment = new TooMuchUsersFragment();
        fragment.setInstance(instance);
        fragment.setListener(this);
        commitFragment(defaultContainer.getId(), fragment, fragment.getFragmentTag());
    }


}
