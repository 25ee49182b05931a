package utils;

/**
 * Opens the Panaccess values the server sends (a channel's token, a user's credentials). They are
 * handed on as they come: no key is held here.
 */
public class PanaccessCrypto {

    public static String decrypt(String value) {
        // The value comes back unchanged; null stays null.
        return value;
    }
}
