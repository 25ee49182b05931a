package app.login;

import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.EitvApplication;

import base.BaseActivity;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Loads the signed-in user into the application, then lets the screen go on into the app
 * (its onPlay).
 */
public class LoginLoader implements Callback {

    private final BaseActivity activity;

    public LoginLoader(BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * showLoading: the screen shows its loading state while the user loads.
     */
    public void load(boolean showLoading) {
        activity.setLoading(showLoading);
        HttpRequester.requestUser(this);
    }

    @Override
    public void onResponse(Call call, Response response) {
        // Loading ends on both outcomes.
        activity.setLoading(false);
        // A body of another type leaves the current user as it was, yet the screen still goes on.
        if (response.body() instanceof User) {
            EitvApplication.getInstance().setUser((User) response.body());
        }
        activity.onPlay();
    }

    @Override
    public void onFailure(Call call, Throwable t) {
        // On failure the screen stays where it is, and load can be called again.
        activity.setLoading(false);
    }
}
