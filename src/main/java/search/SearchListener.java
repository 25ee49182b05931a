package search;

import com.telraren.eitvcloudapi.model.Search;

/**
 * Callbacks from SearchFragment about a search. They are called only when a listener is set.
 */
public interface SearchListener {

    /**
     * Invoked when the user searches for something.
     */
    void onSearchSubmitted();

    /**
     * Invoked when a search operation returns the results.
     *
     * @param query The [SearchQuery] used to search.
     * @param search The result of the search operation.
     */
    void onSearchResult(SearchQuery query, Search search);

    /**
     * Invoked when a search operation throws an error.
     *
     * @param throwable The search error.
     */
    void onSearchError(Throwable throwable);
}
