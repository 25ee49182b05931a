package app.listeners;

/**
 * Told when the end of a list comes into view, so the next page can be loaded. Listeners implement
 * whichever of these names they use; each default hands on to the next.
 */
public interface BottomReachedListener {

    default void onBottomReached() {
        loadNextPage();
    }

    default void loadNextPage() {
        loadMore();
    }

    /**
     * End of the chain: an implementation that overrides none of them loads nothing.
     */
    default void loadMore() {
    }
}
