package image;

import com.bumptech.glide.Glide;
import com.telraren.eitvplay.EitvApplication;

/**
 * The images kept in memory by the image loader.
 */
public class ThumbnailCache {

    /**
     * Glide requires this on the main thread. Images cached on disk are kept.
     */
    public static void clearMemory() {
        Glide.get(EitvApplication.getInstance()).clearMemory();
    }
}
