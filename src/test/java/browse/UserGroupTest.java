/*
 * Opens a plan from the home screen and checks what its screen leads to, depending on whether the
 * user holds a paid subscription. openPlan signs in, clicks the plan's row on the home screen and
 * waits until UserGroupActivity shows the expected number of channel rows. Tests then tap the
 * subscribe button or a channel row and check which activity or fragment follows: the subscription
 * screen, the player for a subscriber, a locked channel screen, or an error dialog when offline.
 * Tests that add subscriptions on the server are undone by the @After method.
 */
package browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.MediaItem;
import com.google.gson.JsonParser;
import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.UserGroupInfo;
import com.telraren.eitvplay.player.EitvPlayerActivity;
import com.telraren.eitvplay.userinterface.activities.MainActivity;
import com.telraren.eitvplay.userinterface.activities.SubscribeActivity;
import com.telraren.eitvplay.userinterface.activities.UserGroupActivity;
import com.telraren.pekplay.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import channel.ChannelMediaFragment;
import testutil.Home;
import testutil.SignedIn;
import testutil.TestServer;

/** A plan of the home shows its plans and channels and leads to the subscription. */
@RunWith(RobolectricTestRunner.class)
public class UserGroupTest {

    @After
    public void restoreData() {
        // Screens are closed before the server data is restored, so an open plan cannot reload
        // halfway through the restore.
        Home.close();
        TestServer.restoreData();
    }

    /** The plan "Premium" as the home opens it, once its channels show. */
    private static UserGroupActivity openPremium() {
        return openPlan("Premium", 2);
    }

    /** The plan of this name as the home opens it, once its channels show. */
    private static UserGroupActivity openPlan(String name, int channels) {
        SignedIn.start();
        MainActivity main = Home.main();
        Home.clickRow(Home.text(main, name));
        UserGroupActivity plan = Home.started(main, UserGroupActivity.class);
        // The wait holds until the channel list exists and has as many rows as the caller expects,
        // so a test never clicks a row that is still loading.
        Home.await(() -> plan.findViewById(R.id.user_group_fragment_channels) != null
                && ((RecyclerView) plan.findViewById(R.id.user_group_fragment_channels)).getChildCount() == channels);
        return plan;
    }

    @Test
    public void aGroupShowsItsPlansAndChannelsAndItsSubscribeButtonOpensTheSubscription() {
        UserGroupActivity activity = openPremium();
        RecyclerView list = activity.findViewById(R.id.user_group_fragment_channels);
        assertEquals("Premium", ((TextView) activity.findViewById(R.id.user_group_fragment_name)).getText().toString());
        // The duration line joins the plan's prices, monthly then annual, with a vertical bar.
        assertEquals("Monthly: R$19,90 | Annual: R$238,80",
                ((TextView) activity.findViewById(R.id.user_group_fragment_duration)).getText().toString());
        assertEquals("PekPlay News", ((TextView) list.getChildAt(0).findViewById(R.id.user_group_channel_item_name)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.user_group_fragment_progress).getVisibility());

        activity.findViewById(R.id.user_group_fragment_subscribe).performClick();
        Intent subscribe = shadowOf(activity).getNextStartedActivity();
        assertEquals(SubscribeActivity.class.getName(), subscribe.getComponent().getClassName());
        // The subscribe button starts SubscribeActivity with the plan itself as the userGroupInfo
        // extra, here group g1.
        assertEquals("g1", ((UserGroupInfo) subscribe.getSerializableExtra("userGroupInfo")).id);
    }

    @Test
    public void aSubscribersLiveChannelOpensInThePlayerAtOnceAndAProgramOfItsGuidePlays() {
        // A paid subscription to g1 lets the user watch the plan's channels.
        TestServer.ana()
                .add("subscriptions", JsonParser.parseString("[{'id': 's1', 'user_group_id': 'g1', 'status': 'paid', 'current_period_end': '2099-01-31'}]"));
        UserGroupActivity activity = openPremium();
        RecyclerView list = activity.findViewById(R.id.user_group_fragment_channels);
        list.getChildAt(0).findViewById(R.id.user_group_channel_item_layout).performClick();
        EitvPlayerActivity player = Home.started(activity, EitvPlayerActivity.class);
        // A subscriber goes straight to the player, so the plan screen must not also put the
        // locked channel fragment in its layout.
        assertFalse(activity.getSupportFragmentManager().findFragmentById(R.id.user_group_main_layout) instanceof ChannelMediaFragment);

        Home.await(() -> player.findViewById(R.id.epg_programs) != null && ((ViewGroup) player.findViewById(R.id.epg_programs)).getChildCount() > 0);
        ((ViewGroup) player.findViewById(R.id.epg_programs)).getChildAt(0).performClick();
        Home.await(() -> {
            MediaItem played = Home.exoPlayer(player).getCurrentMediaItem();
            // Tapping the first program in the guide must switch the player to the channel's
            // playlist with a program parameter.
            return played != null && played.localConfiguration.uri.toString().contains("channels/ch1/playlist.m3u8?program=");
        });
    }

    @Test
    public void aRestrictedChannelOpensItsLockedScreenAndNoPlayer() {
        // Without a subscription, tapping the channel shows the channel fragment inside the plan
        // screen.
        UserGroupActivity activity = openPremium();
        RecyclerView list = activity.findViewById(R.id.user_group_fragment_channels);
        list.getChildAt(0).findViewById(R.id.user_group_channel_item_layout).performClick();
        Home.await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.user_group_main_layout) instanceof ChannelMediaFragment);
        Home.await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.user_group_main_layout).getView() != null);
        // No activity starts, so the locked channel does not open the player.
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }

    @Test
    public void offlineAPlansChannelSaysItFailedAndTheSpinnerGoes() {
        UserGroupActivity activity = openPremium();
        // Clearing the active network info makes the device look offline before the channel row is
        // tapped.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        RecyclerView list = activity.findViewById(R.id.user_group_fragment_channels);
        list.getChildAt(0).findViewById(R.id.user_group_channel_item_layout).performClick();
        Home.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(activity.getString(R.string.general_fail_message),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // The dialog shows the general failure message, and the plan screen's spinner is hidden
        // again.
        assertEquals(View.GONE, activity.findViewById(R.id.user_group_progress).getVisibility());
    }

    @Test
    public void aMediaOfAPlansChannelScreenPlaysWhenTouched() {
        // The Kids plan has a single channel, so openPlan waits for one row.
        UserGroupActivity activity = openPlan("Kids", 1);
        RecyclerView list = activity.findViewById(R.id.user_group_fragment_channels);
        list.getChildAt(0).findViewById(R.id.user_group_channel_item_layout).performClick();
        Home.await(() -> activity.findViewById(R.id.general_media_list_recyclerview) != null
                && ((RecyclerView) activity.findViewById(R.id.general_media_list_recyclerview)).getChildCount() > 0);
        ((RecyclerView) activity.findViewById(R.id.general_media_list_recyclerview)).getChildAt(0).performClick();
        EitvPlayerActivity player = Home.started(activity, EitvPlayerActivity.class);
        // Tapping the first media of that channel's list starts the player with media v4 in its
        // media_info extra.
        assertEquals("v4", ((GeneralMediaInfo) player.getIntent().getSerializableExtra("media_info")).id);
    }
}
