package utils;

import android.net.Uri;

/**
 * Folder names made from ids.
 */
public class PathUtils {

    /** The value with every character unsafe in a file name escaped, e.g. "a/b" gives "a%2Fb". */
    public static String encode(String value) {
        // Letters, digits and _-!.~'()* stay; every other character is percent-encoded.
        return Uri.encode(value);
    }
}
