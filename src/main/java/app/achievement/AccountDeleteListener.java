/*
 * Callback fired once a user account has been deleted.
 */
package app.achievement;

public interface AccountDeleteListener
{
	void onAccountDeleted();
}
