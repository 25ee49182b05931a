/*
 * Callbacks for social sign-in: user data received, login needed, error message, success.
 */
package app.achievement;

import com.telraren.eitvcloudapi.network.requests.posts.login.SocialUserData;

public interface SocialLoginListener
{
	void onSocialLogin(SocialUserData userData);

	void onLoginRequired();

	void onLoginError(String message);

	void onLoginSuccess();
}
