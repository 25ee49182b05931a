package app.login;

/**
 * Told when the e-mail code was accepted.
 */
public interface EmailConfirmationListener {

    /**
     * Called after the e-mail code was accepted.
     */
    void onEmailConfirmed();
}
