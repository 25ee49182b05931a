package images;

import image.ThumbnailCallback;
import transition.ImageTransition;

/**
 * Receives an image loaded by ImageLoader in onImageReady.
 */
public abstract class ImageTarget extends ThumbnailCallback {

    @Override
    public void onResourceReady(Object resource, ImageTransition transition) {
        // Only renames the callback. transition is null for any transition other than an
        // ImageTransition.
        onImageReady(resource, transition);
    }

    public void onImageReady(Object resource, ImageTransition transition) {
    }
}
