package start;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.userinterface.activities.AppMembersActivity;
import com.telraren.eitvplay.userinterface.activities.SplashActivity;
import com.telraren.pekplay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testutil.TestServer;

/** Picking the app member to use, from the directory of members. */
@RunWith(RobolectricTestRunner.class)
public class AppMembersTest {

    @Test
    public void searchesPicksAMemberAndTheAppRestartsOnItsDomain() {
        TestServer.start();
        AppMembersActivity activity = Robolectric.buildActivity(AppMembersActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.grid_view_app_members);
        TestServer.waitFor(() -> grid.getAdapter() != null);
        assertEquals(2, grid.getAdapter().getCount());

        ((SearchView) activity.findViewById(R.id.search_apps)).setQuery("demo", true);
        assertEquals(1, grid.getAdapter().getCount());
        TextView name = grid.getAdapter().getView(0, null, grid).findViewById(R.id.app_gridview_text);
        assertEquals("Demo TV", name.getText().toString());

        grid.performItemClick(null, 0, 0);
        assertEquals("demotv", HttpRequester.SERVER);
        assertEquals(SplashActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The next start goes to the member chosen, not to the app's own instance.
        HttpRequester.setServerName("pekplay");
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals("demotv", HttpRequester.SERVER);
    }
}
