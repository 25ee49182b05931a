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
import com.telraren.eitvplay.player.SubChannelPlayerActivity;
import com.telraren.eitvplay.userinterface.activities.UserGroupActivity;
import com.telraren.pekplay.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import channel.ChannelMediaFragment;
import testutil.SignedIn;
import testutil.TestServer;

/** A channel opened from a user group: its info, following, its sub-channels and its medias. */
@RunWith(RobolectricTestRunner.class)
public class ChannelTest {
    private UserGroupActivity activity;
    private ChannelMediaFragment channel;

    @Before
    public void openTheNewsChannel() {
        SignedIn.start();
        activity = Robolectric.buildActivity(UserGroupActivity.class, new Intent().putExtra("userGroupId", "g1")).setup().get();
        TestServer.waitFor(() -> activity.findViewById(R.id.user_group_fragment_channels) != null);
        RecyclerView channels = activity.findViewById(R.id.user_group_fragment_channels);
        TestServer.waitFor(() -> channels.getChildCount() > 0);
        channels.getChildAt(0).findViewById(R.id.user_group_channel_item_layout).performClick();
        TestServer.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.user_group_main_layout) instanceof ChannelMediaFragment);
        channel = (ChannelMediaFragment) activity.getSupportFragmentManager().findFragmentById(R.id.user_group_main_layout);
        shadowOf(activity).getNextStartedActivity();
    }

    private String text(int id) {
        return ((TextView) channel.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void theChannelShowsItsInfoAndFollowingIsToggledBack() {
        assertEquals("PekPlay News", text(R.id.channel_top_info_name));
        View follow = channel.getView().findViewById(R.id.channel_top_info_desc_follow);
        assertEquals(activity.getString(R.string.cancel_subscription), text(R.id.channel_top_info_desc_follow));
        follow.performClick();
        TestServer.waitFor(() -> text(R.id.channel_top_info_desc_follow).equals(activity.getString(R.string.subscribe)));
        follow.performClick();
        TestServer.waitFor(() -> text(R.id.channel_top_info_desc_follow).equals(activity.getString(R.string.cancel_subscription)));
    }

    @Test
    public void aSubChannelsMediaOpensTheSubChannelPlayer() {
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
