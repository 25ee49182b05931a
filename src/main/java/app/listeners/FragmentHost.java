/*
 * Interface for a fragment's host: progress, fullscreen and controls visibility, reload, title,
 * messages, and the held fragment list.
 */
package app.listeners;

import androidx.fragment.app.Fragment;

import java.util.LinkedList;

public interface FragmentHost {

    void hideProgress();

    void setFullscreen(boolean fullscreen);

    void setControlsVisible(boolean visible, boolean fadein);

    void reload();

    void setTitle(String title);

    void showMessage(String title, String message);

    LinkedList<Fragment> getFragments();

    void clearFragments();

}
