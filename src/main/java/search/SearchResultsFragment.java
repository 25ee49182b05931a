/*
 * Shows the media and channel results of one SearchQuery, either from a Search handed in through
 * setSearchResult or by requesting page 1 itself when only the query is set. createRequest
 * rebuilds the request for the query's kind at any page. The load-more button uses it to fetch the
 * page after pagination.current. Each successful reply appends medias and channels through the
 * inherited list methods and replaces the stored pagination.
 */
package search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;

import base.GeneralMediaListFragment;

import com.telraren.eitvcloudapi.model.Pagination;
import com.telraren.eitvcloudapi.model.Search;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.pekplay.R;

import retrofit2.Call;
import retrofit2.Response;

public class SearchResultsFragment extends GeneralMediaListFragment {

    /**
     * Also chooses the request kind in createRequest; while it is null, neither onCreateView nor
     * the load-more button makes a request.
     */
    private SearchQuery query;
    private TextView channelTitle;
    /**
     * Channel paging from the latest result; the inherited pagination field tracks the media
     * pages.
     */
    protected Pagination channelPagination;
    private Search searchResult;
    protected AppCompatImageButton searchLoadMoreButton;

    public void setQuery(SearchQuery query) {
        this.query = query;
    }

    public void setSearchResult(Search searchResult) {
        this.searchResult = searchResult;
    }

    /**
     * Mirrors the dispatch in SearchFragment.startSearch but for any page; the plain branch reads
     * query.text, so a query must be set.
     */
    private Call createRequest(int page) {
        if (query instanceof CategorySearchQuery) {
            CategorySearchQuery categoryQuery = (CategorySearchQuery) query;
            return HttpRequester.searchCategories(this,  categoryQuery.text, categoryQuery.categoryIds, page);
        } else if (query instanceof ChannelSearchQuery) {
            ChannelSearchQuery channelQuery = (ChannelSearchQuery) query;
            return HttpRequester.searchChannels(this, channelQuery.text, channelQuery.channelId, page);
        } else {
            return HttpRequester.search(this, query.text, page);
        }
    }

    /**
     * Example: pagination.current 2 with last false allows loading page 3; a null pagination means
     * nothing has arrived yet.
     */
    private boolean canLoadMore() {
        return (pagination != null && !pagination.last);
    }

    private void setLoadingVisible(boolean visible) {
        if (progressBar != null) {
            progressBar.setVisibility(visible?View.VISIBLE:View.GONE);
        }
    }

    @Override
    public void reload() {
        // Starts over from page 1 after clearing, with the loading indicator shown until
        // onResponse.
        clearEmptyAdapters();
        setLoadingVisible(true);
        setHttpCall(createRequest(1));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setMode(1);

        // A null query, as in a screen the system built again, shows an empty search term in the
        // title and asks for nothing.
        final String searchedText = (query!=null)?query.text:"";
        final String searchMessage = String.format("%s %s", getString(R.string.search_by), searchedText);
        setTitle(searchMessage);

        EitvApplication.logMessage(getClass().getSimpleName(), "onCreateView - Searched text: " + searchedText);

        view = super.onCreateView(inflater, container, savedInstanceState);

        searchLoadMoreButton = view.findViewById(R.id.general_media_list_load_more_btn);
        channelTitle = view.findViewById(R.id.general_channel_title);

        // A prefilled result is shown directly; otherwise the first page is fetched, with the
        // no-data text hidden until the reply arrives.
        if (searchResult == null && query != null) {
            setHttpCall(createRequest(1));
            noDataText.setVisibility(View.GONE);
            setLoadingVisible(true);
        } else if (searchResult != null) {
            addMediaItems(searchResult.medias);
            pagination = searchResult.pagination;

            if (searchResult.channels != null && searchResult.channels.size() > 0) {
                // The channel heading comes from the current instance's channel type title and is
                // shown only when channels exist.
                channelTitle.setText(EitvApplication.getInstance().getCurrentInstance().instanceInfo.channelInfo.title);
                channelTitle.setVisibility(View.VISIBLE);
                addChannels(searchResult.channels);
                channelPagination = searchResult.channel_pagination;
                searchText.setVisibility(View.VISIBLE);
                searchText.setText(searchMessage);
            } else {
                channelTitle.setVisibility(View.GONE);
            }

            // With no medias, the no-data text is shown and the channel heading hidden, even if
            // channels were added.
            if (searchResult.medias.size() == 0) {
                noDataText.setVisibility(View.VISIBLE);
                channelTitle.setVisibility(View.GONE);
            } else {
                noDataText.setVisibility(View.GONE);
            }
            setLoadingVisible(false);
        }

        searchLoadMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (query != null && canLoadMore()) {
                    setLoadingVisible(true);
                    setHttpCall(createRequest(pagination.current + 1));
                }
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the result makes a recreated view take the request branch again and reload from
        // page 1.
        if (searchResult != null) {
            searchResult.medias.clear();
        }
        searchResult = null;
    }

    @Override
    public void onBottomReached() {
        super.onBottomReached();
    }

    @Override
    public void onResponse(Call call, Response response) {
        // Results are appended, so later pages extend the list; the loading indicator is hidden
        // whether or not the reply was usable.
        if (response.isSuccessful() && response.body() instanceof Search) {
            searchResult = (Search) response.body();

            addMediaItems(searchResult.medias);
            this.pagination = searchResult.pagination;

            if (searchResult.channels != null) {
                addChannels(searchResult.channels);
                channelPagination = searchResult.channel_pagination;
            }

            // Emptiness is judged from this reply's medias alone.
            if (searchResult.medias.size() == 0 && noDataText != null) {
                noDataText.setVisibility(View.VISIBLE);
            }
        }
        setLoadingVisible(false);
    }
}
