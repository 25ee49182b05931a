/*
 * Drives the real main screen under Robolectric to check a channel page reached through the side
 * menu. Each test starts from the same state, set up before it: signed in, with the news channel's
 * fragment shown in main_content and its follow button inflated. The tests then click views and
 * use Home.await to wait for the asynchronous server answers, rather than asserting at once. Some
 * tests edit the test server's JSON or set TestServer.networkDown(true); the @After method turns
 * the network back on and restores the data, so no change carries over into the next test.
 */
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
import com.telraren.eitvplay.userinterface.activities.MainActivity;
import com.telraren.pekplay.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import channel.ChannelMediaFragment;
import testutil.Home;
import testutil.SignedIn;
import testutil.TestServer;

/** A channel opened from the menu: following, its sub-channels and its medias. */
@RunWith(RobolectricTestRunner.class)
public class ChannelTest {
    /**
     * The activity the channel fragment lives in; tests use it to read string resources and to see
     * which activities were started.
     */
    private MainActivity main;
    /**
     * The fragment found in main_content once it has become a ChannelMediaFragment; tests that
     * reopen the channel must look the fragment up again rather than reuse this one.
     */
    private ChannelMediaFragment channel;

    @Before
    public void openTheNewsChannelFromTheMenu() {
        SignedIn.start();
        main = Home.main();
        Home.menu(main, "PekPlay News");
        // The menu swaps fragments asynchronously, so the lookup on the next line only casts once
        // this wait has seen the right type; casting earlier could hit a null or a different
        // fragment.
        Home.await(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof ChannelMediaFragment);
        channel = (ChannelMediaFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_content);
        // The channel's info, including the follow button, appears only after its data arrives,
        // and text() and every test rely on that view already existing.
        Home.await(() -> channel.getView() != null && channel.getView().findViewById(R.id.channel_top_info_desc_follow) != null);
    }

    @After
    public void restoreData() {
        // The network is switched back on before closing and restoring, so the next test starts
        // with the server reachable even when this one ended offline.
        TestServer.networkDown(false);
        Home.close();
        TestServer.restoreData();
    }

    /**
     * Looks the view up in the current fragment each time, so it reads the label after every
     * refresh; it fails with an exception if the id is missing or is not a TextView.
     */
    private String text(int id) {
        return ((TextView) channel.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void aFollowedChannelIsUnfollowedAndFollowedAgainFromItsInfo() {
        // The channel starts out followed, so its button offers cancel_subscription; each click
        // flips the label, and the test waits for the new label because the change only shows
        // after the server answers.
        assertEquals("PekPlay News", text(R.id.channel_top_info_name));
        assertEquals(main.getString(R.string.cancel_subscription), text(R.id.channel_top_info_desc_follow));
        channel.getView().findViewById(R.id.channel_top_info_desc_follow).performClick();
        Home.await(() -> text(R.id.channel_top_info_desc_follow).equals(main.getString(R.string.subscribe)));
        channel.getView().findViewById(R.id.channel_top_info_desc_follow).performClick();
        Home.await(() -> text(R.id.channel_top_info_desc_follow).equals(main.getString(R.string.cancel_subscription)));
    }

    @Test
    public void theFollowButtonCanBeTappedAgainAfterAnErrorOrAFailure() {
        // The button is held in a local variable so the same view can be waited on through both
        // failed attempts.
        View follow = channel.getView().findViewById(R.id.channel_top_info_desc_follow);
        TestServer.networkDown(true);
        follow.performClick();
        // The wait on isEnabled only passes once the button is usable again after the failed
        // request, which is the condition the test name promises.
        Home.await(follow::isEnabled);
        TestServer.networkDown(false);
        // The second attempt runs with the network back but with the server's first channel
        // removed from its data; once the button is enabled again, the label must still read
        // cancel_subscription, because neither attempt changed the follow state.
        TestServer.pekplay().getAsJsonArray("channels").remove(0);
        follow.performClick();
        Home.await(follow::isEnabled);
        assertEquals(main.getString(R.string.cancel_subscription), text(R.id.channel_top_info_desc_follow));
    }

    @Test
    public void aSubChannelThatFailsToLoadIsPassedOver() {
        // Adds an entry, "videos/gone", to the medias of the first sub-channel of the first
        // channel on the server.
        TestServer.pekplay().getAsJsonArray("channels").get(0).getAsJsonObject()
                .getAsJsonArray("subchannels").get(0).getAsJsonObject().getAsJsonArray("medias").add("videos/gone");
        Home.menu(main, "PekPlay News");
        // Picking the menu entry again builds a new fragment; waiting for it to differ from the
        // old one keeps the test from checking the stale view.
        Home.await(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_content) != channel);
        View again = main.getSupportFragmentManager().findFragmentById(R.id.main_content).getView();
        // The page must still show the section titled Studio Live even though one sub-channel
        // entry fails to load.
        Home.await(() -> Home.find(again, "Studio Live") != null);
    }

    @Test
    public void aSubChannelsMediaOpensTheSubChannelPlayer() {
        ViewGroup sections = channel.getView().findViewById(R.id.channel_subchannel_list_container);
        // Two sub-channel sections are expected; each section keeps its media list as its last
        // child, which the next two lines rely on.
        Home.await(() -> sections.getChildCount() == 2);
        ViewGroup first = (ViewGroup) sections.getChildAt(0);
        RecyclerView medias = (RecyclerView) first.getChildAt(first.getChildCount() - 1);
        Home.await(() -> medias.getChildCount() > 0);
        // Clicking the first media of the first section must start SubChannelPlayerActivity, and
        // the media passed as selected_media must have id v3.
        medias.getChildAt(0).performClick();
        Intent player = shadowOf(main).getNextStartedActivity();
        assertEquals(SubChannelPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("v3", ((GeneralMediaInfo) player.getSerializableExtra("selected_media")).id);
    }

    @Test
    public void theChannelsMediasPageOnToTheLastOnceScrolledDown() {
        RecyclerView medias = channel.getView().findViewById(R.id.general_media_list_recyclerview);
        // The first page holds four medias; the load-more button only counts as visible once the
        // scroll view is moved to the bottom of its content.
        Home.await(() -> medias.getAdapter().getItemCount() == 4);
        NestedScrollView scroll = channel.getView().findViewById(R.id.channel_media_list_scroll);
        scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight());
        View more = channel.getView().findViewById(R.id.general_media_list_load_more_btn);
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        // The second page brings the total to five, and since that is the last page the button is
        // hidden.
        Home.await(() -> medias.getAdapter().getItemCount() == 5);
        assertEquals(View.GONE, more.getVisibility());
    }

    @Test
    public void aPageThatFailsToLoadTakesItsSpinnerAway() {
        NestedScrollView scroll = channel.getView().findViewById(R.id.channel_media_list_scroll);
        Home.await(() -> ((RecyclerView) channel.getView().findViewById(R.id.general_media_list_recyclerview)).getAdapter().getItemCount() == 4);
        scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight());
        TestServer.networkDown(true);
        channel.getView().findViewById(R.id.general_media_list_load_more_btn).performClick();
        // The spinner shows as soon as the click happens, before any answer comes back, so it can
        // be asserted without waiting.
        assertEquals(View.VISIBLE, channel.getView().findViewById(R.id.channel_media_list_progress_bar).getVisibility());
        // With the network down the page request fails, and the test passes only if that failure
        // hides the spinner again.
        Home.await(() -> channel.getView().findViewById(R.id.channel_media_list_progress_bar).getVisibility() == View.GONE);
    }
}
