/*
 * Callbacks for login outcomes, adding login, registration, web-login and account-creation events
 * to the parent interface.
 */
package app.login;

import com.telraren.eitvcloudapi.network.requests.posts.login.SocialUserData;

public interface SocialLoginListener extends app.achievement.SocialLoginListener {
    void onLoggedIn();

    void onRegister();

    void onWebLogin(String url);

    void onCreateAccount(SocialUserData socialData);
}
