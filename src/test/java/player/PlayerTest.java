/*
 * Tests the player screen against the test server's JSON, which each test edits through the
 * pekplay field before opening a screen. Screens come from Home.play for one media or from the
 * menu's guide row for live channels, and the fragment in the player container shows which player
 * or notice is active. ExoPlayer works on its own thread, so play idles the main looper in 20 ms
 * steps with short real sleeps until a condition holds or 15 s pass; shown uses it to wait for a
 * fragment whose view exists. Helpers read the ExoPlayer instance and its media address, and pick
 * entries in the fragment's popup menus. Teardown closes the home screen and restores the server
 * data and the default time zone.
 */
package player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.gson.JsonObject;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.player.EitvPlayerActivity;
import com.telraren.eitvplay.player.players.bitmovin.BitmovinPlayerFragment;
import com.telraren.eitvplay.player.players.bitmovin.PlaybackService;
import com.telraren.eitvplay.userinterface.activities.MainActivity;
import com.telraren.eitvplay.userinterface.activities.SplashActivity;
import com.telraren.eitvplay.userinterface.widgets.CustomInputField;
import com.telraren.pekplay.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.access.PinDialog;
import app.access.TooMuchUsersFragment;
import player.hls.HlsPlayerFragment;
import testutil.Home;
import testutil.SignedIn;
import testutil.TestServer;

/** The player screen, opened from the home or the guide row: on-demand media, live channels, the player choice, cast, ads, statistics, PIN and device limit. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Read in setup before sign-in; item searches it, so edits through it change what the server
     * returns.
     */
    private JsonObject pekplay;

    @Before
    public void signIn() {
        pekplay = TestServer.pekplay();
        SignedIn.start();
    }

    @After
    public void restore() {
        Home.close();
        TestServer.restoreData();
        TimeZone.setDefault(ZONE);
    }

    /**
     * Captured when the class loads, before any test sets the zone, and put back in teardown.
     */
    private static final TimeZone ZONE = TimeZone.getDefault();

    private JsonObject item(String list, String id) {
        for (var item : pekplay.getAsJsonArray(list)) {
            JsonObject object = item.getAsJsonObject();
            // Users carry no top-level id; theirs sits under userInfo, so both shapes are matched.
            if (object.has("id") ? object.get("id").getAsString().equals(id)
                    : object.getAsJsonObject("userInfo").get("id").getAsString().equals(id)) {
                return object;
            }
        }
        // A missing id fails the test with that id as the message.
        throw new AssertionError(id);
    }

    /** The player the menu's guide row opens, on the guide's first channel. */
    private static EitvPlayerActivity guide() {
        MainActivity main = Home.main();
        Home.menu(main, "TV guide");
        return Home.started(main, EitvPlayerActivity.class);
    }

    /** Runs the main looper, with the clock, until the condition holds (ExoPlayer works on its own thread). */
    private static void play(BooleanSupplier condition) {
        // 15 s of wall clock time, after which the test fails.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in 15 s");
            }
            // Advances the looper's clock by 20 ms and runs what falls due, then sleeps 10 ms of
            // real time so posts from other threads can arrive.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The fragment of that class in the player area, once its view is there. */
    private static <T extends Fragment> T shown(EitvPlayerActivity activity, Class<T> type, Fragment not) {
        // A one-element array lets the lambda keep the fragment it found.
        Fragment[] found = {null};
        // not skips the fragment shown before a switch, so a test waits for a new instance of the
        // same class; null accepts any.
        play(() -> (found[0] = activity.getSupportFragmentManager().findFragmentById(R.id.eitv_player_media_default_container)) != null
                && type.isInstance(found[0]) && found[0] != not && found[0].getView() != null);
        return type.cast(found[0]);
    }

    private static Player exoPlayer(HlsPlayerFragment fragment) {
        // The ExoPlayer instance is read from the fragment's PlayerView.
        return ((PlayerView) fragment.getView().findViewById(R.id.media_player_video_view)).getPlayer();
    }

    private static String uri(Player player) {
        return player.getCurrentMediaItem().localConfiguration.uri.toString();
    }

    /** Opens the fragment's menu through its button and picks the entry with that title. */
    private static void choose(View button, String title) {
        button.performClick();
        // The popup's ListView lives in its own window; the last view in WindowManagerGlobal's
        // private mViews list, read by reflection, is taken as the newest window.
        List<View> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        ListView list = find(windows.get(windows.size() - 1), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(title)) {
                // Position and id are both i; the looper is then run so the choice takes effect
                // before returning.
                list.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // No entry with that title fails with the title as the message.
        throw new AssertionError(title);
    }

    private static <T> T find(View view, Class<T> type) {
        // Depth-first; the first view of that type found is returned, or null.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void playsAVideoAtItsOnDemandAddressWithQualitySpeedAndSubtitles() {
        HlsPlayerFragment hls = shown(Home.play("videos/v1"), HlsPlayerFragment.class, null);
        Player exo = exoPlayer(hls);
        play(() -> exo.getPlaybackState() == Player.STATE_READY);
        // The default address ends in format=auto.
        assertEquals(HttpRequester.SERVER_ADDR_HTTPS + "videos/v1/playlist.m3u8?format=auto", uri(exo));
        // On-demand media shows the seek bar.
        assertEquals(View.VISIBLE, hls.getView().findViewById(R.id.exo_progress).getVisibility());

        // Picking hls reloads with format=hls and keeps play-when-ready on.
        choose(hls.getView().findViewById(R.id.settings_button), "hls");
        assertEquals(HttpRequester.SERVER_ADDR_HTTPS + "videos/v1/playlist.m3u8?format=hls", uri(exo));
        assertTrue(exo.getPlayWhenReady());
        choose(hls.getView().findViewById(R.id.swap_media_acceleration), "1.5");
        // The 1.5 entry sets the speed to exactly 1.5f.
        assertEquals(1.5f, exo.getPlaybackParameters().speed, 0f);
        View captions = hls.getView().findViewById(R.id.caption_button);
        // The captions button is waited for before a language is chosen.
        play(() -> captions.getVisibility() == View.VISIBLE);
        choose(captions, "Português");
        // After the choice, a text track is among the current tracks.
        play(() -> exo.getCurrentTracks().containsType(C.TRACK_TYPE_TEXT));
    }

    @Test
    public void watchesALiveChannelAtItsSignedAddressAndStepsToTheNextAndPrevious() {
        EitvPlayerActivity activity = guide();
        HlsPlayerFragment hls = shown(activity, HlsPlayerFragment.class, null);
        // Live channel ch1 carries a token query parameter, unlike ch2.
        assertTrue(uri(exoPlayer(hls)).startsWith(HttpRequester.SERVER_ADDR_HTTPS + "channels/ch1/playlist.m3u8?token="));
        // Live playback hides the seek bar.
        assertEquals(View.GONE, hls.getView().findViewById(R.id.exo_progress).getVisibility());

        hls.getView().findViewById(R.id.epg_navigation_next).performClick();
        // shown skips the old fragment, so this waits for the one the switch creates.
        HlsPlayerFragment next = shown(activity, HlsPlayerFragment.class, hls);
        // ch2's address has no query, and the comparison is exact.
        assertEquals(HttpRequester.SERVER_ADDR_HTTPS + "channels/ch2/playlist.m3u8", uri(exoPlayer(next)));
        next.getView().findViewById(R.id.epg_navigation_previous).performClick();
        HlsPlayerFragment back = shown(activity, HlsPlayerFragment.class, next);
        assertTrue(uri(exoPlayer(back)).contains("channels/ch1/playlist.m3u8?token="));
    }

    @Test
    public void aPanaccessChannelGoesThroughTheDrmStandInAndItsStreamFailsToLoad() {
        // Credentials are put on the user and a service id on ch1 before the guide opens.
        item("users", "u1").getAsJsonObject("userInfo").addProperty("panaccess",
                "{\"username\":\"ana-tv\",\"password\":\"secret\",\"key\":\"k-1\",\"pin\":\"9876\"}");
        item("channels", "ch1").addProperty("live_stream_panaccess", "{\"serviceId\":\"42\"}");
        // The user is fetched again and set on the application, so the player sees the changed
        // userInfo.
        EitvApplication.getInstance().setUser((User) SignedIn.get(HttpRequester::requestUser));
        EitvPlayerActivity activity = guide();

        shown(activity, HlsPlayerFragment.class, null);
        View error = activity.findViewById(R.id.eitv_player_media_error_txt);
        // The channel's stream fails to load, and the error text shows.
        play(() -> error.getVisibility() == View.VISIBLE);
    }

    @Test
    public void playsWithBitmovinWhenTheInstanceChoosesIt() {
        // The instance switches to Bitmovin, and sign-in is run again after the change.
        pekplay.getAsJsonObject("instanceInfo").addProperty("video_player", "bitmovin");
        SignedIn.start();
        // The binder of a service built here is registered for the PlaybackService intent, so a
        // bind request for that intent gets this binder.
        PlaybackService service = Robolectric.buildService(PlaybackService.class).create().get();
        Intent bind = new Intent(RuntimeEnvironment.getApplication(), PlaybackService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, bind.getComponent(), service.onBind(bind));
        EitvPlayerActivity activity = Home.play("videos/v1");
        shown(activity, BitmovinPlayerFragment.class, null);
        // Showing the Bitmovin fragment also started PlaybackService.
        assertEquals(PlaybackService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void castingOffersTheRouteButtonWhenTheInstanceAllowsIt() {
        // The flag is set and sign-in run again before the player opens.
        pekplay.getAsJsonObject("instanceInfo").addProperty("chromecast_enabled", true);
        SignedIn.start();
        EitvPlayerActivity activity = Home.play("videos/v1");
        shown(activity, HlsPlayerFragment.class, null);
        View route = activity.findViewById(R.id.media_route_button);
        assertEquals(View.VISIBLE, route.getVisibility());
    }

    @Test
    public void aMediaWithAnAdPlaysItsContentThroughTheAdsStandIn() {
        JsonObject ad = new JsonObject();
        ad.addProperty("ad_id", 7);
        ad.addProperty("ad_inventory_type", "internal");
        ad.addProperty("ad_display", "preroll");
        // The tag holds placeholders: the regex expects {PLAYER_WIDTH} replaced by digits and
        // {DEVICE_TYPE} by android, with {base} ending just before /ads.
        ad.addProperty("ad_mobile_tag_url", "{base}ads?width={PLAYER_WIDTH}&device={DEVICE_TYPE}");
        item("videos", "v2").add("advertisement", ad);
        HlsPlayerFragment hls = shown(Home.play("videos/v2"), HlsPlayerFragment.class, null);
        Player exo = exoPlayer(hls);
        play(() -> exo.getPlaybackState() == Player.STATE_READY);
        String tag = exo.getCurrentMediaItem().localConfiguration.adsConfiguration.adTagUri.toString();
        assertTrue(tag, tag.matches(".*/ads\\?width=\\d+&device=android"));
        // The content plays, not an ad.
        assertFalse(exo.isPlayingAd());
    }

    @Test
    public void viewsArePostedWhilePlayingAndCountedAndBackLeavesTheWatchedPosition() {
        // The stored count before playing; one view must be posted during play, e.g. 10 becomes
        // 11.
        int views = item("videos", "v4").get("views").getAsInt();
        EitvPlayerActivity activity = Home.play("videos/v4");
        Player exo = exoPlayer(shown(activity, HlsPlayerFragment.class, null));
        play(() -> item("videos", "v4").get("views").getAsInt() == views + 1);
        // At least 3000 ms are played before leaving.
        play(() -> exo.getCurrentPosition() >= 3000);
        activity.onBackPressed();
        // The position is stored in seconds under the signed-in user's views, so after 3000 ms it
        // is at least 3.
        play(() -> TestServer.ana().has("views") && TestServer.ana().getAsJsonObject("views").has("videos/v4")
                && TestServer.ana().getAsJsonObject("views").get("videos/v4").getAsInt() >= 3);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRefusalForTheDeviceLimitShowsTheNoticeWhoseButtonSignsOut() {
        JsonObject ana = item("users", "u1");
        // One device allowed and already taken by another one, so this device is refused and the
        // notice shows.
        ana.addProperty("max_devices", 1);
        ana.add("devices", new com.google.gson.JsonArray());
        ana.getAsJsonArray("devices").add("another-phone");
        EitvPlayerActivity activity = Home.play("videos/v1");
        TooMuchUsersFragment notice = shown(activity, TooMuchUsersFragment.class, null);
        notice.getView().findViewById(R.id.action_button).performClick();
        // The notice's button clears the current user and starts a screen, which must be the
        // splash screen.
        play(() -> EitvApplication.currentUser == null && shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(SplashActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aMediaAboveTheAllowedRatingPlaysOnlyWithTheRightPin() {
        EitvPlayerActivity activity = Home.play("videos/v6");
        play(() -> ShadowDialog.getLatestDialog() instanceof PinDialog);
        PinDialog pin = (PinDialog) ShadowDialog.getLatestDialog();
        CustomInputField code = pin.findViewById(R.id.edit_text_pin_code);
        // A wrong code sets an error on the field and keeps the dialog open.
        code.setText("1111");
        pin.findViewById(R.id.ok_button).performClick();
        play(() -> code.getError() != null);
        assertTrue(pin.isShowing());

        // The code the test data accepts closes the dialog and playback starts.
        code.setText("0000");
        pin.findViewById(R.id.ok_button).performClick();
        shown(activity, HlsPlayerFragment.class, null);
        assertFalse(pin.isShowing());
    }

    @Test
    public void theGuideInAnotherZonePlaysTheProgramOnAirLiveAndKeepsPlayingWhenAProgramIsPickedDuringAChannelSwitch() {
        // GMT+02:00 is used so the guide must place programs on air in a zone other than UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        EitvPlayerActivity activity = guide();
        HlsPlayerFragment hls = shown(activity, HlsPlayerFragment.class, null);
        assertTrue(uri(exoPlayer(hls)), uri(exoPlayer(hls)).startsWith(HttpRequester.SERVER_ADDR_HTTPS + "channels/ch1/playlist.m3u8?token="));

        ViewGroup channels = activity.findViewById(R.id.multi_epg_channels);
        ViewGroup news = channels.getChildAt(0).findViewById(R.id.multi_epg_channel_programs);
        // Waits for at least three programs in the first channel's row.
        play(() -> news.getChildCount() > 2);
        // Tapping the second channel's name starts a switch.
        channels.getChildAt(1).findViewById(R.id.multi_epg_channel_name).performClick();
        // The third of the guide's programs is on air: picked while the switch is on its way, it plays live.
        news.getChildAt(2).performClick();
        // The picked program replaces the earlier fragment, plays ch1 live with a token, and the
        // screen stays open.
        HlsPlayerFragment picked = shown(activity, HlsPlayerFragment.class, hls);
        assertTrue(uri(exoPlayer(picked)), uri(exoPlayer(picked)).startsWith(HttpRequester.SERVER_ADDR_HTTPS + "channels/ch1/playlist.m3u8?token="));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aLiveEventPausedAndLeftReportsItsPlayedSecondsOnce() {
        EitvPlayerActivity activity = Home.play("events/ev1");
        HlsPlayerFragment hls = shown(activity, HlsPlayerFragment.class, null);
        Player exo = exoPlayer(hls);
        play(exo::isPlaying);
        // Plays about 2 s before pausing.
        long paused = System.currentTimeMillis() + 2000;
        play(() -> System.currentTimeMillis() > paused);
        hls.getView().findViewById(R.id.exo_pause).performClick();
        // The pause reports the played time; the first reported value is kept.
        play(() -> watched("events/ev1") > 0);
        long reported = watched("events/ev1");
        // After more waiting, leaving and letting things settle, the stored value must be
        // unchanged, so neither the idle time nor the back press sent another report.
        long left = System.currentTimeMillis() + 1500;
        play(() -> System.currentTimeMillis() > left);
        activity.onBackPressed();
        long settled = System.currentTimeMillis() + 1000;
        play(() -> activity.isFinishing() && System.currentTimeMillis() > settled);
        assertEquals(reported, watched("events/ev1"));
    }

    /** The position Ana's last view report of the media gave, or 0. */
    private static long watched(String ref) {
        JsonObject views = TestServer.ana().getAsJsonObject("views");
        // 0 when there is no views object or no entry for that media.
        return views != null && views.has(ref) ? views.get(ref).getAsLong() : 0;
    }
}
