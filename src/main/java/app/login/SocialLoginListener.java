package app.login;

import com.telraren.eitvcloudapi.network.requests.posts.login.SocialUserData;

/**
 * Callbacks for the outcome of a social sign-in.
 */
public interface SocialLoginListener extends app.achievement.SocialLoginListener {
    void onLoginSuccess2();

    void onRegister();

    void onLoginError2(String errorMessage);

    void onSocialLogin2(SocialUserData socialData);
}
