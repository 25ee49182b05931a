/*
 * Tests the app-member directory screen against the test server: listing, filtering by search, and
 * picking a member, which sets HttpRequester.SERVER and restarts at SplashActivity. keepData saves
 * a copy of the "appmembers" fixture that tests edit or remove, and restoreData puts it back and
 * resets the server name to "pekplay".
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.userinterface.activities.AppMembersActivity;
import com.telraren.eitvplay.userinterface.activities.SplashActivity;
import com.telraren.pekplay.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testutil.TestServer;

/** Picking the app member to use, from the directory of members. */
@RunWith(RobolectricTestRunner.class)
public class AppMembersTest {
    private JsonObject instances;
    private JsonElement shipped;

    @Before
    public void keepData() {
        instances = TestServer.start().data().getAsJsonObject("instances");
        // A deep copy, so in-place edits such as the domain change in one test don't alter the
        // saved fixture.
        shipped = instances.get("appmembers").deepCopy();
    }

    @After
    public void restoreData() {
        instances.add("appmembers", shipped);
        // Picking a member changes the global server name; resetting it keeps later tests on the
        // app's own instance.
        HttpRequester.setServerName("pekplay");
    }

    private static GridView grid(AppMembersActivity activity) {
        GridView grid = activity.findViewById(R.id.grid_view_app_members);
        // The adapter is set only once the member list has come from the server, so callers get a
        // grid that is already filled.
        TestServer.waitFor(() -> grid.getAdapter() != null);
        return grid;
    }

    @Test
    public void searchesPicksAMemberAndTheAppRestartsOnItsDomain() {
        AppMembersActivity activity = Robolectric.buildActivity(AppMembersActivity.class).setup().get();
        GridView grid = grid(activity);
        // The fixture holds two members; submitting "demo" leaves one, whose label is "Demo TV".
        assertEquals(2, grid.getAdapter().getCount());

        ((SearchView) activity.findViewById(R.id.search_apps)).setQuery("demo", true);
        assertEquals(1, grid.getAdapter().getCount());
        TextView name = grid.getAdapter().getView(0, null, grid).findViewById(R.id.app_gridview_text);
        assertEquals("Demo TV", name.getText().toString());

        // Clicks position 0 with no item view and id 0; the pick must set the server and start
        // SplashActivity.
        grid.performItemClick(null, 0, 0);
        assertEquals("demotv", HttpRequester.SERVER);
        assertEquals(SplashActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The next start goes to the member chosen, not to the app's own instance.
        HttpRequester.setServerName("pekplay");
        // Because the name was just reset to "pekplay", this check passes only if the splash
        // screen brings the saved pick back.
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals("demotv", HttpRequester.SERVER);
    }

    @Test
    public void aMemberWhoseDomainHasNoDotIsPickedByTheWholeDomain() {
        // Gives the second member (index 1) the domain "demotv", which has no dot; picking it must
        // set SERVER to "demotv" as a whole.
        instances.getAsJsonObject("appmembers").getAsJsonArray("members").get(1).getAsJsonObject().addProperty("domain", "demotv");
        AppMembersActivity activity = Robolectric.buildActivity(AppMembersActivity.class).setup().get();
        grid(activity).performItemClick(null, 1, 1);
        assertEquals("demotv", HttpRequester.SERVER);
        assertEquals(SplashActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPageTheServerRefusesTakesTheOverlayDown() {
        // Without the fixture the server refuses the directory page, and the test checks that the
        // progress layout goes away and FLAG_NOT_TOUCHABLE is cleared from the window flags, so
        // the screen takes touches again.
        instances.remove("appmembers");
        AppMembersActivity activity = Robolectric.buildActivity(AppMembersActivity.class).setup().get();
        TestServer.waitFor(() -> activity.findViewById(R.id.login_progres_layout).getVisibility() == View.GONE);
        assertFalse((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
    }
}
