/*
 * Opens the player for a media from the signed-in home, waits for its info area to show that
 * media, and checks both the views and the fixture server. Details, likes, watch later and the
 * donation button are each driven by clicks, and the results are read from the views, toasts,
 * started intents and the server's JSON. The likes and watch-later tests check that a second click
 * undoes the first on the server as well. Server changes made by a test are undone in @After,
 * after Home.close.
 */
package app.mediainfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.player.EitvPlayerActivity;
import com.telraren.eitvplay.userinterface.activities.MainActivity;
import com.telraren.pekplay.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import testutil.Home;
import testutil.TestServer;

/** A media's details, likes, watch later and donation button, as the player opened from the home shows them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = EitvApplication.class)
public class MediaInfoTest {
    @After
    public void restoreData() {
        Home.close();
        TestServer.restoreData();
    }

    /**
     * The server's own object comes back, not a copy, so a change made to it here changes what the
     * server sends. The get throws if no video has that id.
     */
    private static JsonObject serverMedia(String id) {
        return TestServer.pekplay().getAsJsonArray("videos").asList().stream().map(m -> m.getAsJsonObject())
                .filter(m -> m.get("id").getAsString().equals(id)).findFirst().get();
    }

    /** The player's info area once it shows the media's name. */
    private static View info(EitvPlayerActivity player, String name) {
        View info = player.findViewById(R.id.eitv_player_media_info_container);
        // Waiting for the expected name makes sure the area shows this media and not an earlier or
        // empty state.
        Home.await(() -> info.findViewById(R.id.media_info_name) != null
                && text(info, R.id.media_info_name).equals(name));
        return info;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheDetailsOfAMediaAndOfAChannel() {
        MainActivity main = Home.signedIn();
        EitvPlayerActivity player = Home.touchAndPlay(main, "Ocean Life");
        View info = info(player, "Ocean Life");
        // The parental rating layout is expected to be visible for this media.
        assertEquals(View.VISIBLE, info.findViewById(R.id.media_info_parental_rating_layout).getVisibility());
        info.findViewById(R.id.media_info_desc_btn).performClick();
        assertEquals("A calm look at the creatures of the reef.", text(info, R.id.media_info_desc));
        ViewGroup fields = info.findViewById(R.id.media_info_custom_fields_layout);
        // Custom fields are filled after the area first appears, so the test waits for at least
        // one child before checking visibility.
        Home.await(() -> fields.getChildCount() > 0);
        assertEquals(View.VISIBLE, fields.getVisibility());
        info.findViewById(R.id.media_info_bsl_btn_icon).performClick();
        Intent sign = shadowOf(player).getNextStartedActivity();
        // The started activity carries the media as a serializable extra, and its id is expected
        // to be "v4".
        assertEquals("v4", ((GeneralMediaInfo) sign.getSerializableExtra("media_info")).id);

        Home.menu(main, "TV guide");
        // The TV guide opens another player, and its top info shows the channel instead of the
        // media info area.
        EitvPlayerActivity guide = Home.started(main, EitvPlayerActivity.class);
        View top = guide.getWindow().getDecorView();
        Home.await(() -> top.findViewById(R.id.top_info_name) != null);
        assertEquals("PekPlay News", text(top, R.id.top_info_name));
        top.findViewById(R.id.top_info_desc_btn).performClick();
        assertEquals("News around the clock.", text(top, R.id.top_info_desc));
    }

    @Test
    public void likingAMediaTwiceTakesTheLikeBack() {
        View info = info(Home.touchAndPlay(Home.signedIn(), "City at Night"), "City at Night");
        Home.await(() -> info.findViewById(R.id.media_likes_up_count) != null);
        TextView count = info.findViewById(R.id.media_likes_up_count);
        // The count is read first, so the test holds for any count in the fixtures. For example 7
        // becomes 8 and then 7 again.
        int before = Integer.parseInt(count.getText().toString());
        info.findViewById(R.id.media_likes_up).performClick();
        Home.await(() -> count.getText().toString().equals(String.valueOf(before + 1)));
        // The server's likes must follow the view after each click.
        assertEquals(before + 1, serverMedia("v2").get("likes").getAsInt());
        info.findViewById(R.id.media_likes_up).performClick();
        Home.await(() -> count.getText().toString().equals(String.valueOf(before)));
        assertEquals(before, serverMedia("v2").get("likes").getAsInt());
    }

    @Test
    public void addsToAndRemovesFromWatchLater() {
        EitvPlayerActivity player = Home.touchAndPlay(Home.signedIn(), "Ocean Life");
        View button = info(player, "Ocean Life").findViewById(R.id.media_info_watch_later_btn);
        JsonObject ana = TestServer.ana();
        button.performClick();
        // The toast text is the signal that the request finished, and the server list is checked
        // only after it.
        Home.await(() -> player.getString(R.string.watch_later_msg).equals(ShadowToast.getTextOfLatestToast()));
        // Entries in the list are strings of the form videos/ followed by the media id.
        assertTrue(ana.getAsJsonArray("watch_later").contains(new JsonPrimitive("videos/v1")));
        button.performClick();
        Home.await(() -> player.getString(R.string.removed_watch_later_msg).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ana.getAsJsonArray("watch_later").contains(new JsonPrimitive("videos/v1")));
    }

    @Test
    public void donatesToAMedia() {
        // Donation is enabled on the server copy before the player opens, so the button is shown.
        serverMedia("v1").addProperty("donation_enabled", true);
        EitvPlayerActivity player = Home.touchAndPlay(Home.signedIn(), "Ocean Life");
        Home.await(() -> player.findViewById(R.id.media_donation_btn) != null);
        player.findViewById(R.id.media_donation_btn).performClick();
        Intent page = shadowOf(player).getNextStartedActivity();
        // The button opens the donation page under the server address, built from the media path.
        assertEquals(HttpRequester.SERVER_ADDR_HTTPS + "videos/v1/donation", page.getDataString());
    }
}
