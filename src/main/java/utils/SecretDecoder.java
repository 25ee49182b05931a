package utils;

/**
 * Where the app reads a key it keeps hidden. Nothing is hidden here: the value is handed on as it
 * comes.
 */
public class SecretDecoder {

    public static String decode(String value) {
        // The value comes back unchanged; null stays null.
        return value;
    }
}
