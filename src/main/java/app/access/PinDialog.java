/*
 * Prompts for a PIN and sends it to the server through HttpRequester, either to switch to a
 * profile or to unblock parental-control content, with the dialog itself as the retrofit callback.
 * Submitting a PIN puts the dialog into a busy state, and the later onResponse or onFailure call
 * clears it. An accepted PIN calls screen.onPinAccepted and closes the dialog. Cancelling calls
 * screen.onPinCancelled. In profile-login mode, setProfileId must run before OK is pressed,
 * because submitPin reads the stored id. styleDialog applies the instance theme separately from
 * construction.
 */
package app.access;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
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

import retrofit2.Response;

import utils.ThemeUtils;

public class PinDialog extends AlertDialog implements retrofit2.Callback {
    private LinearLayout rootLayout;
    private Instance instance;
    private AppCompatTextView titleText;
    private AppCompatTextView confirmationText;
    private CustomInputField pinInput;
    private ProgressBar progressBar;
    private AppCompatButton okButton;
    private AppCompatButton cancelButton;
    /**
     * Set only through setProfileId and sent with the PIN in profile-login mode, so it is null
     * there until that setter has run.
     */
    private String profileId;
    /**
     * Fixed at construction; it picks both the title and prompt texts and which request submitPin
     * sends.
     */
    private boolean isProfileLogin;
    private ProfilesScreen screen;

    @SuppressLint("InflateParams")
    public PinDialog(Context context, Instance instance, String contentRating, ProfilesScreen screen, boolean isProfileLogin) {
        super(context);

        this.screen = screen;
        this.instance = EitvApplication.getInstance().getCurrentInstance();
        this.isProfileLogin = isProfileLogin;

        final LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.dialog_parental_control_pin, null);

        rootLayout = view.findViewById(R.id.layout_root);
        titleText = view.findViewById(R.id.parental_control_title);
        confirmationText = view.findViewById(R.id.pin_confirmation_text);
        pinInput = view.findViewById(R.id.edit_text_pin_code);
        progressBar = view.findViewById(R.id.pin_validation_progress);

        okButton = view.findViewById(R.id.ok_button);
        okButton.setText(R.string.ok_text);
        cancelButton = view.findViewById(R.id.cancel_button);
        cancelButton.setText(R.string.ssl_cancel);

        // Profile login replaces the title and prompt. Otherwise the layout's own prompt is kept
        // and the rating is appended, so a rating of "16" turns the prompt into "<prompt>: 16".
        if (isProfileLogin) {
            titleText.setText(R.string.profile_login);
            confirmationText.setText(R.string.insert_pin_to_continue);
        } else {
            if (contentRating != null) {
                confirmationText.append(": " + contentRating);
            }
        }

        okButton.setOnClickListener((button) -> onOkClicked(button));
        cancelButton.setOnClickListener((button) -> onCancelClicked(screen, button));

        setView(view);
        // With cancelling off, the back key and outside taps cannot close the dialog, so only the
        // cancel button or an accepted PIN closes it.
        setCancelable(false);

        // setImportantForAutofill exists only from API 26, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // For devices Android 8.0 (Oreo) and higher.
            Window window = getWindow();
            if (window != null) {
                // Disable AutoFill functionality
                window.getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
            }
        }
    }

    private void onOkClicked(View button) {
        submitPin();
    }

    private void onCancelClicked(ProfilesScreen screen, View button) {
        dismiss();
        screen.onPinCancelled();
    }

    /**
     * True shows the spinner and disables both buttons and the input, so a second PIN cannot be
     * sent while a request is outstanding. False reverses all four.
     */
    private void setBusy(boolean busy) {
        progressBar.setVisibility(busy ? View.VISIBLE : View.GONE);
        okButton.setEnabled(!busy);
        cancelButton.setEnabled(!busy);
        pinInput.setEnabled(!busy);
    }

    private void submitPin() {
        String code = pinInput.getText();
        // An empty code sends nothing and leaves the dialog idle with the field marked as invalid.
        if (code.isEmpty()) {
            pinInput.setError(getContext().getString(R.string.invalid_code));
        } else {
            if (isProfileLogin) {
                HttpRequester.switchProfiles(this, profileId, code);
            } else {
                HttpRequester.requestUnblockParentalControl(this, code);
            }
            // Busy is set after the request is issued, and only the callback methods clear it.
            setBusy(true);
        }
    }

    @Override
    public void onFailure(retrofit2.Call call, Throwable error) {
        // A transport failure just re-enables the controls, with no error text, and the dialog
        // stays open for another try.
        setBusy(false);
    }

    @Override
    public void onResponse(retrofit2.Call call, Response response) {
        // A successful status whose body is not a DefaultStatusResponse neither accepts nor
        // closes; only the busy state is cleared below.
        if (response.isSuccessful()) {
            Object parsedResponse = response.body();
            if (parsedResponse instanceof DefaultStatusResponse) {
                screen.onPinAccepted();
                dismiss();
            }
        } else {
            pinInput.setError(getContext().getString(R.string.invalid_code));
            show();
        }
        // Runs on every response path, including after an accepted PIN has already closed the
        // dialog.
        setBusy(false);
    }

    /**
     * Applies the instance theme to every view, styling the cancel button as a link rather than as
     * a button.
     */
    public void styleDialog(Instance instance) {
        ThemeUtils.styleBackground(rootLayout, instance);
        ThemeUtils.styleText(titleText, instance);
        ThemeUtils.styleText(confirmationText, instance);
        ThemeUtils.styleText(pinInput, instance);
        ThemeUtils.styleButton(okButton, instance);
        ThemeUtils.applyLinkStyle(cancelButton, instance);
        ThemeUtils.styleProgressBar(progressBar, instance);
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }
}
