/*
 * Hosts an ExoPlayer video player inside a fragment. It plays downloaded HLS files or network
 * streams (HLS, DRM HLS or progressive), with popup menus for quality, speed and subtitles, an
 * audio track dialog, a fullscreen dialog, IMA ads, a cast overlay, a watermark and a media
 * notification. The host must call the setters before the view is created, because onCreateView
 * reads those fields to choose the offline or online setup. That setup builds the player through
 * setupOfflinePlayer or configurePlayer. Player callbacks then report progress to
 * PlaybackCallbacks, start postroll ads, retry after errors and drive the watermark, while two
 * java.util.Timer tasks post their work back to the UI thread.
 */
package player.hls;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Surface;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.telraren.eitvcloudapi.model.Advertisement;
import com.telraren.eitvcloudapi.model.Guide;
import com.telraren.eitvcloudapi.model.PlayerNotificationData;
import com.telraren.eitvcloudapi.model.Subtitle;
import com.telraren.eitvcloudapi.model.SubtitleList;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvcloudapi.model.user.UserInfo;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.userinterface.widgets.EpgNavigationWidget;
import com.telraren.pekplay.R;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.source.hls.DefaultHlsExtractorFactory;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride;
import com.google.android.exoplayer2.ui.CaptionStyleCompat;
import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.panaccess.android.drm.DrmException;
import com.panaccess.android.drm.PanaccessDrm;
import com.panaccess.android.exoplayer.PanHlsExtractorFactory;

import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import actions.MediaAction;
import app.mediaaction.MediaActionManager;
import ads.AdEventHandler;
import app.access.EpgNavigationListener;
import app.access.NotificationDescriptionAdapter;
import app.callback.PlaybackCallbacks;
import app.callback.PlaybackController;
import app.callback.PlaybackEventListener;
import app.callback.ServiceBinder;
import app.downloads.DownloadManager;
import app.images.ThumbnailLoader;
import base.BaseFragment2;
import cast.CastManager;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import utils.ThemeUtils;
import watermark.Watermark;

/**
 * The fragment is itself the listener for player, transfer, media-source, media-action, EPG and
 * playback events. It passes itself as the TransferListener to each DefaultDataSourceFactory it
 * builds and registers as the MediaSourceEventListener of each media source in configurePlayer.
 */
public class HlsPlayerFragment extends BaseFragment2 implements PlaybackController, Player.Listener, TransferListener,
        MediaSourceEventListener, MediaActionManager.MediaActionListener, EpgNavigationListener, PlaybackEventListener {
    private DefaultTimeBar timeBar;
    private ImageButton captionButton;
    private ImageButton languageButton;
    private ImageButton settingsButton;
    private ImageButton speedButton;
    /**
     * Speed labels are built lazily by the first showSpeedMenu call and kept for later menus;
     * index 3 holds the localized label that stands for normal speed.
     */
    private LinkedList<String> accelerationOptions;
    private Activity activity;
    private ImageButton fullscreenButton;
    private DataSource.Factory dataSourceFactory;
    private View mainButtonsLayout;
    private MediaSource mediaSource;
    private AppCompatTextView castingText;
    private ImaAdsLoader adsLoader;
    private View castMiniController;
    private PlayerView playerView;
    private ProgressBar loadingCast;
    private ExoPlayer player;
    /**
     * Chooses setupOfflineControls over setupOnlineControls in onCreateView, so it must be set
     * before the view is created; offline playback also skips the progress timer.
     */
    private boolean isOffline;
    private Context context;
    /**
     * A value above 1, or a live stream, makes the language button visible in setupOnlineControls.
     */
    private int languageCount;
    private Timer hideControllerTimer;
    private DefaultTrackSelector trackSelector;
    private String contentId;
    private Advertisement advertisement;
    private String title;
    /**
     * Created by the first showSubtitleMenu call and reused by every later subtitle popup.
     */
    private PopupMenu.OnMenuItemClickListener subtitleMenuListener;
    private String contentType;
    private Watermark watermark;
    private String streamUrl;
    private boolean isLive;
    private RelativeLayout videoLayout;
    /**
     * When true and the URL is an HLS playlist, streamUrl is used as given, without the format
     * query parameter that configurePlayer otherwise appends.
     */
    private boolean isDirectUrl;
    private AdEventHandler adEventHandler;
    private boolean loadArtwork;
    private boolean isSpherical;
    private String artworkPath;
    private EpgNavigationWidget epgWidget;
    private PlaybackCallbacks callbacks;
    private EpgNavigationListener epgNavigationListener;
    /**
     * Quality labels for the settings menu; each is sent as the format query parameter, and the
     * menu puts an "auto" entry in front of them.
     */
    private List<String> qualities;
    private int orientation;
    private List<Subtitle> subtitles;
    private Guide epgGuide;
    /**
     * The format last passed to configurePlayer; setupOnlineControls starts it at "auto", and the
     * quality menu compares clicks against it.
     */
    private String selectedQuality;
    private int epgIndex;
    private String selectedSpeed;
    /**
     * Name of the chosen subtitle; an empty string means captions were turned off in the menu, and
     * null means none has been chosen yet.
     */
    private String selectedSubtitle;
    private int streamId;
    /**
     * Set by applySubtitle to the selected audio track before the media source is replaced, then
     * used once and cleared by onTracksChanged.
     */
    private String selectedAudioTrackId;
    private String contentKey;
    private FrameLayout mediaContainerLayout;
    private View decorView;
    private Dialog fullscreenDialog;
    private View fullscreenDecorView;
    private boolean isFullscreen;
    /**
     * Decor flags of the activity window taken in onCreateView; updateSystemUi puts them back on
     * the dialog's decor view when leaving fullscreen.
     */
    private int savedUiVisibility;
    private Timer progressTimer;
    /**
     * Furthest position reached, in milliseconds. The progress timer and onResume only raise it,
     * and the ended path resets it to zero; restricted forward seeks are capped by it.
     */
    private long watchedPosition;
    /**
     * Resume point in seconds as given by setResumePosition; onResume converts it to milliseconds.
     */
    private long resumePosition;
    private boolean resumeFromSaved;
    /**
     * Guards against opening a second track dialog while one is shown; onTrackDialogDismissed
     * clears it.
     */
    private boolean isTrackDialogShown;
    private ServiceBinder serviceBinder;
    /**
     * True while a postroll ad is still owed; the first STATE_ENDED then plays the ad instead of
     * finishing.
     */
    private boolean isPostrollPending;
    public PlayerNotificationManager notificationManager;
    /**
     * Content URI kept for the postroll case, so playPostrollAd can rebuild the item with the ad
     * tag added.
     */
    private Uri contentUri;
    /**
     * The item handed to the ad-capable player; onCastStateChanged sets it again when casting
     * ends.
     */
    private MediaItem currentMediaItem;
    private LinearLayout timerLayout;
    private LinearLayout settingsLayout;
    private RelativeLayout buttonsLayout;
    private ImageButton playButton;
    private ImageButton rewindButton;
    private ImageButton forwardButton;
    private ImageButton pauseButton;
    /**
     * When false on a non-live stream, the time bar is made invisible until restoreTimeBar shows
     * it again.
     */
    private boolean showTimeBar = true;
    /**
     * Makes configurePlayer fetch the playlist address from the DRM library and use its extractor,
     * instead of the default HLS extractor.
     */
    private boolean isDrm = false;
    /**
     * How far the rewind and forward buttons move, in milliseconds.
     */
    private final int seekStepMs;
    /**
     * Re-prepares left after playback errors; the constructor sets it to 3, onPlayerError counts
     * it down, and nothing in this class sets it back.
     */
    private int retriesLeft;

    public HlsPlayerFragment() {
        seekStepMs = 10000;
        retriesLeft = 3;
    }

    /**
     * Opens the track selection dialog only when the player has tracks to choose and no dialog is
     * already open; the dismiss callback clears the flag so it can open again.
     */
    private void showAudioTrackDialog(View view) {
        if (!isTrackDialogShown && TrackSelectionDialog.hasTracks(player)) {
            isTrackDialogShown = true;
            TrackSelectionDialog.createForPlayer(player, this::onTrackDialogDismissed).show(getFragmentManager(), null);
        }
    }

    /**
     * Lists "auto" first and the qualities after it, so quality i is menu item i + 1. For example,
     * with qualities ["720p", "1080p"] and selectedQuality "1080p", item 2 is highlighted; "auto"
     * or an unknown value leaves item 0 highlighted.
     */
    private void showQualityMenu(View view) {
        PopupMenu popupMenu = new PopupMenu(activity, view);
        popupMenu.getMenu().add("auto");
        int selectedIndex = 0;
        for (int i = 0; i < qualities.size(); i++) {
            String quality = qualities.get(i);
            popupMenu.getMenu().add(quality);
            if (quality.equals(selectedQuality)) {
                selectedIndex = i + 1;
            }
        }
        MenuItem selectedItem = popupMenu.getMenu().getItem(selectedIndex);
        int color = getResources().getColor(R.color.colorAccent);
        // Uses the instance's primary background colour when custom colours are on, otherwise the
        // accent colour, to tint the title of the current entry.
        int highlightColor = getInstance() != null && ThemeUtils.hasCustomColors()
                ? Color.parseColor(getInstance().instanceInfo.color_primary_bg) : color;
        SpannableString itemTitle = new SpannableString(selectedItem.getTitle());
        itemTitle.setSpan(new ForegroundColorSpan(highlightColor), 0, itemTitle.length(), 0);
        selectedItem.setTitle(itemTitle);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                String format = item.getTitle().toString();
                // Only a different choice rebuilds the stream through configurePlayer, which swaps
                // the media source on the existing player.
                if (!selectedQuality.equals(format)) {
                    configurePlayer(format);
                }
                return true;
            }
        });
        // When the popup closes, updateSystemUi puts the fullscreen or normal system bar flags
        // back.
        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                updateSystemUi();
            }
        });
        popupMenu.show();
    }

    /**
     * Shows the speed choices and highlights the current one. On first use selectedSpeed is null,
     * so the first loop pass sets it to the default label and highlights item 3, which is where
     * that label sits in the list.
     */
    private void showSpeedMenu(View view) {
        PopupMenu popupMenu = new PopupMenu(activity, view);
        if (accelerationOptions == null) {
            accelerationOptions = new LinkedList<>();
            accelerationOptions.add("0.25");
            accelerationOptions.add("0.5");
            accelerationOptions.add("0.75");
            accelerationOptions.add(getResources().getString(R.string.media_acceleration_default));
            accelerationOptions.add("1.25");
            accelerationOptions.add("1.5");
            accelerationOptions.add("1.75");
            accelerationOptions.add("2");
        }
        int selectedIndex = 0;
        for (int i = 0; i < accelerationOptions.size(); i++) {
            String option = accelerationOptions.get(i);
            popupMenu.getMenu().add(option);
            // This runs in the first pass only; after it selectedSpeed is non-null, so later
            // passes take the equals branch, and they can move the highlight only if another
            // option has the same text.
            if (selectedSpeed == null) {
                selectedSpeed = getResources().getString(R.string.media_acceleration_default);
                selectedIndex = 3;
            } else if (option.equals(selectedSpeed)) {
                selectedIndex = i;
            }
        }
        MenuItem item = popupMenu.getMenu().getItem(selectedIndex);
        int color = getResources().getColor(R.color.colorAccent);
        int highlightColor = getInstance() != null && ThemeUtils.hasCustomColors()
                ? Color.parseColor(getInstance().instanceInfo.color_primary_bg) : color;
        SpannableString itemTitle = new SpannableString(item.getTitle());
        itemTitle.setSpan(new ForegroundColorSpan(highlightColor), 0, itemTitle.length(), 0);
        item.setTitle(itemTitle);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The default label maps to 1.0; every other label is a plain number such as
                // "1.5", parsed as the speed factor. A click on the current speed changes nothing.
                String speed = item.getTitle().toString();
                if (selectedSpeed != null && !selectedSpeed.equals(speed)) {
                    selectedSpeed = speed;
                    float value = speed.equals(getResources().getString(R.string.media_acceleration_default))
                            ? 1.0F : Float.parseFloat(speed);
                    PlaybackParameters parameters = new PlaybackParameters(value);
                    if (player != null) {
                        player.setPlaybackParameters(parameters);
                    }
                }
                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * Moves videoLayout out of the fragment's layout and into the fullscreen dialog. The EPG
     * widget goes along when a guide is set, and the button icon switches to the exit image.
     */
    private void enterFullscreen() {
        isFullscreen = true;
        // The dialog stays non-focusable while it is shown and takes the activity's system UI
        // flags, and only then becomes focusable. videoLayout is detached first because a view can
        // have only one parent.
        fullscreenDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        ((ViewGroup) videoLayout.getParent()).removeView(videoLayout);
        // With a guide, the EPG widget is moved from wherever it sits into videoLayout, so it
        // shows over the video in the dialog.
        if (epgGuide != null) {
            if (epgWidget != null && epgWidget.getParent() != null) {
                ((ViewGroup) epgWidget.getParent()).removeView(epgWidget);
            }
            videoLayout.addView(epgWidget);
            epgWidget.setVisibility(View.VISIBLE);
            settingsLayout.setPadding(0, 4, 10, 10);
        }
        settingsLayout.setPadding(0, 0, 10, 0);
        timerLayout.setPadding(10, 0, 10, 5);
        // The video layout fills the dialog; the dialog is shown only after its content is in
        // place.
        fullscreenDialog.addContentView(videoLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        fullscreenDialog.show();
        fullscreenDialog.getWindow().getDecorView()
                .setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
        fullscreenDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        fullscreenButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.exit_fullscreen_button));
        // The watermark is placed again after the next layout pass, when playerView has its
        // fullscreen size; the listener removes itself so it runs only once.
        if (watermark != null) {
            playerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    watermark.updatePosition(playerView);
                    playerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }
        updateSystemUi();
    }

    /**
     * Rebuilds the player's source with or without a sidecar WebVTT subtitle for selectedSubtitle,
     * keeping the playback position. It also records the playing audio track so onTracksChanged
     * can pick it again.
     */
    private void applySubtitle() {
        String subtitleUri = null;
        String subtitleId = null;
        // A subtitle matches only when contentId is non-empty and its name equals
        // selectedSubtitle. Offline entries use the downloaded file path and online entries the
        // remote URL. An empty selectedSubtitle matches nothing, so the plain source is used.
        for (Subtitle subtitle : subtitles) {
            if (contentId != null && !contentId.isEmpty() && subtitle.name.equals(selectedSubtitle)) {
                if (isOffline) {
                    subtitleUri = subtitle.localPath;
                } else {
                    subtitleUri = subtitle.url;
                    HttpRequester.getDefaultVideoSubtitleUrl(contentId, subtitle.id);
                }
                selectedSubtitle = subtitle.name;
                subtitleId = subtitle.id;
            }
        }
        // Remembers the id of the first format in the selected, supported audio group;
        // onTracksChanged reselects it once the new source exposes its tracks.
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.isSelected() && group.isSupported() && group.getType() == C.TRACK_TYPE_AUDIO) {
                selectedAudioTrackId = group.getTrackFormat(0).id;
            }
        }
        if (subtitleUri != null && !subtitleUri.isEmpty()) {
            Uri.parse(subtitleUri);
            Locale locale = Locale.ROOT;
            // Picks a language tag from the lower-cased subtitle name. The checks nest, so Spanish
            // wins over German, German over Portuguese and Portuguese over English, and an
            // unmatched name gets "". For example, "Português" contains "portu" and gets "pt-BR",
            // while "Inglês" contains "ingl" and gets "en-US".
            String englishTag = !selectedSubtitle.toLowerCase(locale).equals("en")
                    && !selectedSubtitle.toLowerCase(locale).contains("english")
                    && !selectedSubtitle.toLowerCase(locale).contains("ingl") ? "" : "en-US";
            String portugueseTag = selectedSubtitle.toLowerCase(locale).equals("pt-br")
                    || selectedSubtitle.toLowerCase(locale).equals("pt")
                    || selectedSubtitle.toLowerCase(locale).contains("portu") ? "pt-BR" : englishTag;
            String germanTag = selectedSubtitle.toLowerCase(locale).equals("de")
                    || selectedSubtitle.toLowerCase(locale).contains("german")
                    || selectedSubtitle.toLowerCase(locale).contains("deutsch")
                    || selectedSubtitle.toLowerCase(locale).contains("alem") ? "de-AT" : portugueseTag;
            String languageTag = selectedSubtitle.toLowerCase(locale).equals("es")
                    || selectedSubtitle.toLowerCase(locale).contains("spanish")
                    || selectedSubtitle.toLowerCase(locale).contains("espanhol") ? "es-419" : germanTag;
            // The Format only carries the id, the "text/vtt" type, the default selection flag and
            // the tag; its type, language and flags are then copied into the subtitle
            // configuration.
            Format format = new Format.Builder().setId(subtitleId).setSampleMimeType("text/vtt").setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                    .setLanguage(languageTag).build();
            MediaItem.SubtitleConfiguration.Builder configBuilder =
                    new MediaItem.SubtitleConfiguration.Builder(Uri.parse(subtitleUri));
            String mimeType = format.sampleMimeType;
            MediaItem.SubtitleConfiguration subtitleConfig = configBuilder
                    .setMimeType(mimeType != null ? mimeType : "text/vtt").setLanguage(format.language)
                    .setSelectionFlags(format.selectionFlags).build();
            // The subtitle is loaded as one sample with unknown duration through
            // dataSourceFactory, which reads local files in offline mode and uses HTTP with the
            // request headers online.
            SingleSampleMediaSource subtitleSource = new SingleSampleMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(subtitleConfig, C.TIME_UNSET);
            // Merging plays the content and the subtitle track as one source.
            MergingMediaSource source = new MergingMediaSource(new MediaSource[]{mediaSource, subtitleSource});
            // Passing false keeps the current position, so switching subtitles does not restart
            // the video.
            player.setMediaSource(source, false);
        } else {
            player.setMediaSource(mediaSource, false);
        }
        player.prepare();
        // This fixed caption style is set after every subtitle change; when applySubtitle runs
        // from configurePlayer, it replaces the themed style set there.
        CaptionStyleCompat style = new CaptionStyleCompat(-1, -16777216, 0, 2, 0, null);
        playerView.getSubtitleView().setStyle(style);
    }

    /**
     * For non-live content, restarts a once-per-second task that reports watch progress; any
     * earlier timer is cancelled first, so only one runs at a time.
     */
    private void startProgressTimer() {
        if (!isLive) {
            if (progressTimer != null) {
                progressTimer.cancel();
                progressTimer = null;
            }
            progressTimer = new Timer();
            progressTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The Timer thread cannot touch the player or views, so the work is posted to
                    // the UI thread; once onDestroy has cleared activity, the tick does nothing.
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Ad playback is not counted as content progress.
                                if (adEventHandler != null && adEventHandler.isAdPlaying()) {
                                    return;
                                }
                                long currentTime = getCurrentTime();
                                // Progress is reported only when the position passes the furthest
                                // point so far, so rewinding and replaying sends nothing until
                                // playback goes beyond it again.
                                if (currentTime > watchedPosition) {
                                    watchedPosition = currentTime;
                                    // Example: 45000 ms watched of a 90000 ms duration gives 45000
                                    // * 100 / 90000 = 50 percent.
                                    int percentage = (int) (watchedPosition * 100L / getDuration());
                                    Log.d("HlsPlayer", "watched percentage: " + percentage + "%");
                                    if (callbacks != null) {
                                        callbacks.onProgress(player.getCurrentPosition(), percentage);
                                    }
                                }
                            }
                        });
                    }
                }
            }, 0L, 1000L);
        }
    }

    /**
     * For live streams the controller hides itself again after the delay set in
     * scheduleHideController.
     */
    private void showController() {
        if (playerView != null) {
            playerView.showController();
            if (isLive) {
                scheduleHideController();
            }
        }
    }

    private void stopProgressTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    /**
     * One-shot hide of the controller 5 seconds later; a pending hide is cancelled first, so the
     * delay always counts from the latest call.
     */
    private void scheduleHideController() {
        if (hideControllerTimer != null) {
            hideControllerTimer.cancel();
            hideControllerTimer = null;
        }
        hideControllerTimer = new Timer();
        hideControllerTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideController();
                        }
                    });
                }
            }
        }, 5000L);
    }

    /**
     * Reverses enterFullscreen: videoLayout goes back into mediaContainerLayout, and the EPG
     * widget goes back under rootView, hidden, which needs rootView to be a FrameLayout.
     */
    private void exitFullscreen() {
        isFullscreen = false;
        ((ViewGroup) videoLayout.getParent()).removeView(videoLayout);
        mediaContainerLayout.addView(videoLayout);
        if (epgGuide != null) {
            if (epgWidget != null && epgWidget.getParent() != null) {
                ((ViewGroup) epgWidget.getParent()).removeView(epgWidget);
            }
            ((FrameLayout) rootView).addView(epgWidget);
            epgWidget.setVisibility(View.GONE);
        }
        // The dialog is dismissed only after its content has been moved out of it.
        fullscreenDialog.dismiss();
        fullscreenButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.fullscreen_button));
        updateSystemUi();
        // Padding set here undoes the fullscreen padding set in enterFullscreen.
        settingsLayout.setPadding(0, 4, 0, 0);
        timerLayout.setPadding(0, 0, 0, 0);
    }

    /**
     * Tints every control with the primary font colour over the primary background colour when the
     * instance has custom colours, otherwise white over the accent colour.
     */
    private void applyThemeColors() {
        int color = getResources().getColor(R.color.white);
        int backgroundColor = getResources().getColor(R.color.colorAccent);
        if (getInstance() != null && ThemeUtils.hasCustomColors()) {
            color = Color.parseColor(getInstance().instanceInfo.color_primary_font);
            backgroundColor = Color.parseColor(getInstance().instanceInfo.color_primary_bg);
        }
        // SRC_ATOP draws the colour only where the icon or background has pixels, so their shapes
        // are kept.
        PorterDuff.Mode mode = PorterDuff.Mode.SRC_ATOP;
        captionButton.setColorFilter(color, mode);
        captionButton.getBackground().setColorFilter(backgroundColor, mode);
        languageButton.setColorFilter(color, mode);
        languageButton.getBackground().setColorFilter(backgroundColor, mode);
        speedButton.setColorFilter(color, mode);
        speedButton.getBackground().setColorFilter(backgroundColor, mode);
        settingsButton.setColorFilter(color, mode);
        settingsButton.getBackground().setColorFilter(backgroundColor, mode);
        fullscreenButton.setColorFilter(color, mode);
        fullscreenButton.getBackground().setColorFilter(backgroundColor, mode);
        playButton.setColorFilter(color, mode);
        playButton.getBackground().setColorFilter(backgroundColor, mode);
        pauseButton.setColorFilter(color, mode);
        pauseButton.getBackground().setColorFilter(backgroundColor, mode);
        rewindButton.setColorFilter(color, mode);
        rewindButton.getBackground().setColorFilter(backgroundColor, mode);
        forwardButton.setColorFilter(color, mode);
        forwardButton.getBackground().setColorFilter(backgroundColor, mode);
        // The time bar exists only once setupOnlineControls has looked it up, so the check matters
        // on the first call from onCreateView.
        if (timeBar != null) {
            ColorStateList list = ColorStateList.valueOf(backgroundColor);
            ViewCompat.setBackgroundTintList(timeBar, list);
        }
        castingText.setTextColor(color);
        castingText.setBackgroundColor(backgroundColor);
        // SRC_IN recolours the spinner of the cast loading indicator with the font colour.
        loadingCast.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Builds a separate player for downloaded HLS content read through OfflineDataSourceFactory.
     * Playback starts at once, unlike the online path, which waits for onResume.
     */
    private void setupOfflinePlayer() {
        ExoPlayer exoPlayer = player = new ExoPlayer.Builder(context).setTrackSelector(new DefaultTrackSelector(context)).build();
        playerView.setPlayer(exoPlayer);
        // streamUrl holds a bare file path here and is turned into a file URI. Calling this twice
        // would add the prefix twice.
        streamUrl = "file://" + streamUrl;
        Uri uri = Uri.parse(streamUrl);
        OfflineDataSourceFactory offlineFactory = new OfflineDataSourceFactory();
        // The wrapping factory is kept for applySubtitle, which loads downloaded subtitle files
        // through it.
        dataSourceFactory = new DefaultDataSourceFactory(context, this, offlineFactory);
        mediaSource = new HlsMediaSource.Factory(offlineFactory).createMediaSource(new MediaItem.Builder().setUri(uri).build());
        player.addListener(this);
        player.setMediaSource(mediaSource);
        player.prepare();
        // Builds the media notification after the player exists, because setupNotification
        // attaches the player to it.
        setupNotification();
        player.setPlayWhenReady(true);
    }

    /**
     * Sets up the offline screen: artwork is decoded straight from the stored file, fullscreen
     * toggles without forcing the orientation, and the caption button is shown only when
     * downloaded subtitle files exist.
     */
    private void setupOfflineControls() {
        if (artworkPath != null && !artworkPath.isEmpty()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // Decoding runs synchronously on the calling thread, in ARGB_8888.
            Bitmap bitmap = BitmapFactory.decodeFile(artworkPath, options);
            BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
            playerView.setDefaultArtwork(drawable);
        }
        fullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isFullscreen) {
                    enterFullscreen();
                } else {
                    exitFullscreen();
                }
            }
        });
        speedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSpeedMenu(view);
            }
        });
        // The player is built before the subtitle list, so applySubtitle can later use both
        // dataSourceFactory and the player.
        setupOfflinePlayer();
        // Each downloaded subtitle becomes a Subtitle named after its file name, with its path as
        // localPath; menu entries show those file names.
        List<File> files = DownloadManager.getInstance().getSubtitleFiles(contentType, contentId);
        if (files != null && files.size() > 0) {
            subtitles = new LinkedList<>();
            for (File file : files) {
                Subtitle subtitle = new Subtitle();
                subtitle.name = file.getName();
                subtitle.localPath = file.toString();
                subtitles.add(subtitle);
            }
            captionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSubtitleMenu(view);
                }
            });
            captionButton.setVisibility(View.VISIBLE);
        } else {
            captionButton.setVisibility(View.GONE);
        }
    }

    /**
     * Sets up the online screen: artwork loading, the quality and speed menus, fullscreen with a
     * forced orientation, hiding controls for live or multi-EPG use, the language button and an
     * asynchronous subtitle list request. It ends by building the player through
     * configurePlayer("auto").
     */
    private void setupOnlineControls() {
        if (artworkPath != null && !artworkPath.isEmpty() && loadArtwork) {
            // The artwork arrives asynchronously through the image loader. Any failure while
            // setting it, for example after the view was torn down, is only printed.
            SimpleTarget<Bitmap> artworkTarget = new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                    try {
                        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
                        playerView.setDefaultArtwork(drawable);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            ThumbnailLoader.loadIntoTarget(context, artworkPath, artworkTarget);
        }
        // The quality button appears only when there are qualities to choose from; otherwise it
        // stays hidden as onCreateView left it.
        if (qualities != null && !qualities.isEmpty()) {
            settingsButton.setVisibility(View.VISIBLE);
            settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showQualityMenu(view);
                }
            });
        }
        speedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSpeedMenu(view);
            }
        });
        // Entering fullscreen also locks landscape. Leaving first requests portrait, then
        // unspecified, so the screen returns upright and the sensor can rotate it again
        // afterwards.
        fullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isFullscreen) {
                    enterFullscreen();
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    exitFullscreen();
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                }
            }
        });
        // Inside a visible multi-EPG fragment the fullscreen and speed buttons are hidden.
        if (getParentFragmentManager().findFragmentByTag("multiepgfragment") != null && getParentFragmentManager().findFragmentByTag("multiepgfragment").isVisible()) {
            fullscreenButton.setVisibility(View.GONE);
            speedButton.setVisibility(View.GONE);
        }
        View positionView = rootView.findViewById(R.id.exo_position);
        timeBar = rootView.findViewById(R.id.exo_progress);
        View durationView = rootView.findViewById(R.id.exo_duration);
        // Live streams lose the position, time bar, duration, speed, forward and rewind controls.
        // Non-live with showTimeBar false only makes the bar invisible, so it keeps its space.
        // Both cases right-align the settings row across the full width.
        if (isLive || !showTimeBar) {
            if (isLive) {
                positionView.setVisibility(View.GONE);
                timeBar.setVisibility(View.GONE);
                durationView.setVisibility(View.GONE);
                speedButton.setVisibility(View.GONE);
                forwardButton.setVisibility(View.GONE);
                rewindButton.setVisibility(View.GONE);
            } else {
                timeBar.setVisibility(View.INVISIBLE);
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.END;
            settingsLayout.setLayoutParams(params);
        }
        // Live streams always show the language button; other content shows it only with more than
        // one language.
        if (languageCount > 1 || isLive) {
            if (languageButton != null) {
                languageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showAudioTrackDialog(view);
                    }
                });
            }
            languageButton.setVisibility(View.VISIBLE);
        }
        // The old list is cleared before the new request; until a response arrives, the caption
        // button keeps whatever state it already had.
        if (subtitles != null) {
            subtitles.clear();
        }
        if (contentId != null && !contentId.isEmpty()) {
            // The request asks for the "videos" subtitle list of contentId. A failure is ignored
            // and leaves the caption button hidden; a successful, non-empty list replaces
            // subtitles and shows the button.
            HttpRequester.requestSubtitlesList(new Callback() {
                @Override
                public void onFailure(Call call, Throwable t) {}

                @Override
                public void onResponse(Call call, Response response) {
                    if (response.isSuccessful() && response.body() instanceof SubtitleList) {
                        SubtitleList list = (SubtitleList) response.body();
                        LinkedList<Subtitle> loadedSubtitles = list.subtitles;
                        if (loadedSubtitles != null && loadedSubtitles.size() > 0) {
                            subtitles = list.subtitles;
                            if (captionButton != null) {
                                captionButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        showSubtitleMenu(view);
                                    }
                                });
                                captionButton.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }, "videos", contentId);
        }
        // Starts playback setup with automatic quality; the quality menu later calls
        // configurePlayer again with a chosen format.
        configurePlayer("auto");
    }

    /**
     * Rebuilds the HTTP data source and media source for the given format. The player and its load
     * control, track selector and optional ads setup are created only on the first call; later
     * calls just swap the source. Then it syncs cast state, subtitles, audio attributes and the
     * notification.
     */
    private void configurePlayer(String format) {
        Log.d("HlsPlayer", "configurePlayer: format: " + format);
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(context).build();
        // Requests use the system HTTP agent, 8-second connect and read timeouts, and follow
        // redirects between HTTP and HTTPS.
        String userAgent = System.getProperty("http.agent");
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent(userAgent).setConnectTimeoutMs(8000).setReadTimeoutMs(8000).setAllowCrossProtocolRedirects(true);
        // Every request carries the server address as Referer and, when cookies exist, the
        // filtered session cookies.
        Map<String, String> headers = new HashMap<>();
        headers.put("Referer", HttpRequester.SERVER_ADDR_HTTPS);
        String cookies = HttpRequester.getCookies();
        if (cookies != null && !cookies.isEmpty()) {
            headers.put("Cookie", HttpRequester.removeUnnecessaryCookies(HttpRequester.getCookies()));
        }
        httpFactory.setDefaultRequestProperties(headers);
        dataSourceFactory = new DefaultDataSourceFactory(context, this, httpFactory);
        selectedQuality = format;
        MediaItem.Builder itemBuilder = new MediaItem.Builder();
        Uri uri;
        // HLS URLs get the chosen format unless they are direct. For example,
        // ".../live.m3u8?token=x" becomes ".../live.m3u8?token=x&format=720p", and ".../vod.m3u8"
        // becomes ".../vod.m3u8?format=auto".
        if (streamUrl.contains(".m3u8")) {
            if (isDirectUrl) {
                uri = Uri.parse(streamUrl);
            } else if (streamUrl.contains("?")) {
                uri = Uri.parse(streamUrl + "&format=" + format);
            } else {
                uri = Uri.parse(streamUrl + "?format=" + format);
            }
            Log.d("HlsPlayer", "configurePlayer: URI: " + uri.toString());
            HlsMediaSource.Factory factory = new HlsMediaSource.Factory(dataSourceFactory);
            // DRM streams take their top-level playlist from the DRM library and use its
            // extractor. If that lookup throws, the item gets an empty URI and fails to load.
            if (isDrm) {
                try {
                    // The playlist request address is the DRM library's responsible server plus
                    // the m3u8 request path for streamId.
                    String streamRequestUrl = PanaccessDrm.getInst().getResponsibleServer()
                            + "/index.php?requestMode=m3u8&streamId=" + streamId;
                    String topLevelStreamM3u8Url = PanaccessDrm.getInst().getTopLevelStreamM3u8Url(streamRequestUrl);
                    Log.i("TAG", "configurePlayer: url: " + topLevelStreamM3u8Url);
                    factory.setExtractorFactory(new PanHlsExtractorFactory());
                    itemBuilder.setUri(topLevelStreamM3u8Url);
                } catch (DrmException e) {
                    Log.d("DRM Exception", "Exception: " + e);
                    itemBuilder.setUri(Uri.EMPTY);
                }
            } else {
                factory.setExtractorFactory(new DefaultHlsExtractorFactory());
                itemBuilder.setUri(uri);
            }
            mediaSource = factory.createMediaSource(itemBuilder.build());
        } else {
            uri = Uri.parse(streamUrl);
            Log.d("HlsPlayer", "configurePlayer: URI: " + uri.toString());
            MediaItem mediaItem = itemBuilder.setUri(uri).build();
            mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
        }
        // Source events arrive on the looper of the calling thread, the UI thread here, through
        // this fragment's MediaSourceEventListener methods.
        mediaSource.addEventListener(new Handler(), this);
        // Only the first call builds a player; quality changes reach the existing player through
        // the else branch below.
        if (player == null) {
            DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(context);
            DefaultTrackSelector.Parameters parameters = new DefaultTrackSelector.ParametersBuilder(context).build();
            AdaptiveTrackSelection.Factory selectionFactory = new AdaptiveTrackSelection.Factory();
            trackSelector = new DefaultTrackSelector(context, selectionFactory);
            // The allocator uses 512-byte segments and trims its memory on reset.
            DefaultAllocator allocator = new DefaultAllocator(true, 512);
            allocator.setTargetBufferSize(512);
            DefaultLoadControl.Builder loadControlBuilder = new DefaultLoadControl.Builder();
            loadControlBuilder.setAllocator(allocator);
            trackSelector.setParameters(parameters);
            // Math.max gives 50000, so the player buffers toward 50 seconds, starts after 2.5
            // seconds and resumes after a rebuffer once 5 seconds are loaded.
            loadControlBuilder.setBufferDurationsMs(50000, Math.max(50000, 16666), 2500, 5000);
            loadControlBuilder.setTargetBufferBytes(512);
            // Preferring time thresholds lets the duration limits above govern loading rather than
            // the small byte target.
            loadControlBuilder.setPrioritizeTimeOverSizeThresholds(true);
            DefaultLoadControl loadControl = loadControlBuilder.build();
            // Ads are set up only for "videos" content that is not spherical and has an
            // advertisement. The ad-capable player gets the media as a MediaItem through
            // DefaultMediaSourceFactory, with adsLoader as provider and playerView for the ad
            // views.
            if (advertisement != null && contentType != null && contentType.equals("videos") && !isSpherical) {
                DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory)
                        .setAdsLoaderProvider(this::getAdsLoader).setAdViewProvider(playerView);
                player = new SimpleExoPlayer.Builder(context, renderersFactory).setTrackSelector(trackSelector)
                        .setMediaSourceFactory(mediaSourceFactory).setBandwidthMeter(bandwidthMeter)
                        .setLoadControl(loadControl).build();
                // Placeholders in the ad tag URL are filled in place, from display metrics, fixed
                // app values, the URL-encoded app name, the device id and the app type. Once
                // replaced, a placeholder is gone, so a second pass would leave the URL unchanged.
                advertisement.ad_mobile_tag_url = advertisement.ad_mobile_tag_url.replace("{PLAYER_WIDTH}",
                        String.valueOf(getResources().getDisplayMetrics().heightPixels));
                advertisement.ad_mobile_tag_url = advertisement.ad_mobile_tag_url.replace("{PLAYER_HEIGHT}",
                        String.valueOf(getResources().getDisplayMetrics().widthPixels));
                advertisement.ad_mobile_tag_url = advertisement.ad_mobile_tag_url.replace("{APPLICATION_ID}",
                        "com.example.player");
                advertisement.ad_mobile_tag_url = advertisement.ad_mobile_tag_url.replace("{APPLICATION_NAME}",
                        URLEncoder.encode(context.getString(R.string.app_name)));
                advertisement.ad_mobile_tag_url = advertisement.ad_mobile_tag_url.replace("{APPLICATION_URI}",
                        "https://play.google.com/store/apps/details?id=com.example.player");
                advertisement.ad_mobile_tag_url = advertisement.ad_mobile_tag_url.replace("{APPLICATION_VERSION}",
                        "2.4.32");
                advertisement.ad_mobile_tag_url = advertisement.ad_mobile_tag_url.replace("{DEVICE_ID}",
                        HttpRequester.DEVICE_ID);
                advertisement.ad_mobile_tag_url = advertisement.ad_mobile_tag_url.replace("{DEVICE_TYPE}",
                        HttpRequester.APP_TYPE);
                // For a postroll, the content item has no ad tag and the URI is kept;
                // onPlayerStateChanged calls playPostrollAd at STATE_ENDED. Any other display
                // value attaches the ad tag to the item at once.
                if (advertisement.ad_display.equals("postroll")) {
                    isPostrollPending = true;
                    adEventHandler.setPostroll(true);
                    contentUri = uri;
                    currentMediaItem = new MediaItem.Builder().setUri(uri).build();
                } else {
                    currentMediaItem = new MediaItem.Builder().setUri(uri)
                            .setAdTagUri(Uri.parse(advertisement.ad_mobile_tag_url)).build();
                }
                // The ads loader must know the player before the item with the ad tag is added.
                adsLoader.setPlayer(player);
                player.addMediaItem(currentMediaItem);
            } else {
                // Without ads, the media source built above is set directly on the player.
                player = new SimpleExoPlayer.Builder(context, renderersFactory).setTrackSelector(trackSelector)
                        .setBandwidthMeter(bandwidthMeter).setLoadControl(loadControl).build();
                player.setMediaSource(mediaSource);
            }
            player.addListener(this);
            playerView.setPlayer(player);
        } else {
            // Source swap on quality change; the one-argument setMediaSource resets the position
            // to the default.
            player.setMediaSource(mediaSource);
        }
        playerView.requestFocus();
        playerView.hideController();
        // Live streams show the controller briefly; scheduleHideController hides it again after 5
        // seconds.
        if (isLive) {
            showController();
            scheduleHideController();
        }
        // With custom colours, subtitles use the instance's font and background colours and ignore
        // styles embedded in the track.
        if (getInstance() != null && ThemeUtils.hasCustomColors()) {
            int fontColor = Color.parseColor(getInstance().instanceInfo.color_primary_font);
            int backgroundColor = Color.parseColor(getInstance().instanceInfo.color_primary_bg);
            CaptionStyleCompat style = new CaptionStyleCompat(fontColor, backgroundColor, 0, 0, 0, null);
            SubtitleView subtitleView = playerView.getSubtitleView();
            subtitleView.setApplyEmbeddedStyles(false);
            subtitleView.setStyle(style);
        }
        // If a cast session is already playing this contentId, the screen switches to the casting
        // view. A different item, or cast media data without a readable id, stops casting.
        CastManager castManager = CastManager.getInstance();
        if (castManager.isConnected()) {
            JSONObject media = castManager.getCurrentMedia();
            if (media != null) {
                try {
                    String mediaId = media.get("id").toString();
                    if (contentId != null && contentId.equals(mediaId)) {
                        onCastStateChanged(true, castManager.getDeviceName());
                    } else {
                        castManager.stopCasting();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    castManager.stopCasting();
                }
            }
        }
        // applySubtitle prepares the player itself, after merging in the chosen subtitle;
        // otherwise the player is prepared here.
        if (selectedSubtitle != null && !selectedSubtitle.isEmpty()) {
            applySubtitle();
        } else {
            player.prepare();
        }
        AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build();
        // Passing true lets the player manage audio focus for media playback.
        player.setAudioAttributes(audioAttributes, true);
        // A new notification manager is built on each call and replaces the field.
        setupNotification();
        // Playback is not started here; onResume starts it, and resume() does too. A quality
        // change on a shown player keeps it playing or paused as it was.
        player.setPlayWhenReady(isResumed() && player.getPlayWhenReady());
        updateSystemUi();
    }

    /**
     * Applies the system bar flags 300 ms later through a Handler on the calling thread, so they
     * take effect after the dialog or popup changes that triggered them. It does nothing once
     * onDestroy has cleared decorView, and any exception is only printed.
     */
    private void updateSystemUi() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (decorView == null) {
                        return;
                    }
                    if (isFullscreen) {
                        // In fullscreen both decor views get the same fixed flag set. Outside
                        // fullscreen the activity's flags are cleared to zero and the dialog gets
                        // savedUiVisibility back.
                        decorView.setSystemUiVisibility(5894);
                        if (fullscreenDialog != null && fullscreenDecorView != null) {
                            fullscreenDecorView.setSystemUiVisibility(5894);
                        }
                    } else {
                        decorView.setSystemUiVisibility(0);
                        if (fullscreenDialog != null && fullscreenDecorView != null) {
                            fullscreenDecorView.setSystemUiVisibility(savedUiVisibility);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 300L);
    }

    private void hideController() {
        if (playerView != null) {
            playerView.hideController();
        }
    }

    /**
     * Builds the dialog that holds the video in fullscreen. Its back press leaves fullscreen and
     * restores the orientation before the dialog's default back handling runs.
     */
    private void createFullscreenDialog() {
        fullscreenDialog = new AppCompatDialog(activity, R.style.AppTheme_EitvPlayer) {
            @Override
            public void onBackPressed() {
                if (isFullscreen || fullscreenDialog.isShowing()) {
                    exitFullscreen();
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                }
                super.onBackPressed();
            }
        };
        // The dialog's decor view is kept so updateSystemUi and onOrientationChanged can set its
        // system bar flags.
        Window window = fullscreenDialog.getWindow();
        if (window != null) {
            fullscreenDecorView = window.getDecorView();
        }
    }

    /**
     * Ads loader provider for DefaultMediaSourceFactory; every ads configuration gets the same
     * loader built in onCreateView.
     */
    private AdsLoader getAdsLoader(MediaItem.AdsConfiguration adsConfiguration) {
        return adsLoader;
    }

    /**
     * Seeks back by seekStepMs, clamped at zero. For example, from 4000 ms, 4000 - 10000 is
     * negative, so it seeks to 0; from 25000 ms it seeks to 15000.
     */
    private void onRewindClicked(View view) {
        player.seekTo(getCurrentTime() - seekStepMs >= 0L ? getCurrentTime() - seekStepMs : 0L);
    }

    /**
     * With seek restriction on, a forward jump may not pass the furthest watched point. For
     * example, at 30000 ms with watched 35000, 35000 <= 40000, so it seeks to 35000; with watched
     * 60000 it seeks to 40000.
     */
    private void onForwardClicked(View view) {
        if (player != null) {
            if (callbacks != null && callbacks.isSeekRestricted()) {
                if (watchedPosition <= getCurrentTime() + seekStepMs) {
                    player.seekTo(watchedPosition);
                } else {
                    player.seekTo(getCurrentTime() + seekStepMs);
                }
                return;
            }
            player.seekTo(getCurrentTime() + seekStepMs);
        }
    }

    /**
     * Lets showAudioTrackDialog open a dialog again.
     */
    private void onTrackDialogDismissed(DialogInterface dialog) {
        isTrackDialogShown = false;
    }

    /**
     * Shows the captions-off entry first and one entry per subtitle, so subtitle i is item i + 1;
     * the item matching selectedSubtitle is highlighted only when custom colours are on. This
     * needs a non-null subtitles list, which exists only once the caption button has been set up.
     */
    private void showSubtitleMenu(View view) {
        PopupMenu popupMenu = new PopupMenu(activity, view);
        popupMenu.getMenu().add(activity.getResources().getString(R.string.cc_disabled));
        int selectedIndex = 0;
        for (int i = 0; i < subtitles.size(); i++) {
            Subtitle subtitle = subtitles.get(i);
            popupMenu.getMenu().add(subtitle.name);
            if (subtitle.name.equals(selectedSubtitle)) {
                selectedIndex = i + 1;
            }
        }
        MenuItem selectedItem = popupMenu.getMenu().getItem(selectedIndex);
        if (getInstance() != null && ThemeUtils.hasCustomColors()) {
            int highlightColor = Color.parseColor(getInstance().instanceInfo.color_primary_bg);
            SpannableString itemTitle = new SpannableString(selectedItem.getTitle());
            itemTitle.setSpan(new ForegroundColorSpan(highlightColor), 0, itemTitle.length(), 0);
            selectedItem.setTitle(itemTitle);
        } else {
            selectedItem.setTitle(selectedItem.getTitle());
        }
        if (subtitleMenuListener == null) {
            subtitleMenuListener = new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    String itemTitle = item.getTitle().toString();
                    if (selectedSubtitle == null || !selectedSubtitle.equals(itemTitle)) {
                        // Picking the off entry stores an empty name, which matches no subtitle,
                        // so applySubtitle plays the source without captions. Picking the current
                        // entry again does nothing.
                        if (!itemTitle.equals(activity.getResources().getString(R.string.cc_disabled))) {
                            for (Subtitle subtitle : subtitles) {
                                if (subtitle.name.equals(itemTitle)) {
                                    selectedSubtitle = subtitle.name;
                                    break;
                                }
                            }
                        } else {
                            selectedSubtitle = "";
                        }
                        applySubtitle();
                    }
                    return true;
                }
            };
        }
        popupMenu.setOnMenuItemClickListener(subtitleMenuListener);
        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                updateSystemUi();
            }
        });
        popupMenu.show();
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        Log.d("HlsPlayer", "onLoadingChanged: isLoading: " + isLoading);
    }

    /**
     * Landscape only sets the fullscreen flag here; no views are moved. Any other orientation
     * clears the flag. The EPG widget is made visible, and the dialog takes the given system UI
     * flags.
     */
    @Override
    public void onOrientationChanged(int orientation, int systemUiVisibility) {
        this.orientation = orientation;
        // Landscape counts as fullscreen.
        isFullscreen = orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (epgWidget != null) {
            epgWidget.setVisibility(View.VISIBLE);
        }
        if (fullscreenDialog != null) {
            if (fullscreenDecorView != null) {
                fullscreenDecorView.setSystemUiVisibility(systemUiVisibility);
            }
        }
        // The watermark is placed again after the next layout, once the new orientation has
        // resized playerView.
        if (watermark != null) {
            if (playerView != null) {
                playerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        watermark.updatePosition(playerView);
                        playerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
            }
        }
    }

    /**
     * Starts or continues playback without seeking; onResume does the same but also handles live
     * streams and the saved resume point.
     */
    public void resume() {
        if (player != null) {
            player.setPlayWhenReady(true);
        }
    }

    /**
     * Replaces the content with the same URI plus the ad tag, so the ads loader can play the
     * postroll; it needs contentUri saved by configurePlayer.
     */
    public void playPostrollAd() {
        if (player != null && advertisement != null) {
            MediaItem mediaItem = new MediaItem.Builder().setUri(contentUri)
                    .setAdTagUri(Uri.parse(advertisement.ad_mobile_tag_url)).build();
            player.setMediaItem(mediaItem);
        }
    }

    /**
     * Selects the first group whose first format has an audio MIME type and an id containing
     * trackId, replacing any earlier audio override. For example, trackId "eng" matches a group
     * whose id is "audio-eng". With no match, the selection is unchanged.
     */
    public void selectAudioTrack(String trackId) {
        if (player != null) {
            int index = 0;
            for (int i = 0; i < player.getCurrentTracks().getGroups().size(); i++) {
                String mimeType = player.getCurrentTracks().getGroups().get(i).getTrackFormat(0).sampleMimeType;
                String id = player.getCurrentTracks().getGroups().get(i).getTrackFormat(0).id;
                if (mimeType != null && mimeType.contains("audio") && id != null && id.contains(trackId)) {
                    Tracks.Group group = player.getCurrentTracks().getGroups().get(index);
                    player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                            .clearOverridesOfType(C.TRACK_TYPE_AUDIO).setOverrideForType(new TrackSelectionOverride(group.getMediaTrackGroup(), 0)).build());
                    return;
                }
                index++;
            }
        }
    }

    @Override
    public void onMediaActionStarted() {}

    /**
     * The spinner follows the cast loading state, and the controller is hidden either way.
     */
    @Override
    public void onCastLoading(boolean loading) {
        if (loadingCast != null) {
            loadingCast.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
        hideController();
    }

    public void setAdvertisement(Advertisement advertisement) {
        this.advertisement = advertisement;
    }

    public void setArtworkPath(String artworkPath) {
        this.artworkPath = artworkPath;
    }

    /**
     * At the end of playback it either starts a pending postroll or reports completion and rewinds
     * to the start, paused. When ready it switches between the casting view, the playing state
     * (watermark, callbacks, notification buttons, progress timer) and the paused state.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Log.d("HlsPlayer", "playbackState: " + playbackState);
        if (playbackState == Player.STATE_ENDED && playWhenReady) {
            if (isPostrollPending) {
                Log.d("HlsPlayer", "*** Media with postroll ads FINISHED ***");
                isPostrollPending = false;
                // The postroll flag is cleared before the check, so while casting the ad is
                // skipped and the normal end path runs.
                if (!CastManager.getInstance().isConnected()) {
                    playPostrollAd();
                    return;
                }
            }
            if (callbacks != null) {
                callbacks.onPlaybackFinished();
            }
            // One extra second is added so the final tick counts, and the result is capped at 100.
            // For example, 89500 ms watched of 90000 gives 90500 * 100 / 90000 = 100.
            int percentage = (int) ((watchedPosition += 1000L) * 100L / getDuration());
            if (percentage > 100) {
                percentage = 100;
            }
            Log.d("HlsPlayer", "watched percentage: " + percentage + "%");
            if (callbacks != null) {
                callbacks.onProgress(player.getCurrentPosition(), percentage);
            }
            // The player is rewound, stopped, given the same source again and prepared paused, so
            // the content can be started again from the start.
            watchedPosition = 0L;
            player.seekTo(0L);
            player.stop();
            player.setMediaSource(mediaSource);
            player.prepare();
            player.setPlayWhenReady(false);
            if (watermark != null) {
                watermark.stop();
            }
            hideController();
        }
        CastManager castManager = CastManager.getInstance();
        // Only STATE_READY changes the UI here; buffering and idle states are ignored.
        if (playbackState == Player.STATE_READY) {
            if (castManager.isConnected()) {
                onCastStateChanged(true, castManager.getDeviceName());
            } else if (playWhenReady) {
                playerView.setVisibility(View.VISIBLE);
                if (watermark != null) {
                    if (adEventHandler != null) {
                        if (!adEventHandler.isAdPlaying()) {
                            watermark.start();
                        }
                    } else {
                        watermark.start();
                    }
                }
                if (callbacks != null) {
                    // During an ad the notification hides play and pause; for content it shows
                    // them. Both cases report playback started.
                    if (adEventHandler != null && adEventHandler.isAdPlaying()) {
                        callbacks.onPlaybackStarted();
                        if (notificationManager != null) {
                            notificationManager.setUsePlayPauseActions(false);
                        }
                    } else {
                        callbacks.onPlaybackStarted();
                        if (notificationManager != null) {
                            notificationManager.setUsePlayPauseActions(true);
                        }
                    }
                }
                if (!isOffline) {
                    startProgressTimer();
                }
            } else {
                // Ready but not playing counts as a pause: the watermark stops, callbacks hear of
                // the pause, and progress reporting stops.
                if (watermark != null) {
                    watermark.stop();
                }
                if (callbacks != null) {
                    callbacks.onPlaybackPaused();
                }
                if (!isOffline) {
                    stopProgressTimer();
                }
            }
        }
    }

    public void setLoadArtwork(boolean loadArtwork) {
        this.loadArtwork = loadArtwork;
    }

    /**
     * Casting hides the player and controls, shows the target device name and the mini controller,
     * then pauses and stops progress. Ending it restores the player and sets currentMediaItem
     * again when there is one, before resuming. View errors are only printed.
     */
    @Override
    public void onCastStateChanged(boolean casting, String deviceName) {
        try {
            if (casting) {
                mainButtonsLayout.setVisibility(View.GONE);
                playerView.setVisibility(View.GONE);
                castingText.setVisibility(View.VISIBLE);
                castingText.setText(String.format("%s: %s", getString(R.string.broadcasting_to), deviceName));
                castMiniController.setVisibility(View.VISIBLE);
                hideController();
                pause();
                stopProgressTimer();
            } else {
                mainButtonsLayout.setVisibility(View.VISIBLE);
                playerView.setVisibility(View.VISIBLE);
                if (currentMediaItem != null) {
                    player.setMediaItem(currentMediaItem);
                }
                resume();
                castingText.setVisibility(View.GONE);
                castMiniController.setVisibility(View.GONE);
                loadingCast.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setContentKey(String contentKey) {
        this.contentKey = contentKey;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Stored for onCreateView and applied at once if the widget already exists.
     */
    public void setEpgIndex(int epgIndex) {
        this.epgIndex = epgIndex;
        if (epgWidget != null) {
            epgWidget.setCurrentIndex(epgIndex);
        }
    }

    @Override
    public void onMediaActionStopped() {}

    public void setEpgGuide(Guide epgGuide) {
        this.epgGuide = epgGuide;
    }

    public void setEpgNavigationListener(EpgNavigationListener epgNavigationListener) {
        this.epgNavigationListener = epgNavigationListener;
    }

    /**
     * Inflates the layout and, when attached to an activity, looks up every view, builds the ads
     * loader and fullscreen dialog, themes and hides the optional buttons, then runs the offline
     * or online setup. It also adds the watermark and EPG widget, and enters fullscreen if the
     * device is already rotated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.eitv_player_hls_layout, container, false);
        activity = getActivity();
        if (activity != null) {
            // The base context of the activity is used for the player, data sources, the
            // notification and resources.
            context = activity.getBaseContext();
            Window window = activity.getWindow();
            if (window != null) {
                decorView = window.getDecorView();
                savedUiVisibility = decorView.getSystemUiVisibility();
            }
            mediaContainerLayout = rootView.findViewById(R.id.media_player_main_container);
            castingText = rootView.findViewById(R.id.media_payer_casting_text);
            castMiniController = rootView.findViewById(R.id.castMiniController);
            videoLayout = rootView.findViewById(R.id.media_player_video_layout);
            // Spherical content uses a separate player view from the same layout.
            if (isSpherical) {
                playerView = rootView.findViewById(R.id.media_player_spherical_video_view);
            } else {
                playerView = rootView.findViewById(R.id.media_player_video_view);
            }
            playerView.setVisibility(View.VISIBLE);
            playerView.setDrawingCacheEnabled(false);
            // The ads loader must exist before setupOnlineControls, because configurePlayer gives
            // it the player when ads are configured.
            adEventHandler = new AdEventHandler(this);
            adsLoader = new ImaAdsLoader.Builder(context).setAdErrorListener(adEventHandler).setAdEventListener(adEventHandler).build();
            // With a guide, the EPG widget follows the controller's visibility, and callbacks hear
            // every change.
            if (epgGuide != null) {
                playerView.setControllerVisibilityListener(new PlayerControlView.VisibilityListener() {
                    @Override
                    public void onVisibilityChange(int visibility) {
                        if (epgWidget != null) {
                            if (visibility == View.VISIBLE) {
                                epgWidget.setVisibility(View.VISIBLE);
                                if (callbacks != null) {
                                    callbacks.onControllerVisibilityChanged(true);
                                }
                            } else {
                                epgWidget.setVisibility(View.GONE);
                                if (callbacks != null) {
                                    callbacks.onControllerVisibilityChanged(false);
                                }
                            }
                        }
                    }
                });
            }
            createFullscreenDialog();
            mainButtonsLayout = rootView.findViewById(R.id.exo_main_buttons_layout);
            buttonsLayout = rootView.findViewById(R.id.exo_buttons_layout);
            playButton = buttonsLayout.findViewById(R.id.exo_play);
            pauseButton = buttonsLayout.findViewById(R.id.exo_pause);
            loadingCast = buttonsLayout.findViewById(R.id.exo_loading_cast);
            loadingCast.setVisibility(View.GONE);
            forwardButton = rootView.findViewById(R.id.exo_forward);
            rewindButton = rootView.findViewById(R.id.exo_rewind);
            timerLayout = rootView.findViewById(R.id.timer_layout);
            settingsLayout = rootView.findViewById(R.id.settings_buttons_layout);
            captionButton = settingsLayout.findViewById(R.id.caption_button);
            languageButton = settingsLayout.findViewById(R.id.language_button);
            settingsButton = settingsLayout.findViewById(R.id.settings_button);
            speedButton = settingsLayout.findViewById(R.id.swap_media_acceleration);
            fullscreenButton = settingsLayout.findViewById(R.id.fullscreen_button);
            // Optional buttons are themed first and then hidden; each setup path decides which to
            // show again.
            applyThemeColors();
            captionButton.setVisibility(View.GONE);
            languageButton.setVisibility(View.GONE);
            settingsButton.setVisibility(View.GONE);
            if (isOffline) {
                setupOfflineControls();
            } else {
                setupOnlineControls();
            }
            User user = getUser();
            getInstance();
            // The watermark shows the user's name and email. The Watermark is built from the hide
            // duration, a full cycle of show plus hide, and the show duration. For example, 5
            // shown plus 25 hidden gives a cycle of 30.
            if (user != null && EitvApplication.currentInstanceInfo.player_watermark) {
                AppCompatTextView watermarkView = rootView.findViewById(R.id.media_player_watermark);
                UserInfo userInfo = user.userInfo;
                watermarkView.setText(String.format("%s\n%s", userInfo.name, userInfo.email));
                int cycleDuration = getInstance().instanceInfo.player_watermark_show
                        + getInstance().instanceInfo.player_watermark_hide;
                watermark = new Watermark(activity, watermarkView, getInstance().instanceInfo.player_watermark_hide,
                        cycleDuration, getInstance().instanceInfo.player_watermark_show);
                playerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        watermark.updatePosition(playerView);
                        playerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
            }
            // Rewind and forward use seekStepMs rather than the player view's own seek increments.
            rewindButton.setOnClickListener(this::onRewindClicked);
            forwardButton.setOnClickListener(this::onForwardClicked);
            // The EPG widget is set up only with a guide, and after the setup calls above, so
            // enterFullscreen below can move it.
            if (epgGuide != null) {
                epgWidget = rootView.findViewById(R.id.epg_navigation_layout);
                epgWidget.setInstance(getInstance());
                epgWidget.setIsMultiEpgEnabled(true);
                epgWidget.setEpgNavigationClickListener(epgNavigationListener);
                epgWidget.setEpgGuide(epgGuide);
                epgWidget.setCurrentIndex(epgIndex);
            }
            // A device already rotated 90 or 270 degrees at creation opens straight into
            // fullscreen.
            if (activity != null && (activity.getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_90
                    || activity.getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_270)) {
                enterFullscreen();
            }
            return rootView;
        }
        // Without an activity nothing is set up, and the empty layout is returned hidden.
        rootView.setVisibility(View.GONE);
        return rootView;
    }

    /**
     * The callbacks receive playback events. The fragment also registers with MediaActionManager
     * for a non-empty mediaId.
     */
    public void setPlaybackCallbacks(PlaybackCallbacks callbacks, String mediaId, User user) {
        this.callbacks = callbacks;
        if (mediaId != null && !mediaId.isEmpty()) {
            MediaActionManager.getInstance().register(mediaId, this, user);
        }
    }

    /**
     * Cancels both timers, stops the watermark, and detaches the notification and video outputs
     * before releasing the player. It then releases the ads loader, dismisses the dialog and
     * clears references to views and state.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (hideControllerTimer != null) {
            hideControllerTimer.cancel();
            hideControllerTimer = null;
        }
        stopProgressTimer();
        if (watermark != null) {
            watermark.stop();
        }
        if (player != null) {
            player.setPlayWhenReady(false);
            player.setVideoFrameMetadataListener(null);
            player.setCameraMotionListener(null);
            player.setVideoSurface(null);
            // The app-wide notification manager reference is cleared before this fragment's
            // manager drops the player.
            EitvApplication.getInstance().setNotificationManager(null);
            if (notificationManager != null) {
                notificationManager.setPlayer(null);
                notificationManager = null;
            }
            player.release();
            player = null;
        }
        if (adsLoader != null) {
            adsLoader.release();
        }
        if (qualities != null) {
            qualities.clear();
            qualities = null;
        }
        if (subtitles != null) {
            subtitles.clear();
            subtitles = null;
        }
        if (fullscreenDialog != null) {
            fullscreenDialog.dismiss();
            fullscreenDialog = null;
        }
        // Views under the main container are released before the fields that point to them are
        // cleared.
        releaseViews(mediaContainerLayout);
        activity = null;
        context = null;
        dataSourceFactory = null;
        mediaSource = null;
        artworkPath = null;
        contentId = null;
        streamUrl = null;
        callbacks = null;
        selectedQuality = null;
        selectedSpeed = null;
        currentMediaItem = null;
        decorView = null;
        mediaContainerLayout = null;
        castingText = null;
        castMiniController = null;
        playerView = null;
        settingsLayout = null;
        mainButtonsLayout = null;
        buttonsLayout = null;
        playButton = null;
        pauseButton = null;
        rewindButton = null;
        forwardButton = null;
        loadingCast = null;
        settingsButton = null;
        speedButton = null;
        fullscreenButton = null;
        timeBar = null;
        fullscreenDecorView = null;
        captionButton = null;
        languageButton = null;
        rootView = null;
    }

    public void setQualities(List<String> qualities) {
        this.qualities = qualities;
    }

    public void setDirectUrl(boolean isDirectUrl) {
        this.isDirectUrl = isDirectUrl;
    }

    public void setLive(boolean isLive) {
        this.isLive = isLive;
    }

    /**
     * Ad start is forwarded to the callbacks only.
     */
    @Override
    public void onAdStarted() {
        if (callbacks != null) {
            callbacks.onAdStarted();
        }
    }

    public void setDrm(boolean isDrm) {
        this.isDrm = isDrm;
    }

    /**
     * In seconds; onResume multiplies by 1000.
     */
    public void setResumePosition(int resumePosition) {
        this.resumePosition = resumePosition;
    }

    /**
     * The player is stopped before the callbacks are told, so the content does not keep playing
     * under the error.
     */
    @Override
    public void onAdError() {
        stop();
        if (callbacks != null) {
            callbacks.onAdError();
        }
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    /**
     * Only user or programmatic seeks are reported; other position jumps, such as moves between
     * periods, are ignored.
     */
    @Override
    public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
        if (reason == Player.DISCONTINUITY_REASON_SEEK) {
            Log.d("HlsPlayer", "onPositionDiscontinuity = DISCONTINUITY_REASON_SEEK");
            if (callbacks != null) {
                callbacks.onSeeked();
            }
        }
    }

    @Override
    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    /**
     * Reselects the audio track that applySubtitle recorded, once the new source has tracks, and
     * then clears it so later track changes keep the user's choice.
     */
    @Override
    public void onTracksChanged(Tracks tracks) {
        Log.d("HlsPlayer", "onTracksChanged");
        if (selectedAudioTrackId != null && !player.getCurrentTracks().getGroups().isEmpty()) {
            selectAudioTrack(selectedAudioTrackId);
            selectedAudioTrackId = null;
        }
    }

    @Override
    public void onMediaActionProgress(int progress) {}

    public void setLanguageCount(int languageCount) {
        this.languageCount = languageCount;
    }

    /**
     * Hides the player view and shows the error through the callbacks, taking the cause's message
     * when the error has none. While retries are left, it prepares the player again; after three
     * failures it stays hidden.
     */
    @Override
    public void onPlayerError(PlaybackException error) {
        Log.d("HlsPlayer", "onPlayerError: " + error.getMessage());
        error.printStackTrace();
        if (callbacks != null) {
            String message = error.getMessage();
            String errorMessage = message == null && error.getCause() != null ? error.getCause().getMessage() : message;
            callbacks.showError(errorMessage);
        }
        playerView.setVisibility(View.GONE);
        if (player != null && retriesLeft > 0) {
            player.prepare();
            retriesLeft--;
        }
    }

    public void setOffline(boolean isOffline) {
        this.isOffline = isOffline;
    }

    /**
     * Leaving fullscreen goes through the dialog's back press, so the orientation is restored
     * exactly as with the back button.
     */
    @Override
    public void setFullscreen(boolean fullscreen) {
        if (fullscreen) {
            if (fullscreenDialog != null) {
                enterFullscreen();
            }
        } else {
            if (fullscreenDialog != null) {
                fullscreenDialog.onBackPressed();
            }
        }
    }

    public void setStreamId(int streamId) {
        this.streamId = streamId;
    }

    /**
     * Shows the time bar again after showTimeBar made it invisible.
     */
    @Override
    public void restoreTimeBar() {
        if (timeBar != null) {
            timeBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void setServiceBinder(ServiceBinder serviceBinder) {
        this.serviceBinder = serviceBinder;
    }

    /**
     * Creates the low-importance playback channel on Android O and above and builds a notification
     * manager bound to the current player. The notification id comes from the digits of the
     * content key, and the first ongoing notification is handed to the application and starts the
     * lifecycle service.
     */
    public void setupNotification() {
        NotificationManager systemService = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String notificationKey = contentKey;
        // contentId takes priority whenever it is set; contentKey is used only when contentId is
        // null.
        if (notificationKey == null || contentId != null) {
            notificationKey = contentId;
        }
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= Build.VERSION_CODES.O) {
            systemService.createNotificationChannel(new NotificationChannel("background_playback_channel",
                    context.getString(R.string.player), NotificationManager.IMPORTANCE_LOW));
        }
        // Non-digits are stripped and the rest is parsed as the id. For example, "abc123" gives
        // 123.
        PlayerNotificationManager manager = notificationManager = new PlayerNotificationManager.Builder(context,
                Integer.parseInt(notificationKey.replaceAll("\\D", "")), "background_playback_channel")
                .setMediaDescriptionAdapter(new NotificationDescriptionAdapter(context, title, artworkPath))
                .setNotificationListener(new PlayerNotificationManager.NotificationListener() {
                    @Override
                    public void onNotificationPosted(int notificationId, Notification notification, boolean ongoing) {
                        // Only the first ongoing notification is stored app-wide; later postings
                        // leave the stored data alone until it is cleared.
                        if (ongoing && EitvApplication.getInstance().getPlayerNotificationData() == null) {
                            PlayerNotificationData data = new PlayerNotificationData();
                            data.notification = notification;
                            data.notificationId = notificationId;
                            EitvApplication.getInstance().setNotificationManager(HlsPlayerFragment.this.notificationManager);
                            EitvApplication.getInstance().setPlayerNotificationData(data);
                            if (serviceBinder != null) {
                                serviceBinder.startLifecycleService();
                            }
                        }
                    }
                }).build();
        // With only a content key and no contentId, the notification drops next, fast-forward,
        // previous, chronometer and rewind controls.
        if (contentKey != null && contentId == null) {
            manager.setUseNextAction(false);
            notificationManager.setUseFastForwardAction(false);
            notificationManager.setUsePreviousAction(false);
            notificationManager.setUseChronometer(false);
            notificationManager.setUseRewindAction(false);
        }
        notificationManager.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        notificationManager.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        notificationManager.setUsePreviousAction(false);
        notificationManager.setSmallIcon(R.drawable.notification_icon);
        notificationManager.setColorized(true);
        if (sdkInt >= Build.VERSION_CODES.O) {
            notificationManager.setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL);
        }
        notificationManager.setUseStopAction(false);
        // The notification follows the player from here; setting the player to null elsewhere
        // removes it.
        notificationManager.setPlayer(player);
    }

    @Override
    public void onMediaActionReceived(MediaAction action) {}

    public void setResumeFromSaved(boolean resumeFromSaved) {
        this.resumeFromSaved = resumeFromSaved;
    }

    @Override
    public void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork) {}

    public void setSpherical(boolean isSpherical) {
        this.isSpherical = isSpherical;
    }

    @Override
    public long getCurrentTime() {
        if (player != null) {
            return player.getCurrentPosition();
        }
        return 0L;
    }

    /**
     * When the fragment resumes with a paused or not-yet-started player, a live stream seeks to
     * position zero. Other content seeks to the saved point if that lies past what was watched.
     * Both then start playback.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (player != null && !player.isPlaying()) {
            if (isLive) {
                player.seekTo(0L);
            } else if (resumeFromSaved) {
                // resumePosition is in seconds. For example, 90 becomes 90000 ms; that is used,
                // and stored as watchedPosition, only if it exceeds the current watchedPosition.
                long position = resumePosition;
                if (position * 1000L > watchedPosition) {
                    seek(watchedPosition = position * 1000L);
                }
            }
            player.setPlayWhenReady(true);
        }
    }

    public void setShowTimeBar(boolean showTimeBar) {
        this.showTimeBar = showTimeBar;
    }

    @Override
    public void onMediaActionCompleted() {}

    @Override
    public long getDuration() {
        if (player != null) {
            return player.getDuration();
        }
        return 0L;
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        Log.d("HlsPlayer", "onShuffleModeEnabledChanged: " + shuffleModeEnabled);
    }

    @Override
    public void onExitRequested() {
        if (callbacks != null) {
            callbacks.onTooManyUsers();
        }
    }

    /**
     * Enabling background playback builds a new notification when a player exists. Disabling it
     * detaches and drops the notification and pauses, but only if a notification existed.
     */
    @Override
    public void setBackgroundPlaybackDisabled(boolean disabled) {
        if (!disabled) {
            if (player != null) {
                setupNotification();
            }
        } else {
            if (notificationManager != null) {
                notificationManager.setPlayer(null);
                notificationManager = null;
                pause();
            }
        }
    }

    @Override
    public boolean isLive() {
        return isLive;
    }

    @Override
    public void pause() {
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    @Override
    public void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytesTransferred) {}

    public String getPlayerName() {
        return getClass().getName();
    }

    /**
     * Does nothing before the player exists or after onDestroy.
     */
    @Override
    public void seek(long position) {
        if (player != null) {
            player.seekTo(position);
        }
    }

    @Override
    public void stop() {
        if (player != null) {
            player.stop();
        }
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
        Log.d("HlsPlayer", "onRepeatModeChanged: " + repeatMode);
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        Log.d("HlsPlayer", "onPlaybackParametersChanged");
    }

    @Override
    public void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork) {}

    /**
     * When all ads finish and the content has ended too, the pending postroll is cleared and the
     * normal end-of-playback path runs as if the player had ended while playing.
     */
    @Override
    public void onAllAdsCompleted(boolean contentEnded) {
        if (callbacks != null) {
            callbacks.onTooManyUsers();
        }
        if (contentEnded) {
            isPostrollPending = false;
            onPlayerStateChanged(true, Player.STATE_ENDED);
        }
    }

    @Override
    public void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork) {}

    @Override
    public void onMediaActionFailed(int errorCode) {}
}
