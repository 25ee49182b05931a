package event;

/**
 * Told when a live event that had not begun is ready to play.
 */
public interface CountdownListener {

    /**
     * Carries no data, so the listener must already know which event it was waiting for.
     */
    void onCountdownFinished();
}
