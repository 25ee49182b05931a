package transition;

import com.bumptech.glide.request.transition.Transition;

/**
 * The transition an image is shown with, when the image loader gives one.
 */
public interface ImageTransition extends Transition<Object> {
}
