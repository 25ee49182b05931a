/*
 * Shows a dialog where the user enters an access code, checks it with the server and hands the
 * validated code to a listener. The caller configures the fragment through setListener, setUser
 * and setShowCancel. The confirm button or the keyboard's "next" action calls validateInput, which
 * sends the code through HttpRequester with this fragment as the Retrofit callback and locks the
 * form. The answer comes back in onResponse or onFailure. These either show an error dialog and
 * unlock the form, or pass the code to the listener and remove the fragment. When no user is set,
 * a success dialog asking the user to log in comes first.
 */
package accesscode;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentActivity;

import base.BaseFragment;

import com.telraren.eitvcloudapi.model.AccessCode;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.instance.TypeInfo;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.userinterface.widgets.CustomInputField;
import com.telraren.pekplay.R;
import com.google.gson.Gson;

import retrofit2.Callback;
import retrofit2.Response;

import dialogs.DialogHelper;

import utils.ThemeUtils;

public class AccessCodeFragment extends androidx.fragment.app.DialogFragment implements Callback {

    /**
     * Taken from the application's current instance at construction. When it is null, theming is
     * skipped and the title falls back to the generic string resource.
     */
    private Instance instance;
    private AccessCodeListener listener;
    private RelativeLayout rootLayout;
    private AppCompatTextView titleView;
    private CustomInputField inputField;
    private AppCompatButton cancelButton;
    private AppCompatButton confirmButton;
    private ProgressBar progressBar;
    private User user;
    /**
     * Holds the last successful response body, with its code replaced by the text the user typed.
     * A value kept here makes onCreateView refill the field and validate again.
     */
    private AccessCode accessCode;
    /**
     * Only read in onCreateView, so setShowCancel has an effect only when called before the view
     * is created.
     */
    private boolean showCancel;


    public AccessCodeFragment() {
        instance = EitvApplication.getInstance().getCurrentInstance();
    }


    public void setInstance(Instance instance) {
    }


    private void applyTheme() {

        // Both an instance and custom colors are needed. Note that the background color is read
        // from the application's currentInstanceInfo, not from the instance field.
        if (instance != null && ThemeUtils.hasCustomColors()) {

            // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so
            // the color field must hold a valid color.
            int bgColor = Color.parseColor(EitvApplication.currentInstanceInfo.color_body_bg);
            rootLayout.setBackgroundColor(bgColor);


            ThemeUtils.styleTitle(titleView, instance);
            ThemeUtils.styleText(inputField, instance);
            ThemeUtils.styleNegativeButton(cancelButton, instance);
            ThemeUtils.styleButton(confirmButton, instance);
            ThemeUtils.styleProgressBar(progressBar, instance);


        }

    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.access_code_fragment_layout, container, false);
        rootLayout = root.findViewById(R.id.access_code_main_layout);
        titleView = root.findViewById(R.id.access_code_fragment_title);
        inputField = root.findViewById(R.id.access_code_fragment_input);
        cancelButton = root.findViewById(R.id.access_code_fragment_cancel_btn);
        confirmButton = root.findViewById(R.id.access_code_fragment_confirm_btn);
        progressBar = root.findViewById(R.id.access_code_fragment_progress);


        applyTheme();

        // getDialog() is null when the fragment is not shown as a dialog. The catch absorbs that
        // exception so the view is still built.
        try {
            Window window = getDialog().getWindow();
            if (window != null) {
                window.requestFeature(Window.FEATURE_NO_TITLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With an instance, the title comes from codeInfo; when codeInfo is null, the layout's own
        // text stays. Without an instance, the access code string is used.
        if (instance != null) {
            TypeInfo codeInfo = EitvApplication.currentInstanceInfo.codeInfo;
            if (codeInfo != null) {
                titleView.setText(codeInfo.title);
            }
        } else {
            titleView.setText(getString(R.string.access_code));
        }






        confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                validateInput();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                closeFragment();
            }
        });

        if (showCancel) {
            cancelButton.setVisibility(View.VISIBLE);
        } else {
            cancelButton.setVisibility(View.GONE);
        }


        // Returning false lets the editor also run its default handling for the action.
        inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    validateInput();
                }
                return false;
            }
        });

        // The form starts unlocked. A code kept from an earlier response is typed back in and
        // validated again, which shows the progress bar once more.
        progressBar.setVisibility(View.GONE);
        if (accessCode != null) {
            inputField.setText(accessCode.code);
            validateInput();
        }


        return root;
    }

    @Override
    public void onDestroy() {
        // All view and model references are dropped here. onResponse checks inputField for null to
        // tell that this has happened.
        BaseFragment.releaseViews(rootLayout);
        rootLayout = null;
        titleView = null;
        inputField = null;
        cancelButton = null;
        confirmButton = null;
        progressBar = null;
        instance = null;
        user = null;
        accessCode = null;
        listener = null;
        super.onDestroy();
    }


    /**
     * Removes the fragment through the activity's support fragment manager. Nothing happens when
     * the fragment is detached.
     */
    private void closeFragment() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.getSupportFragmentManager().beginTransaction().remove(this).commit();
    }

    /**
     * Locks the input and both buttons while a request is pending, so a second confirm cannot send
     * a duplicate request.
     */
    private void setLoading(boolean isLoading) {
        inputField.setEnabled(!isLoading);
        progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        confirmButton.setEnabled(!isLoading);
        cancelButton.setEnabled(!isLoading);
    }

    private void onValidationSucceeded() {
        if (listener != null) {
            listener.setAccessCode(accessCode);
        }
        closeFragment();
    }

    /**
     * Hides the keyboard, then reads the field. A non-empty code is sent and the form locked, and
     * the result arrives later in onResponse or onFailure. An empty code sends nothing and only
     * unlocks the form. No activity means no action at all.
     */
    private void validateInput() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
        }

        String code = inputField.getText();

        if (!code.isEmpty()) {

            HttpRequester.validateAccessCode(this, code);

            setLoading(true);
        } else {
            setLoading(false);

        }
    }



    /**
     * Unlocks the form right away and again when the dialog closes. Without a context it returns
     * before either, leaving the loading state unchanged.
     */
    private void showErrorDialog(String message) {
        // show error dialog
        Context context = getContext();
        if (context == null) {
            return;
        }
        Runnable onClose = new Runnable() {
            @Override
            public void run() {
                setLoading(false);
            }
        };
        DialogHelper.showError(context, instance, message, onClose);
        setLoading(false);
    }

    /**
     * Closing this dialog is what completes validation: the listener is called and the fragment
     * removed.
     */
    private void showValidatedDialog(String message) {
        // show validated dialog
        Context context = getContext();
        if (context == null) {
            return;
        }
        Runnable onClose = new Runnable() {
            @Override
            public void run() {
                onValidationSucceeded();
            }
        };
        DialogHelper.showConfirmDialog(context, instance, getString(R.string.access_code_validated), message, onClose, null, false, false);
    }


    @Override
    public void onFailure(retrofit2.Call call, Throwable t) {
        // Network or conversion failures land here. The throwable's message, which can be null, is
        // shown as it is.
        showErrorDialog(t.getMessage());
    }

    @Override
    public void onResponse(retrofit2.Call call, Response response) {
        // An answer that comes after onDestroy dropped the views is ignored.
        if (inputField == null) {
            return;
        }
        if (response.isSuccessful()) {

            // A successful response whose body is not an AccessCode shows nothing and leaves the
            // loading state as it is.
            if (response.body() instanceof AccessCode) {
                accessCode = (AccessCode) response.body();

                // Overwrites the server's code with the typed text, so the listener gets what the
                // user entered.
                accessCode.code = inputField.getText();

                if (!accessCode.success) {
                    // Only the first validation error is shown, prefixed with the access code
                    // label.
                    String errorMsg = accessCode.validationErrors.errors.get(0);
                    showErrorDialog(getString(R.string.access_code) + ": " + errorMsg);
                } else {
                    // Without a user, a success dialog asks for login and completes on close; with
                    // a user, completion is immediate.
                    if (user == null) {
                        showValidatedDialog(getString(R.string.do_login_to_continue));
                    } else {
                        onValidationSucceeded();
                    }
                }
            }


        } else {
            // A non-2xx error body is parsed as AccessCode JSON to get its first error. Any
            // exception here, such as a null body, unreadable content, missing fields or an empty
            // error list, falls back to the raw body text. The fallback is an empty string if
            // reading the body itself failed.
            String errorBody = "";
            try {
                errorBody = response.errorBody().string();
                Gson gson = new Gson();
                AccessCode errorCode = gson.fromJson(errorBody, AccessCode.class);
                String errorMsg = errorCode.validationErrors.errors.get(0);
                showErrorDialog(getString(R.string.access_code) + ": " + errorMsg);
            } catch (Exception e) {
                e.printStackTrace();
                showErrorDialog(getString(R.string.access_code) + ": " + errorBody);
            }
        }
    }

    public void setListener(AccessCodeListener listener) {
        this.listener = listener;
    }

    /**
     * Must be set before the response arrives, because onResponse reads it to choose between the
     * login prompt and direct completion.
     */
    public void setUser(User user) {
        this.user = user;
    }

    public void setShowCancel(boolean showCancel) {
        this.showCancel = showCancel;
    }

}
