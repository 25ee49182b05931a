package com.telraren.eitvplay.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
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
import com.telraren.eitvcloudapi.model.ChannelGuide;
import com.telraren.eitvcloudapi.model.ChannelInfo;
import com.telraren.eitvcloudapi.model.GeneralMedia;
import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.Guide;
import com.telraren.eitvcloudapi.model.Playlist;
import com.telraren.eitvcloudapi.model.ProgramInfo;
import com.telraren.eitvcloudapi.model.SubChannel;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.pekplay.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.media.list.MediaListener;
import chat.ChatFragment;
import epg.EpgFragment;
import epg.EpgListener;
import epg.MultiEpgFragment;
import event.EventCountdownFragment;
import player.hls.HlsPlayerFragment;
import playlist.MediaNavigationFragment;
import playlist.PlaylistFragment;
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

    @Before
    public void signIn() {
        host = SignedIn.start();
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
    public void chatShowsTheEventsChatPage() throws Exception {
        ChatFragment chat = new ChatFragment();
        chat.setMediaInfo(info("events", "ev1"));
        WebView page = SignedIn.show(host, chat).getView().findViewById(R.id.web_view_object);
        String url = shadowOf(page).getLastLoadedUrl();
        assertEquals(HttpRequester.parseRelativeUrl("events/ev1/chat") + "?app=android&app_version=" + HttpRequester.APP_VERSION, url);
        assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
    }

    @Test
    public void forcedPlaylistUnlocksTheNextItemOnceTheCurrentOneIsWatched() {
        boolean[] played = {false};
        MediaListener player = new MediaListener() {
            public void playNextMedia(GeneralMediaInfo media) {
                played[0] = true;
            }

            public void playPreviousMedia(GeneralMediaInfo media) {
            }
        };
        Playlist playlist = (Playlist) SignedIn.get(cb -> HttpRequester.requestPlaylist(cb, "pl1", 1, 1));
        playlist.markBlockedMedias();
        MediaNavigationFragment navigation = new MediaNavigationFragment();
        navigation.setPlaylist(playlist);
        navigation.setCurrentMedia(playlist.initial_media);
        navigation.setPlayerController(player);
        PlaylistFragment list = new PlaylistFragment();
        list.setPlaylist(playlist);
        SignedIn.show(host, navigation);
        SignedIn.show(host, list);
        View next = navigation.getView().findViewById(R.id.next_media_layout);
        ImageView nextThumb = navigation.getView().findViewById(R.id.next_media_thumb);
        ViewGroup items = list.getView().findViewById(R.id.media_list);
        assertEquals(100, nextThumb.getImageAlpha());
        next.performClick();
        assertFalse(played[0]);
        assertEquals(View.VISIBLE, items.getChildAt(1).findViewById(R.id.simple_media_locked_icon).getVisibility());

        try {
            SignedIn.get(cb -> HttpRequester.newMediaViews(cb, "videos", "v1", "stop", 9, 9, true, "pl1"));
            Playlist watched = (Playlist) SignedIn.get(cb -> HttpRequester.requestPlaylistMedia(cb, "pl1", "videos", "v1"));
            playlist.unblocked_media = watched.unblocked_media;
            playlist.markBlockedMedias();
            list.setPlaylist(playlist);
            list.setWatchPercent(90);
            navigation.setViewPercent(90);
            assertEquals(View.GONE, items.getChildAt(1).findViewById(R.id.simple_media_locked_icon).getVisibility());
            assertEquals(255, nextThumb.getImageAlpha());
            next.performClick();
            assertTrue(played[0]);
        } finally {
            SignedIn.get(cb -> HttpRequester.newMediaViews(cb, "videos", "v1", "stop", 0, 0, true, "pl1"));
        }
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
