/*
 * Runs the login screen through sign-in, sign-up, social and web logins, email codes, access codes
 * and profile choice, all against the fixture server. Each test changes the instance info before
 * start() builds the activity, because the screen reads that info when it opens. It then types
 * into fields, clicks, delivers activity results through Robolectric shadows and polls with
 * TestServer.waitFor. Finally it checks the dialogs shown, the activity started next and the
 * server's users. The @After method undoes both the server data and the static sign-in state in
 * the social libraries and HttpRequester, so tests do not leak into each other.
 */
package app.login;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.facebook.AccessToken;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.upload.ActionOpenDocumentActivity;
import com.telraren.eitvplay.userinterface.activities.LoginActivity;
import com.telraren.eitvplay.userinterface.activities.MainActivity;
import com.telraren.eitvplay.userinterface.widgets.CustomInputField;
import com.telraren.pekplay.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;

import accesscode.AccessCodeFragment;
import testutil.SignedIn;
import testutil.TestServer;

/** Signing in, signing up and the account's first steps, from the login screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * These bytes are fed through the document picker and must come back unchanged from the stored
     * photo's address.
     */
    private static final byte[] PHOTO = {1, 2, 3, 4};
    private LoginActivity login;

    /**
     * Access codes and profiles are switched off, so start() reaches the plain sign-in form. The
     * tests that need them switch them back on before calling start().
     */
    @Before
    public void keepData() {
        TestServer.start();
        info().addProperty("app_login_code", false);
        info().addProperty("user_profiles", false);
    }

    @After
    public void restoreData() {
        // The static test account, test user, access token and profile id would otherwise carry
        // over into the next test.
        TestServer.restoreData();
        GoogleSignIn.setTestAccount(null);
        FirebaseAuth.setTestUser(null);
        AccessToken.setCurrentAccessToken(null);
        HttpRequester.setUserProfileId("");
    }

    private JsonObject info() {
        return TestServer.pekplay().getAsJsonObject("instanceInfo");
    }

    /**
     * Every user entry is expected to have userInfo.email. If no user matches, null comes back and
     * the caller's next get throws.
     */
    private JsonObject user(String email) {
        for (JsonElement u : TestServer.pekplay().getAsJsonArray("users")) {
            if (email.equals(u.getAsJsonObject().getAsJsonObject("userInfo").get("email").getAsString())) {
                return u.getAsJsonObject();
            }
        }
        return null;
    }

    private void start() {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The activity is ready for input only once the scroll view exists and is visible.
        TestServer.waitFor(() -> login.findViewById(R.id.login_scrollview) != null
                && login.findViewById(R.id.login_scrollview).getVisibility() == View.VISIBLE);
    }

    private void signIn(String email, String password) {
        type(login, R.id.login_email_field, email);
        type(login, R.id.login_pass_field, password);
        click(R.id.login_enter_button);
    }

    private static CustomInputField type(Object root, int id, String text) {
        // Only an Activity or a Dialog works as root. Any other object fails the cast to Dialog.
        CustomInputField field = root instanceof Activity ? ((Activity) root).findViewById(id) : ((android.app.Dialog) root).findViewById(id);
        field.setText(text);
        return field;
    }

    private void click(int id) {
        login.findViewById(id).performClick();
        TestServer.waitFor(() -> true);
    }

    private static String dialogText() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // No dialog, a hidden one, or one without a message view all give an empty string, so
        // waitForDialog keeps polling instead of failing.
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    private static void waitForDialog(String text) {
        TestServer.waitFor(() -> dialogText().contains(text));
    }

    private String opened() {
        // The peek leaves the intent queued, and the get then takes it off. A later call therefore
        // sees the activity started after this one.
        TestServer.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return shadowOf(login).getNextStartedActivity().getComponent().getClassName();
    }

    private void assertMainOpened() {
        assertEquals(MainActivity.class.getName(), opened());
    }

    @Test
    public void rightCredentialsOpenMainWithTheUserSet() {
        start();
        signIn("ana@example.com", "ana12345");
        assertMainOpened();
        assertEquals("ana@example.com", EitvApplication.getInstance().getCurrentUser().userInfo.email);
    }

    @Test
    public void aShortPasswordAndAWrongOneShowTheirErrors() {
        start();
        // An empty password is rejected on the form itself, with an error on the field.
        signIn("ana@example.com", "");
        assertEquals(login.getString(R.string.invalid_password),
                ((CustomInputField) login.findViewById(R.id.login_pass_field)).getError().toString());
        signIn("ana@example.com", "wrong-pass");
        // A wrong password reaches the server, and the sign-in must leave HttpRequester without
        // cookies.
        waitForDialog("Invalid e-mail or password.");
        assertFalse(HttpRequester.haveCookies());
    }

    @Test
    public void anUnverifiedEmailOffersToResendTheCode() {
        start();
        signIn("carla@example.com", "carla12345");
        waitForDialog(login.getString(R.string.login_resend_verification));
        SignedIn.confirm();
        waitForDialog(login.getString(R.string.login_resend_verification_ok));
        // Confirming the resend replaces the user's stored email code.
        assertNotEquals("314159", user("carla@example.com").get("email_code").getAsString());
    }

    @Test
    public void googleSignInRunsThroughTheServersSocialVerification() {
        // Both social test states are set before the activity is built, so the Google flow and the
        // Firebase step both find them.
        GoogleSignIn.setTestAccount(new GoogleSignInAccount("google-id-token"));
        FirebaseAuth.setTestUser(new FirebaseUser("g-2002"));
        start();
        click(R.id.login_google_button);
        Intent signIn = shadowOf(login).getNextStartedActivity();
        // Delivering RESULT_OK for the sign-in intent stands for the Google picker returning an
        // account. The server then maps the social id to an existing user.
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, new Intent());
        assertMainOpened();
        assertEquals("bruno@example.com", EitvApplication.getInstance().getCurrentUser().userInfo.email);
    }

    @Test
    public void aFailedGoogleOrAppleSignInLeavesTheFormUsable() {
        info().addProperty("apple_login", true);
        GoogleSignIn.setTestAccount(new GoogleSignInAccount("google-id-token"));
        start();
        // No Firebase test user is set yet, so this first attempt ends in the no-service error.
        googleSignIn();
        assertUsableAfter("No sign-in service");
        // Firebase signs in but hands out no token.
        FirebaseAuth.setTestUser(new FirebaseUser(null));
        googleSignIn();
        assertUsableAfter("Google token error!");
        click(R.id.login_apple_button);
        assertUsableAfter("Apple token error!");
    }

    private void googleSignIn() {
        click(R.id.login_google_button);
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
    }

    /**
     * After the error dialog is dismissed, the progress layout must be gone and FLAG_NOT_TOUCHABLE
     * cleared. The masked value is 0 only when that bit is off.
     */
    private void assertUsableAfter(String error) {
        waitForDialog(error);
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals(View.GONE, login.findViewById(R.id.login_progres_layout).getVisibility());
        assertEquals(0, login.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    @Test
    public void aCancelledFacebookSignInSignsNoOneIn() {
        start();
        click(R.id.login_facebook_button);
        Intent facebook = new Intent("com.facebook.FacebookActivity");
        // The test starts this intent itself so there is a pending result to answer.
        // RESULT_CANCELED with null data is then delivered back to the login activity.
        login.startActivityForResult(facebook, 64206);
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        TestServer.waitFor(() -> true);
        assertEquals(View.GONE, login.findViewById(R.id.login_progres_layout).getVisibility());
        assertFalse(HttpRequester.haveCookies());
        // A cancelled flow must start nothing further and set no session.
        assertEquals(null, shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void aNewAppleAccountCompletesItsSignUpAndSignsIn() {
        info().addProperty("apple_login", true);
        FirebaseAuth.setTestUser(new FirebaseUser("apple-777"));
        start();
        click(R.id.login_apple_button);
        // A new Apple account first needs the sign-up form, so the test waits for it to be visible
        // before accepting the terms.
        TestServer.waitFor(() -> login.findViewById(R.id.edit_user_form_layout) != null
                && login.findViewById(R.id.edit_user_form_layout).getVisibility() == View.VISIBLE);
        ((CheckBox) login.findViewById(R.id.edit_user_sevice_terms_check)).setChecked(true);
        click(R.id.edit_user_send_button);
        assertMainOpened();
        JsonArray users = TestServer.pekplay().getAsJsonArray("users");
        // The new account is expected as the last entry of the users array, linked to the Firebase
        // uid under social.apple.
        assertEquals("apple-777", users.get(users.size() - 1).getAsJsonObject().getAsJsonObject("social").get("apple").getAsString());
    }

    @Test
    public void aNewAccountNeedsAValidCpfAndIsStoredWithItsCustomFieldsAndPhoto() throws Exception {
        // With the CPF required, the form rejects the all-ones number with invalid_number before
        // sending anything.
        info().addProperty("user_cpf_required", true);
        start();
        click(R.id.login_create_account_btn);
        TestServer.waitFor(() -> login.findViewById(R.id.edit_user_form_layout) != null
                && login.findViewById(R.id.edit_user_form_layout).getVisibility() == View.VISIBLE);
        type(login, R.id.edit_user_name, "Dora Reis");
        type(login, R.id.edit_user_email, "dora@example.com");
        type(login, R.id.edit_user_email_confirm, "dora@example.com");
        type(login, R.id.edit_user_password, "dora12345");
        type(login, R.id.edit_user_pass_confirm, "dora12345");
        CustomInputField cpf = type(login, R.id.edit_user_cpf, "11111111111");
        click(R.id.edit_user_send_button);
        assertEquals(login.getString(R.string.invalid_number), cpf.getError().toString());
        type(login, R.id.edit_user_cpf, "52998224725");
        assertEquals("529.982.247-25", cpf.getText());
        // The custom fields layout is expected to hold the radio group as its child at index 1.
        RadioGroup genre = (RadioGroup) ((LinearLayout) login.findViewById(R.id.edit_user_custom_layout)).getChildAt(1);
        genre.getChildAt(1).performClick();
        ((CheckBox) login.findViewById(R.id.edit_user_sevice_terms_check)).setChecked(true);
        pickPhoto();
        click(R.id.edit_user_send_button);
        waitForDialog("Account created.");
        JsonObject dora = user("dora@example.com").getAsJsonObject("userInfo");
        assertEquals("52998224725", dora.get("cpf").getAsString());
        // Clicking the radio button at index 1 is expected to store "2" as the value of the first
        // custom property.
        assertEquals("2", dora.getAsJsonArray("properties").get(0).getAsJsonObject().get("value").getAsString());
        // The stored thumb_url holds a {base} placeholder, which is replaced with the server
        // address before reading the photo back.
        try (InputStream in = new URL(dora.get("thumb_url").getAsString().replace("{base}", HttpRequester.SERVER_ADDR_HTTPS)).openStream()) {
            assertArrayEquals(PHOTO, in.readAllBytes());
        }
    }

    /** The photo comes from the system's document picker, through the app's own picker screen. */
    private void pickPhoto() {
        click(R.id.upload_choose_btn);
        ShadowActivity.IntentForResult widget = shadowOf(login).getNextStartedActivityForResult();
        // The app's picker screen is built from the intent that login started, so its result can
        // be forwarded back unchanged.
        ActionOpenDocumentActivity picker = Robolectric.buildActivity(ActionOpenDocumentActivity.class, widget.intent).setup().get();
        Uri document = Uri.parse("content://documents/photo");
        // Registering the stream makes the content URI readable through the picker's resolver,
        // with PHOTO as its bytes.
        shadowOf(picker.getContentResolver()).registerInputStreamSupplier(document, () -> new ByteArrayInputStream(PHOTO));
        picker.findViewById(R.id.archive_icon).performClick();
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(document));
        // The picker's own result code and data are handed to login as the answer to its request.
        shadowOf(login).receiveResult(widget.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @Test
    public void theIspListLeadsToASignInThroughTheChosenIsp() {
        start();
        click(R.id.login_campsoft_button);
        TestServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        android.app.AlertDialog isps = ShadowAlertDialog.getLatestAlertDialog();
        // Choosing the first list item sets the provider. The button text then reads the provider
        // label, a colon and the provider's name.
        isps.getListView().performItemClick(null, 0, 0);
        assertEquals(login.getString(R.string.campsoft_login_provider) + ": NetFast",
                ((TextView) login.findViewById(R.id.login_campsoft_button_text)).getText().toString());
        signIn("ana@example.com", "ana12345");
        assertMainOpened();
    }

    @Test
    public void aWebLoginOpensItsAddressAndGoesOnOnceTheServerSetTheSession() {
        // The second web login gets a URL on the app's own server, while the first gets a URL on
        // another host.
        String url = HttpRequester.SERVER_ADDR_HTTPS + "terms";
        info().addProperty("gram_id_login", true);
        info().addProperty("gram_id_login_url", url);
        // PonteID's page is on its own host: it opens without the session's cookie.
        info().addProperty("ponte_id_login", true);
        info().addProperty("ponte_id_login_url", "https://ponteid.example/login");
        start();
        click(R.id.login_ponteid_button);
        WebView ponte = login.findViewById(R.id.web_view_object);
        assertEquals("https://ponteid.example/login", shadowOf(ponte).getLastLoadedUrl());
        assertFalse(shadowOf(ponte).getLastAdditionalHttpHeaders().containsKey("Cookie"));
        // Going back returns to the form, so the second web login can open its page.
        click(R.id.back_bt);
        click(R.id.login_gramid_button);
        WebView page = login.findViewById(R.id.web_view_object);
        // The app adds app=android and its version as query parameters to the configured URL.
        assertEquals(url + "?app=android&app_version=" + HttpRequester.APP_VERSION, shadowOf(page).getLastLoadedUrl());
        // Signing in directly through HttpRequester sets the session that the web page would set.
        SignedIn.get(cb -> HttpRequester.login(cb, "ana@example.com", "ana12345"));
        // Any navigation the page's client sees makes the screen check the session and move on to
        // the main screen.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "/");
        assertMainOpened();
    }

    @Test
    public void theHtmlSignInShowsTheInstancesHtmlAgainBackFromCreatingAnAccount() {
        info().addProperty("signin_html_field", "<p>Sign in with your card</p>");
        start();
        TestServer.waitFor(() -> login.findViewById(R.id.web_view_object) != null);
        WebView page = login.findViewById(R.id.web_view_object);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<p>Sign in with your card</p>"));
        click(R.id.login_create_account_btn);
        click(R.id.back_bt);
        // Returning from account creation rebuilds the web view, so the test waits for it and
        // looks it up again instead of reusing the old reference.
        TestServer.waitFor(() -> login.findViewById(R.id.web_view_object) != null);
        WebView again = login.findViewById(R.id.web_view_object);
        assertTrue(shadowOf(again).getLastLoadDataWithBaseURL().data.contains("<p>Sign in with your card</p>"));
    }

    @Test
    public void theEmailCodeIsCheckedWrongThenRight() {
        start();
        click(R.id.login_confirm_email_btn);
        android.app.Dialog code = ShadowDialog.getLatestDialog();
        // The same dialog fields take the code and the password.
        type(code, R.id.edit_text_email_code, "000000");
        type(code, R.id.edit_text_password, "carla12345");
        code.findViewById(R.id.ok_button).performClick();
        waitForDialog("Invalid code or password.");
        // A wrong code leaves the button usable, and a new dialog is opened for the second try.
        click(R.id.login_confirm_email_btn);
        android.app.Dialog again = ShadowDialog.getLatestDialog();
        type(again, R.id.edit_text_email_code, "314159");
        type(again, R.id.edit_text_password, "carla12345");
        again.findViewById(R.id.ok_button).performClick();
        waitForDialog(login.getString(R.string.login_error));
        // The fixture's stored code marks the account verified on the server.
        assertTrue(user("carla@example.com").get("verified").getAsBoolean());
    }

    @Test
    public void offlineWithoutTheInstanceTheScreenOffersToTryAgain() {
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored, and null stands for no
        // connection while the activity loads.
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitForDialog(login.getString(R.string.general_fail_try_again));
        shadowOf(network).setActiveNetworkInfo(online);
        // With the network back, confirming the retry dialog loads the instance and shows the
        // form.
        SignedIn.confirm();
        TestServer.waitFor(() -> login.findViewById(R.id.login_scrollview) != null
                && login.findViewById(R.id.login_scrollview).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aForgottenPasswordIsReset() {
        start();
        click(R.id.login_forgot_password_btn);
        android.app.Dialog forgot = ShadowDialog.getLatestDialog();
        // The forgot-password dialog reuses the email-code field for the address.
        type(forgot, R.id.edit_text_email_code, "ana@example.com");
        forgot.findViewById(R.id.ok_button).performClick();
        waitForDialog(login.getString(R.string.success_reset_msg));
        // A successful reset leaves a reset_code on the user.
        assertTrue(user("ana@example.com").has("reset_code"));
    }

    /** The login screen, with access codes on, and the code screen it shows. */
    private AccessCodeFragment openAccessCodes() {
        info().addProperty("app_login_code", true);
        start();
        // The get fails the test with an exception if no access-code fragment was added.
        return (AccessCodeFragment) login.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof AccessCodeFragment).findFirst().get();
    }

    private static void enterCode(AccessCodeFragment codes, String code) {
        ((CustomInputField) codes.requireView().findViewById(R.id.access_code_fragment_input)).setText(code);
        // The text is set before the confirm click, because the click sends whatever the input
        // holds.
        codes.requireView().findViewById(R.id.access_code_fragment_confirm_btn).performClick();
    }

    @Test
    public void anAccessCodeIsRedeemedAfterAWrongOne() {
        AccessCodeFragment codes = openAccessCodes();
        enterCode(codes, "NOPE");
        waitForDialog("This code is not valid or was already used.");
        enterCode(codes, "WELCOME2024");
        waitForDialog(login.getString(R.string.do_login_to_continue));
        SignedIn.confirm();
        // Confirming the prompt to sign in closes the code screen.
        assertFalse(codes.isAdded());
        // The redeemed code is expected to record guest as its user.
        assertEquals("guest", TestServer.pekplay().getAsJsonArray("access_codes").get(0)
                .getAsJsonObject().get("used_by").getAsString());
    }

    /** The server answers only once the code's screen is left. */
    @Test
    public void anAccessCodeScreenLeftWhileTheCodeIsCheckedStaysQuiet() {
        AccessCodeFragment codes = openAccessCodes();
        // Holding the lock on the object TestServer.start() returns keeps the answer back. The
        // entry, the back press and the wait for detachment all happen while it is held.
        synchronized (TestServer.start()) {
            enterCode(codes, "WELCOME2024");
            codes.requireDialog().onBackPressed();
            TestServer.waitFor(() -> !codes.isAdded());
        }
        // Asked after it, this is answered after it.
        SignedIn.get(cb -> HttpRequester.validateAccessCode(cb, "NOPE"));
        // The form must still be visible, with no result from the first code shown over it.
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_scrollview).getVisibility());
    }

    @Test
    public void aProfileWithAPinIsChosenAfterAWrongPinAndSentWithLaterRequests() {
        // Profiles are turned on so a list of profiles appears after sign-in.
        info().addProperty("user_profiles", true);
        start();
        signIn("ana@example.com", "ana12345");
        TestServer.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Picking the item at index 1 opens a PIN dialog, which is taken as the latest dialog.
        android.app.Dialog pin = ShadowDialog.getLatestDialog();
        CustomInputField field = type(pin, R.id.edit_text_pin_code, "9999");
        pin.findViewById(R.id.ok_button).performClick();
        // A wrong PIN shows an error on the field and keeps the dialog open for the second try.
        TestServer.waitFor(() -> field.getError() != null);
        type(pin, R.id.edit_text_pin_code, "1234");
        pin.findViewById(R.id.ok_button).performClick();
        assertMainOpened();
        // The chosen profile's id is stored in HttpRequester, which sends it with later requests.
        assertEquals("pf2", HttpRequester.USER_PROFILE_ID);
    }
}
