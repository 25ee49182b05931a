/*
 * Asks the server for the current user. On a successful response whose body is a User, it stores
 * that user in the application; a failure or any other body leaves the stored user as it was.
 */
package usergroup;

import android.app.Activity;

import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.EitvApplication;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserGroupUtils {

    /**
     * Reads the signed-in user again, so the application holds the subscriptions it has now.
     */
    public static void refreshSession(Activity activity) {
        HttpRequester.requestUser(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful() && response.body() instanceof User) {
                    EitvApplication.getInstance().setUser((User) response.body());
                }
            }

            // A failed request keeps the user held before, and nothing is reported.
            @Override
            public void onFailure(Call call, Throwable t) {
            }
        });
    }
}
