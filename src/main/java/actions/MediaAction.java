package actions;

/**
 * An action sent to the viewers during a live event.
 */
public class MediaAction {
}
