/*
 * Tests the main screen against the test server: the side menu and its entries, the home slider
 * and plans, channels, the TV guide, downloads, custom pages, language switching, sign-out and the
 * members button. keepData signs out before each test and restoreData closes the home, restores
 * the server's data and clears the language choice. startMain sets the current instance before
 * building MainActivity, and the helpers open the drawer by hand, find shown texts and read the
 * player intent the screen started. Tests that need a signed-in user log in before startMain.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.LocaleManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.telraren.eitvcloudapi.model.GeneralMedia;
import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.player.EitvPlayerActivity;
import com.telraren.eitvplay.userinterface.activities.AppMembersActivity;
import com.telraren.eitvplay.userinterface.activities.MainActivity;
import com.telraren.eitvplay.userinterface.activities.SplashActivity;
import com.telraren.eitvplay.userinterface.activities.UserGroupActivity;
import com.telraren.pekplay.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.downloads.DownloadManager;
import app.home.HomeFragment;
import app.ui.pages.PageFragment;
import base.GeneralMediaListFragment;
import channel.ChannelMediaFragment;
import testutil.Home;
import testutil.SignedIn;
import testutil.TestServer;

/** The main screen: its side menu, the home and the pages it opens, and what they open. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * Kept so a test can reach the activity recreated after a language switch through
     * controller.get().
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void keepData() {
        TestServer.start();
        // Clears any user left from an earlier test, so a test is signed in only if it logs in
        // itself.
        EitvApplication.getInstance().setUser(null);
    }

    @After
    public void restoreData() {
        Home.close();
        TestServer.restoreData();
        // Clears the language chosen in the language test, so later tests start with the default
        // texts.
        HttpRequester.setAppLanguage(null);
    }

    private MainActivity startMain() {
        // The instance info is fetched and set before the activity is built, so MainActivity
        // starts with the current instance in place.
        EitvApplication.getInstance().setCurrentInstance((Instance) SignedIn.get(HttpRequester::requestInstanceInfo));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        return main;
    }

    private Object content() {
        // Tests poll this fragment's type to learn which screen main_content is showing.
        return main.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    /** The shown view with this text, waiting for it to come. */
    private View text(String text) {
        return Home.text(main, text);
    }

    /** The menu entry with this text, the side menu opened with its button (its slide run by hand, as nothing draws here). */
    private View menu(String text) {
        DrawerLayout drawer = main.findViewById(R.id.main_drawer);
        // The button opens the drawer, but its slide only advances through computeScroll, so each
        // poll steps it until it reports open.
        if (!drawer.isDrawerOpen(GravityCompat.START)) {
            main.findViewById(R.id.main_menu_button).performClick();
            Home.await(() -> {
                drawer.computeScroll();
                return drawer.isDrawerOpen(GravityCompat.START);
            });
        }
        // Text is searched only inside main_menu, so a matching label elsewhere on screen is not
        // returned.
        return Home.text(main.findViewById(R.id.main_menu), text);
    }

    private void clickMenu(String text) {
        ((View) menu(text).getParent()).performClick();
    }

    /** The colour drawn behind the view: that of the nearest background of a plain colour. */
    private static int behind(View view) {
        // Climbs toward the root until a view has a ColorDrawable background; a label on a
        // transparent row resolves to the menu's own colour.
        while (!(view.getBackground() instanceof ColorDrawable)) {
            view = (View) view.getParent();
        }
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /** The media of the player the main screen started last. */
    private GeneralMediaInfo playedMedia() {
        // getNextStartedActivity removes the intent from the queue, so each call reads the next
        // start.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(EitvPlayerActivity.class.getName(), intent.getComponent().getClassName());
        return (GeneralMediaInfo) intent.getSerializableExtra("media_info");
    }

    @Test
    public void showsTheHomeAndItsMenuAndTouchingAMediaPlaysIt() {
        startMain();
        Home.await(() -> content() instanceof HomeFragment);
        ((ViewGroup) main.findViewById(R.id.customized_view_pager)).getChildAt(0).performClick();
        EitvPlayerActivity player = Home.started(main, EitvPlayerActivity.class);
        assertEquals("v1", ((GeneralMediaInfo) player.getIntent().getSerializableExtra("media_info")).id);
        Home.exoPlayer(player);
        assertEquals(View.GONE, player.findViewById(R.id.media_route_button).getVisibility());
        menu(main.getString(R.string.categories));
        menu("Movies");
        menu("PekPlay News");
    }

    @Test
    public void theHomeShowsItsPlansWhenTheInstanceGivesNoPlanSettings() {
        // With userGroupInfo removed from the instance info, the home must still list the
        // "Premium" plan.
        TestServer.pekplay().getAsJsonObject("instanceInfo").remove("userGroupInfo");
        startMain();
        Home.await(() -> content() instanceof HomeFragment);
        text("Premium");
    }

    /** An audio of unknown length ("0", as the live medias have) and an event, both of which Ana watched, first on the slider. */
    @Test
    public void theHomesSliderShowsAnAudioOfUnknownLengthAndAWatchedEvent() {
        // The duration is the string "0", and views marks both media as watched for 30.
        TestServer.pekplay().getAsJsonArray("audios").get(0).getAsJsonObject().addProperty("duration_in_seconds", "0");
        TestServer.ana().add("views", JsonParser.parseString("{'events/ev1': 30, 'audios/a1': 30}"));
        List<JsonElement> medias = TestServer.pekplay().getAsJsonObject("home").getAsJsonArray("medias").asList();
        medias.add(0, new JsonPrimitive("events/ev1"));
        // Inserting at 0 twice puts a1 first and ev1 second, ahead of the home's own medias.
        medias.add(0, new JsonPrimitive("audios/a1"));
        SignedIn.get(cb -> HttpRequester.login(cb, "ana@example.com", "ana12345"));
        startMain();
        Home.await(() -> content() instanceof HomeFragment);
        ViewGroup slider = main.findViewById(R.id.customized_view_pager);
        Home.await(() -> slider.getChildCount() >= 2);
        text("Morning Jazz");
    }

    @Test
    public void theMenusLabelsStandOutFromTheMenusBackground() {
        startMain();
        TextView movies = (TextView) menu("Movies");
        // The label's colour must differ from the nearest plain-colour background behind it.
        assertNotEquals(movies.getCurrentTextColor(), behind(movies));
    }

    @Test
    public void backFromAChannelShowsTheHomeWhole() {
        startMain();
        Home.await(() -> content() instanceof HomeFragment);
        clickMenu("PekPlay Music");
        Home.await(() -> content() instanceof ChannelMediaFragment);
        DrawerLayout drawer = main.findViewById(R.id.main_drawer);
        // Picking a channel closes the drawer; its slide is stepped by hand, and back is pressed
        // only once it reports shut.
        Home.await(() -> {
            drawer.computeScroll();
            return !drawer.isDrawerOpen(GravityCompat.START);
        });
        main.onBackPressed();
        Home.await(() -> content() instanceof HomeFragment);
        text("Studio Camera");
        text("Rain Sounds");
    }

    private static String shownChannel(EitvPlayerActivity player) {
        // Returns an empty string until the top info is inflated, so the await conditions below
        // need no null check.
        TextView name = player.findViewById(R.id.top_info_name);
        return name == null ? "" : name.getText().toString();
    }

    @Test
    public void theGuideRowOpensTheGuideThatSwitchesChannelAndPlaysAPickedProgram() {
        startMain();
        clickMenu("TV guide");
        EitvPlayerActivity player = Home.started(main, EitvPlayerActivity.class);
        // The guide opens on its first channel; another one is picked once that one shows.
        Home.await(() -> player.findViewById(R.id.multi_epg_channels) != null && shownChannel(player).equals("PekPlay News"));
        View music = ((ViewGroup) player.findViewById(R.id.multi_epg_channels)).getChildAt(1);
        music.findViewById(R.id.multi_epg_channel_name).performClick();
        Home.await(() -> shownChannel(player).equals("PekPlay Music"));
        ViewGroup programs = music.findViewById(R.id.multi_epg_channel_programs);
        // Programs load after the channel switch, so the first one is clicked only once the row
        // has children.
        Home.await(() -> programs.getChildCount() > 0);
        programs.getChildAt(0).performClick();
        // A channel's own stream plays on until the picked program's answer comes.
        Home.await(() -> !Home.exoPlayer(player).getCurrentMediaItem().localConfiguration.uri.toString().endsWith("/playlist.m3u8"));
        String played = Home.exoPlayer(player).getCurrentMediaItem().localConfiguration.uri.toString();
        // The picked program's stream is ch2's playlist with a program query, e.g.
        // ".../channels/ch2/playlist.m3u8?program=...".
        assertTrue(played, played.startsWith(HttpRequester.SERVER_ADDR_HTTPS + "channels/ch2/playlist.m3u8?program="));
    }

    @Test
    public void aPlanFromTheHomeShowsAllItsChannels() {
        JsonArray channels = new JsonArray();
        // Five ids, with ch1 and ch2 repeated; a count of exactly 5 means the repeated channels
        // are listed, not merged.
        for (String id : new String[] {"ch1", "ch2", "ch3", "ch1", "ch2"}) {
            channels.add(id);
        }
        TestServer.pekplay().getAsJsonArray("user_groups").get(0).getAsJsonObject().add("channels", channels);
        startMain();
        Home.await(() -> content() instanceof HomeFragment);
        Home.clickRow(text("Premium"));
        UserGroupActivity plan = Home.started(main, UserGroupActivity.class);
        Home.await(() -> plan.findViewById(R.id.user_group_fragment_channels) != null);
        RecyclerView list = plan.findViewById(R.id.user_group_fragment_channels);
        Home.await(() -> list.getAdapter().getItemCount() == 5);
    }

    /** Ana's downloaded "Ocean Life" in My downloads, opened from the menu. */
    private View myDownload() {
        SignedIn.get(cb -> HttpRequester.login(cb, "ana@example.com", "ana12345"));
        EitvApplication.getInstance().setUser((User) SignedIn.get(HttpRequester::requestUser));
        DownloadManager.getInstance().startDownload(((GeneralMedia) SignedIn.get(cb -> HttpRequester.requestMedia(cb, "videos", "v1", 1, true, false))).info, null);
        // Waits for the download's status to read 3 before the menu is opened.
        TestServer.waitFor(() -> DownloadManager.getInstance().getDownload("v1").status == 3);
        startMain();
        clickMenu(main.getString(R.string.my_downloads));
        return text("Ocean Life");
    }

    @Test
    public void aTapOnADownloadPlaysItOffline() {
        Home.clickRow(myDownload());
        Player exo = Home.exoPlayer(Home.started(main, EitvPlayerActivity.class));
        // The offline file gives a duration of 10_000 ms, and its URI scheme "file" shows it plays
        // from local storage.
        Home.await(() -> exo.getDuration() == 10_000);
        assertEquals("file", exo.getCurrentMediaItem().localConfiguration.uri.getScheme());
        // Deletes the download so later tests start without it.
        DownloadManager.getInstance().deleteDownload(DownloadManager.getInstance().getDownload("v1"));
    }

    @Test
    public void aLongPressOnADownloadRemovesItOnceConfirmed() {
        View row = myDownload();
        // Climbs from the label to the first ancestor that handles long clicks.
        while (!row.isLongClickable()) {
            row = (View) row.getParent();
        }
        row.performLongClick();
        SignedIn.confirm();
        assertNull(DownloadManager.getInstance().getDownload("v1"));
        // After confirming, the download is gone and the list shows its empty message.
        text(main.getString(R.string.no_data_available));
    }

    @Test
    public void theCategoriesTreeOpensTheMediasOfACategory() {
        startMain();
        clickMenu("Music");
        Home.await(() -> content() instanceof GeneralMediaListFragment);
        text("Morning Jazz");
    }

    /** Ana, who watched the first card's media and a live audio of unknown length ("0"), on the page. */
    @Test
    public void theCustomMenuOpensAPageWhoseCardsShowWhatWasWatchedAndPlayTheirMedia() {
        // Turns on the custom menu; index 6 of its items then has its menu values removed.
        TestServer.pekplay().getAsJsonObject("instanceInfo").addProperty("menu_customization", true);
        // An entry the server sends without its menu values is left out.
        TestServer.pekplay().getAsJsonObject("instanceInfo").getAsJsonArray("menu_items").get(6).getAsJsonObject().remove("menu_values");
        TestServer.ana().add("views", JsonParser.parseString("{'videos/v1': 5, 'audios/a1': 5}"));
        TestServer.pekplay().getAsJsonArray("audios").get(0).getAsJsonObject().addProperty("duration_in_seconds", "0");
        SignedIn.get(cb -> HttpRequester.login(cb, "ana@example.com", "ana12345"));
        startMain();
        Home.await(() -> content() instanceof HomeFragment);
        clickMenu("Specials");
        Home.await(() -> content() instanceof PageFragment);
        // The card list is the second child of the container holding the "Featured" title.
        RecyclerView cards = (RecyclerView) ((ViewGroup) text("Featured").getParent()).getChildAt(1);
        Home.await(() -> cards.getChildCount() > 0);
        // The first card's media was watched, so its progress bar shows; the second card's is
        // hidden.
        assertEquals(View.VISIBLE, cards.getChildAt(0).findViewById(R.id.page_item_card_list_progress).getVisibility());
        cards.getChildAt(0).findViewById(R.id.page_item_main_layout).performClick();
        assertEquals("v1", playedMedia().id);
        // The second card may not be bound yet, so the list is scrolled until its holder exists.
        cards.scrollToPosition(1);
        Home.await(() -> cards.findViewHolderForAdapterPosition(1) != null);
        assertEquals(View.GONE, cards.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.page_item_card_list_progress).getVisibility());
        RecyclerView listen = (RecyclerView) ((ViewGroup) text("Listen").getParent()).getChildAt(1);
        Home.await(() -> listen.getChildCount() > 0);
    }

    @Test
    public void switchingTheLanguageReloadsTheTexts() {
        TestServer.pekplay().getAsJsonObject("instanceInfo").addProperty("menu_customization", true);
        startMain();
        // Choosing Portuguese recreates the activity, so main is taken again from the controller
        // once it has changed.
        clickMenu(main.getString(R.string.choose_language));
        clickMenu(main.getString(R.string.language_portuguese));
        assertEquals("pt", HttpRequester.CURRENT_LANGUAGE);
        Home.await(() -> controller.get() != main);
        main = controller.get();
        menu("Especiais");
        // The system's application locales must also read "pt", not only
        // HttpRequester.CURRENT_LANGUAGE.
        assertEquals("pt", main.getSystemService(LocaleManager.class).getApplicationLocales().toLanguageTags());
        // The menu now uses Portuguese labels, so the way back to English is picked by them.
        clickMenu("Idioma");
        clickMenu("Inglês");
        assertEquals("en", HttpRequester.CURRENT_LANGUAGE);
        Home.await(() -> controller.get() != main);
        main = controller.get();
        menu("Language");
    }

    @Test
    public void signingOutReturnsToTheStart() {
        SignedIn.get(cb -> HttpRequester.login(cb, "ana@example.com", "ana12345"));
        startMain();
        clickMenu(main.getString(R.string.exit));
        // Exiting starts SplashActivity and must leave no cookies in HttpRequester.
        Home.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(SplashActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(false, HttpRequester.haveCookies());
    }

    @Test
    public void theMembersButtonLeavesForTheAppMembers() {
        startMain();
        main.findViewById(R.id.image_view_appmembers).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Home.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(AppMembersActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
