package utils;

import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.userinterface.activities.Callback;

import base.BaseActivity;
import retrofit2.Call;
import retrofit2.Response;

/**
 * Runs the start of the app for a screen: points the requests at the app member chosen before,
 * loads its instance and hands it to the screen, which then routes. Without a chosen member, the
 * directory of app members asks for one to be picked.
 */
public class StartupHelper implements retrofit2.Callback {

    private final BaseActivity activity;
    private final Callback callback;

    /**
     * The screen must be both a BaseActivity and a Callback; the one object is kept under both
     * types.
     */
    public <A extends BaseActivity & Callback> StartupHelper(A activity) {
        this.activity = activity;
        this.callback = activity;
    }

    /**
     * Without loadInstance the screen is only told that there is nothing to do.
     */
    public void start(boolean loadInstance) {
        // Without a saved domain the server name stays as it was.
        String domain = activity.getSavedDomain();
        if (domain != null) {
            HttpRequester.setServerName(domain);
        }
        // Checked after setServerName, so a saved domain decides whether the directory of app
        // members is needed.
        if ("appmembers".equals(HttpRequester.SERVER)) {
            callback.onAppMembersRequired();
        } else if (loadInstance) {
            HttpRequester.requestInstanceInfo(this);
        } else {
            callback.onIdle();
        }
    }

    @Override
    public void onResponse(Call call, Response response) {
        if (response.isSuccessful() && response.body() instanceof Instance) {
            Instance instance = (Instance) response.body();
            // Stored on the application first, so the screen finds it as current when told.
            EitvApplication.getInstance().setCurrentInstance(instance);
            callback.onInstanceSelected(instance);
            // The screen also gets the response itself, after onInstanceSelected.
            callback.onResponse(call, response);
        } else {
            // An error status or a body that is not an Instance counts as a failed load; network
            // failures go to onFailure instead.
            callback.onInstanceLoadFailed();
        }
    }

    @Override
    public void onFailure(Call call, Throwable t) {
        callback.onFailure(call, t);
    }
}
