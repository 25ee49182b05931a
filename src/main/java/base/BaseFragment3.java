package base;

/**
 * A BaseFragment for the browsing screens (home, channels, pages), whose sections are child
 * fragments.
 */
public abstract class BaseFragment3 extends BaseFragment {

    /**
     * Removes the sections shown, before the content is loaded again.
     */
    public void clearContent() {
        removeChildFragments();
    }

    /**
     * Does the same as clearContent.
     */
    public void reset() {
        removeChildFragments();
    }

    /**
     * Loads the content from its first page.
     */
    public void loadHome() {
        // Does nothing unless the subclass overrides reload.
        reload();
    }

    /**
     * Told when the slides of the screen came into view; screens with slides override this.
     */
    public void onSlidesShown() {
    }
}
