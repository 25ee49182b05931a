package access;

import androidx.fragment.app.Fragment;

/**
 * A screen whose content depends on what the user may see: it loads the content again once the
 * access changes, and hears of the fragments added to it.
 */
public interface AccessListener {

    /**
     * Called once the user's access has changed, so the screen loads its content again.
     */
    void onReloadRequested();

    void onFragmentAdded(Fragment fragment);
}
