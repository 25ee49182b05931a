package browse;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.player.SubChannelPlayerActivity;
import com.telraren.eitvplay.userinterface.activities.UserGroupActivity;
import com.telraren.pekplay.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import channel.ChannelMediaFragment;
import testutil.SignedIn;
import testutil.TestServer;

/** Channels opened from a list: following, their info, their sub-channels and their medias. */
@RunWith(RobolectricTestRunner.class)
public class ChannelTest {
    private UserGroupActivity activity;
    private ChannelMediaFragment channel;

    @Before
    public void openAGroup() {
        SignedIn.start();
        activity = Robolectric.buildActivity(UserGroupActivity.class, new Intent().putExtra("userGroupId", "g1")).setup().get();
        TestServer.waitFor(() -> activity.findViewById(R.id.user_group_fragment_channels) != null);
    }

    /** Clicks a channel's row and waits for the channel's screen. */
    private void open(View row) {
        row.performClick();
        TestServer.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.user_group_main_layout) instanceof ChannelMediaFragment);
        channel = (ChannelMediaFragment) activity.getSupportFragmentManager().findFragmentById(R.id.user_group_main_layout);
        shadowOf(activity).getNextStartedActivity();
    }

    private void openTheNewsChannel() {
        RecyclerView channels = activity.findViewById(R.id.user_group_fragment_channels);
        TestServer.waitFor(() -> channels.getChildCount() > 0);
        open(channels.getChildAt(0).findViewById(R.id.user_group_channel_item_layout));
    }

    private String text(int id) {
        return ((TextView) channel.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void aChannelUnfollowedInAListIsFollowedAgainFromItsInfo() {
        User ana = EitvApplication.getInstance().getCurrentUser();
        activity.openChannelListByIds(Collections.singletonList("ch1"), null, ana, activity, false);
        TestServer.waitFor(() -> activity.findViewById(R.id.channel_list_item_follow_btn) != null);
        TextView listFollow = activity.findViewById(R.id.channel_list_item_follow_btn);
        assertEquals(activity.getString(R.string.cancel_subscription), listFollow.getText().toString());
        listFollow.performClick();
        TestServer.waitFor(() -> ((TextView) activity.findViewById(R.id.channel_list_item_follow_btn)).getText().toString()
                .equals(activity.getString(R.string.subscribe)));

        open(activity.findViewById(R.id.channel_list_item_layout));
        assertEquals("PekPlay News", text(R.id.channel_top_info_name));
        assertEquals(activity.getString(R.string.subscribe), text(R.id.channel_top_info_desc_follow));
        channel.getView().findViewById(R.id.channel_top_info_desc_follow).performClick();
        TestServer.waitFor(() -> text(R.id.channel_top_info_desc_follow).equals(activity.getString(R.string.cancel_subscription)));
    }

    @Test
    public void aSubChannelsMediaOpensTheSubChannelPlayer() {
        openTheNewsChannel();
        ViewGroup sections = channel.getView().findViewById(R.id.channel_subchannel_list_container);
        TestServer.waitFor(() -> sections.getChildCount() == 2);
        ViewGroup first = (ViewGroup) sections.getChildAt(0);
        RecyclerView medias = (RecyclerView) first.getChildAt(first.getChildCount() - 1);
        TestServer.waitFor(() -> medias.getChildCount() > 0);
        medias.getChildAt(0).performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(SubChannelPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("v3", ((GeneralMediaInfo) player.getSerializableExtra("selected_media")).id);
    }

    @Test
    public void theChannelsMediasPageOnToTheLast() {
        openTheNewsChannel();
        RecyclerView medias = channel.getView().findViewById(R.id.general_media_list_recyclerview);
        TestServer.waitFor(() -> medias.getAdapter().getItemCount() == 4);
        NestedScrollView scroll = channel.getView().findViewById(R.id.channel_media_list_scroll);
        channel.onScrollChange(scroll, 0, scroll.getChildAt(0).getMeasuredHeight() - scroll.getMeasuredHeight(), 0, 0);
        View more = channel.getView().findViewById(R.id.general_media_list_load_more_btn);
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        TestServer.waitFor(() -> medias.getAdapter().getItemCount() == 5);
        assertEquals(View.GONE, more.getVisibility());
    }
}
