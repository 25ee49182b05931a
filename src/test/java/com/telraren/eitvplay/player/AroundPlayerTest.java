/*
 * Tests the screens reached from the main screen around the player: the web player, event
 * countdowns and chat, playlists and sub-channel navigation. Each test edits the test server's
 * JSON in place, then opens a screen through Home.play or by clicking a sub-channel row. Loading,
 * countdown ticks and navigation-bar updates all arrive asynchronously, so every check waits with
 * await or TestServer.waitFor. The fragment in the player's default container shows which player
 * is active, so a test changes server state, such as publishing an event or adding a comment, and
 * waits for that fragment or a view to react. Teardown brings the network back, closes the home
 * screen, restores server data and resets the default time zone, which several tests change.
 */
package com.telraren.eitvplay.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.player.players.bitmovin.BitmovinPlayerFragment;
import com.telraren.eitvplay.player.players.bitmovin.PlaybackService;
import com.telraren.eitvplay.userinterface.activities.QuizActivity;
import com.telraren.eitvplay.userinterface.activities.MainActivity;
import com.telraren.pekplay.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import app.access.PinDialog;

import event.EventCountdownFragment;
import player.hls.HlsPlayerFragment;
import testutil.Home;
import testutil.SignedIn;
import testutil.TestServer;
import webplayer.WebPlayerFragment;

/** The web player, a live event's countdown and chat, playlists and sub-channels, each opened from the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = EitvApplication.class)
public class AroundPlayerTest {
    /**
     * Captured when the class loads, before any test changes the default zone, and put back in
     * teardown.
     */
    private static final TimeZone ZONE = TimeZone.getDefault();

    @Before
    public void signIn() {
        SignedIn.start();
    }

    @After
    public void restore() {
        // Undoes networkDown(true) from the paging test so later tests reach the server.
        TestServer.networkDown(false);
        Home.close();
        TestServer.restoreData();
        TimeZone.setDefault(ZONE);
    }

    /** The time as the server writes it: UTC, with a literal Z. */
    private static String utc(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // The literal 'Z' adds no offset of its own, so the formatter's zone must be UTC; a start
        // one hour away then prints the UTC clock time even while the default zone is GMT-03:00.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    /** The medias of the sub-channel Interviews of PekPlay News, as the server holds them. */
    private static JsonArray interviews() {
        // Follows channels[0].subchannels[0].medias; Gson returns the stored array itself, so
        // edits to it change the data the server holds.
        return TestServer.pekplay().getAsJsonArray("channels").get(0).getAsJsonObject()
                .getAsJsonArray("subchannels").get(0).getAsJsonObject().getAsJsonArray("medias");
    }

    private static JsonObject serverMedia(String collection, String id) {
        for (com.google.gson.JsonElement m : TestServer.pekplay().getAsJsonArray(collection)) {
            if (m.getAsJsonObject().get("id").getAsString().equals(id)) {
                // The stored object itself is returned so a test can change its properties in
                // place.
                return m.getAsJsonObject();
            }
        }
        // null when no entry in that collection has the id.
        return null;
    }

    /** Lets the requests in flight come back (a navigation bar loads the neighbouring sub-channels). */
    private static void settle() {
        // About 1.5 s of wall clock time; the condition turns true only once the deadline passes,
        // so waitFor keeps the screen running until then.
        long end = System.currentTimeMillis() + 1500;
        TestServer.waitFor(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void webPlayerLoadsTheEmbedsPageFromTheServer() {
        EitvPlayerActivity player = Home.play("embeds/e2");
        await(() -> inPlayer(player) instanceof WebPlayerFragment && inPlayer(player).getView() != null);
        WebView page = inPlayer(player).getView().findViewById(R.id.web_view_object);
        // The web view must load the embed's play URL with app=android and the app version
        // appended as query parameters.
        assertEquals(HttpRequester.getDefaultWebViewPlayUrl("embeds", "e2") + "?app=android&app_version=" + HttpRequester.APP_VERSION,
                shadowOf(page).getLastLoadedUrl());
        // The player's progress indicator is hidden once the web player is shown.
        assertEquals(View.GONE, player.findViewById(R.id.eitv_player_media_progress).getVisibility());
    }

    @Test
    public void anUnpublishedEventCountsDownToItsStartAndThenPlays() {
        JsonObject event = serverMedia("events", "ev2");
        // A start 4 s ahead makes the countdown reach its last seconds quickly.
        event.addProperty("start", utc(System.currentTimeMillis() + 4000));
        EitvPlayerActivity player = Home.play("events/ev2");
        await(() -> inPlayer(player) instanceof EventCountdownFragment && inPlayer(player).getView() != null);
        TextView status = inPlayer(player).getView().findViewById(R.id.event_status_text);
        // 00:00:0 matches any of the last ten seconds, e.g. 00:00:03.
        await(() -> status.getText().toString().contains("00:00:0"));
        // Publishing and streaming are switched on only after the countdown shows, and the open
        // screen must replace the countdown with the HLS player by itself.
        event.addProperty("published", true);
        event.addProperty("streaming", true);
        await(() -> inPlayer(player) instanceof HlsPlayerFragment);
    }

    @Test
    public void forcedPlaylistUnlocksTheNextItemOnceTheCurrentOneIsWatched() {
        EitvPlayerActivity activity = Home.play("playlists/pl1");
        await(() -> activity.findViewById(R.id.next_media_thumb) != null && activity.findViewById(R.id.media_list) != null);
        // The second item starts locked and the next-media thumbnail dimmed to alpha 100 of 255.
        assertEquals(View.VISIBLE, secondItemsLock(activity));
        assertEquals(100, ((ImageView) activity.findViewById(R.id.next_media_thumb)).getImageAlpha());
        activity.findViewById(R.id.next_media_layout).performClick();
        // Next is tapped while the item is locked, and the current item stays Ocean Life.
        assertEquals("Ocean Life", shownText(activity, R.id.media_info_name));

        // Once the current item counts as watched, the lock icon goes and the thumbnail returns to
        // full alpha 255; only then does next move on to City at Night.
        await(() -> secondItemsLock(activity) == View.GONE && ((ImageView) activity.findViewById(R.id.next_media_thumb)).getImageAlpha() == 255);
        activity.findViewById(R.id.next_media_layout).performClick();
        await(() -> "City at Night".equals(shownText(activity, R.id.media_info_name)));
    }

    private static int secondItemsLock(EitvPlayerActivity activity) {
        // Child 1 is the list's second item; getChildAt returns null with fewer than two children,
        // and this line then throws.
        return ((ViewGroup) activity.findViewById(R.id.media_list)).getChildAt(1).findViewById(R.id.simple_media_locked_icon).getVisibility();
    }

    @Test
    public void aPlaylistFromTheHomePlaysItsFirstItemWithoutAPinAndShowsItsComments() {
        EitvPlayerActivity activity = Home.play("playlists/pl1");
        await(() -> inPlayer(activity) instanceof HlsPlayerFragment);
        // The first item plays without a PIN dialog being the latest dialog shown.
        assertFalse(ShadowDialog.getLatestDialog() instanceof PinDialog);
        // Comments arrive from the server after playback starts, so the test waits for one known
        // comment text.
        await(() -> shows(activity.findViewById(R.id.eitv_player_media_comments_container), "Beautiful images!"));
    }

    @Test
    public void anEventOpenedBeforeItStreamsShowsItsChatAndStartsByItselfOnceItDoes() {
        JsonObject event = serverMedia("events", "ev1");
        // Not streaming makes the screen open on the countdown; chat_perm is set so the chat panel
        // can be checked.
        event.addProperty("streaming", false);
        event.addProperty("chat_perm", true);
        EitvPlayerActivity activity = Home.play("events/ev1");
        await(() -> inPlayer(activity) instanceof EventCountdownFragment);
        View chat = activity.findViewById(R.id.eitv_player_chat);
        activity.findViewById(R.id.eitv_player_info_btn).performClick();
        // The info button hides the chat panel, and the chat button shows it again.
        assertEquals(View.GONE, chat.getVisibility());
        activity.findViewById(R.id.eitv_player_chat_btn).performClick();
        assertEquals(View.VISIBLE, chat.getVisibility());
        await(() -> chat.findViewById(R.id.web_view_object) != null);
        // The chat web view loads the event's chat path resolved against the server, with the same
        // app query parameters as embeds.
        assertEquals(HttpRequester.parseRelativeUrl("events/ev1/chat") + "?app=android&app_version=" + HttpRequester.APP_VERSION,
                shadowOf((WebView) chat.findViewById(R.id.web_view_object)).getLastLoadedUrl());
        // Streaming is turned on while the screen stays open, and the countdown must give way to
        // the HLS player without the screen being reopened.
        event.addProperty("streaming", true);
        await(() -> inPlayer(activity) instanceof HlsPlayerFragment);
    }

    @Test
    public void anEventsInfoShowsHowManyAreWatchingIt() {
        EitvPlayerActivity activity = Home.play("events/ev1");
        // The label joins the count and the watching-now string, e.g. "1 " followed by that
        // string, and shownText reads it only while it is visible.
        await(() -> ("1 " + activity.getString(R.string.watching_now)).equals(shownText(activity, R.id.media_info_view_count)));
    }

    @Test
    public void anotherUsersCommentAppearsInTheEventsOpenCommentList() {
        EitvPlayerActivity activity = Home.play("events/ev1");
        View comments = activity.findViewById(R.id.eitv_player_media_comments_container);
        // Waits for the comments header and the view count, so the list has loaded before the new
        // comment is written to the server.
        await(() -> shows(comments, activity.getString(R.string.comments)) && shownText(activity, R.id.media_info_view_count) != null);
        JsonObject comment = new JsonObject();
        comment.addProperty("id", "c90");
        comment.addProperty("media", "events/ev1");
        comment.addProperty("parent_id", "");
        comment.addProperty("status", "approved");
        comment.addProperty("content", "Great sound tonight!");
        comment.addProperty("user_id", "u2");
        comment.addProperty("user_name", "Bruno Souza");
        // The comment goes straight into the server's comments array; the open list must pick it
        // up with no user action.
        TestServer.pekplay().getAsJsonArray("comments").add(comment);
        await(() -> shows(comments, "Great sound tonight!"));
    }

    /** Runs the screen, its clock going on about as fast as the wall clock, until the condition holds. */
    private static void await(BooleanSupplier condition) {
        Home.await(condition);
    }

    private static Fragment inPlayer(FragmentActivity player) {
        return player.getSupportFragmentManager().findFragmentById(R.id.eitv_player_media_default_container);
    }

    private static String shownText(EitvPlayerActivity activity, int id) {
        TextView text = activity.findViewById(id);
        // null both when the view is absent and when it is not shown, so conditions using equals
        // stay false until it appears.
        return text != null && text.isShown() ? text.getText().toString() : null;
    }

    /** Whether a view under this one shows the text. */
    private static boolean shows(View view, String text) {
        // Only a TextView on screen counts, and its whole text must equal the given text.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        // Depth-first through the children; a view that is not a ViewGroup ends the loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** The sub-channel player, opened on this media of this sub-channel's section on the screen of PekPlay News. */
    private static SubChannelPlayerActivity playFromSubChannel(int section, int media) {
        MainActivity main = Home.main();
        // The menu entry opens the channel's screen with its sub-channel sections.
        Home.menu(main, "PekPlay News");
        // The test data's channel has two sub-channel sections, so section is 0 or 1.
        await(() -> main.findViewById(R.id.channel_subchannel_list_container) != null
                && ((ViewGroup) main.findViewById(R.id.channel_subchannel_list_container)).getChildCount() == 2);
        ViewGroup sub = (ViewGroup) ((ViewGroup) main.findViewById(R.id.channel_subchannel_list_container)).getChildAt(section);
        // The last child of a section is its media row.
        RecyclerView medias = (RecyclerView) sub.getChildAt(sub.getChildCount() - 1);
        // Scrolling first makes the RecyclerView bind the target position; its view holder is null
        // until it is laid out.
        medias.scrollToPosition(media);
        await(() -> medias.findViewHolderForAdapterPosition(media) != null);
        medias.findViewHolderForAdapterPosition(media).itemView.performClick();
        // The click starts the sub-channel player, which Home.started returns.
        SubChannelPlayerActivity player = Home.started(main, SubChannelPlayerActivity.class);
        // Lets the navigation bar's loads of the neighbouring sub-channels finish before the test
        // acts.
        settle();
        return player;
    }

    /** Gives Interviews, the first sub-channel of PekPlay News, five medias: two pages. */
    private static void fiveInterviews() {
        JsonArray medias = interviews();
        // These three refs are appended to the array the server holds; teardown's restoreData puts
        // back the original list.
        medias.add("videos/v1");
        medias.add("videos/v2");
        medias.add("videos/v5");
    }

    @Test
    public void subChannelStepsIntoTheNextSubChannelStopsAtTheLastAndStepsBack() {
        // Starts on item 1 of the first section.
        SubChannelPlayerActivity player = playFromSubChannel(0, 1);
        // Next from here crosses into the following sub-channel, after which the previous side
        // names Laugh Lines.
        navigationBar(player).findViewById(R.id.next_media_layout).performClick();
        TestServer.waitFor(() -> "Laugh Lines".equals(shown(player, R.id.previous_media_layout, R.id.previous_media_name)));
        settle();
        View last = navigationBar(player);
        // On the last sub-channel the next side is hidden.
        assertEquals(View.GONE, last.findViewById(R.id.next_media_layout).getVisibility());
        settle();
        // After more settling the bar is still the same view, so no later load replaced it.
        assertSame(last, navigationBar(player));

        // Stepping back gives a bar whose next side names Studio Camera.
        last.findViewById(R.id.previous_media_layout).performClick();
        TestServer.waitFor(() -> "Studio Camera".equals(shown(player, R.id.next_media_layout, R.id.next_media_name)));
    }

    @Test
    public void subChannelStepsBackIntoTheWholeOfAPreviousSubChannelOfTwoPages() {
        fiveInterviews();
        // Starts on the first item of the second section, so previous leaves that sub-channel.
        SubChannelPlayerActivity player = playFromSubChannel(1, 0);
        navigationBar(player).findViewById(R.id.previous_media_layout).performClick();
        // Two steps back show City at Night and then Ocean Life as the previous name, so items
        // from both pages of the five-item sub-channel were loaded.
        TestServer.waitFor(() -> "City at Night".equals(shown(player, R.id.previous_media_layout, R.id.previous_media_name)));
        settle();
        navigationBar(player).findViewById(R.id.previous_media_layout).performClick();
        TestServer.waitFor(() -> "Ocean Life".equals(shown(player, R.id.previous_media_layout, R.id.previous_media_name)));
    }

    @Test
    public void subChannelStepsOnToItsNextPageOnceTheNetworkIsBack() {
        fiveInterviews();
        // Item 3 of the five; next from here needs items past the first page.
        SubChannelPlayerActivity player = playFromSubChannel(0, 3);
        // The first step is tried with the network down and given time to fail.
        TestServer.networkDown(true);
        navigationBar(player).findViewById(R.id.next_media_layout).performClick();
        settle();
        TestServer.networkDown(false);
        // The retry with the network back must load and step on, the previous side then naming
        // City at Night.
        navigationBar(player).findViewById(R.id.next_media_layout).performClick();
        TestServer.waitFor(() -> "City at Night".equals(shown(player, R.id.previous_media_layout, R.id.previous_media_name)));
    }

    private static View navigationBar(SubChannelPlayerActivity player) {
        Fragment bar = player.getSupportFragmentManager().findFragmentById(R.id.eitv_player_next_medias_container);
        // null while the container holds no fragment, so callers poll.
        return bar != null ? bar.getView() : null;
    }

    /** The name on one side of the navigation bar, while that side shows. */
    private static String shown(SubChannelPlayerActivity player, int side, int name) {
        View bar = navigationBar(player);
        // null while the bar is absent or that side is not VISIBLE, so a hidden side never matches
        // a name.
        return bar != null && bar.findViewById(side).getVisibility() == View.VISIBLE ? ((TextView) bar.findViewById(name)).getText().toString() : null;
    }

    @Test
    public void anEventADayAwayCountsDownAllItsHoursToItsUtcStartInAnotherZone() {
        // The device zone is GMT-03:00 while the start is written in UTC, so the countdown must
        // not read the start as local time.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-03:00"));
        // 25 hours ahead; time passes before the countdown shows, so its hours field reads 24.
        serverMedia("events", "ev2").addProperty("start", utc(System.currentTimeMillis() + 25 * 3600_000L));
        EitvPlayerActivity player = Home.play("events/ev2");
        await(() -> inPlayer(player) instanceof EventCountdownFragment && inPlayer(player).getView() != null);
        TextView status = inPlayer(player).getView().findViewById(R.id.event_status_text);
        // The hours begin a line of the status text, so \n24: matches them.
        await(() -> status.getText().toString().contains("\n24:"));
    }

    @Test
    public void aCountdownClosedWithItsNextTickOnItsWayClosesQuietly() throws InterruptedException {
        serverMedia("events", "ev2").addProperty("start", utc(System.currentTimeMillis() + 60_000));
        // asList is a view backed by the array, so this puts the event first in the home list and
        // it becomes child 0 of the view pager.
        TestServer.pekplay().getAsJsonObject("home").getAsJsonArray("medias").asList().add(0, new JsonPrimitive("events/ev2"));
        MainActivity main = Home.main();
        await(() -> main.findViewById(R.id.customized_view_pager) != null
                && ((ViewGroup) main.findViewById(R.id.customized_view_pager)).getChildCount() > 0);
        ((ViewGroup) main.findViewById(R.id.customized_view_pager)).getChildAt(0).performClick();
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        // The player is built from the captured intent through a controller so the test can pause,
        // stop and destroy it by hand.
        ActivityController<EitvPlayerActivity> player = Robolectric.buildActivity(EitvPlayerActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        await(() -> inPlayer(player.get()) instanceof EventCountdownFragment && inPlayer(player.get()).getView() != null);
        TextView status = inPlayer(player.get()).getView().findViewById(R.id.event_status_text);
        // The status text is set, so the countdown has shown at least once.
        await(() -> status.getText().length() > 0);
        // The countdown's timer runs on a thread of its own: its next tick waits on the main thread.
        Thread.sleep(1100);
        // Destroying while a tick is pending, then running the main looper, delivers that tick to
        // a destroyed screen; the test passes when nothing throws.
        player.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aSubChannelsComingEventCountsDownToItsUtcStartAndOpensItsSignLanguageVideo() {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-03:00"));
        JsonObject event = serverMedia("events", "ev2");
        // Two hours ahead, with v5 as the event's sign-language video.
        event.addProperty("start", utc(System.currentTimeMillis() + 2 * 3600_000L));
        event.addProperty("bsl_video_id", "v5");
        // The event replaces the first interview, so section 0, item 0 opens it.
        interviews().set(0, new JsonPrimitive("events/ev2"));
        SubChannelPlayerActivity player = playFromSubChannel(0, 0);
        await(() -> inPlayer(player) instanceof EventCountdownFragment && inPlayer(player).getView() != null);
        TextView status = inPlayer(player).getView().findViewById(R.id.event_status_text);
        // \n01: is the hours field, one full hour plus minutes left, read against the UTC start in
        // a GMT-03:00 zone.
        await(() -> status.getText().toString().contains("\n01:"));
        await(() -> player.findViewById(R.id.media_info_bsl_btn_icon) != null && player.findViewById(R.id.media_info_bsl_btn_icon).isShown());
        player.findViewById(R.id.media_info_bsl_btn_icon).performClick();
        // The sign-language button opens a separate player screen.
        assertEquals(EitvPlayerActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aBlockedMediaAfterAnArchiveOfTheSubChannelAsksForThePin() {
        // v3 becomes an archive and v4 gets rating 18.
        serverMedia("videos", "v3").addProperty("type", "archive");
        serverMedia("videos", "v4").addProperty("parental_rating", "18");
        SubChannelPlayerActivity player = playFromSubChannel(0, 0);
        // The bar has loaded once its next side names Laugh Lines.
        await(() -> "Laugh Lines".equals(shown(player, R.id.next_media_layout, R.id.next_media_name)));
        navigationBar(player).findViewById(R.id.next_media_layout).performClick();
        // Stepping to the rated item raises the PIN dialog.
        await(() -> ShadowDialog.getLatestDialog() instanceof PinDialog);
    }

    @Test
    public void aSubChannelsMediaPlaysWithBitmovinThroughThePlaybackService() {
        // The instance switches to Bitmovin, and sign-in is run again after the change.
        TestServer.pekplay().getAsJsonObject("instanceInfo").addProperty("video_player", "bitmovin");
        SignedIn.start();
        // The binder of a service built here is registered for the PlaybackService intent, so a
        // bind request for that intent gets this binder.
        PlaybackService service = Robolectric.buildService(PlaybackService.class).create().get();
        Intent bind = new Intent(RuntimeEnvironment.getApplication(), PlaybackService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, bind.getComponent(), service.onBind(bind));
        SubChannelPlayerActivity player = playFromSubChannel(0, 1);
        // Waits for the Bitmovin fragment to be resumed before looking for a started service.
        await(() -> inPlayer(player) instanceof BitmovinPlayerFragment && inPlayer(player).isResumed());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // started may be null; comparing a null name gives an assertion failure instead of a
        // NullPointerException.
        assertEquals(PlaybackService.class.getName(), started == null ? null : started.getComponent().getClassName());
    }

    @Test
    public void backLeavesAPlaylistWhoseRecheckAfterItsAnsweredQuizFails() {
        // A quiz is put first in pl1, so opening the playlist starts the quiz screen, with
        // commenting turned off on it.
        serverMedia("playlists", "pl1").getAsJsonArray("items").asList().add(0, new JsonPrimitive("quizzes/q2"));
        serverMedia("quizzes", "q2").addProperty("comment_perm", false);
        SignedIn.start();
        EitvPlayerActivity player = Home.play("playlists/pl1");
        QuizActivity quiz = Home.started(player, QuizActivity.class);
        await(() -> quiz.findViewById(R.id.selection_radio) != null);
        ((CompoundButton) quiz.findViewById(R.id.selection_radio)).setChecked(true);
        quiz.findViewById(R.id.quiz_submit_btn).performClick();
        // Submitting the answer shows a dialog.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // pl1 is removed from the server after the answer, so the playlist's recheck fails.
        TestServer.pekplay().getAsJsonArray("playlists").asList().remove(serverMedia("playlists", "pl1"));
        quiz.onBackPressed();
        // The two screens run as separate activities, so the quiz's result code and data are
        // handed to the player explicitly, with the quiz's own intent.
        shadowOf(player).receiveResult(quiz.getIntent(), shadowOf(quiz).getResultCode(), shadowOf(quiz).getResultIntent());
        // The recheck is over once the swipe layout stops refreshing.
        await(() -> !((SwipeRefreshLayout) player.findViewById(R.id.eitv_player_media_info_swipe_layout)).isRefreshing());
        player.onBackPressed();
        // Back then finishes the player.
        await(player::isFinishing);
    }
}
