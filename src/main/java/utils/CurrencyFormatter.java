package utils;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.telraren.eitvcloudapi.model.UserGroupInfo;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.user.User;

import java.util.Currency;
import java.util.Locale;

/**
 * Formatting for display: currencies, sizes, durations, dates, parental ratings and quiz answers, and the
 * access check of restricted content.
 */
public class CurrencyFormatter {

    /**
     * True when the content is closed to the user: restricted by the server, private without a
     * login, or (when checkSubscription is set) in a group the user has not subscribed to.
     */
    public static boolean checkAccess(boolean restricted, boolean checkSubscription, String security, User user, UserGroupInfo userGroup) {
        // Any one condition closes the content. A null userGroup never closes it, and a private
        // item is open to any signed-in user.
        return restricted || ("private".equals(security) && user == null)
                || (checkSubscription && userGroup != null && !userGroup.subscribed);
    }

    /**
     * The symbol of the currency with this ISO code ("BRL" gives "R$"); an unknown code is shown as
     * it is.
     */
    public static String getSymbol(String currencyCode) {
        try {
            // Currency.getInstance throws IllegalArgumentException for a code outside ISO 4217 and
            // NullPointerException for null; both fall back below.
            return Currency.getInstance(currencyCode).getSymbol(Locale.getDefault());
        } catch (IllegalArgumentException | NullPointerException e) {
            // A null code gives no symbol at all.
            return currencyCode == null ? "" : currencyCode;
        }
    }

    /** The seconds of a media's duration_in_seconds, or 0 when it holds no whole number (live medias give "0"). */
    public static int durationSeconds(String duration) {
        // Only plain digits pass: "12.5" and "-3" give 0 instead of a parse error.
        return duration != null && duration.matches("\\d+") ? Integer.parseInt(duration) : 0;
    }

    /** The percent of a media watched, e.g. 90 of "360" seconds gives 25; 0 when the duration is no positive number. */
    public static int watchedPercent(int lastViewTime, String duration) {
        int seconds = durationSeconds(duration);
        // Integer division rounds down: 100 of "360" seconds gives 27. A view time past the
        // duration gives more than 100.
        return seconds > 0 ? lastViewTime * 100 / seconds : 0;
    }

    /**
     * The height that keeps the image's aspect ratio at the target width (16:9 when the image has
     * no size).
     */
    public static int scaledHeight(int width, int height, int targetWidth) {
        // Integer maths rounds down: a 1280x720 image at width 400 gives 225, as does an image
        // without size (400 * 9 / 16).
        return width > 0 && height > 0 ? targetWidth * height / width : targetWidth * 9 / 16;
    }

    public static int dpToPx(Context context, int dp) {
        // Rounded to the nearest pixel: 10 dp at density 2.625 gives 26.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static boolean isSmallScreen(Context context) {
        // Measured on the shortest side, so the answer does not change with orientation.
        return context.getResources().getConfiguration().smallestScreenWidthDp < 360;
    }

    /**
     * The pattern of a full date (day, month, four-digit year) in the order the locale writes it.
     */
    public static String getDatePattern(Locale locale) {
        // The skeleton names the fields; the locale picks their order and separators, e.g.
        // "MM/dd/yyyy" in the US.
        return android.text.format.DateFormat.getBestDateTimePattern(locale, "ddMMyyyy");
    }

    /**
     * Shows the icon of the parental rating ("L", "10" ... "18"), the automatic classification one
     * when the rating was set automatically. Without showFree the "L" (free for all) rating shows
     * no icon.
     */
    public static void showParentalRating(ImageView view, String rating, boolean autoClassification, boolean showFree) {
        // Rating "12" gives parental_rating_12, or parental_rating_a12 when automatic; lower-cased
        // to match resource names.
        String name = "parental_rating_" + (autoClassification ? "a" : "") + rating.toLowerCase(Locale.ROOT);
        int id = view.getResources().getIdentifier(name, "drawable", view.getContext().getPackageName());
        // getIdentifier gives 0 when no drawable has that name, so an unknown rating hides the
        // icon.
        if (id == 0 || (!showFree && rating.equalsIgnoreCase("L"))) {
            view.setVisibility(View.GONE);
        } else {
            view.setImageResource(id);
        }
    }

    /**
     * Shows a quiz answer (HTML when the answers type is "html", else plain text) with its suffix
     * (a poll's share, in bold when percent is set) and its comment, in the instance's font colour.
     */
    public static void showAnswerValue(WebView view, String text, String comment, boolean percent, String suffix,
                                       String answersType, Instance instance) {
        // Plain answers are escaped so their characters show as typed; html answers go in as they
        // are.
        String body = "html".equals(answersType) ? text : TextUtils.htmlEncode(text == null ? "" : text);
        // The suffix follows the answer with no space added.
        body += percent ? "<b>" + suffix + "</b>" : suffix;
        if (comment != null && !comment.isEmpty()) {
            body += "<br/><small>" + comment + "</small>";
        }
        // Black when the instance gives no body font colour.
        String color = instance != null && instance.instanceInfo != null && instance.instanceInfo.color_body_font != null
                ? instance.instanceInfo.color_body_font : "#000000";
        // Transparent so the row's background shows behind the answer.
        view.setBackgroundColor(Color.TRANSPARENT);
        // margin 0 keeps the answer aligned with the views around it.
        view.loadDataWithBaseURL(null, "<html><body style=\"margin:0;color:" + color + "\">" + body + "</body></html>",
                "text/html", "utf-8", null);
    }
}
