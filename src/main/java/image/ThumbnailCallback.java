package image;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import transition.ImageTransition;

/**
 * Receives a loaded image (a Bitmap, or a Drawable for animated images) in onResourceReady.
 */
public abstract class ThumbnailCallback extends CustomTarget<Object> {

    @Override
    public void onResourceReady(Object resource, Transition<? super Object> transition) {
        // Subclasses get the transition only when it is an ImageTransition. Any other transition,
        // or none, arrives as null.
        onResourceReady(resource, transition instanceof ImageTransition ? (ImageTransition) transition : null);
    }

    public void onResourceReady(Object resource, ImageTransition transition) {
    }

    @Override
    public void onLoadCleared(Drawable placeholder) {
    }
}
