/*
 * Two constant int resource IDs, assigned once in the static initializer, for a default icon and a
 * default banner.
 */
package app.resources;

public final class ResourceIds {
    public static final int DEFAULT_ICON_RES;
    public static final int DEFAULT_BANNER_RES;

    static {
        DEFAULT_ICON_RES = 2131230982;
        DEFAULT_BANNER_RES = 2131230988;
    }
}
