/*
 * Asks for an email address, checks that it looks valid, and sends a password-reset request
 * through HttpRequester.resetPassword, with the dialog acting as the Retrofit callback. setLoading
 * locks the form while the request is pending. Each callback unlocks it again. The result appears
 * in a confirm dialog built by showResult. An error leaves this dialog open for another try; a
 * successful reset closes it once the result dialog is closed.
 */
package app.login;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvcloudapi.network.responses.DefaultStatusResponse;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.userinterface.widgets.CustomInputField;
import com.telraren.pekplay.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import dialogs.DialogHelper;
import utils.ThemeUtils;

/**
 * Raw Callback, so the response body's type is tested before the cast.
 */
public class ForgotPasswordDialog extends AlertDialog implements Callback {

    private LinearLayout rootLayout;
    private AppCompatTextView titleText, subtitleText;
    private CustomInputField emailField;
    private ProgressBar progressBar;
    private AppCompatButton okButton, cancelButton;

    /**
     * A field initializer, so it runs before the constructor body. It holds the application's
     * current instance at creation time, and showResult uses it to style its dialogs.
     */
    private Instance instance = EitvApplication.getInstance().getCurrentInstance();

    @SuppressLint("InflateParams")
    public ForgotPasswordDialog(Context context, Instance instance) {
        super(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        // No parent is given because setView supplies the container.
        View contentView = inflater.inflate(R.layout.forget_password_dialog, null);

        rootLayout = contentView.findViewById(R.id.layout_root);

        titleText = contentView.findViewById(R.id.forget_pass_title);
        subtitleText = contentView.findViewById(R.id.forget_pass_text);
        emailField = contentView.findViewById(R.id.edit_text_email_code);
        progressBar = contentView.findViewById(R.id.recover_pass_progress);

        okButton = contentView.findViewById(R.id.ok_button);
        okButton.setText(R.string.ok_text);
        cancelButton = contentView.findViewById(R.id.cancel_button);
        cancelButton.setText(R.string.ssl_cancel);

        okButton.setOnClickListener(v -> submit());
        cancelButton.setOnClickListener(v -> dismiss());

        setView(contentView);

        // Not cancelable, so only the cancel button or a successful reset closes it.
        setCancelable(false);

        //disable autofill saving function if device API >= 26
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && (getWindow() != null)) {
            // Keeps the email field out of autofill saving; this applies only on API 26 and up,
            // and only when a window exists.
            getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
    }

    /**
     * Locks the field and both buttons so a second reset cannot be sent while one is pending.
     */
    private void setLoading(boolean isLoading) {
        progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        okButton.setEnabled(!isLoading);
        cancelButton.setEnabled(!isLoading);
        emailField.setEnabled(!isLoading);
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, and Patterns.EMAIL_ADDRESS must match the whole
     * text. For example, "name@" fails and only the field error is shown.
     */
    private void submit() {
        String email = emailField.getText();
        if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailField.setError(getContext().getString(R.string.invalid_email));
        } else {
            HttpRequester.resetPassword(this, email);
            setLoading(true);
        }
    }

    /**
     * The result dialog always calls onClose when closed. Only when dismissOnClose is true does
     * that also close this dialog, so the error path keeps the form open and the success path ends
     * it.
     */
    private void showResult(String title, String message, boolean dismissOnClose) {
        Runnable onClose = new Runnable() {
            @Override
            public void run() {
                if (dismissOnClose) {
                    dismiss();
                }
            }
        };

        DialogHelper.showConfirmDialog(getContext(), instance, title, message, onClose, null, false, false);
    }

    /**
     * As with the email dialog, cancel gets link styling, and nothing here runs unless a caller
     * invokes it.
     */
    public void applyInstance(Instance instance) {
        ThemeUtils.styleBackground(rootLayout, instance);
        ThemeUtils.styleText(titleText, instance);
        ThemeUtils.styleText(subtitleText, instance);
        ThemeUtils.styleText(emailField, instance);
        ThemeUtils.styleButton(okButton, instance);
        ThemeUtils.applyLinkStyle(cancelButton, instance);
        ThemeUtils.styleProgressBar(progressBar, instance);
    }

    @Override
    public void onFailure(Call call, Throwable t) {
        // A network failure only unlocks the form; no message is shown.
        setLoading(false);
    }

    @Override
    public void onResponse(Call call, Response response) {

        // if the response wasn't successful
        if (!response.isSuccessful()) {
            DefaultStatusResponse error = HttpRequester.parseDefaultError(response);
            if (error != null) {
                // The error keeps this dialog open (false) so the user can correct the address and
                // retry.
                showResult(getContext().getString(R.string.error), error.message, false);
            }
        } else if (response.body() instanceof DefaultStatusResponse) {
            DefaultStatusResponse result = (DefaultStatusResponse) response.body();

            // This checks the status inside the body, separately from the HTTP status already
            // known to be successful.
            if (result.isSuccessful()) {
                // The success message has an empty title and closes this dialog once acknowledged.
                showResult("", getContext().getString(R.string.success_reset_msg), true);
            }
        }

        // Unlocks the form on every path, even while a result dialog is on top.
        setLoading(false);
    }
}
