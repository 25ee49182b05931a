package browse;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telraren.eitvcloudapi.model.UserGroupInfo;
import com.telraren.eitvplay.userinterface.activities.SubscribeActivity;
import com.telraren.eitvplay.userinterface.activities.UserGroupActivity;
import com.telraren.pekplay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testutil.SignedIn;
import testutil.TestServer;

/** A user group, fetched by id, shows its plans and channels and leads to the subscription. */
@RunWith(RobolectricTestRunner.class)
public class UserGroupTest {

    @Test
    public void aGroupShowsItsPlansAndChannelsAndItsSubscribeButtonOpensTheSubscription() {
        SignedIn.start();
        UserGroupActivity activity = Robolectric.buildActivity(UserGroupActivity.class,
                new Intent().putExtra("userGroupId", "g1")).setup().get();
        TestServer.waitFor(() -> activity.findViewById(R.id.user_group_fragment_channels) != null);
        RecyclerView list = activity.findViewById(R.id.user_group_fragment_channels);
        TestServer.waitFor(() -> list.getChildCount() == 2);
        assertEquals("Premium", ((TextView) activity.findViewById(R.id.user_group_fragment_name)).getText().toString());
        assertEquals("Monthly: R$19,90 | Annual: R$238,80",
                ((TextView) activity.findViewById(R.id.user_group_fragment_duration)).getText().toString());
        assertEquals("PekPlay News", ((TextView) list.getChildAt(0).findViewById(R.id.user_group_channel_item_name)).getText().toString());

        activity.findViewById(R.id.user_group_fragment_subscribe).performClick();
        Intent subscribe = shadowOf(activity).getNextStartedActivity();
        assertEquals(SubscribeActivity.class.getName(), subscribe.getComponent().getClassName());
        assertEquals("g1", ((UserGroupInfo) subscribe.getSerializableExtra("userGroupInfo")).id);
    }
}
