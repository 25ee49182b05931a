/*
 * Builds the login screen and runs its sign-in paths, showing each option only when the current
 * InstanceInfo enables it. onCreateView uses the cached instance or requests instance info, then
 * calls configureLoginOptions directly or after a home request to wire the buttons. The fragment
 * is itself the Retrofit callback for the chained instance, home, social verification, account
 * creation and social login requests, and onResponse routes each reply by body type. Social flows
 * first get a provider token from the Facebook SDK, from Google Sign-In plus Firebase, or from the
 * Firebase Apple provider. The token and a provider name go into socialUserId and socialProvider
 * before verifySocialUser is called, while a progress overlay and a window-wide touch block are
 * toggled around requests.
 */
package app.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.Home;
import com.telraren.eitvcloudapi.model.campsoft.Isp;
import com.telraren.eitvcloudapi.model.campsoft.IspList;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.instance.InstanceInfo;
import com.telraren.eitvcloudapi.model.user.SocialNetworkUser;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvcloudapi.network.requests.posts.login.SocialUserData;
import com.telraren.eitvcloudapi.network.responses.DefaultStatusResponse;
import com.telraren.eitvcloudapi.network.responses.FormUserResponse;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.userinterface.widgets.CustomInputField;
import com.telraren.pekplay.R;
import com.facebook.FacebookException;
import com.facebook.CallbackManager;
import com.facebook.login.widget.LoginButton;
import com.facebook.FacebookCallback;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthWebException;
import com.google.firebase.auth.OAuthProvider;

import retrofit2.Callback;
import retrofit2.Response;

import accesscode.AccessCodeFragment;
import accesscode.AccessCodeListener;
import app.webview.CertificateCallback;
import app.webview.WebViewFragment;
import base.BaseFragment;
import dialogs.DialogHelper;
import utils.SecretDecoder;
import utils.ThemeUtils;

import java.util.Arrays;
import java.util.LinkedList;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import com.facebook.login.LoginManager;

public class LoginFragment extends BaseFragment implements Callback, EmailConfirmationListener, CertificateCallback {

 private AccessCodeListener accessCodeListener;

 private LoginButton facebookButton;

 private RelativeLayout googleButton;

 private RelativeLayout appleButton;

 private RelativeLayout ponteIdButton;

 private RelativeLayout gramIdButton;

 private RelativeLayout campsoftButton;

 private AppCompatButton enterButton;

 private AppCompatButton createAccountButton;

 private AppCompatButton forgotPasswordButton;

 private AppCompatButton anonymousButton;

 private AppCompatButton confirmEmailButton;

 private AppCompatButton accessCodeButton;

 private RelativeLayout mainLayout;

 private AppCompatTextView orLabel;

 private CustomInputField emailField;

 private CustomInputField passwordField;

 private com.facebook.CallbackManager callbackManager;

 private RelativeLayout progressLayout;

 private ProgressBar progressBar;

 /**
  * Token from the last social sign-in: a Facebook access token or a Firebase ID token. It is the
  * user identifier sent to verification, social login and account creation, and it is reset to an
  * empty string when a flow fails or another login path starts.
  */
 private String socialUserId;

 /**
  * Provider name paired with socialUserId ("facebook", "google" or "apple"); submitSocialUserData
  * sends social data only when both are non-empty.
  */
 private String socialProvider;

 /**
  * Firebase OAuth provider builder for Apple sign-in; build() is called again on each Apple button
  * click.
  */
 private OAuthProvider.Builder appleProvider;

 /**
  * Receives the outcomes (onLoggedIn, onCreateAccount, onRegister, onWebLogin); each use is
  * null-checked, so without a controller those actions do nothing.
  */
 private SocialLoginListener loginController;

 /**
  * Set at construction from the application's current instance and may be null; onCreateView then
  * requests instance info and onResponse stores the reply here.
  */
 private Instance instance;

 private String logTag = "LoginFragment";

 /**
  * Set just before an email/password request is sent and cleared in each branch of its callback,
  * so a second press while a request is pending sends nothing.
  */
 private boolean loginInProgress;

 private LinearLayout htmlWebviewLayout;

 private WebViewFragment htmlFragment;

 /**
  * Decides whether the anonymous entry button is shown. It comes from available menu items when
  * menu customization is on, and otherwise from whether the home response has any medias.
  */
 private boolean hasMenuItems;

 /**
  * While false and the instance enables login codes, configureLoginOptions opens the access-code
  * dialog without waiting for a click.
  */
 private boolean accessCodeDone;

 /**
  * Set by CampsoftAuthCallback; once present, onCampsoftClick opens the chooser without any
  * network request.
  */
 private IspList ispList;

 private TextView campsoftButtonText;

 /**
  * When non-null the enter button runs doCampsoftLogin instead of doDefaultLogin, and the chooser
  * adds a remove button.
  */
 private Isp selectedIsp;

 /**
  * Receives the page-finished events that the embedded WebViewFragment reports to this fragment.
  */
 private CertificateCallback eventListener;

 private AppCompatButton crashButton;

 private boolean passwordVisible;

 private ImageButton eyeButton;

 private NestedScrollView scrollView;

 /**
  * Both values are resolved when the fragment is constructed, before any view exists, so instance
  * is whatever the application holds at that moment.
  */
 public LoginFragment() {
  this.appleProvider = OAuthProvider.newBuilder("apple.com");
  this.instance = EitvApplication.getInstance().getCurrentInstance();
 }

 private static void dismissDialog(final DialogInterface dialogInterface, final int which) {
  dialogInterface.dismiss();
 }

 /**
  * Clearing the ISP sends the enter button back to the default email/password login and restores
  * the generic label.
  */
 private void removeIsp(final DialogInterface dialogInterface, final int which) {
  this.selectedIsp = null;
  this.updateIspLabel();
 }

 /**
  * Recolours the negative and neutral buttons gray once the dialog is showing; the
  * buttons do not exist before that. The neutral button is only added when an ISP is already
  * selected, hence the null check.
  */
 private static void styleDialogButtons(final AlertDialog alertDialog, final DialogInterface dialogInterface) {
  alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.GRAY);
  final TextView button = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
  if (button != null) {
   button.setTextColor(Color.GRAY);
  }
 }

 /**
  * Clears any stored social token so it is not reused, then hands the instance's web login URL to
  * the controller.
  */
 private void onPonteIdClick(final View view) {
  EitvApplication.logMessage(this.logTag, "Click: PonteID login");
  this.socialProvider = (this.socialUserId = "");
  this.openWebLogin(this.instance.instanceInfo.ponte_id_login_url);
 }

 /**
  * Flips between hidden and shown password; the field and the flag change on every version, but
  * the eye icon only changes on API 23 (M) and above.
  */
 private void togglePasswordVisibility(final View view) {
  if (this.passwordVisible) {
   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    this.eyeButton.setImageResource(R.drawable.eye_shaped);
   }
   this.passwordField.hidePassword();
   this.passwordField.refresh();
   this.passwordVisible = false;
  } else {
   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    this.eyeButton.setImageResource(R.drawable.eye);
   }
   this.passwordField.showPassword();
   this.passwordField.refresh();
   this.passwordVisible = true;
  }
 }

 /**
  * Setting FLAG_NOT_TOUCHABLE blocks touch input on the whole window while a
  * request runs, and clearing it restores input. Without a host activity nothing happens.
  */
 private void setWindowFlag(final boolean blockTouches) {
  final Activity activity = this.getActivity();
  if (activity == null) {
   return;
  }
  if (blockTouches) {
   activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
   return;
  }
  activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
 }

 /**
  * Signs out the shared FirebaseAuth user, which also ends a session created by signInWithGoogle,
  * since that uses the same FirebaseAuth instance.
  */
 private void signOutApple() {
  EitvApplication.logMessage(this.logTag, "logoutApple");
  FirebaseAuth.getInstance().signOut();
 }

 /**
  * Builds a Google Sign-In client, signs it out and revokes the app's access; nothing happens
  * without a host activity.
  */
 private void signOutGoogle() {
  final FragmentActivity activity = this.getActivity();
  if (activity == null) {
   return;
  }
  final com.google.android.gms.auth.api.signin.GoogleSignInClient googleClient = this.buildGoogleClient();
  if (googleClient != null) {
   googleClient.signOut().addOnCompleteListener(activity, new com.google.android.gms.tasks.OnCompleteListener<Void>() {
    @Override
    public void onComplete(final com.google.android.gms.tasks.Task<Void> task) {
    }
   });
   EitvApplication.logMessage(this.logTag, "logoutGoogle");
   googleClient.revokeAccess();
  }
 }

 /**
  * Asks the server to resend the verification e-mail for the address currently in the email field.
  * A cancelled call shows nothing, and another failure shows the exception message.
  */
 private void resendVerificationCode() {
  HttpRequester.resendVerificationCode(new Callback() {
   @Override
   public void onFailure(final retrofit2.Call call, final Throwable t) {
    LoginFragment.this.socialUserId = "";
    LoginFragment.this.socialProvider = "";
    LoginFragment.this.setWindowFlag(false);
    if (call.isCanceled()) {
     return;
    }
    LoginFragment.this.showError(t.getMessage());
   }

   @Override
   public void onResponse(final retrofit2.Call call, final Response response) {
    // Only a successful response shows the confirmation; a non-success response produces no
    // message.
    if (response.isSuccessful()) {
     DialogHelper.showMessage(LoginFragment.this.getContext(), LoginFragment.this.instance, "", LoginFragment.this.getString(R.string.login_resend_verification_ok));
    }
   }
  }, this.emailField.getText());
 }

 /**
  * With no ISP selected the button shows the generic prompt; otherwise it shows the provider
  * label, ": " and the ISP name, e.g. "<label>: Net A".
  */
 private void updateIspLabel() {
  String text;
  if (this.selectedIsp == null) {
   text = this.getString(R.string.campsoft_login_with_isp);
  } else {
   text = this.getString(R.string.campsoft_login_provider) + ": " + this.selectedIsp.name;
  }
  this.campsoftButtonText.setText(text);
 }

 /**
  * Shows AccessCodeFragment as a dialog with cancel allowed, passing the instance and the listener
  * stored by setAccessCodeListener; nothing happens when no fragment manager is attached.
  */
 @SuppressLint("CommitTransaction")
 private void showAccessCodeDialog() {
  if (this.getFragmentManager() != null) {
   final AccessCodeFragment accessCodeFragment = new AccessCodeFragment();
   accessCodeFragment.setInstance(this.instance);
   accessCodeFragment.setShowCancel(true);
   accessCodeFragment.setListener(this.accessCodeListener);
   accessCodeFragment.show(this.getFragmentManager().beginTransaction(), "");
  }
 }

 /**
  * This and the other static helpers below exist so CampsoftAuthCallback, in the same package, can
  * reach private state and UI methods.
  */
 static void setIspList(final LoginFragment fragment, final IspList list) {
  fragment.ispList = list;
 }

 /**
  * Starts account creation through the controller, attaching SocialUserData only when both
  * socialUserId and socialProvider are non-empty. After a social verification that reports custom
  * fields both are set and the data is passed, while a create-account press right after setup
  * passes null because configureLoginOptions cleared both.
  */
 private void submitSocialUserData() {
  if (this.loginController == null) {
   return;
  }
  loginController.onCreateAccount(!(this.socialUserId == null || this.socialUserId.isEmpty()) && this.socialProvider != null && !this.socialProvider.isEmpty() ? new SocialUserData(this.socialUserId, this.socialProvider) : null);
 }

 /**
  * Hides the keyboard before showing the themed error dialog.
  */
 private void showError(final String message) {
  this.hideKeyboard();
  DialogHelper.showErrorDialog(this.getContext(), this.instance, message);
 }

 private void showForgotPasswordDialog() {
  final FragmentActivity activity = this.getActivity();
  if (activity == null) {
   return;
  }
  final ForgotPasswordDialog forgotPasswordDialog = new ForgotPasswordDialog(activity, this.instance);
  forgotPasswordDialog.applyInstance(this.instance);
  forgotPasswordDialog.show();
 }

 /**
  * Web logins are handed entirely to the controller; the fragment keeps no state for them.
  */
 private void openWebLogin(final String url) {
  if (this.loginController != null) {
   this.loginController.onWebLogin(url);
  }
 }

 static void showIspChooser(final LoginFragment fragment) {
  fragment.showIspDialog();
 }

 static void setWindowFlag(final LoginFragment fragment, final boolean blockTouches) {
  fragment.setWindowFlag(blockTouches);
 }

 static void setProgressVisible(final LoginFragment fragment, final boolean visible) {
  fragment.setProgressVisible(visible);
 }

 static void displayError(final LoginFragment fragment, final String message) {
  fragment.showError(message);
 }

 private void setCrashButton(final AppCompatButton crashButton, final ViewGroup.LayoutParams layoutParams) {
  this.crashButton = crashButton;
 }

 /**
  * Returns true only when Play services report SUCCESS. On any other status the Google button is
  * hidden. A long toast is shown only when the error is not user-resolvable.
  */
 private boolean checkGoogleAvailable() {
  final FragmentActivity activity = this.getActivity();
  if (activity == null) {
   return false;
  }
  final com.google.android.gms.common.GoogleApiAvailability availability = com.google.android.gms.common.GoogleApiAvailability.getInstance();
  final int status = availability.isGooglePlayServicesAvailable(activity);
  if (status != ConnectionResult.SUCCESS) {
   this.googleButton.setVisibility(View.GONE);
   if (availability.isUserResolvableError(status)) {
    this.googleButton.setVisibility(View.GONE);
    return false;
   }
   Toast.makeText(activity, "Google login is not supported in this device!", Toast.LENGTH_LONG).show();
   return false;
  }
  return true;
 }

 /**
  * Wires the Apple button and first signs out any Firebase session. A click resumes a sign-in
  * result Firebase still holds as pending if there is one, and otherwise starts a new provider
  * sign-in activity. Both paths end by requesting a fresh Firebase ID token, which becomes
  * socialUserId with provider "apple" and is sent to verifySocialUser. Without an activity the
  * button is hidden instead.
  */
 private void setupAppleLogin() {
  final Activity activity = this.getActivity();
  if (activity == null) {
   this.appleButton.setVisibility(View.GONE);
   this.setWindowFlag(false);
   return;
  }
  final FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
  this.signOutApple();
  this.appleButton.setOnClickListener(new View.OnClickListener() {
   @Override
   public void onClick(final View view) {
    EitvApplication.logMessage(LoginFragment.this.logTag, "Click: Apple login");
    LoginFragment.this.socialUserId = "";
    LoginFragment.this.socialProvider = "";
    LoginFragment.this.setProgressVisible(true);
    LoginFragment.this.setWindowFlag(true);
    // Shared by the pending and the new sign-in paths. On success the progress overlay stays up
    // until the verification reply reaches onResponse or onFailure.
    final com.google.android.gms.tasks.OnCompleteListener<com.google.firebase.auth.GetTokenResult> tokenListener = new com.google.android.gms.tasks.OnCompleteListener<com.google.firebase.auth.GetTokenResult>() {
     @Override
     public void onComplete(final com.google.android.gms.tasks.Task<com.google.firebase.auth.GetTokenResult> task) {
      if (task.isSuccessful()) {
       if (task.getResult() != null) {
        LoginFragment.this.socialUserId = task.getResult().getToken();
        LoginFragment.this.socialProvider = "apple";
        HttpRequester.verifySocialUser(LoginFragment.this, LoginFragment.this.socialProvider, LoginFragment.this.socialUserId);
       } else {
        LoginFragment.this.showError("Apple token error!");
        LoginFragment.this.setProgressVisible(false);
       }
      } else {
       EitvApplication.logMessage(LoginFragment.this.logTag, "Apple Login failed");
       final Throwable error = task.getException();
       if (error != null) {
        error.printStackTrace();
        LoginFragment.this.showError(error.getMessage());
        LoginFragment.this.setProgressVisible(false);
        LoginFragment.this.setWindowFlag(false);
       }
      }
     }
    };
    final com.google.android.gms.tasks.Task<com.google.firebase.auth.AuthResult> pendingResult = firebaseAuth.getPendingAuthResult();
    if (pendingResult != null) {
     pendingResult.addOnSuccessListener(new OnSuccessListener<com.google.firebase.auth.AuthResult>() {
      @Override
      public void onSuccess(final com.google.firebase.auth.AuthResult authResult) {
       Log.d(LoginFragment.this.logTag, "checkPending: onSuccess:" + authResult);
       final com.google.firebase.auth.FirebaseUser user = authResult.getUser();
       if (user != null) {
        Log.d(LoginFragment.this.logTag, "Apple Login: onSuccess:" + authResult.getUser());
        // Passing true forces a fresh token instead of a cached one.
        user.getIdToken(true).addOnCompleteListener(tokenListener);
       }
      }
     }).addOnFailureListener(new OnFailureListener() {
      @Override
      public void onFailure(final Exception ex) {
       Log.w(LoginFragment.this.logTag, "checkPending:onFailure", ex);
       ex.printStackTrace();
       LoginFragment.this.setProgressVisible(false);
       LoginFragment.this.showError(ex.getMessage());
       LoginFragment.this.setWindowFlag(false);
      }
     });
     // Returning here keeps a second sign-in activity from starting while the pending result
     // completes.
     return;
    }
    firebaseAuth.startActivityForSignInWithProvider(activity, LoginFragment.this.appleProvider.build()).addOnSuccessListener(new OnSuccessListener<com.google.firebase.auth.AuthResult>() {
     @Override
     public void onSuccess(final com.google.firebase.auth.AuthResult authResult) {
      final com.google.firebase.auth.FirebaseUser user = authResult.getUser();
      if (user != null) {
       Log.d(LoginFragment.this.logTag, "Apple Login: onSuccess:" + authResult.getUser());
       user.getIdToken(true).addOnCompleteListener(tokenListener);
      }
     }
    }).addOnFailureListener(new OnFailureListener() {
     @Override
     public void onFailure(final Exception ex) {
      Log.w(LoginFragment.this.logTag, "Apple Login: onFailure", ex);
      // A FirebaseAuthWebException is only logged, with no error dialog; the overlay and touch
      // block are restored in every case.
      if (!(ex instanceof FirebaseAuthWebException)) {
       ex.printStackTrace();
       LoginFragment.this.showError(ex.getMessage());
      }
      LoginFragment.this.setProgressVisible(false);
      LoginFragment.this.setWindowFlag(false);
     }
    });
   }
  });
 }

 private void setupCampsoftLogin() {
  this.campsoftButton.setOnClickListener(view -> this.onCampsoftClick(view));
 }

 /**
  * Logs out any earlier Facebook session and creates the CallbackManager that onActivityResult
  * forwards results to. It then registers the result callback on the SDK LoginButton, which runs
  * the login with public_profile and email read permissions. On success the access token becomes
  * socialUserId with provider "facebook" and is passed to verifySocialUser.
  */
 private void setupFacebookLogin() {
  LoginManager.getInstance().logOut();
  this.callbackManager = CallbackManager.Factory.create();
  this.facebookButton.setOnClickListener(new View.OnClickListener() {
   @Override
   public void onClick(final View view) {
    EitvApplication.logMessage(LoginFragment.this.logTag, "Click: Facebook login");
    if (LoginFragment.this.socialUserId != null) {
     LoginFragment.this.setWindowFlag(false);
     return;
    }
    LoginFragment.this.setWindowFlag(true);
   }
  });
  this.facebookButton.registerCallback(this.callbackManager, new FacebookCallback<com.facebook.login.LoginResult>() {
   @Override
   public void onCancel() {
    EitvApplication.logMessage(LoginFragment.this.logTag, "configureFacebookLogin: OnCancel");
    // Cancelling clears any token so a later create-account press does not attach stale social
    // data.
    LoginFragment.this.socialUserId = "";
    LoginFragment.this.socialProvider = "";
    LoginFragment.this.setProgressVisible(false);
    LoginFragment.this.setWindowFlag(false);
   }

   @Override
   public void onError(final FacebookException ex) {
    EitvApplication.logMessage(LoginFragment.this.logTag, "configureFacebookLogin: OnError");
    LoginFragment.this.showError(ex.getMessage());
    LoginFragment.this.socialUserId = "";
    LoginFragment.this.socialProvider = "";
    LoginFragment.this.setProgressVisible(false);
    LoginFragment.this.setWindowFlag(false);
   }

   @Override
   public void onSuccess(final com.facebook.login.LoginResult loginResult) {
    EitvApplication.logMessage(LoginFragment.this.logTag, "configureFacebookLogin: OnSuccess");
    LoginFragment.this.socialUserId = loginResult.getAccessToken().getToken();
    LoginFragment.this.socialProvider = "facebook";
    HttpRequester.verifySocialUser(LoginFragment.this, LoginFragment.this.socialProvider, LoginFragment.this.socialUserId);
    LoginFragment.this.setProgressVisible(true);
   }
  });
  this.facebookButton.setReadPermissions(Arrays.asList("public_profile", "email"));
  this.facebookButton.requestFocus();
 }

 /**
  * Shows the Google button only when an activity is attached and Play services report success. A
  * click clears stored tokens and starts the Google Sign-In intent with request code 2, and
  * onActivityResult checks that same code.
  */
 private void setupGoogleLogin() {
  if (this.getActivity() == null) {
   this.googleButton.setVisibility(View.GONE);
   this.setWindowFlag(false);
   return;
  }
  if (this.checkGoogleAvailable()) {
   this.googleButton.setVisibility(View.VISIBLE);
   this.orLabel.setVisibility(View.VISIBLE);
   this.signOutGoogle();
   this.googleButton.setOnClickListener(new View.OnClickListener() {
    @Override
    public void onClick(final View view) {
     EitvApplication.logMessage(LoginFragment.this.logTag, "Click: Google login");
     LoginFragment.this.setWindowFlag(true);
     LoginFragment.this.socialUserId = "";
     LoginFragment.this.socialProvider = "";
     final com.google.android.gms.auth.api.signin.GoogleSignInClient googleClient = LoginFragment.this.buildGoogleClient();
     if (googleClient != null) {
      final Intent signInIntent = googleClient.getSignInIntent();
      final Activity activity = LoginFragment.this.getActivity();
      if (activity != null) {
       activity.startActivityForResult(signInIntent, 2);
       LoginFragment.this.setProgressVisible(true);
      }
      return;
     }
     // A click with no client, because no activity was attached, hides the button.
     LoginFragment.this.googleButton.setVisibility(View.GONE);
     LoginFragment.this.setWindowFlag(false);
    }
   });
   return;
  }
  this.googleButton.setVisibility(View.GONE);
  this.setWindowFlag(false);
 }

 /**
  * Does nothing before the view is inflated. Besides showing or hiding the overlay, it clears the
  * window's touch block in both cases.
  */
 private void setProgressVisible(final boolean visible) {
  if (this.progressLayout != null) {
   int visibility;
   if (visible) {
    visibility = View.VISIBLE;
   } else {
    visibility = View.GONE;
   }
   this.progressLayout.setVisibility(visibility);
   this.setWindowFlag(false);
  }
 }

 private void setupGramIdLogin() {
  this.gramIdButton.setOnClickListener(view -> this.onGramIdClick(view));
 }

 /**
  * Lists the ispList names in list order, so the index passed to onIspSelected maps straight back
  * to ispList.list; -1 leaves no item checked. ispList must be non-null: onCampsoftClick checks
  * it, and CampsoftAuthCallback sets it just before calling this.
  */
 private void showIspDialog() {
  this.setProgressVisible(false);
  this.setWindowFlag(false);
  final AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
  builder.setTitle(R.string.campsoft_login_with_isp);
  final String[] ispNames = new String[this.ispList.list.size()];
  for (int i = 0; i < this.ispList.list.size(); ++i) {
   ispNames[i] = this.ispList.list.get(i).name;
  }
  builder.setSingleChoiceItems(ispNames, -1, (dialog, which) -> this.onIspSelected(dialog, which));
  builder.setNegativeButton(R.string.ssl_cancel, (dialog, which) -> dismissDialog(dialog, which));
  if (this.selectedIsp != null) {
   builder.setNeutralButton(R.string.campsoft_login_remove, (dialog, which) -> this.removeIsp(dialog, which));
  }
  final AlertDialog ispDialog = builder.create();
  ispDialog.setOnShowListener(dialog -> styleDialogButtons(ispDialog, dialog));
  ispDialog.show();
 }

 private void setupPonteIdLogin() {
  this.ponteIdButton.setOnClickListener(view -> this.onPonteIdClick(view));
 }

 /**
  * Reads InstanceInfo from the application, applies theme styles and shows or hides each login
  * option by its flag. orLabel starts hidden and is shown by each enabled option. It then wires
  * the fixed buttons, ends any social sessions, optionally embeds sign-in HTML, and finally
  * reveals the scroll view that onCreateView hid.
  */
 private void configureLoginOptions() {
  final InstanceInfo instanceInfo = EitvApplication.getInstance().getCurrentInstance().instanceInfo;
  this.applyInstanceStyles(this.instance);
  this.orLabel.setVisibility(View.GONE);
  // Facebook login also stays hidden for one particular instance domain, even when its flag is on.
  if (instanceInfo.facebook_login && !instanceInfo.domain.equals("social-instance.example")) {
   this.setupFacebookLogin();
   this.facebookButton.setVisibility(View.VISIBLE);
   this.orLabel.setVisibility(View.VISIBLE);
  } else {
   this.facebookButton.setVisibility(View.GONE);
  }
  if (instanceInfo.google_login) {
   this.setupGoogleLogin();
   this.orLabel.setVisibility(View.VISIBLE);
  } else {
   this.googleButton.setVisibility(View.GONE);
  }
  if (instanceInfo.apple_login) {
   this.setupAppleLogin();
   this.orLabel.setVisibility(View.VISIBLE);
  } else {
   this.appleButton.setVisibility(View.GONE);
  }
  if (instanceInfo.ponte_id_login) {
   this.setupPonteIdLogin();
   this.orLabel.setVisibility(View.VISIBLE);
  } else {
   this.ponteIdButton.setVisibility(View.GONE);
  }
  if (instanceInfo.gram_id_login) {
   this.setupGramIdLogin();
   this.orLabel.setVisibility(View.VISIBLE);
  } else {
   this.gramIdButton.setVisibility(View.GONE);
  }
  if (instanceInfo.campsoft != null && instanceInfo.campsoft.campsoft_login) {
   this.setupCampsoftLogin();
   this.orLabel.setVisibility(View.VISIBLE);
  } else {
   this.campsoftButton.setVisibility(View.GONE);
  }
  this.eyeButton.setOnClickListener(view -> this.togglePasswordVisibility(view));
  this.enterButton.setOnClickListener(new View.OnClickListener() {
   @Override
   public void onClick(final View view) {
    EitvApplication.logMessage(LoginFragment.this.logTag, "Click: Default Login");
    // A chosen ISP switches the enter button to the ISP login, which uses the same email and
    // password fields.
    if (LoginFragment.this.selectedIsp != null) {
     LoginFragment.this.doCampsoftLogin();
     return;
    }
    LoginFragment.this.doDefaultLogin();
   }
  });
  if (this.hasMenuItems) {
   this.anonymousButton.setVisibility(View.VISIBLE);
   this.anonymousButton.setOnClickListener(new View.OnClickListener() {
    @Override
    public void onClick(final View view) {
     EitvApplication.logMessage(LoginFragment.this.logTag, "Click: Anonymous Login");
     // The overlay is shown even without a controller, but only with one is input blocked and
     // registration started.
     LoginFragment.this.setProgressVisible(true);
     if (LoginFragment.this.loginController != null) {
      LoginFragment.this.setWindowFlag(true);
      LoginFragment.this.loginController.onRegister();
     }
    }
   });
  } else {
   this.anonymousButton.setVisibility(View.GONE);
  }
  // The same user_create_public flag also decides below whether the confirm-email button is wired
  // or hidden.
  if (instanceInfo.user_create_public) {
   this.createAccountButton.setOnClickListener(new View.OnClickListener() {
    @Override
    public void onClick(final View view) {
     EitvApplication.logMessage(LoginFragment.this.logTag, "Click: Create account");
     LoginFragment.this.submitSocialUserData();
    }
   });
   this.createAccountButton.setVisibility(View.VISIBLE);
  } else {
   this.createAccountButton.setVisibility(View.GONE);
  }
  this.forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
   @Override
   public void onClick(final View view) {
    EitvApplication.logMessage(LoginFragment.this.logTag, "Click: Forgot password");
    LoginFragment.this.showForgotPasswordDialog();
   }
  });
  if (instanceInfo.user_create_public) {
   this.confirmEmailButton.setOnClickListener(new View.OnClickListener() {
    @Override
    public void onClick(final View view) {
     EitvApplication.logMessage(LoginFragment.this.logTag, "Click: Confirm e-mail");
     LoginFragment.this.showConfirmEmailDialog();
    }
   });
  } else {
   this.confirmEmailButton.setVisibility(View.GONE);
  }
  this.setCrashButton(this.crashButton, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
  if (instanceInfo.app_login_code) {
   this.accessCodeButton.setVisibility(View.VISIBLE);
   this.accessCodeButton.setOnClickListener(new View.OnClickListener() {
    @Override
    public void onClick(final View view) {
     EitvApplication.logMessage(LoginFragment.this.logTag, "Click: Access Code");
     LoginFragment.this.showAccessCodeDialog();
    }
   });
   // Opens the access-code dialog on setup unless setAccessCodeDone(true) was called first.
   if (!this.accessCodeDone) {
    this.showAccessCodeDialog();
   }
  } else {
   this.accessCodeButton.setVisibility(View.GONE);
  }
  // Ends any Facebook, Google and Firebase session and clears the stored token and provider, so
  // each social login starts signed out.
  if (instanceInfo.facebook_login) {
   LoginManager.getInstance().logOut();
  }
  this.signOutGoogle();
  this.socialProvider = (this.socialUserId = "");
  this.signOutApple();
  final String signin_html_field = this.instance.instanceInfo.signin_html_field;
  if (signin_html_field != null && !signin_html_field.isEmpty()) {
   this.showHtmlSignin(this.instance.instanceInfo.signin_html_field);
  }
  this.scrollView.setVisibility(View.VISIBLE);
  this.setProgressVisible(false);
  this.mainLayout.clearFocus();
 }

 /**
  * The first call adds a WebViewFragment to htmlWebviewLayout as a child fragment, with this
  * fragment receiving its page events. Later calls only replace the fallback HTML and reload the
  * existing one.
  */
 private void showHtmlSignin(final String fallbackHtml) {
  if (this.htmlFragment == null) {
   (this.htmlFragment = new WebViewFragment()).applyInstance(this.instance);
   this.htmlFragment.setFallbackHtml(fallbackHtml);
   this.htmlFragment.setProgressListener(this);
   this.htmlFragment.setFullWidth(true);
   final FragmentTransaction transaction = this.getChildFragmentManager().beginTransaction();
   transaction.replace(this.htmlWebviewLayout.getId(), this.htmlFragment);
   transaction.addToBackStack(null);
   transaction.commit();
   return;
  }
  this.htmlFragment.setFallbackHtml(fallbackHtml);
  this.htmlFragment.reload();
 }

 /**
  * Works like doDefaultLogin but only requires a non-empty password and also sends selectedIsp's
  * identifier. selectedIsp is non-null here because the enter button only calls this after that
  * check. onLoggedIn needs both a successful status body and stored cookies.
  */
 private void doCampsoftLogin() {
  this.hideKeyboard();
  this.setWindowFlag(true);
  final String email = this.emailField.getText();
  final String password = this.passwordField.getText();
  if (password.isEmpty()) {
   EitvApplication.logMessage(this.logTag, "doCampsoftLogin: Invalid password");
   this.passwordField.setError(this.getResources().getString(R.string.invalid_password));
  } else if (!this.loginInProgress) {
   final Callback apiCallback = new Callback() {
    @Override
    public void onFailure(final retrofit2.Call call, final Throwable t) {
     LoginFragment.this.loginInProgress = false;
     LoginFragment.this.socialUserId = "";
     LoginFragment.this.socialProvider = "";
     LoginFragment.this.setProgressVisible(false);
     LoginFragment.this.setWindowFlag(false);
     if (call.isCanceled()) {
      return;
     }
     LoginFragment.this.showError(t.getMessage());
    }

    @Override
    public void onResponse(final retrofit2.Call call, final Response response) {
     if (response.isSuccessful()) {
      LoginFragment.this.loginInProgress = false;
      if (response.body() instanceof DefaultStatusResponse) {
       final DefaultStatusResponse defaultStatusResponse = (DefaultStatusResponse)response.body();
       if (defaultStatusResponse.isSuccessful() && HttpRequester.haveCookies()) {
        if (LoginFragment.this.loginController != null) {
         EitvApplication.logMessage(LoginFragment.this.logTag, "doCampsoftLogin: LoginSucceed");
         LoginFragment.this.loginController.onLoggedIn();
        }
        LoginFragment.this.setWindowFlag(false);
        LoginFragment.this.hideKeyboard();
       }
      }
     } else {
      LoginFragment.this.loginInProgress = false;
      final DefaultStatusResponse defaultError = HttpRequester.parseDefaultError(response);
      if (defaultError != null) {
       EitvApplication.logMessage(LoginFragment.this.logTag, "doCampsoftLogin: Error - " + defaultError.message);
       LoginFragment.this.showError(defaultError.message);
      }
      LoginFragment.this.socialUserId = "";
      LoginFragment.this.socialProvider = "";
      LoginFragment.this.setProgressVisible(false);
      LoginFragment.this.setWindowFlag(false);
     }
    }
   };
   this.loginInProgress = true;
   HttpRequester.loginCampsoft(apiCallback, email, password, this.selectedIsp.isp_identifier);
   this.setProgressVisible(true);
  }
  this.setWindowFlag(false);
 }

 /**
  * Checks the password, then, unless a login is pending, sends email and password with an inline
  * callback. Success needs a successful DefaultStatusResponse and cookies held by HttpRequester.
  */
 private void doDefaultLogin() {
  this.hideKeyboard();
  this.setWindowFlag(true);
  final String email = this.emailField.getText();
  final String password = this.passwordField.getText();
  // At least 6 characters: "abc12" (5) sets the field error and sends nothing, while "abc123"
  // proceeds.
  if (!password.isEmpty() && password.length() >= 6) {
   if (!this.loginInProgress) {
    final Callback apiCallback = new Callback() {
     @Override
     public void onFailure(final retrofit2.Call call, final Throwable t) {
      LoginFragment.this.loginInProgress = false;
      LoginFragment.this.socialUserId = "";
      LoginFragment.this.socialProvider = "";
      LoginFragment.this.setProgressVisible(false);
      LoginFragment.this.setWindowFlag(false);
      if (call.isCanceled()) {
       return;
      }
      LoginFragment.this.showError(t.getMessage());
     }

     @Override
     public void onResponse(final retrofit2.Call call, final Response response) {
      if (response.isSuccessful()) {
       LoginFragment.this.loginInProgress = false;
       if (response.body() instanceof DefaultStatusResponse) {
        final DefaultStatusResponse defaultStatusResponse = (DefaultStatusResponse)response.body();
        // A successful status alone is not enough; HttpRequester must also hold session cookies
        // before the controller is told of the login.
        if (defaultStatusResponse.isSuccessful() && HttpRequester.haveCookies()) {
         if (LoginFragment.this.loginController != null) {
          EitvApplication.logMessage(LoginFragment.this.logTag, "doDefaultLogin: LoginSucceed");
          LoginFragment.this.loginController.onLoggedIn();
         }
         LoginFragment.this.setWindowFlag(false);
         LoginFragment.this.hideKeyboard();
        }
       }
      } else {
       LoginFragment.this.loginInProgress = false;
       final DefaultStatusResponse defaultError = HttpRequester.parseDefaultError(response);
       if (defaultError != null) {
        // An unverified account gets a confirm dialog whose action resends the verification
        // e-mail, instead of a plain error.
        if (defaultError.verified) {
         EitvApplication.logMessage(LoginFragment.this.logTag, "doDefaultLogin: Error - " + defaultError.message);
         LoginFragment.this.showError(defaultError.message);
        } else {
         EitvApplication.logMessage(LoginFragment.this.logTag, "doDefaultLogin: Error - E-mail not verified");
         final Runnable runnable = new Runnable() {
          @Override
          public void run() {
           LoginFragment.this.resendVerificationCode();
          }
         };
         DialogHelper.showConfirmDialog(LoginFragment.this.getContext(), LoginFragment.this.instance, defaultError.message, LoginFragment.this.getString(R.string.login_resend_verification), runnable, null, true, true);
        }
       }
       LoginFragment.this.socialUserId = "";
       LoginFragment.this.socialProvider = "";
       LoginFragment.this.setProgressVisible(false);
       LoginFragment.this.setWindowFlag(false);
      }
     }
    };
    this.loginInProgress = true;
    HttpRequester.login(apiCallback, email, password);
    this.setProgressVisible(true);
   }
  } else {
   EitvApplication.logMessage(this.logTag, "doDefaultLogin: Invalid password");
   this.passwordField.setError(this.getResources().getString(R.string.invalid_password));
  }
  this.setWindowFlag(false);
 }

 /**
  * Turns the Google account's ID token into a Firebase credential, signs in to FirebaseAuth, then
  * requests a fresh Firebase ID token. That Firebase token, not the Google one, is stored as
  * socialUserId with provider "google" and sent to verifySocialUser.
  */
 private void signInWithGoogle(final GoogleSignInAccount googleSignInAccount) {
  final FragmentActivity activity = this.getActivity();
  if (activity == null) {
   return;
  }
  final com.google.android.gms.tasks.OnCompleteListener<com.google.firebase.auth.GetTokenResult> tokenListener = new com.google.android.gms.tasks.OnCompleteListener<com.google.firebase.auth.GetTokenResult>() {
   @Override
   public void onComplete(final com.google.android.gms.tasks.Task<com.google.firebase.auth.GetTokenResult> task) {
    if (task.isSuccessful()) {
     if (task.getResult() != null) {
      LoginFragment.this.socialUserId = task.getResult().getToken();
      LoginFragment.this.socialProvider = "google";
      HttpRequester.verifySocialUser(LoginFragment.this, LoginFragment.this.socialProvider, LoginFragment.this.socialUserId);
     } else {
      LoginFragment.this.showError("Google token error!");
      LoginFragment.this.setProgressVisible(false);
     }
    } else {
     final Throwable error = task.getException();
     if (error != null) {
      error.printStackTrace();
      LoginFragment.this.showError(error.getMessage());
     }
     LoginFragment.this.setProgressVisible(false);
    }
   }
  };
  final com.google.firebase.auth.AuthCredential credential = com.google.firebase.auth.GoogleAuthProvider.getCredential(googleSignInAccount.getIdToken(), null);
  final FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
  firebaseAuth.signInWithCredential(credential).addOnCompleteListener(activity, new com.google.android.gms.tasks.OnCompleteListener<com.google.firebase.auth.AuthResult>() {
   @Override
   public void onComplete(final com.google.android.gms.tasks.Task<com.google.firebase.auth.AuthResult> task) {
    if (task.isSuccessful()) {
     final com.google.firebase.auth.FirebaseUser user = firebaseAuth.getCurrentUser();
     if (user != null) {
      EitvApplication.logMessage(LoginFragment.this.logTag, "Google Login succeed");
      user.getIdToken(true).addOnCompleteListener(tokenListener);
     }
    } else {
     EitvApplication.logMessage(LoginFragment.this.logTag, "Google Login failed");
     final Throwable error = task.getException();
     if (error != null) {
      error.printStackTrace();
      LoginFragment.this.showError(error.getMessage());
     }
     LoginFragment.this.socialProvider = "";
     LoginFragment.this.setProgressVisible(false);
    }
   }
  });
 }

 /**
  * Returns null without an activity. Requests e-mail, profile and an ID token for the web client
  * id string resource; signInWithGoogle converts that ID token into a Firebase credential.
  */
 private com.google.android.gms.auth.api.signin.GoogleSignInClient buildGoogleClient() {
  final FragmentActivity activity = this.getActivity();
  if (activity == null) {
   return null;
  }
  return com.google.android.gms.auth.api.signin.GoogleSignIn.getClient(activity, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().requestProfile().requestIdToken(this.getString(R.string.google_web_clientId)).build());
 }

 private void hideKeyboard() {
  final Activity activity = this.getActivity();
  if (activity == null) {
   return;
  }
  final InputMethodManager inputMethodManager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
  final View view = this.getView();
  if (inputMethodManager != null && view != null) {
   inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
  }
 }

 /**
  * Reuses the cached ISP list when present. Otherwise it decodes the instance's stored API key and
  * secret and starts authentication; CampsoftAuthCallback then fetches the list and opens the
  * chooser. A decode failure shows a retry-later error and sends no request.
  */
 private void onCampsoftClick(final View view) {
  EitvApplication.logMessage(this.logTag, "Click: Campsoft login");
  this.socialProvider = (this.socialUserId = "");
  if (this.ispList != null) {
   this.showIspDialog();
   return;
  }
  this.setProgressVisible(true);
  this.setWindowFlag(true);
  final String apiKey;
  final String apiSecret;
  try {
   apiKey = SecretDecoder.decode(this.instance.instanceInfo.campsoft.campsoft_api_key);
   apiSecret = SecretDecoder.decode(this.instance.instanceInfo.campsoft.campsoft_api_secret);
  } catch (Exception ex) {
   ex.printStackTrace();
   this.showError(this.getString(R.string.error_try_again_later));
   return;
  }
  HttpRequester.authenticateCampsoft(new CampsoftAuthCallback(this), apiKey, apiSecret);
 }

 private void onGramIdClick(final View view) {
  EitvApplication.logMessage(this.logTag, "Click: GramID login");
  this.socialProvider = (this.socialUserId = "");
  this.openWebLogin(this.instance.instanceInfo.gram_id_login_url);
 }

 /**
  * which indexes ispList.list directly because showIspDialog built the names in the same order.
  */
 private void onIspSelected(final DialogInterface dialogInterface, final int which) {
  this.selectedIsp = this.ispList.list.get(which);
  this.updateIspLabel();
  dialogInterface.dismiss();
 }

 @Override
 public void onEmailConfirmed() {
  DialogHelper.showMessage(this.getContext(), this.instance, this.getString(R.string.email_confirmation_success), this.getString(R.string.login_error));
 }

 @Override
 public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
  // 2 is the request code the Google button uses to launch the sign-in intent.
  if (requestCode == 2) {
   if (resultCode == Activity.RESULT_OK) {
    try {
     final GoogleSignInAccount googleSignInAccount = com.google.android.gms.auth.api.signin.GoogleSignIn.getSignedInAccountFromIntent(intent).getResult(ApiException.class);
     this.socialProvider = "google";
     this.signInWithGoogle(googleSignInAccount);
     return;
    } catch (ApiException ex) {
     ex.printStackTrace();
     this.showError(ex.getMessage());
     this.signOutGoogle();
     this.setProgressVisible(false);
     this.setWindowFlag(false);
     return;
    }
   }
   // A cancelled or failed sign-in activity only restores the overlay and touch block, with no
   // error shown.
   this.setProgressVisible(false);
   this.setWindowFlag(false);
   return;
  }
  // Any other result is forwarded to the Facebook callback manager under its login request code
  this.callbackManager.onActivityResult(64206, resultCode, intent);
 }

 public void setAccessCodeListener(final AccessCodeListener accessCodeListener) {
  this.accessCodeListener = accessCodeListener;
 }

 public void setEventListener(final CertificateCallback eventListener) {
  this.eventListener = eventListener;
 }

 public void setLoginController(final SocialLoginListener loginController) {
  this.loginController = loginController;
 }

 public void setAccessCodeDone(final boolean accessCodeDone) {
  this.accessCodeDone = accessCodeDone;
 }

 /**
  * Passes this fragment as the EmailConfirmationListener, so a confirmed address comes back
  * through onEmailConfirmed.
  */
 public void showConfirmEmailDialog() {
  final FragmentActivity activity = this.getActivity();
  if (activity == null) {
   return;
  }
  final EmailVerificationDialog emailVerificationDialog = new EmailVerificationDialog(activity, this.instance, this);
  emailVerificationDialog.applyInstance(this.instance);
  emailVerificationDialog.show();
 }

 /**
  * Binds the views and hides the form behind the progress bar, then settles hasMenuItems. With no
  * instance it requests instance info, handled in onResponse. With menu customization it uses the
  * available menu items and configures at once. Otherwise it requests the home page and configures
  * when the Home body arrives.
  */
 @Override
 public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
  final View root = layoutInflater.inflate(R.layout.login_fragment_layout, viewGroup, false);
  this.eyeButton = root.findViewById(R.id.login_eye_button);
  this.mainLayout = root.findViewById(R.id.login_main_layout);
  this.scrollView = root.findViewById(R.id.login_scrollview);
  this.facebookButton = root.findViewById(R.id.login_facebook_button);
  this.campsoftButton = root.findViewById(R.id.login_campsoft_button);
  this.campsoftButtonText = root.findViewById(R.id.login_campsoft_button_text);
  this.googleButton = root.findViewById(R.id.login_google_button);
  this.appleButton = root.findViewById(R.id.login_apple_button);
  this.ponteIdButton = root.findViewById(R.id.login_ponteid_button);
  this.gramIdButton = root.findViewById(R.id.login_gramid_button);
  this.orLabel = root.findViewById(R.id.login_or_label);
  this.emailField = root.findViewById(R.id.login_email_field);
  this.passwordField = root.findViewById(R.id.login_pass_field);
  this.enterButton = root.findViewById(R.id.login_enter_button);
  this.accessCodeButton = root.findViewById(R.id.login_access_code_btn);
  this.createAccountButton = root.findViewById(R.id.login_create_account_btn);
  this.forgotPasswordButton = root.findViewById(R.id.login_forgot_password_btn);
  this.anonymousButton = root.findViewById(R.id.login_enter_nologin_btn);
  this.confirmEmailButton = root.findViewById(R.id.login_confirm_email_btn);
  this.progressLayout = root.findViewById(R.id.login_progres_layout);
  this.progressBar = root.findViewById(R.id.login_progres_bar);
  this.crashButton = root.findViewById(R.id.crashButton);
  this.htmlWebviewLayout = root.findViewById(R.id.login_html_webview_layout);
  this.scrollView.setVisibility(View.GONE);
  this.progressBar.setVisibility(View.VISIBLE);
  if (this.instance != null) {
   this.emailField.setHint(this.instance.instanceInfo.login_username_title);
   this.passwordField.setHint(this.instance.instanceInfo.login_password_title);
  }
  if (this.instance == null) {
   HttpRequester.requestInstanceInfo(this);
  } else {
   // Uses the application-wide static InstanceInfo, not this.instance.instanceInfo.
   final InstanceInfo currentInstanceInfo = EitvApplication.currentInstanceInfo;
   if (currentInstanceInfo.menu_customization) {
    this.hasMenuItems = currentInstanceInfo.haveAvailableMenuItems();
    this.configureLoginOptions();
   } else {
    this.applyInstanceStyles(this.instance);
    HttpRequester.requestHome(this, 1);
   }
  }
  return root;
 }

 @Override
 public void onPageStarted(final String url) {
 }

 @Override
 public void onResume() {
  super.onResume();
  this.mainLayout.clearFocus();
 }

 @Override
 public void onPageFinished(final String url) {
  if (this.eventListener != null) {
   this.eventListener.onPageFinished(url);
  }
 }

 /**
  * Clears both fields after the system restores view state, so restored credentials are not shown.
  */
 @Override
 public void onViewStateRestored(final Bundle bundle) {
  super.onViewStateRestored(bundle);
  this.emailField.setText("");
  this.passwordField.setText("");
 }

 public void applyInstanceStyles(final Instance instance) {
  ThemeUtils.styleBackground(this.mainLayout, instance);
  ThemeUtils.styleText(this.orLabel, instance);
  ThemeUtils.styleText(this.emailField, instance);
  ThemeUtils.styleText(this.passwordField, instance);
  ThemeUtils.styleButton(this.enterButton, instance);
  ThemeUtils.applyLinkStyle(this.accessCodeButton, instance);
  ThemeUtils.applyLinkStyle(this.createAccountButton, instance);
  ThemeUtils.applyLinkStyle(this.forgotPasswordButton, instance);
  ThemeUtils.applyLinkStyle(this.anonymousButton, instance);
  ThemeUtils.applyLinkStyle(this.confirmEmailButton, instance);
  ThemeUtils.styleProgressBar(this.progressBar, instance);
  ThemeUtils.applyIconColor(this.eyeButton, instance);
 }

 /**
  * Failure handler for every request that uses this fragment as its callback: it clears the social
  * token and provider and restores the UI, and shows an error only when the call was not
  * cancelled.
  */
 @Override
 public void onFailure(final retrofit2.Call call, final Throwable t) {
  this.socialProvider = (this.socialUserId = "");
  this.setProgressVisible(false);
  this.setWindowFlag(false);
  if (call.isCanceled()) {
   return;
  }
  this.showError(t.getMessage());
 }

 /**
  * Routes by body type, so one callback serves the whole chain. Instance and Home replies finish
  * setup. SocialNetworkUser, the reply to verifySocialUser, leads to social login, the
  * controller's create-account form or direct account creation. FormUserResponse follows creation,
  * and a DefaultStatusResponse with cookies completes the login.
  */
 @Override
 public void onResponse(final retrofit2.Call call, final Response response) {
  if (response.isSuccessful()) {
   if (response.body() instanceof Instance) {
    this.instance = (Instance)response.body();
    EitvApplication.getInstance().setCurrentInstance(this.instance);
    final InstanceInfo currentInstanceInfo = EitvApplication.currentInstanceInfo;
    if (currentInstanceInfo.menu_customization) {
     this.hasMenuItems = currentInstanceInfo.haveAvailableMenuItems();
     this.configureLoginOptions();
    } else {
     HttpRequester.requestHome(this, 1);
    }
   }
   // Anonymous entry is offered only when the home page has at least one media item; a null or
   // empty list hides it.
   if (response.body() instanceof Home) {
    final LinkedList<GeneralMediaInfo> medias = ((Home)response.body()).medias;
    this.hasMenuItems = (medias != null && medias.size() > 0);
    this.configureLoginOptions();
   }
   if (response.body() instanceof SocialNetworkUser) {
    final SocialNetworkUser socialNetworkUser = (SocialNetworkUser)response.body();
    // An existing user is logged in right away with the stored token and provider.
    if (socialNetworkUser.is_user) {
     HttpRequester.loginSocialUser(this, this.socialUserId, this.socialProvider);
    } else if (socialNetworkUser.have_custom_fields) {
     this.setProgressVisible(false);
     this.setWindowFlag(false);
     this.submitSocialUserData();
    } else {
     // Otherwise the account is created directly with the instance language, and the
     // FormUserResponse branch then logs it in.
     final SocialUserData socialUserData = new SocialUserData(this.socialUserId, this.socialProvider);
     socialUserData.language = EitvApplication.currentInstanceInfo.language;
     HttpRequester.submitNewSocialUser(this, socialUserData);
    }
   }
   if (response.body() instanceof FormUserResponse) {
    if (((FormUserResponse)response.body()).isSuccessful()) {
     HttpRequester.loginSocialUser(this, this.socialUserId, this.socialProvider);
    } else {
     this.setProgressVisible(false);
     this.setWindowFlag(false);
     this.showError(this.getString(R.string.error_try_again_later));
    }
    return;
   }
   if (response.body() instanceof DefaultStatusResponse) {
    final DefaultStatusResponse defaultStatusResponse = (DefaultStatusResponse)response.body();
    if (defaultStatusResponse.isSuccessful() && HttpRequester.haveCookies()) {
     if (this.loginController != null) {
      this.loginController.onLoggedIn();
     }
     this.setProgressVisible(false);
     this.setWindowFlag(false);
     this.hideKeyboard();
    }
   }
  } else {
   // An error body that parses into DefaultStatusResponse is shown; when none parses, the UI is
   // still reset without a message.
   final DefaultStatusResponse defaultError = HttpRequester.parseDefaultError(response);
   if (defaultError != null) {
    this.showError(defaultError.message);
   }
   this.socialProvider = (this.socialUserId = "");
   this.setProgressVisible(false);
   this.setWindowFlag(false);
  }
 }

 @Override
 public void applyInstance(final Instance instance) {
 }
}
