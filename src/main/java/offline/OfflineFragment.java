package offline;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telraren.pekplay.R;

import base.BaseFragment2;

/**
 * Shows the static offline screen; it holds no state and makes no requests, so it only inflates
 * its layout.
 */
public class OfflineFragment extends BaseFragment2 {
    /**
     * Inflates the offline fragment's main layout.
     *
     * @param inflater The LayoutInflater object that can be used to inflate any views in the fragment.
     * @param container This is the parent view that the fragment's UI should be attached to. The fragment should not add
     *                  the view itself, but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If this fragment is being re-created from a previous saved state, this is the state.
     *
     * @return Return the View for the fragment's UI.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passes false so the fragment manager attaches the inflated view to the container, not
        // the inflater.
        return inflater.inflate(R.layout.offline_fragment, container, false);
    }
}
