package app.images;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.request.target.ImageViewTarget;

/**
 * Shows a loaded thumbnail, still or animated, in an image view, then runs the given action.
 */
public class ThumbnailViewTarget extends ImageViewTarget<Object> {

    private final Runnable onLoaded;

    public ThumbnailViewTarget(ImageView view, Runnable onLoaded) {
        super(view);
        this.onLoaded = onLoaded;
    }

    @Override
    protected void setResource(Object resource) {
        if (resource instanceof Bitmap) {
            view.setImageBitmap((Bitmap) resource);
        } else {
            // Anything not a bitmap is taken as a drawable, null included, which clears the view.
            view.setImageDrawable((Drawable) resource);
        }
        // onLoaded runs only for a real image, not when the view is cleared.
        if (resource != null && onLoaded != null) {
            onLoaded.run();
        }
    }
}
