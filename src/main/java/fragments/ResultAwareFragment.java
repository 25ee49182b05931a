package fragments;

/**
 * A screen part that loads its content again when a screen it opened reports a change.
 */
public interface ResultAwareFragment {

    /**
     * Called once an opened screen reports a change, to fetch the content again.
     */
    void reload();
}
