package app.mediainfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.telraren.eitvcloudapi.model.Channel;
import com.telraren.eitvcloudapi.model.GeneralMedia;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.pekplay.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import testutil.SignedIn;
import testutil.TestServer;

import static org.robolectric.Shadows.shadowOf;

/** A media's details, likes, watch later and donation button, as the player shows them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = EitvApplication.class)
public class MediaInfoTest {
    private AppCompatActivity activity;

    @Before
    public void signIn() {
        activity = SignedIn.start();
    }

    private GeneralMedia media(String id) {
        return (GeneralMedia) SignedIn.get(cb -> HttpRequester.requestMedia(cb, "videos", id, 1, false, false));
    }

    private MediaInfoFragment showInfo(GeneralMedia media) {
        MediaInfoFragment info = new MediaInfoFragment();
        info.setUser(EitvApplication.currentUser);
        info.setMediaInfo(media);
        info.setLikeEnabled(true);
        return SignedIn.show(activity, info);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static JsonObject serverMedia(String id) {
        return TestServer.start().data().getAsJsonObject("instances").getAsJsonObject("pekplay")
                .getAsJsonArray("videos").asList().stream().map(m -> m.getAsJsonObject())
                .filter(m -> m.get("id").getAsString().equals(id)).findFirst().get();
    }

    @Test
    public void showsTheDetailsOfAMediaAndOfAChannel() {
        String[] bsl = {null};
        MediaInfoFragment info = new MediaInfoFragment();
        info.setMediaInfo(media("v1"));
        info.setBslListener(id -> bsl[0] = id);
        View root = SignedIn.show(activity, info).getView();
        assertEquals("Ocean Life", text(root, R.id.media_info_name));
        assertEquals(View.VISIBLE, root.findViewById(R.id.media_info_parental_rating_layout).getVisibility());
        root.findViewById(R.id.media_info_desc_btn).performClick();
        assertEquals("A calm look at the creatures of the reef.", text(root, R.id.media_info_desc));
        ViewGroup fields = root.findViewById(R.id.media_info_custom_fields_layout);
        TestServer.waitFor(() -> fields.getChildCount() > 0);
        assertEquals(View.VISIBLE, fields.getVisibility());
        root.findViewById(R.id.media_info_bsl_btn_icon).performClick();
        assertEquals("v4", bsl[0]);

        Channel channel = (Channel) SignedIn.get(cb -> HttpRequester.requestChannel(cb, "ch1", 1, 1, false));
        TopInfoFragment top = new TopInfoFragment();
        top.setInfo(new TopInfo(channel.channelInfo.name, channel.channelInfo.collection, -1,
                channel.channelInfo.description, channel.channelInfo.html_description, channel.channelInfo.properties));
        root = SignedIn.show(activity, top).getView();
        assertEquals("PekPlay News", text(root, R.id.top_info_name));
        root.findViewById(R.id.top_info_desc_btn).performClick();
        assertEquals("News around the clock.", text(root, R.id.top_info_desc));
    }

    @Test
    public void likingAMediaTwiceTakesTheLikeBack() {
        View root = showInfo(media("v2")).getView();
        TextView count = root.findViewById(R.id.media_likes_up_count);
        int before = Integer.parseInt(count.getText().toString());
        root.findViewById(R.id.media_likes_up).performClick();
        TestServer.waitFor(() -> count.getText().toString().equals(String.valueOf(before + 1)));
        assertEquals(before + 1, serverMedia("v2").get("likes").getAsInt());
        root.findViewById(R.id.media_likes_up).performClick();
        TestServer.waitFor(() -> count.getText().toString().equals(String.valueOf(before)));
        assertEquals(before, serverMedia("v2").get("likes").getAsInt());
    }

    @Test
    public void addsToAndRemovesFromWatchLater() {
        GeneralMedia media = media("v1");
        View button = showInfo(media).getView().findViewById(R.id.media_info_watch_later_btn);
        JsonObject ana = TestServer.start().data().getAsJsonObject("instances").getAsJsonObject("pekplay")
                .getAsJsonArray("users").get(0).getAsJsonObject();
        button.performClick();
        TestServer.waitFor(() -> media.watch_later);
        assertTrue(ana.getAsJsonArray("watch_later").contains(new JsonPrimitive("videos/v1")));
        button.performClick();
        TestServer.waitFor(() -> !media.watch_later);
        assertFalse(ana.getAsJsonArray("watch_later").contains(new JsonPrimitive("videos/v1")));
    }

    @Test
    public void donatesToAMedia() {
        DonationFragment donation = new DonationFragment();
        donation.setMediaInfo(media("v1").info);
        SignedIn.show(activity, donation).getView().findViewById(R.id.media_donation_btn).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(HttpRequester.SERVER_ADDR_HTTPS + "videos/v1/donation", page.getDataString());
    }
}
