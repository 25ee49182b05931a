package app.ui.pages;

/**
 * A screen showing the components of a page: it reloads them, drops one the user removed and
 * shows its progress.
 */
public interface PageView {

    void reload();

    /**
     * The id of the component the user removed, so the screen drops just that one.
     */
    void onItemRemoved(String itemId);

    void setProgressVisible(boolean visible);
}
