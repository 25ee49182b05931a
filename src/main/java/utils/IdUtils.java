package utils;

/**
 * Ids as the app compares them.
 */
public class IdUtils {

    public static String formatId(String id) {
        // null becomes an empty id, and leading or trailing spaces are dropped before comparing.
        return id == null ? "" : id.trim();
    }
}
