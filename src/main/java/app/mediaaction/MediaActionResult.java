package app.mediaaction;

/**
 * The answer to an action taken during a live event.
 */
public class MediaActionResult {
}
