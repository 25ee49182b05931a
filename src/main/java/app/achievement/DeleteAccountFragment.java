/*
 * Shows the account-deletion screen and sends the removal request. For Google or Facebook accounts
 * the screen hides the password field and skips the password check. Otherwise a password of at
 * least six characters is needed before the confirmation dialog appears. After the user confirms,
 * HttpRequester.removeUser is called with this fragment as the Retrofit callback, and a progress
 * overlay stays up until onResponse or onFailure runs. On a successful reply the
 * AccountDeleteListener is notified; otherwise an error dialog is shown. setUser must be called
 * before the view is created, because onCreateView reads the user's account flags.
 */
package app.achievement;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentActivity;

import base.BaseFragment2;

import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvcloudapi.network.responses.DefaultStatusResponse;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.userinterface.widgets.CustomInputField;
import com.telraren.pekplay.R;

import dialogs.DialogHelper;
import utils.ThemeUtils;

public class DeleteAccountFragment extends BaseFragment2 implements retrofit2.Callback
{
    private AccountDeleteListener deleteListener;
    /**
     * Read when the fragment is constructed and may be null, in which case theming is skipped. The
     * dialogs still receive this value.
     */
    private Instance instance = EitvApplication.getInstance().getCurrentInstance();
    private RelativeLayout progressLayout;
    /**
     * Starts true and is cleared in onCreateView for social accounts. Both the password check and
     * the request read it.
     */
    private boolean passwordRequired = true;
    private User user;

    private void deleteAccount(String userId, String password, boolean requirePass)
    {
        // When no password is required, the typed text is replaced by an empty string. The overlay
        // is shown after the request has been queued.
        HttpRequester.removeUser(this, userId, !requirePass ? "" : password, requirePass);
        setProgressVisible(true);
    }

    private void setProgressVisible(boolean visible)
    {
        // progressLayout exists only after onCreateView, so a callback that arrives before the
        // view exists must not touch it.
        if(progressLayout != null)
        {
            progressLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setDeleteListener(AccountDeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_user_delete, container, false);
        final AppCompatTextView labelView =  rootView.findViewById(R.id.delete_account_label);
        final AppCompatTextView messageView = rootView.findViewById(R.id.delete_account_txt);
        final CustomInputField passwordField = rootView.findViewById(R.id.delete_account_pass_field);
        final AppCompatButton btnDelete = rootView.findViewById(R.id.delete_account_btn);
        progressLayout = rootView.findViewById(R.id.delete_progress_layout);
        ProgressBar progressBar = rootView.findViewById(R.id.delete_progress_bar);

        if(instance != null)
        {
            ThemeUtils.styleProgressBar(progressBar, instance);
            ThemeUtils.styleButton(btnDelete, instance);
            ThemeUtils.styleText(passwordField, instance);
            ThemeUtils.styleText(labelView,instance);
            ThemeUtils.styleText(messageView, instance);
        }

        // Needs user set through setUser first; a Google or Facebook account switches the screen
        // to password-free deletion.
        if(user.userInfo.google || user.userInfo.facebook)
        {
            //Hide password field for social accounts
            passwordField.setVisibility(View.GONE);
            passwordRequired = false;
        }

        btnDelete.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                // getActivity is null once the fragment is detached. In that case only the
                // keyboard hide runs and nothing else happens.
                Context context = getActivity();
                // Hide keyboard
                try
                {
                    // Failures are caught and printed, so a missing input service cannot block the
                    // deletion flow.
                    final InputMethodManager inputManager = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                } catch (Exception e) { e.printStackTrace(); }

                if(context != null)
                {
                    final String password = passwordField.getText();
                    boolean isPassValid = true;
                    // Fewer than six characters is invalid. For example "12345" (length 5) fails
                    // and "123456" passes.
                    if(password.isEmpty() || password.length() < 6)
                    {
                        isPassValid = false;
                    }

                        // When passwordRequired is false, validity is ignored and the confirmation
                        // dialog opens even if the field is empty.
                        if (passwordRequired && !isPassValid)
                        {
                            DialogHelper.showErrorDialog(context, instance, context.getString(R.string.invalid_password));
                        }
                        else
                        {
                            //Confirm account deletion
                            DialogHelper.showConfirmDialog(context, instance,
                                    context.getString(R.string.delete_my_account), context.getString(R.string.delete_account_confirm),
                                    new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            // Runs only after the user confirms. It uses the
                                            // password captured when the button was tapped.
                                            deleteAccount(user.userInfo.id, password, passwordRequired );
                                        }
                                    }, true);
                        }
                }
            }
        });
        return rootView;
    }

    @Override
    public void onFailure(retrofit2.Call call, Throwable t)
    {
        setProgressVisible(false);
        // The progress overlay is hidden above; the log and the generic error dialog appear only
        // while an activity is attached.
        Context context = getActivity();
        if(context!=null)
        {
            EitvApplication.logMessage(DeleteAccountFragment.this.getClass().getSimpleName(), "User delete failed: Server error");
            DialogHelper.showErrorDialog(context, instance, context.getString(R.string.general_fail_message));
        }
    }

    @Override
    public void onResponse(retrofit2.Call call, retrofit2.Response response)
    {
        // Success needs both response.isSuccessful() true and a DefaultStatusResponse body. Anything else
        // goes to the error path.
        if(response.isSuccessful() && response.body() instanceof DefaultStatusResponse)
        {
            // Logs the user id when userInfo is present, otherwise an empty suffix.
            EitvApplication.logMessage(DeleteAccountFragment.this.getClass().getSimpleName(), "User Deleted"+ (user.userInfo!=null ? user.userInfo.id : ""));
            if(null != deleteListener)
            {
                deleteListener.onAccountDeleted();
                setProgressVisible(false);
            }
        }
        else
        {
            // There was an error
            setProgressVisible(false);
            // The error dialog appears only when the body parses as a status response and the
            // activity is attached. Otherwise the overlay just disappears.
            DefaultStatusResponse defaultError = HttpRequester.parseDefaultError(response);
            FragmentActivity activity = getActivity();
            if(defaultError != null && activity != null)
            {
                EitvApplication.logMessage(DeleteAccountFragment.this.getClass().getSimpleName(), "User delete failed: " + defaultError.message);
                DialogHelper.showErrorDialog(activity, instance, defaultError.message);
            }
        }
    }

    @Override
    public void setUser(User user)
    {
        this.user = user;
    }
}
