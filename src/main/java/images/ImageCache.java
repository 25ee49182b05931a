package images;

import image.ThumbnailCache;

/**
 * The images kept in memory by ImageLoader.
 */
public class ImageCache {

    /**
     * Delegates to ThumbnailCache, so both clear the same image memory.
     */
    public static void clearMemory() {
        ThumbnailCache.clearMemory();
    }
}
