package utils;

import android.widget.ImageView;

/**
 * The parental rating badges of the media lists.
 */
public class ParentalRatingUtils {

    /**
     * Shows the badge of the rating (the automatic classification's own when autoClassification);
     * a free rating ("L") shows only with showFree.
     */
    public static void showRating(ImageView view, String rating, boolean autoClassification, boolean showFree) {
        // The same drawable lookup as CurrencyFormatter, so an unknown rating hides the view
        // instead of failing.
        CurrencyFormatter.showParentalRating(view, rating, autoClassification, showFree);
    }
}
