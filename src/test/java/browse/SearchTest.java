package browse;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.telraren.eitvcloudapi.model.Search;
import com.telraren.eitvplay.userinterface.widgets.CustomInputField;
import com.telraren.pekplay.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import search.SearchFragment;
import search.SearchListener;
import search.SearchQuery;
import search.SearchResultsFragment;
import testutil.SignedIn;
import testutil.TestServer;

/** The search form, scoped to the app, a category or a channel, and its paged results. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest implements SearchListener {
    private AppCompatActivity activity;
    private SearchFragment form;
    private SearchResultsFragment results;

    @Override
    public void onSearchSubmitted() {
    }

    /** As the screen hosting the form does: the result is shown in a results list. */
    @Override
    public void onSearchResult(SearchQuery query, Search search) {
        results = new SearchResultsFragment();
        results.setQuery(query);
        results.setSearchResult(search);
        activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, results).commitNow();
    }

    @Override
    public void onSearchError(Throwable throwable) {
    }

    @Before
    public void showTheForm() {
        activity = SignedIn.start();
        form = new SearchFragment();
        form.setListener(this);
        SignedIn.show(activity, form);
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

    private RecyclerView search(String text) {
        ((CustomInputField) form.getView().findViewById(R.id.search_input_field)).setText(text);
        form.getView().findViewById(R.id.search_button).performClick();
        TestServer.waitFor(() -> results != null);
        return results.getView().findViewById(R.id.general_media_list_recyclerview);
    }

    @Test
    public void theWholeAppsResultsPageOnToTheLast() {
        RecyclerView medias = search("the");
        View more = results.getView().findViewById(R.id.general_media_list_load_more_btn);
        TestServer.waitFor(() -> more.getVisibility() == View.VISIBLE);
        assertEquals(4, medias.getAdapter().getItemCount());
        more.performClick();
        TestServer.waitFor(() -> medias.getAdapter().getItemCount() == 8);
        assertEquals(View.GONE, more.getVisibility());
    }

    @Test
    public void aSearchInACategoryFindsOnlyItsMedias() {
        scope(R.id.search_categories_list, "Documentaries");
        assertEquals(1, search("night").getAdapter().getItemCount());
    }

    @Test
    public void aSearchInAChannelFindsOnlyItsMedias() {
        scope(R.id.search_channels_list, "Kids Corner");
        assertEquals(1, search("drama").getAdapter().getItemCount());
    }

    @Test
    public void aSearchWithNoMatchSaysThereIsNoData() {
        search("zzz");
        assertEquals(View.VISIBLE, results.getView().findViewById(R.id.general_media_list_no_data_txt).getVisibility());
    }
}
