package dialogs;

import android.content.Context;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.pekplay.R;

import utils.ThemeUtils;

/**
 * A dialog asking for one line of text (a password, for example); OK hands the text to the
 * callback.
 */
public class InputDialog extends AlertDialog {

    private final EditText input;

    public InputDialog(Context context, Instance instance, String title, String message, String hint, int inputType, DialogCallback callback) {
        super(context);
        input = new EditText(context);
        input.setHint(hint);
        input.setInputType(inputType);
        ThemeUtils.styleText(input, instance);
        setTitle(title);
        setMessage(message);
        // The 48 insets are in pixels.
        setView(input, 48, 0, 48, 0);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), (dialog, which) -> callback.onConfirm(input.getText().toString()));
        // AlertDialog buttons close the dialog on their own, so OK closes it too once the callback
        // has run.
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (dialog, which) -> dismiss());
    }

    /**
     * Shows the dialog again with the field marked as a wrong password.
     */
    public void showPasswordError() {
        // Shows the dialog again with the same field, so the typed text is still there.
        input.setError(getContext().getString(R.string.invalid_password));
        show();
    }
}
