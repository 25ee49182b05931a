package base;

import androidx.fragment.app.Fragment;

import retrofit2.Call;

/**
 * A BaseFragment that keeps its pending request.
 */
public abstract class BaseFragment2 extends BaseFragment {

    protected Call httpCall;
    protected Call request;

    /**
     * The owner of the requests this fragment makes, by which they are told apart and dropped.
     */
    public Fragment getRequestOwner() {
        // Each fragment is its own owner by default.
        return this;
    }
}
