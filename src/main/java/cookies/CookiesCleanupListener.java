package cookies;

/**
 * Told when the session cookies are gone, so the screen can end the session.
 */
public interface CookiesCleanupListener {

    /**
     * Nothing is passed; the listener reacts only to the cleanup.
     */
    void onCookiesCleanup();
}
