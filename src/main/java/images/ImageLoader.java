package images;

import android.content.Context;

import app.images.ThumbnailLoader;

/**
 * Loads an image of the server (with the session cookies) into a target.
 */
public class ImageLoader {

    /**
     * The image arrives in target's onImageReady, not as a return value.
     */
    public static void load(Context context, String url, ImageTarget target) {
        ThumbnailLoader.loadIntoTarget(context, url, target);
    }
}
