package app.access;

/**
 * Told which button of the guide's navigation bar over the player was pressed: 0 the channel
 * list, 1 the previous channel, 2 the next one.
 */
public interface EpgNavigationListener {

    /**
     * By default presses are ignored, so screens without the bar need not override this.
     */
    default void onEpgButtonClicked(int pressedButton) {
    }
}
