package dialogs;

import android.content.Context;
import android.webkit.WebView;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.pekplay.R;

import app.access.PinDialog;
import app.access.ProfilesScreen;
import utils.ThemeUtils;

/**
 * Shows the app's dialogs: messages, errors, confirmations, text input, the terms and privacy
 * pages and the profile PIN. Buttons run the actions given (a null action only closes the dialog)
 * and take the instance's primary colour.
 */
public class DialogHelper {

    /**
     * A dialog with the title and message, an OK button running onConfirm and, when showCancel is
     * set, a Cancel button running onCancel. A cancelable dialog also closes on back or outside
     * touches.
     */
    public static AlertDialog showConfirmDialog(Context context, Instance instance, String title, String message,
                                                Runnable onConfirm, Runnable onCancel, boolean cancelable, boolean showCancel) {
        // OK and Cancel both close the dialog after running their action. A null action only
        // closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> run(onConfirm));
        if (showCancel) {
            builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> run(onCancel));
        }
        return show(builder, instance);
    }

    public static AlertDialog showConfirmDialog(Context context, Instance instance, String title, String message, Runnable onConfirm) {
        return showConfirmDialog(context, instance, title, message, onConfirm, null, true, true);
    }

    public static AlertDialog showConfirmDialog(Context context, Instance instance, String title, String message, Runnable onConfirm, boolean showCancel) {
        // The same flag sets cancelable: without a Cancel button, back and outside touches don't
        // close the dialog either.
        return showConfirmDialog(context, instance, title, message, onConfirm, null, showCancel, showCancel);
    }

    public static AlertDialog showMessage(Context context, Instance instance, String message) {
        return showMessage(context, instance, "", message);
    }

    public static AlertDialog showMessage(Context context, Instance instance, String title, String message) {
        return showConfirmDialog(context, instance, title, message, null, null, true, false);
    }

    public static AlertDialog showMessageDialog(Context context, Instance instance, String message, Runnable onClose) {
        // Not cancelable, with only OK, so the dialog closes only through OK and onClose always
        // runs.
        return showConfirmDialog(context, instance, "", message, onClose, null, false, false);
    }

    public static AlertDialog showErrorDialog(Context context, Instance instance, String message) {
        return showMessage(context, instance, context.getString(R.string.error), message);
    }

    public static AlertDialog showError(Context context, Instance instance, String message, Runnable onClose) {
        return showConfirmDialog(context, instance, context.getString(R.string.error), message, onClose, null, false, false);
    }

    /**
     * Builds (without showing) a dialog asking for a text of the given input type.
     */
    public static InputDialog showInput(Context context, Instance instance, String title, String message, String hint,
                                        int inputType, DialogCallback callback) {
        // The caller must call show() on the dialog it gets back.
        return new InputDialog(context, instance, title, message, hint, inputType, callback);
    }

    public static AlertDialog showTermsDialog(Context context, Instance instance) {
        return showPage(context, instance, R.string.show_terms, "terms", null, null);
    }

    /**
     * The terms with accept and decline buttons.
     */
    public static AlertDialog showTermsDialog(Context context, Instance instance, Runnable onAccept, Runnable onDecline) {
        return showPage(context, instance, R.string.show_terms, "terms", onAccept, onDecline);
    }

    public static AlertDialog showPrivacyDialog(Context context, Instance instance) {
        return showPage(context, instance, R.string.privacy_policy, "privacy", null, null);
    }

    /**
     * Asks for the PIN of a profile; the screen hears whether it was accepted.
     */
    public static PinDialog showPinDialog(Context context, String profileName, Instance instance, ProfilesScreen screen, String profileId) {
        PinDialog dialog = new PinDialog(context, instance, profileName, screen, true);
        dialog.setProfileId(profileId);
        dialog.show();
        return dialog;
    }

    /**
     * A page of the instance's site ("terms", "privacy") in a dialog. With a decline action the
     * buttons accept and decline; otherwise there is one OK button.
     */
    private static AlertDialog showPage(Context context, Instance instance, int title, String page, Runnable onAccept, Runnable onDecline) {
        WebView webView = new WebView(context);
        // The page name is added straight to the server address, so it must be a plain path part
        // such as "terms".
        webView.loadUrl(HttpRequester.SERVER_ADDR_HTTPS + page);
        // The builder stays cancelable, so back closes the page without running either action.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(webView)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> run(onAccept));
        if (onDecline != null) {
            builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> run(onDecline));
        }
        return show(builder, instance);
    }

    private static AlertDialog show(AlertDialog.Builder builder, Instance instance) {
        // Buttons exist only once the dialog is shown, so styling must come after show(). The null
        // check covers dialogs with no Cancel button.
        AlertDialog dialog = builder.show();
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            Button button = dialog.getButton(which);
            if (button != null) {
                ThemeUtils.applyLinkStyle(button, instance);
            }
        }
        return dialog;
    }

    private static void run(Runnable action) {
        if (action != null) {
            action.run();
        }
    }
}
