package app.listeners;

/**
 * Told which item of a list the user picked.
 */
public interface ItemClickListener {

    /**
     * item is whatever the list holds, so its type depends on the list.
     */
    void onItemSelected(Object item);
}
