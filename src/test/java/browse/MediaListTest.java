/*
 * Checks that media lists load further pages only until the last one, in three places: the menu's
 * video list, the home grid and the player's channel list. Tests change the server's JSON or the
 * subscriptions before calling SignedIn.start, so the app sees the change when it first loads.
 * Each test then waits on visible counts and button states, and the @After method closes the
 * screens, restores the data and brings the network back up.
 */
package browse;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telraren.eitvplay.player.EitvPlayerActivity;
import com.telraren.eitvplay.userinterface.activities.MainActivity;
import com.telraren.eitvplay.userinterface.activities.UserGroupActivity;
import com.telraren.pekplay.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.media.list.ChannelMediaFragment;
import base.GeneralMediaListFragment;
import testutil.Home;
import testutil.SignedIn;
import testutil.TestServer;

/** Lists of medias page on to their last page. */
@RunWith(RobolectricTestRunner.class)
public class MediaListTest {
    /**
     * The test server's root JSON; tests edit it before the app starts, and the edits are undone
     * after each test.
     */
    private JsonObject pekplay;

    @Before
    public void signIn() {
        // Only the data is fetched here; sign-in happens inside each test, after that test has
        // changed the data it needs.
        pekplay = TestServer.pekplay();
    }

    @After
    public void restoreData() {
        // The screens are closed before the data is restored, so nothing still on screen reloads
        // half-restored data.
        Home.close();
        TestServer.restoreData();
        TestServer.networkDown(false);
    }

    @Test
    public void theMenusVideosPageOnWithLoadMoreUntilTheLastPage() {
        // This flag is set before SignedIn.start so the instance info the app loads already
        // carries it, which the Videos menu entry relies on.
        pekplay.getAsJsonObject("instanceInfo").addProperty("menu_customization", true);
        SignedIn.start();
        MainActivity main = Home.main();
        Home.menu(main, "Videos");
        Home.await(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof GeneralMediaListFragment);
        View list = main.getSupportFragmentManager().findFragmentById(R.id.main_content).getView();
        RecyclerView rows = list.findViewById(R.id.general_media_list_recyclerview);
        View more = list.findViewById(R.id.general_media_list_load_more_btn);
        Home.await(() -> more.getVisibility() == View.VISIBLE);
        // The first page shows four medias while load-more is still offered.
        assertEquals(4, rows.getAdapter().getItemCount());

        // A page that fails to come can be asked for again.
        TestServer.networkDown(true);
        more.performClick();
        // After a failed page request the button comes back and the spinner is gone, so the user
        // can ask again.
        Home.await(() -> more.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.findViewById(R.id.general_list_progress_bar).getVisibility());
        TestServer.networkDown(false);
        more.performClick();
        // The retry loads the rest for a total of six, and since no page follows, the button is
        // hidden.
        Home.await(() -> rows.getAdapter().getItemCount() == 6);
        assertEquals(View.GONE, more.getVisibility());
    }

    @Test
    public void theHomesGridPagesOnShowingEachMediaAndChannelOnce() {
        SignedIn.start();
        MainActivity main = Home.main();
        Home.await(() -> main.findViewById(R.id.home_medias_container) != null
                && main.findViewById(R.id.home_medias_container).findViewById(R.id.general_media_list_load_more_btn) != null);
        View grid = main.findViewById(R.id.home_medias_container);
        RecyclerView rows = grid.findViewById(R.id.general_media_list_recyclerview);
        View more = grid.findViewById(R.id.general_media_list_load_more_btn);
        Home.await(() -> more.getVisibility() == View.VISIBLE);
        // The home grid starts with two medias and more to load.
        assertEquals(2, rows.getAdapter().getItemCount());

        more.performClick();
        // Waiting for at least five and then asserting exactly five catches a page that adds
        // repeated medias beyond the expected total.
        Home.await(() -> rows.getAdapter().getItemCount() >= 5);
        assertEquals(5, rows.getAdapter().getItemCount());
        // The channel list beside the grid still holds two entries after paging, so paging did not
        // add a channel twice.
        assertEquals(2, ((RecyclerView) grid.findViewById(R.id.general_channel_list_recyclerView)).getAdapter().getItemCount());
    }

    /** The player's list of the channel's medias, the channel played from a plan of the home. */
    @Test
    public void thePlayersChannelListAsksNoPageAfterTheLast() {
        // A paid subscription to group g1 is added so the Premium plan's channel plays instead of
        // showing its locked screen.
        TestServer.ana().add("subscriptions",
                JsonParser.parseString("[{'id': 's1', 'user_group_id': 'g1', 'status': 'paid', 'current_period_end': '2099-01-31'}]"));
        SignedIn.start();
        MainActivity main = Home.main();
        Home.clickRow(Home.text(main, "Premium"));
        UserGroupActivity plan = Home.started(main, UserGroupActivity.class);
        Home.clickRow(Home.text(plan, "PekPlay News"));
        EitvPlayerActivity player = Home.started(plan, EitvPlayerActivity.class);
        // A one-slot array lets the wait lambda store the fragment it finds, since a lambda cannot
        // assign a local variable.
        Fragment[] related = {null};
        Home.await(() -> (related[0] = player.getSupportFragmentManager()
                .findFragmentByTag(ChannelMediaFragment.class.getName())) != null && related[0].getView() != null);
        View list = related[0].getView();
        LinearLayout medias = list.findViewById(R.id.media_list);
        Home.await(() -> medias.getChildCount() == 4);

        // Clicking the fourth row, the last one shown, loads the next page and brings the list to
        // five rows.
        medias.getChildAt(3).performClick();
        Home.await(() -> medias.getChildCount() == 5);
        medias.getChildAt(4).performClick();
        // Clicking the fifth row, now the last of the final page, must not start another page
        // request, so the spinner stays hidden.
        assertEquals(View.GONE, list.findViewById(R.id.list_progress_bar).getVisibility());
    }
}
