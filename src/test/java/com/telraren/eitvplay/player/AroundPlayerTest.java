package com.telraren.eitvplay.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.telraren.eitvcloudapi.model.ChannelGuide;
import com.telraren.eitvcloudapi.model.ChannelInfo;
import com.telraren.eitvcloudapi.model.GeneralMedia;
import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.Guide;
import com.telraren.eitvcloudapi.model.ProgramInfo;
import com.telraren.eitvcloudapi.model.SubChannel;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.userinterface.activities.MainActivity;
import com.telraren.pekplay.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.access.PinDialog;

import chat.ChatFragment;
import epg.EpgFragment;
import epg.EpgListener;
import epg.MultiEpgFragment;
import event.EventCountdownFragment;
import player.hls.HlsPlayerFragment;
import testutil.SignedIn;
import testutil.TestServer;
import webplayer.WebPlayerFragment;

/** The guide, the web player, a live event's countdown and chat, playlists and sub-channels. */
@RunWith(RobolectricTestRunner.class)
@Config(application = EitvApplication.class)
public class AroundPlayerTest {
    private AppCompatActivity host;
    private ProgramInfo pickedProgram;
    private final EpgListener picks = new EpgListener() {
        public void onChannelSelected(ChannelInfo channelInfo, int position) {
        }

        public void onProgramSelected(ProgramInfo program) {
            pickedProgram = program;
        }

        public void onBackRequested() {
        }
    };

    private ActivityController<MainActivity> main;
    private ActivityController<EitvPlayerActivity> player;

    @Before
    public void signIn() {
        host = SignedIn.start();
    }

    @After
    public void restore() {
        for (ActivityController<?> controller : new ActivityController<?>[]{player, main}) {
            if (controller != null) {
                controller.pause().stop().destroy();
            }
        }
        TestServer.restoreData();
    }

    private static GeneralMediaInfo info(String collection, String id) {
        return ((GeneralMedia) SignedIn.get(cb -> HttpRequester.requestMedia(cb, collection, id, 1, false, false))).info;
    }

    private static JsonObject serverMedia(String collection, String id) {
        for (com.google.gson.JsonElement m : TestServer.start().data().getAsJsonObject("instances").getAsJsonObject("pekplay").getAsJsonArray(collection)) {
            if (m.getAsJsonObject().get("id").getAsString().equals(id)) {
                return m.getAsJsonObject();
            }
        }
        return null;
    }

    private static SubChannelPlayerActivity openSubChannel(String subChannelId, GeneralMediaInfo selected) {
        SubChannel subChannel = (SubChannel) SignedIn.get(cb -> HttpRequester.requestSubChannel(cb, "ch1", subChannelId, 1, false));
        Intent intent = new Intent().putExtra("sub_channel", subChannel).putExtra("selected_media", selected);
        return Robolectric.buildActivity(SubChannelPlayerActivity.class, intent).setup().get();
    }

    private static Fragment inPlayer(SubChannelPlayerActivity player) {
        return player.getSupportFragmentManager().findFragmentById(R.id.eitv_player_media_default_container);
    }

    /** Lets the requests in flight come back (a navigation bar loads the neighbouring sub-channels). */
    private static void settle() {
        long end = System.currentTimeMillis() + 1500;
        TestServer.waitFor(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void guidePicksAProgramAndMovesToADayWithNoPrograms() {
        EpgFragment epg = new EpgFragment();
        epg.setChannelInfo(((Guide) SignedIn.get(HttpRequester::requestGuideSimple)).list.getFirst());
        epg.setEpgListener(picks);
        epg.setGuide((ChannelGuide) SignedIn.get(cb -> HttpRequester.requestChannelGuide(cb, "ch1", "")));
        ViewGroup programs = SignedIn.show(host, epg).getView().findViewById(R.id.epg_programs);
        programs.getChildAt(0).performClick();
        assertEquals("ch1", pickedProgram.channel_id);

        epg.getView().findViewById(R.id.epg_next_day).performClick();
        epg.getView().findViewById(R.id.epg_next_day).performClick();
        TestServer.waitFor(() -> epg.getView().findViewById(R.id.epg_empty_text).getVisibility() == View.VISIBLE);
        assertEquals(0, programs.getChildCount());
    }

    @Test
    public void webPlayerLoadsTheEmbedsPageFromTheServer() {
        SubChannelPlayerActivity player = openSubChannel("sc2", info("embeds", "e2"));
        TestServer.waitFor(() -> inPlayer(player) instanceof WebPlayerFragment && inPlayer(player).getView() != null);
        WebView page = inPlayer(player).getView().findViewById(R.id.web_view_object);
        assertEquals(HttpRequester.getDefaultWebViewPlayUrl("embeds", "e2") + "?app=android&app_version=" + HttpRequester.APP_VERSION,
                shadowOf(page).getLastLoadedUrl());
        assertEquals(View.GONE, player.findViewById(R.id.eitv_player_media_progress).getVisibility());
    }

    @Test
    public void eventCountsDownToItsStartAndThenPlays() {
        JsonObject event = serverMedia("events", "ev2");
        String start = event.get("start").getAsString();
        try {
            event.addProperty("start", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())
                    .format(new Date(System.currentTimeMillis() + 4000)));
            SubChannelPlayerActivity player = openSubChannel("sc2", info("events", "ev2"));
            TestServer.waitFor(() -> inPlayer(player) instanceof EventCountdownFragment && inPlayer(player).getView() != null);
            TextView status = inPlayer(player).getView().findViewById(R.id.event_status_text);
            TestServer.waitFor(() -> status.getText().toString().contains("00:00:0"));
            event.addProperty("published", true);
            event.addProperty("streaming", true);
            TestServer.waitFor(() -> inPlayer(player) instanceof HlsPlayerFragment);
        } finally {
            event.addProperty("start", start);
            event.addProperty("published", false);
            event.addProperty("streaming", false);
        }
    }

    @Test
    public void chatShowsTheEventsChatPage() {
        ChatFragment chat = new ChatFragment();
        chat.setMediaInfo(info("events", "ev1"));
        WebView page = SignedIn.show(host, chat).getView().findViewById(R.id.web_view_object);
        String url = shadowOf(page).getLastLoadedUrl();
        assertEquals(HttpRequester.parseRelativeUrl("events/ev1/chat") + "?app=android&app_version=" + HttpRequester.APP_VERSION, url);
    }

    @Test
    public void forcedPlaylistUnlocksTheNextItemOnceTheCurrentOneIsWatched() {
        EitvPlayerActivity activity = playFromHome("playlists/pl1");
        await(() -> activity.findViewById(R.id.next_media_thumb) != null && activity.findViewById(R.id.media_list) != null);
        assertEquals(View.VISIBLE, secondItemsLock(activity));
        assertEquals(100, ((ImageView) activity.findViewById(R.id.next_media_thumb)).getImageAlpha());
        activity.findViewById(R.id.next_media_layout).performClick();
        assertEquals("Ocean Life", shownText(activity, R.id.media_info_name));

        await(() -> secondItemsLock(activity) == View.GONE && ((ImageView) activity.findViewById(R.id.next_media_thumb)).getImageAlpha() == 255);
        activity.findViewById(R.id.next_media_layout).performClick();
        await(() -> "City at Night".equals(shownText(activity, R.id.media_info_name)));
    }

    private static int secondItemsLock(EitvPlayerActivity activity) {
        return ((ViewGroup) activity.findViewById(R.id.media_list)).getChildAt(1).findViewById(R.id.simple_media_locked_icon).getVisibility();
    }

    @Test
    public void aPlaylistFromTheHomePlaysItsFirstItemWithoutAPinAndShowsItsComments() {
        EitvPlayerActivity activity = playFromHome("playlists/pl1");
        await(() -> inPlayer(activity) instanceof HlsPlayerFragment);
        assertFalse(ShadowDialog.getLatestDialog() instanceof PinDialog);
        await(() -> shows(activity.findViewById(R.id.eitv_player_media_comments_container), "Beautiful images!"));
    }

    @Test
    public void anEventOpenedBeforeItStreamsStartsByItselfOnceItDoes() {
        JsonObject event = serverMedia("events", "ev1");
        event.addProperty("streaming", false);
        EitvPlayerActivity activity = playFromHome("events/ev1");
        await(() -> inPlayer(activity) instanceof EventCountdownFragment);
        event.addProperty("streaming", true);
        await(() -> inPlayer(activity) instanceof HlsPlayerFragment);
    }

    @Test
    public void anEventsInfoShowsHowManyAreWatchingIt() {
        EitvPlayerActivity activity = playFromHome("events/ev1");
        await(() -> ("1 " + activity.getString(R.string.watching_now)).equals(shownText(activity, R.id.media_info_view_count)));
    }

    @Test
    public void anotherUsersCommentAppearsInTheEventsOpenCommentList() {
        EitvPlayerActivity activity = playFromHome("events/ev1");
        View comments = activity.findViewById(R.id.eitv_player_media_comments_container);
        await(() -> shows(comments, activity.getString(R.string.comments)) && shownText(activity, R.id.media_info_view_count) != null);
        JsonObject comment = new JsonObject();
        comment.addProperty("id", "c90");
        comment.addProperty("media", "events/ev1");
        comment.addProperty("parent_id", "");
        comment.addProperty("status", "approved");
        comment.addProperty("content", "Great sound tonight!");
        comment.addProperty("user_id", "u2");
        comment.addProperty("user_name", "Bruno Souza");
        TestServer.start().data().getAsJsonObject("instances").getAsJsonObject("pekplay").getAsJsonArray("comments").add(comment);
        await(() -> shows(comments, "Great sound tonight!"));
    }

    /** Puts the media first on the home, touches it there and opens the player as the home asks. */
    private EitvPlayerActivity playFromHome(String ref) {
        TestServer.start().data().getAsJsonObject("instances").getAsJsonObject("pekplay").getAsJsonObject("home")
                .getAsJsonArray("medias").asList().add(0, new JsonPrimitive(ref));
        main = Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> main.get().findViewById(R.id.customized_view_pager) != null
                && ((ViewGroup) main.get().findViewById(R.id.customized_view_pager)).getChildCount() > 0);
        ((ViewGroup) main.get().findViewById(R.id.customized_view_pager)).getChildAt(0).performClick();
        player = Robolectric.buildActivity(EitvPlayerActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        return player.get();
    }

    /** Runs the screen, its clock going on about as fast as the wall clock, until the condition holds. */
    private static void await(BooleanSupplier condition) {
        TestServer.waitFor(() -> {
            ShadowLooper.idleMainLooper(30, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }

    private static Fragment inPlayer(EitvPlayerActivity player) {
        return player.getSupportFragmentManager().findFragmentById(R.id.eitv_player_media_default_container);
    }

    private static String shownText(EitvPlayerActivity activity, int id) {
        TextView text = activity.findViewById(id);
        return text != null && text.isShown() ? text.getText().toString() : null;
    }

    /** Whether a view under this one shows the text. */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void subChannelStepsIntoTheNextSubChannelStopsAtTheLastAndStepsBack() {
        SubChannelPlayerActivity player = openSubChannel("sc1", info("videos", "v4"));
        settle();
        navigationBar(player).findViewById(R.id.next_media_layout).performClick();
        TestServer.waitFor(() -> "Laugh Lines".equals(shown(player, R.id.previous_media_layout, R.id.previous_media_name)));
        settle();
        View last = navigationBar(player);
        assertEquals(View.GONE, last.findViewById(R.id.next_media_layout).getVisibility());
        player.onBuffering();
        settle();
        assertSame(last, navigationBar(player));

        last.findViewById(R.id.previous_media_layout).performClick();
        TestServer.waitFor(() -> "Studio Camera".equals(shown(player, R.id.next_media_layout, R.id.next_media_name)));
    }

    private static View navigationBar(SubChannelPlayerActivity player) {
        Fragment bar = player.getSupportFragmentManager().findFragmentById(R.id.eitv_player_next_medias_container);
        return bar != null ? bar.getView() : null;
    }

    /** The name on one side of the navigation bar, while that side shows. */
    private static String shown(SubChannelPlayerActivity player, int side, int name) {
        View bar = navigationBar(player);
        return bar != null && bar.findViewById(side).getVisibility() == View.VISIBLE ? ((TextView) bar.findViewById(name)).getText().toString() : null;
    }
}
