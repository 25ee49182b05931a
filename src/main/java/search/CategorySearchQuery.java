package search;

/**
 * A search within categories, given as their ids joined by commas ("4,9").
 */
public class CategorySearchQuery extends SearchQuery {
    /**
     * Kept as one string, not a list: split it on commas to get the ids.
     */
    public String categoryIds;
}
