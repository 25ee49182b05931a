/*
 * Checks the search reached from the main screen's header: its form, the scopes that limit it, and
 * its results. Setup opens the form and keeps it. scope() ticks a category or channel entry, and
 * search() types a word, presses search and returns the results view once SearchResultsFragment
 * has replaced the form in main_content. Tests then check result counts, paging, opening a channel
 * from the results, the no-data text and the toast shown for an empty query.
 */
package browse;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.telraren.eitvplay.userinterface.activities.MainActivity;
import com.telraren.eitvplay.userinterface.widgets.CustomInputField;
import com.telraren.pekplay.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import channel.ChannelMediaFragment;
import search.SearchFragment;
import search.SearchResultsFragment;
import testutil.SignedIn;
import testutil.TestServer;

/** The header's search: the form, scoped to the app, a category or a channel, and its paged results. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private MainActivity main;
    /**
     * The form fragment from setup; scope() and search() read its view, so they must run before
     * the results replace it.
     */
    private SearchFragment form;

    @Before
    public void openTheSearchFromTheHeader() {
        SignedIn.start();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_search_button).performClick();
        // The header button swaps in the form asynchronously, so the cast on the next line waits
        // for it.
        TestServer.waitFor(() -> content() instanceof SearchFragment);
        form = (SearchFragment) content();
    }

    private Fragment content() {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    /** Checks the box or radio button of this category or channel, once the form has it. */
    private void scope(int list, String name) {
        ViewGroup group = form.getView().findViewById(list);
        TestServer.waitFor(() -> group.getChildCount() > 0);
        for (int i = 0; i < group.getChildCount(); i++) {
            if (((TextView) group.getChildAt(i)).getText().toString().equals(name)) {
                ((CompoundButton) group.getChildAt(i)).setChecked(true);
            }
        }
    }

    /**
     * The results fragment replaces the form in main_content, so the returned view belongs to the
     * results, not the form.
     */
    private View search(String text) {
        ((CustomInputField) form.getView().findViewById(R.id.search_input_field)).setText(text);
        form.getView().findViewById(R.id.search_button).performClick();
        TestServer.waitFor(() -> content() instanceof SearchResultsFragment);
        return content().getView();
    }

    @Test
    public void theWholeAppsResultsShowTheirChannelsAndPageOnToTheLast() {
        View results = search("the");
        RecyclerView medias = results.findViewById(R.id.general_media_list_recyclerview);
        RecyclerView channels = results.findViewById(R.id.general_channel_list_recyclerView);
        View more = results.findViewById(R.id.general_media_list_load_more_btn);
        TestServer.waitFor(() -> more.getVisibility() == View.VISIBLE);
        // Searching the whole app first shows four medias and two channels while more pages
        // remain.
        assertEquals(4, medias.getAdapter().getItemCount());
        assertEquals(2, channels.getAdapter().getItemCount());
        more.performClick();
        // One more page takes the media count to eight, and since no page follows, the button is
        // hidden.
        TestServer.waitFor(() -> medias.getAdapter().getItemCount() == 8);
        assertEquals(View.GONE, more.getVisibility());
    }

    @Test
    public void touchingAChannelInTheResultsOpensIt() {
        RecyclerView channels = search("news").findViewById(R.id.general_channel_list_recyclerView);
        TestServer.waitFor(() -> channels.getChildCount() > 0);
        // Tapping the first channel in the results opens that channel's page in main_content.
        channels.getChildAt(0).performClick();
        TestServer.waitFor(() -> content() instanceof ChannelMediaFragment);
    }

    @Test
    public void aSearchInACategoryFindsOnlyItsMedias() {
        scope(R.id.search_categories_list, "Documentaries");
        // Limited to the Documentaries category, the word night matches a single media.
        assertEquals(1, ((RecyclerView) search("night").findViewById(R.id.general_media_list_recyclerview)).getAdapter().getItemCount());
    }

    @Test
    public void aSearchInAChannelFindsOnlyItsMedias() {
        scope(R.id.search_channels_list, "Kids Corner");
        // Limited to the Kids Corner channel, the word drama matches a single media.
        assertEquals(1, ((RecyclerView) search("drama").findViewById(R.id.general_media_list_recyclerview)).getAdapter().getItemCount());
    }

    @Test
    public void aSearchWithNoMatchSaysThereIsNoData() {
        // A word that matches nothing shows the no-data text.
        assertEquals(View.VISIBLE, search("zzz").findViewById(R.id.general_media_list_no_data_txt).getVisibility());
    }

    @Test
    public void anEmptyWordAsksForSomethingToSearch() {
        // The search is pressed with no text typed, so the form shows a toast asking for a word
        // and stays in place.
        form.getView().findViewById(R.id.search_button).performClick();
        assertEquals(main.getString(R.string.type_something_to_search), ShadowToast.getTextOfLatestToast());
    }
}
