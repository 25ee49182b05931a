/*
 * Collects a verification code and a password in a dialog that cannot be cancelled, and sends both
 * through HttpRequester.emailVerification with the dialog itself as the Retrofit callback. While a
 * request is pending, setLoading shows the spinner and disables both fields and both buttons.
 * onFailure and every path of onResponse turn loading off again. An HTTP error with a parseable
 * body shows its message in a separate dialog and closes this one. A successful body whose status
 * is "true" notifies the listener and closes the dialog. Colours come only from applyInstance,
 * which callers invoke apart from the constructor.
 */
package app.login;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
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
import com.telraren.eitvcloudapi.network.responses.EmailVerificationResponse;
import com.telraren.eitvplay.userinterface.widgets.CustomInputField;
import com.telraren.pekplay.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import dialogs.DialogHelper;
import utils.ThemeUtils;

/**
 * Implements the raw Callback type, so onResponse gets an untyped Response and has to test the
 * body's class before casting it.
 */
public class EmailVerificationDialog extends AlertDialog implements Callback {

    /**
     * Used only to style the error message dialog; the constructor does not theme any views with
     * it.
     */
    private Instance instance;
    /**
     * May be null; in that case a confirmed status neither notifies anyone nor dismisses the
     * dialog.
     */
    private EmailConfirmationListener loginScreen;

    private LinearLayout rootLayout;
    private AppCompatTextView titleText, messageText;
    private CustomInputField codeField, passwordField;
    private ProgressBar progressBar;
    private AppCompatButton okButton, cancelButton;

    @SuppressLint("InflateParams")
    public EmailVerificationDialog(Context context, Instance instance, EmailConfirmationListener loginScreen) {
        super(context);

        this.instance = instance;
        this.loginScreen = loginScreen;

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent because setView supplies the container, which is why
        // InflateParams is suppressed.
        View contentView = inflater.inflate(R.layout.dialog_email_code, null);

        rootLayout = contentView.findViewById(R.id.layout_root);

        titleText = contentView.findViewById(R.id.email_confirmation_title);
        messageText = contentView.findViewById(R.id.email_confirmation_text);
        codeField = contentView.findViewById(R.id.edit_text_email_code);
        passwordField = contentView.findViewById(R.id.edit_text_password);
        progressBar = contentView.findViewById(R.id.email_validation_progress);

        okButton = contentView.findViewById(R.id.ok_button);
        okButton.setText(R.string.ok_text);
        cancelButton = contentView.findViewById(R.id.cancel_button);
        cancelButton.setText(R.string.ssl_cancel);

        okButton.setOnClickListener(v -> submit());
        cancelButton.setOnClickListener(v -> dismiss());

        setView(contentView);

        // Back presses and outside touches are ignored, so the dialog closes only through the
        // cancel button or a response path.
        setCancelable(false);

        //disable autofill saving function if device API >= 26
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getWindow() != null) {
            // Excludes the whole window and its descendants from autofill so the code and password
            // are not offered for saving; the call exists only from API 26 and needs a window.
            getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
    }

    /**
     * Disabling the OK button while loading stops a second request from being sent before the
     * first returns; disabling cancel keeps the dialog open until a callback arrives.
     */
    private void setLoading(boolean isLoading) {
        progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        okButton.setEnabled(!isLoading);
        cancelButton.setEnabled(!isLoading);
        codeField.setEnabled(!isLoading);
        passwordField.setEnabled(!isLoading);
    }

    /**
     * Both fields are checked in one pass so both errors can show at once. An empty code with a
     * filled password marks only the code and sends nothing. Both fields empty marks both. A
     * request goes out only when neither is empty.
     */
    private void submit() {
        String code = codeField.getText();
        String password = passwordField.getText();
        boolean invalidInput = false;

        if (code.isEmpty()) {
            codeField.setError(getContext().getString(R.string.invalid_code));
            invalidInput = true;
        }
        if (password.isEmpty()) {
            passwordField.setError(getContext().getString(R.string.invalid_password));
        } else if (!invalidInput) {
            // The answer arrives later through onResponse or onFailure on this object.
            HttpRequester.emailVerification(this, code, password);
            setLoading(true);
        }
    }

    public void applyInstance(Instance instance) {
        ThemeUtils.styleBackground(rootLayout, instance);
        ThemeUtils.styleText(titleText, instance);
        ThemeUtils.styleText(messageText, instance);
        ThemeUtils.styleText(codeField, instance);
        ThemeUtils.styleText(passwordField, instance);
        ThemeUtils.styleButton(okButton, instance);
        // The cancel button is given link styling rather than button styling.
        ThemeUtils.applyLinkStyle(cancelButton, instance);
        ThemeUtils.styleProgressBar(progressBar, instance);
    }

    @Override
    public void onFailure(Call call, Throwable t) {
        // No message is shown; the inputs simply come back so the user can try again.
        setLoading(false);
    }

    @Override
    public void onResponse(Call call, Response response) {

        // if the response wasn't successful
        if (!response.isSuccessful()) {
            // If the error body cannot be parsed, nothing is shown and the dialog stays open with
            // its inputs re-enabled.
            DefaultStatusResponse error = HttpRequester.parseDefaultError(response);
            if (error != null) {
                DialogHelper.showMessage(getContext(), instance, error.message);
                dismiss();
            }
        } else if (response.body() instanceof EmailVerificationResponse) {
            EmailVerificationResponse result = (EmailVerificationResponse) response.body();

            // Any status other than the exact string "true" leaves the dialog open and shows no
            // message.
            if (result.status.equals("true")) {
                if (loginScreen != null) {
                    loginScreen.onEmailConfirmed();
                    dismiss();
                }

            }
        }

        // Runs on every path, including after dismiss, so a reopened dialog never starts in the
        // loading state.
        setLoading(false);
    }
}
