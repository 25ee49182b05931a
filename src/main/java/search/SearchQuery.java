package search;

/**
 * What the user searched for over the whole app.
 */
public class SearchQuery {
    /**
     * The words typed. Subclasses add where to search.
     */
    public String text;
}
