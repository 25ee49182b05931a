package app.images;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.appcompat.widget.AppCompatImageView;

import offline.OfflineCache;

/**
 * A thumbnail cropped to fill its view; when asked, the image is also kept for offline use under
 * the tag.
 */
public class ThumbnailTarget extends ThumbnailViewTarget {

    private final boolean save;
    private final String tag;

    public ThumbnailTarget(Context context, AppCompatImageView view, Runnable onLoaded) {
        // Only shows the image; nothing is kept offline, so no tag is needed.
        this(context, view, onLoaded, false, null);
    }

    public ThumbnailTarget(Context context, AppCompatImageView view, Runnable onLoaded, boolean save, String tag) {
        super(view, onLoaded);
        this.save = save;
        this.tag = tag;
    }

    @Override
    protected void setResource(Object resource) {
        super.setResource(resource);
        // Only bitmaps are saved; an animated or other drawable is shown but not kept.
        if (save && resource instanceof Bitmap) {
            OfflineCache.saveBitmap(tag, (Bitmap) resource);
        }
    }
}
