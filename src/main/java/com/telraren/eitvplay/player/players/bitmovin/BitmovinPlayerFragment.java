/*
 * Plays one media item in a Bitmovin player view, using a Player taken from a bound playback
 * service, and passes player events on to a PlaybackCallbacks listener. The host supplies the
 * media, flags, ids and service binder through setters. Binding the service in onStart leads to
 * onServiceConnected, which attaches the player to the view. When the player has no source, or a
 * cast or secondary player has just ended, it also calls preparePlayer. preparePlayer builds the
 * URL and source config, sets autoplay, request headers and event listeners, and then loads the
 * source, either directly or after a Retrofit subtitle-list callback. Casting and secondary-player
 * changes pause playback and unbind and stop the service, then bind it again later to reload at
 * the last position.
 */
package com.telraren.eitvplay.player.players.bitmovin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.bitmovin.player.PlayerView;
import com.bitmovin.player.api.PlaybackConfig;
import com.bitmovin.player.api.Player;
import com.bitmovin.player.api.event.PlayerEvent;
import com.bitmovin.player.api.media.subtitle.SubtitleTrack;
import com.bitmovin.player.api.network.HttpRequest;
import com.bitmovin.player.api.network.HttpRequestType;
import com.bitmovin.player.api.network.NetworkConfig;
import com.bitmovin.player.api.network.PreprocessHttpRequestCallback;
import com.bitmovin.player.api.source.Source;
import com.bitmovin.player.api.source.SourceBuilder;
import com.bitmovin.player.api.source.SourceConfig;
import com.bitmovin.player.api.source.SourceType;
import com.bitmovin.player.api.ui.PlayerViewConfig;
import com.bitmovin.player.api.ui.ScalingMode;
import com.bitmovin.player.api.ui.UiConfig;
import com.bitmovin.player.ui.CustomMessageHandler;
import com.bitmovin.player.ui.DefaultFullscreenHandler;
import com.telraren.eitvcloudapi.model.SourceMedia;
import com.telraren.eitvcloudapi.model.Subtitle;
import com.telraren.eitvcloudapi.model.SubtitleList;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.pekplay.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import base.BaseFragment2;

import app.callback.PlaybackCallbacks;
import app.callback.PlaybackController;
import app.callback.ServiceBinder;

import utils.ThemeUtils;

import com.bitmovin.analytics.api.AnalyticsConfig;

import session.SessionManager;

import java.util.AbstractCollection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

public class BitmovinPlayerFragment extends BaseFragment2 implements PlaybackController, Callback {

    private static String TAG = "SampleBitmovinPlayer";
    protected static String LICENSE_KEY = "YOUR_BITMOVIN_LICENSE_KEY";
    // One thread adds the headers of every player request.
    private static final ExecutorService REQUEST_EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Comes only from the service in onServiceConnected and is set to null in onStop, so the
     * public control methods check it for null.
     */
    private Player player;
    private Activity activity;
    /**
     * Filled only by a successful subtitle-list response that holds at least one entry.
     */
    private List<Subtitle> subtitles;
    private Context context;
    /**
     * Built in preparePlayer; subtitle tracks are added to its config before loadSource hands it
     * to the player.
     */
    private Source source;
    private PlayerView playerView;
    private LinearLayout container;
    private PlaybackCallbacks listener;
    private String title;
    private SourceMedia media;
    private boolean localFile;
    private boolean directUrl;
    private boolean isLive;
    private DefaultFullscreenHandler fullscreenHandler;
    private CustomMessageHandler messageHandler;
    /**
     * Furthest playhead in seconds seen by onTimeChanged. It only grows, so it serves as both the
     * resume point after casting and the upper bound for restricted seeks.
     */
    private double lastPosition;
    private String mediaId;
    private String mediaType;
    /**
     * Seek target set by the host. A positive value takes precedence over the cast resume position
     * and is cleared after one use.
     */
    private int pendingSeekPosition;
    private ServiceBinder serviceBinder;
    /**
     * Set when casting or a secondary player ends. It makes onServiceConnected reload the source
     * and applyPendingSeek return to lastPosition.
     */
    private boolean resumeAfterCast;
    private AppCompatTextView castingText;
    private View castMiniController;
    /**
     * Reported by isCasting; only setRemotePlayback changes it, and setCasting does not.
     */
    private boolean remotePlayback;
    /**
     * Keeps landscape events after the first from requesting fullscreen again.
     */
    private boolean fullscreenRequested = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.eitv_player_bitmovin_layout, container, false);
        activity = getActivity();
        // Without an activity nothing else is set up, and the inflated view is returned hidden.
        if (activity == null) {
            rootView.setVisibility(View.GONE);
            return rootView;
        }

        context = activity.getBaseContext();

        this.container = rootView.findViewById(R.id.media_player_video_view);
        castingText = rootView.findViewById(R.id.media_payer_casting_text);
        castMiniController = rootView.findViewById(R.id.castMiniController);
        // applyTheme needs castingText, so the view lookups must come first; createPlayerView
        // needs container and context.
        applyTheme();
        createPlayerView();

        // Wraps jsBridge so the player's web UI can call onQuickSeekButtonClick; applyHandlers
        // attaches it once the service connects.
        messageHandler = new CustomMessageHandler(jsBridge);

        // Built after createPlayerView because it needs the player view.
        fullscreenHandler = new DefaultFullscreenHandler(activity, playerView, false);

        return rootView;
    }

    /**
     * Casting hides the local view, pauses, and unbinds and stops the service so the cast device
     * takes over; ending casting marks resumeAfterCast and binds again, so the service connection
     * reloads and seeks back to lastPosition.
     */
    @Override
    public void setCasting(boolean casting, String deviceName) {
        try {
            Log.d(TAG, "setCastingMedia - casting: "+casting);
            if (casting) {
                playerView.setVisibility(View.GONE);
                castingText.setVisibility(View.VISIBLE);
                castingText.setText(String.format("%s: %s", getString(R.string.broadcasting_to), deviceName));
                castMiniController.setVisibility(View.VISIBLE);
                // Local playback is paused before the service is unbound and stopped.
                pause();
                if (serviceBinder != null) {
                    serviceBinder.unbindPlaybackService(serviceConnection);
                    serviceBinder.stopPlaybackService();
                }
            } else {
                resumeAfterCast = true;
                playerView.setVisibility(View.VISIBLE);
                if (serviceBinder != null) serviceBinder.bindPlaybackService(serviceConnection);
                castingText.setVisibility(View.GONE);
                castMiniController.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onOrientationChanged(int orientation, int systemUiVisibility) {
        // Landscape requests fullscreen only while fullscreenRequested is false; portrait requests
        // an exit only when fullscreen was requested before.
        boolean landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (fullscreenHandler != null) {
            if (landscape) {
                if (!fullscreenRequested) {
                    fullscreenHandler.onFullscreenRequested();
                    fullscreenRequested = true;
                }
            } else if (fullscreenRequested) {
                fullscreenHandler.onFullscreenExitRequested();
            }
        }
    }

    @Override
    public boolean isCasting() {
        return remotePlayback;
    }

    @Override
    public boolean isPipEnabled() {
        return false;
    }

    @Override
    public void hideUi(boolean hide) {
        if (playerView != null) playerView.setUiVisible(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // player may still be null here if the service has not connected yet; onServiceConnected
        // attaches it when it does.
        playerView.setPlayer(player);
        playerView.onResume();
    }

    @Override
    public void onPause() {
        playerView.setPlayer(null);
        playerView.onPause();
        super.onPause();
    }

    @Override
    public long getCurrentTime() {
        if (player != null) {
            // The cast applies before the multiplication, so whole seconds are kept: 12.7 s
            // becomes 12 and returns 12000 ms.
            return (long) player.getCurrentTime() * 1000;
        }
        return 0;
    }

    @Override
    public void onStart() {
        super.onStart();
        playerView.onStart();
        // Binding leads asynchronously to onServiceConnected, which sets up playback.
        if (serviceBinder != null) serviceBinder.bindPlaybackService(serviceConnection);
    }

    public void setInitialPosition(int channelIndex) {

    }

    /**
     * Binding on start and unbinding on stop keeps the service connection alive only while the
     * fragment is visible; the local player reference is dropped until the service reconnects.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (serviceBinder != null) serviceBinder.unbindPlaybackService(serviceConnection);
        player = null;
        playerView.onStop();
    }

    @Override
    public void onDestroy() {
        playerView.onDestroy();
        super.onDestroy();
    }

    private void applyHandlers() {
        playerView.setFullscreenHandler(fullscreenHandler);
        playerView.setCustomMessageHandler(messageHandler);
    }

    private void applyTheme() {
        int fontColor = getResources().getColor(R.color.white);
        int backgroundColor = getResources().getColor(R.color.colorAccent);
        // Instance colours override the resource defaults only when an instance exists and
        // ThemeUtils reports custom colours. Color.parseColor throws IllegalArgumentException on a
        // malformed colour string.
        if (getInstance() != null && ThemeUtils.hasCustomColors()){
            fontColor = Color.parseColor(getInstance().instanceInfo.color_primary_font);
            backgroundColor = Color.parseColor(getInstance().instanceInfo.color_primary_bg);
        }
        castingText.setTextColor(fontColor);
        castingText.setBackgroundColor(backgroundColor);
    }

    @Override
    public void onSecondaryPlayerChanged(boolean opened) {
        Log.d("PlaybackService", "notifySecondaryPlayerOpened - Fragment");
        // Follows the same pause, unbind and rebind sequence as setCasting, without changing any
        // views.
        if (opened) {
            pause();
            if (serviceBinder != null) {
                serviceBinder.unbindPlaybackService(serviceConnection);
                serviceBinder.stopPlaybackService();
            }
        } else {
            resumeAfterCast = true;
            if (serviceBinder != null) serviceBinder.bindPlaybackService(serviceConnection);
        }
    }

    public String getClassName() {
        return getClass().getName();
    }

    @Override
    public void onExitRequested() {
        // Destroys the player before telling the listener that too many users are playing.
        stop();
        if (listener != null) listener.onTooManyUsers();
    }

    @Override
    public void onVolumeChanged(boolean landscape) {

    }

    @Override
    public void onPlaybackComplete() {
        if (listener != null) listener.onPlaybackFinished();
    }

    @Override
    public void onPlaybackRetry() {

    }

    public void setTitle(String title) {
        this.title = title;
    }

    private void addSubtitleTracks() {


        // Only called after a non-empty list was stored. Each name is lowercased and tested
        // against several language keys. Later tests overwrite earlier ones, so a name containing
        // both "english" and "spanish" ends up as Spanish. A name that matches nothing gets an
        // empty label and language.
        for (Subtitle subtitle : subtitles) {

            String label = "";
            String language = "";

            if (subtitle.name.toLowerCase(Locale.ROOT).equals("en") || subtitle.name.toLowerCase(Locale.ROOT).contains("english") || subtitle.name.toLowerCase(Locale.ROOT).contains("ingl")) {
                label = "English";
                language="en-US";
            }

            if (subtitle.name.equals("pt-br") || subtitle.name.toLowerCase(Locale.ROOT).equals("pt") || subtitle.name.toLowerCase(Locale.ROOT).contains("portu")) {
                label = "Português";
                language="pt-BR";
            }

            if (subtitle.name.toLowerCase(Locale.ROOT).equals("de") || subtitle.name.toLowerCase(Locale.ROOT).contains("german") || subtitle.name.toLowerCase(Locale.ROOT).contains("deutsch") || subtitle.name.toLowerCase(Locale.ROOT).contains("alem")) {
                label = "German";
                language="de-AT";
            }

            if (subtitle.name.toLowerCase(Locale.ROOT).equals("es") || subtitle.name.toLowerCase(Locale.ROOT).contains("spanish") || subtitle.name.toLowerCase(Locale.ROOT).contains("espanhol")) {
                label = "Spanish";
                language="es-419";
            }

            SubtitleTrack subtitleTrack = new SubtitleTrack(subtitle.url, label, subtitle.id, false, language);
            // Tracks go into the source config before loadSource runs, because onResponse calls
            // loadSource after this method returns.
            source.getConfig().addSubtitleTrack(subtitleTrack);
        }
    }

    private void createPlayerView() {
        // The UI language comes from the logged-in user, or from the instance when no user is
        // logged in. It fills the format placeholder of the CSS and JS URL resources.
        User user = EitvApplication.getInstance().getCurrentUser();
        String language;
        if (user != null) {
            language = user.userInfo.language;
        }else{
            language = EitvApplication.getInstance().getCurrentInstance().instanceInfo.language;
        }
        String cssUrl = String.format(context.getString(R.string.bitmovin_player_css_url), language);
        String jsUrl = String.format(context.getString(R.string.bitmovin_player_js_url), language);
        UiConfig uiConfig = new UiConfig.WebUi(cssUrl, null, jsUrl, true, true, null);
        PlayerViewConfig playerViewConfig = new PlayerViewConfig(uiConfig, false,
                ScalingMode.Fit);
        // The view is created without a player; onServiceConnected attaches one.
        playerView = new PlayerView(activity, null, playerViewConfig);
        playerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        playerView.setKeepScreenOn(true);
        container.addView(playerView);
    }

    private void preparePlayer() {

        String uri = buildUri();
        Log.d(TAG, "configurePlayer - uri:" + uri);

        SourceConfig sourceConfig;
        try {
            sourceConfig = createSourceConfig(uri);
        } catch (Exception e) {
            // A config that cannot be built is reported to the listener, and nothing is loaded.
            listener.showError(e.getMessage());
            return;
        }

        // Null ids become empty strings, so a media with no id or type is named "<SERVER> -
        // AndroidPlayer - /".
        AnalyticsConfig analyticsConfig = new AnalyticsConfig.Builder()
            .setName(String.format("%s - AndroidPlayer - %s/%s", HttpRequester.SERVER,
                    (mediaId == null) ? "" : mediaId,
                    (mediaType == null) ? "" : mediaType))
            .build();

        source = new SourceBuilder(sourceConfig)
                .configureAnalytics(analyticsConfig)
                .build();
        // Autoplay, network headers and event listeners are set on the player before any source is
        // loaded.
        setAutoplay(true);
        configureNetwork();
        registerEventListeners();
        checkCastSession();
        // Only "videos" with both an id and a type fetch subtitles. The callback calls loadSource
        // on both success and failure, so the source loads on every path.
        if (mediaId != null && mediaType != null && mediaType.equals("videos")) {
            HttpRequester.requestSubtitlesList(this, mediaType, mediaId);
        } else {
            loadSource();
        }
    }

    private String buildUri() {
        String contentUrl;
        if (localFile) contentUrl = "file://" + media.url;
        else if (directUrl) contentUrl = media.url;
        else if (media.url.contains("?")) contentUrl = (!media.url.contains("format=")) ? media.url + "&format=auto" : media.url;
        else contentUrl = media.url + "?format=auto";
        return contentUrl;
    }

    private SourceConfig createSourceConfig(String uri) {

        SourceConfig config;

        // Live streams that are not direct URLs are forced to Progressive; every other URL is
        // passed to fromUrl, which infers the type from it.
        if (isLive && !directUrl) {
            config = new SourceConfig(uri, SourceType.Progressive);
        } else {
            config = SourceConfig.fromUrl(uri);
        }

        if (media.thumb_url != null)
            config.setPosterImage(media.thumb_url, isLive);

        if (title != null)
            config.setTitle(title);

        return config;
    }

    private static void onPlayerReady(PlayerEvent.Ready readyEvent) {
        Log.d(TAG, "onReady");
    }

    private void onPlayEvent(PlayerEvent.Play playEvent) {
        Log.d(TAG, "onPlay");
        if (listener != null) listener.onPlaybackStarted();
    }

    private void onPlayerError(PlayerEvent.Error errorEvent) {
        Log.d(TAG, "onError");
        if (listener != null) listener.showError(errorEvent.getMessage());
    }

    private void onPlayerPaused(PlayerEvent.Paused pausedEvent) {
        Log.d(TAG, "onPause");
        if (listener != null) listener.onPlaybackPaused();
    }

    private void onPlaybackFinished(PlayerEvent.PlaybackFinished playbackFinishedEvent) {
        Log.d(TAG, "onFinish");
        if (listener != null) listener.onPlaybackFinished();
    }

    private void onTimeChanged(PlayerEvent.TimeChanged timeChangedEvent) {
        // Only forward progress is reported; a time at or behind lastPosition returns early. The
        // percentage is truncated: 30 s of a 120 s duration gives 25.
        if (player != null) {
            double current = player.getCurrentTime();
            if (current > lastPosition) lastPosition = current;
            else return;
            int progress = (int) ((current * 100 ) / player.getDuration());
            if (listener != null) listener.onProgress((long) player.getCurrentTime() * 1000, progress);
        }
    }

    /**
     * Exposed to the player's web UI. posSeconds must parse as a double, otherwise
     * NumberFormatException is thrown. While the listener restricts seeking, the target is capped
     * at lastPosition: with lastPosition 40, a request for 90 seeks to 40 and a request for 20
     * seeks to 20.
     */
    private final Object jsBridge = new Object() {
        @JavascriptInterface
        public void onQuickSeekButtonClick(String posSeconds) {
            double pos = Double.parseDouble(posSeconds);
            if (player != null) {
                if (listener != null && listener.isSeekRestricted()) player.seek(Math.min(lastPosition, pos));
                else player.seek(pos);
            }
        }
    };

    private void loadSource() {
        // Requires player to be set, which onServiceConnected guarantees before preparePlayer
        // runs. The pending seek is issued right after load.
        player.load(source);
        applyPendingSeek();
    }

    // Switches to the casting view when the active cast session is already playing this media.
    public void checkCastSession() {
        SessionManager sessionManager = SessionManager.getInstance();
        if (sessionManager.isConnected()) {
            JSONObject media = sessionManager.getMediaData();
            if (media != null) {
                try {
                    // A missing "id" throws JSONException. In that case, and when the cast media
                    // differs from this one, the session is stopped instead of switching to the
                    // casting view.
                    String castMediaId = media.get("id").toString();
                    if (mediaId != null && mediaId.equals(castMediaId)) {
                        String deviceName = sessionManager.getDeviceName();
                        setCasting(true, deviceName);
                    } else {
                        sessionManager.stopSession();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    sessionManager.stopSession();
                }
            }
        }
    }

    private void applyPendingSeek() {
        // A positive pending position wins, and resumeAfterCast then stays set. With a pending
        // position of 0 and resumeAfterCast true, playback seeks to lastPosition and the flag is
        // cleared.
        if (pendingSeekPosition > 0) {
            player.seek(pendingSeekPosition);
            pendingSeekPosition = 0;
        }else{
            if (resumeAfterCast) {
                player.seek(lastPosition);
                resumeAfterCast = false;
            }
        }
    }

    @Override
    public void onResponse(Call call, Response response) {
        // The callback is raw, so the body is checked with instanceof. Unsuccessful responses and
        // empty lists add no tracks, but loadSource still runs.
        if (response.isSuccessful()) {
            Object data = response.body();
            if (data instanceof SubtitleList) {
                SubtitleList subtitleList = (SubtitleList) data;
                AbstractCollection subtitleCollection = subtitleList.subtitles;
                if (subtitleCollection != null && !subtitleCollection.isEmpty()) {
                    subtitles = subtitleList.subtitles;
                    addSubtitleTracks();
                }
            }
        }
        loadSource();
    }

    @Override
    public void onFailure(Call call, Throwable t) {
        t.printStackTrace();
        // A failed subtitle request still loads the source, without subtitles.
        loadSource();
    }

    private void setAutoplay(boolean enabled) {
        // A new PlaybackConfig replaces the player's playback config as a whole.
        PlaybackConfig config = new PlaybackConfig();
        config.setAutoplayEnabled(enabled);
        player.getConfig().setPlaybackConfig(config);
    }

    private void configureNetwork() {
        NetworkConfig networkConfig = new NetworkConfig();
        // Every player request carries the referer; requests to the server also carry the session cookies
        networkConfig.setPreprocessHttpRequestCallback(new PreprocessHttpRequestCallback() {
            @Override
            public Future<HttpRequest> preprocessHttpRequest(HttpRequestType type, HttpRequest request) {
                // The callback must return a Future, so the headers are built as a task on the
                // single request thread.
                return REQUEST_EXECUTOR.submit(() -> {
                    return addRequestHeaders(request);
                });
            }

            private static HttpRequest addRequestHeaders(HttpRequest request) {
                // Referer is always set. Cookies, filtered by removeUnnecessaryCookies, are sent
                // only to hosts that isServerUrl accepts. The new map is passed to setHeaders.
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Referer", HttpRequester.SERVER_ADDR_HTTPS);
                String cookies = HttpRequester.getCookies();
                if (cookies != null && !cookies.isEmpty() && isServerUrl(request.getUrl())) {
                    cookies = HttpRequester.removeUnnecessaryCookies(HttpRequester.getCookies());
                    headers.put("Cookie", cookies);
                }
                request.setHeaders(headers);
                return request;
            }
        });
        player.getConfig().setNetworkConfig(networkConfig);
    }

    /**
     * Hosts are compared in lowercase and subdomains count: with server host "s.t", "cdn.s.t"
     * matches but "xs.t" does not, because a dot is required before the server host. Null URLs or
     * hosts give false.
     */
    private static boolean isServerUrl(String url) {
        if (url == null) return false;
        String host = Uri.parse(url).getHost();
        String serverHost = Uri.parse(HttpRequester.SERVER_ADDR_HTTPS).getHost();
        if (host == null || serverHost == null) return false;
        host = host.toLowerCase(Locale.ROOT);
        serverHost = serverHost.toLowerCase(Locale.ROOT);
        return host.equals(serverHost) || host.endsWith("." + serverHost);
    }

    private void registerEventListeners() {
        // onPlayerReady is static, so it is referenced through the class.
        player.on(PlayerEvent.Ready.class, BitmovinPlayerFragment::onPlayerReady);
        player.on(PlayerEvent.Play.class, this::onPlayEvent);
        player.on(PlayerEvent.Error.class, this::onPlayerError);
        player.on(PlayerEvent.Paused.class, this::onPlayerPaused);
        player.on(PlayerEvent.PlaybackFinished.class, this::onPlaybackFinished);
        player.on(PlayerEvent.TimeChanged.class, this::onTimeChanged);
    }

    @Override
    public void pause() {
        if (player != null) player.pause();
    }

    @Override
    public void seek(long time) {
        if (player != null) player.seek(time);
    }

    @Override
    public void stop() {
        // Destroys the player but leaves the field set.
        if (player != null) player.destroy();
    }

    @Override
    public long getDuration() {
        if (player != null) {
            // Truncates to whole seconds before converting to milliseconds, like getCurrentTime.
            return (long) player.getDuration() * 1000;
        }
        return 0;
    }

    public void setMedia(SourceMedia media) {
        this.media = media;
    }

    public void setDirectUrl(boolean val) {
        directUrl = val;
    }

    public void setLocalFile(boolean val) {
        localFile = val;
    }

    public void setLive(boolean val) {
        isLive = val;
    }

    public void setRemotePlayback(boolean val) {
        remotePlayback = val;
    }

    public void setSeekPosition(int position) {
        pendingSeekPosition = position;
    }

    public void attachListener(PlaybackCallbacks listener, String mediaId, User user) {
        this.listener = listener;
    }

    public void setMediaId(String val) {
        mediaId = val;
    }

    public void setMediaType(String val) {
        mediaType = val;
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected");
            // The player belongs to the service; the fragment only holds a reference to it.
            PlaybackService.PlaybackBinder playbackBinder = (PlaybackService.PlaybackBinder) service;
            player = playbackBinder.getPlayer();
            playerView.setPlayer(player);
            applyHandlers();
            // Prepares only when the service player has no source yet, or when resuming after
            // casting or a secondary player. In the resume case the old source is unloaded first.
            // A plain rebind after onStop keeps the current source playing without reloading it.
            if (player.getSource() == null || resumeAfterCast) {
                if (resumeAfterCast) player.unload();
                preparePlayer();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected");
        }
    };

    public void setServiceBinder(ServiceBinder serviceBinder) {
        this.serviceBinder = serviceBinder;
    }
}
