/*
 * Tests the signed-in user's settings screen and the screens it opens, running the app under
 * Robolectric against the local test server. Before each test the app is signed in as Ana, and a
 * test that needs other server state writes it into the "pekplay" JSON first; after each test the
 * shipped data is put back. Most screens are reached the way a user reaches them: start
 * MainActivity, press a side menu row, then build the activity from the intent that was fired.
 * Server answers come back on OkHttp threads and are posted to the main looper, so every check
 * waits through TestServer.waitFor instead of asserting at once.
 */
package user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telraren.eitvcloudapi.model.ProfileList;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.userinterface.activities.MainActivity;
import com.telraren.eitvplay.userinterface.activities.SplashActivity;
import com.telraren.eitvplay.userinterface.activities.SubscribeActivity;
import com.telraren.eitvplay.userinterface.activities.UserConfigActivity;
import com.telraren.eitvplay.userinterface.widgets.CustomInputField;
import com.telraren.pekplay.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import testutil.Home;
import testutil.SignedIn;
import testutil.TestServer;

/** The user's own screens, from the side menu's user entry. */
@RunWith(RobolectricTestRunner.class)
public class UserConfigTest {
    /**
     * The settings screen that open() built; the click and list helpers act on it. JUnit makes a
     * new test object for each test, so a value never carries over from an earlier test.
     */
    private UserConfigActivity activity;

    @Before
    public void signIn() {
        // Starts the server on its first use, signs in, and loads the instance and the user into
        // EitvApplication; the activity it returns is not needed here.
        SignedIn.start();
    }

    @After
    public void restoreData() {
        // Undoes whatever JSON a test added to the server, such as donations, rentals or custom
        // fields.
        TestServer.restoreData();
        // A profile switch leaves the chosen profile id in HttpRequester (see
        // HttpRequester.USER_PROFILE_ID below); clearing it keeps a later test from sending it.
        HttpRequester.setUserProfileId("");
    }

    /** The settings as the main screen's menu row opens them. */
    private void open() {
        open(startMain());
    }

    private void open(MainActivity main) {
        Home.menu(main, main.getString(R.string.configurations_and_privacy));
        // getNextStartedActivity takes the intent off the main activity's queue, so a second call
        // for the same menu press would find nothing.
        activity = Robolectric.buildActivity(UserConfigActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The edit row only exists once the screen's content is in place, so its presence is the
        // sign that the screen is ready.
        TestServer.waitFor(() -> activity.findViewById(R.id.user_edit_layout) != null);
    }

    private void goOffline() {
        // Changes only what ConnectivityManager reports; the server still answers any request the
        // app sends anyway.
        shadowOf((ConnectivityManager) activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // A condition that is already true skips the polling loop, so this only runs the main
        // looper once. Work started by the click runs, but it does not wait for network answers.
        TestServer.waitFor(() -> true);
    }

    private void waitForDialog(String text) {
        TestServer.waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Until a dialog exists and is showing, the condition stays false rather than
            // throwing, so the wait can start before the dialog appears.
            TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
            return message != null && message.getText().toString().contains(text);
        });
    }

    private RecyclerView shownList(int rows) {
        return shownList(activity, R.id.profile_fragments_layout, rows);
    }

    private static RecyclerView shownList(FragmentActivity screen, int container, int rows) {
        // The fragment can arrive after the click's looper pass, so it is looked up again on every
        // poll instead of being held once.
        TestServer.waitFor(() -> screen.getSupportFragmentManager().findFragmentById(container) != null
                && screen.getSupportFragmentManager().findFragmentById(container).getView() instanceof RecyclerView);
        RecyclerView list = (RecyclerView) screen.getSupportFragmentManager().findFragmentById(container).getView();
        // A positive row count also needs laid-out children, or getChildAt(0) in the callers would
        // be null; with zero rows the adapter count alone is enough.
        TestServer.waitFor(() -> list.getAdapter().getItemCount() == rows && (rows == 0 || list.getChildCount() > 0));
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void anEditIsStoredAndShownAndAnInvalidFieldShowsItsError() {
        open();
        click(R.id.user_edit_layout);
        TestServer.waitFor(() -> activity.findViewById(R.id.edit_user_form_layout).getVisibility() == View.VISIBLE);
        CustomInputField email = activity.findViewById(R.id.edit_user_email);
        email.setText("not-an-email");
        click(R.id.edit_user_send_button);
        // Checked right after the click's single looper pass, so an invalid email is rejected on
        // the device without waiting for the server.
        assertEquals(activity.getString(R.string.invalid_email), email.getError().toString());

        email.setText("ana@example.com");
        ((CustomInputField) activity.findViewById(R.id.edit_user_name)).setText("Ana Maria");
        click(R.id.edit_user_send_button);
        waitForDialog(activity.getString(R.string.edit_success));
        SignedIn.confirm();
        // After OK is pressed the screen goes back to the profile view, which shows the new name
        // once it has reloaded.
        TestServer.waitFor(() -> activity.findViewById(R.id.profile_name) != null
                && "Ana Maria".equals(text(activity.getWindow().getDecorView(), R.id.profile_name)));
        assertEquals(4200, shadowOf(activity).getResultCode());
    }

    @Test
    public void aChoiceStoredBeyondItsFieldsOptionsIsLeftUnpicked() {
        // Adds a combo box field with id '13' and two options, mv4 and mv5.
        TestServer.pekplay().getAsJsonObject("custom_fields").getAsJsonArray("users").add(JsonParser.parseString(
                "{'id': '13', 'field_type': 'combo_box', 'name': {'en': 'Region'}, 'required': false, 'multi_values_list': ["
                        + "{'id': 'mv4', 'value': {'en': 'North'}, 'parent_value': ''}, {'id': 'mv5', 'value': {'en': 'South'}, 'parent_value': ''}]}"));
        // The stored value '3' matches neither option id.
        TestServer.ana().getAsJsonObject("userInfo").getAsJsonArray("properties")
                .add(JsonParser.parseString("{'id': 'pr3', 'custom_field_id': '13', 'value': '3'}"));
        open();
        click(R.id.user_edit_layout);
        TestServer.waitFor(() -> activity.findViewById(R.id.edit_user_form_layout).getVisibility() == View.VISIBLE);
        // The form gives the spinner the field's id, 13, as its view id. With no option matching,
        // the first option, North, is still what the spinner reports as selected.
        assertEquals("North", ((Spinner) activity.findViewById(13)).getSelectedItem());
    }

    @Test
    public void theSettingsOpenOnAnAccountThatListsNoProfileAnyMore() {
        // The app first holds a list with profiles in it; the server then drops all of them, so
        // opening the settings has to replace that list with an empty one.
        EitvApplication.getInstance().setProfileList((ProfileList) SignedIn.get(HttpRequester::requestProfiles));
        TestServer.ana().add("profiles", new JsonArray());
        open();
        TestServer.waitFor(() -> EitvApplication.getInstance().getProfileList().profiles.isEmpty());
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.ProfileRecyclerView)).getChildCount());
    }

    @Test
    public void aProfileSwitchedInTheSettingsShowsTheMainScreenForItAtOnceOrAfterItsPin() {
        // Profiles must be in the app before the settings list can show the two rows switchProfile
        // waits for.
        EitvApplication.getInstance().setProfileList((ProfileList) SignedIn.get(HttpRequester::requestProfiles));
        MainActivity main = switchProfile(startMain(), 0);
        assertEquals("Ana", menuUserName(main));

        main = switchProfile(main, 1);
        assertEquals("Kids", menuUserName(main));
        // Picking Kids (row 1) leaves its id, pf2, as the profile the requests use.
        assertEquals("pf2", HttpRequester.USER_PROFILE_ID);
    }

    /** Picks a profile in the settings the main screen opens (Kids with its PIN); the main screen the app opens then. */
    private MainActivity switchProfile(MainActivity main, int row) {
        open(main);
        RecyclerView profiles = activity.findViewById(R.id.ProfileRecyclerView);
        // Waits for exactly two rows, Ana and Kids, from the profile list loaded at the start of
        // the test.
        TestServer.waitFor(() -> profiles.getChildCount() == 2);
        profiles.getChildAt(row).performClick();
        // Only row 1 (Kids) asks for a PIN; row 0 goes straight on to the main screen.
        if (row == 1) {
            Dialog pin = ShadowDialog.getLatestDialog();
            ((CustomInputField) pin.findViewById(R.id.edit_text_pin_code)).setText("1234");
            pin.findViewById(R.id.ok_button).performClick();
        }
        // peekNextStartedActivity leaves the intent on the queue for the getNextStartedActivity
        // call that follows.
        TestServer.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return startMain(next);
    }

    @Test
    public void theAccountIsDeletedOnlyWithTheRightPassword() {
        open();
        click(R.id.user_delete_layout);
        CustomInputField password = activity.findViewById(R.id.delete_account_pass_field);
        password.setText("wrong-pass");
        click(R.id.delete_account_btn);
        // Pressing delete first asks for confirmation; the password only reaches the server after
        // OK is pressed.
        SignedIn.confirm();
        waitForDialog("Wrong password.");
        // A wrong password keeps the screen open so the user can try again.
        assertFalse(activity.isFinishing());

        password.setText("ana12345");
        click(R.id.delete_account_btn);
        SignedIn.confirm();
        TestServer.waitFor(activity::isFinishing);
        // Result code 4100 with url "signout" and userDeleted set is what the settings hand back
        // after an account is deleted.
        assertEquals(4100, shadowOf(activity).getResultCode());
        assertEquals("signout", shadowOf(activity).getResultIntent().getStringExtra("url"));
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("userDeleted", false));
        // The server no longer lists Ana's email among its users, so the account is really gone
        // and not just signed out of.
        assertFalse(TestServer.pekplay().get("users").toString().contains("ana@example.com"));
    }

    @Test
    public void offlineTheSettingsSayTheyFailedAndTheirProgressStops() {
        open();
        goOffline();
        click(R.id.user_donations_layout);
        waitForDialog(activity.getString(R.string.general_fail_message));
        // With the request failed, the progress bar must be hidden and not left spinning behind
        // the error dialog.
        assertEquals(View.GONE, activity.findViewById(R.id.profile_progressbar).getVisibility());
    }

    @Test
    public void settingsLeftBeforeTheyLoadKeepTheOfflineStart() {
        open();
        click(R.id.back_bt);
        MainActivity main = startMain();
        Home.menu(main, main.getString(R.string.configurations_and_privacy));
        // Only created, started and resumed, not built with setup(). The screen is then left and
        // destroyed while its requests are still outstanding.
        ActivityController<UserConfigActivity> left = Robolectric.buildActivity(UserConfigActivity.class, shadowOf(main).getNextStartedActivity())
                .create().start().resume();
        left.get().findViewById(R.id.back_bt).performClick();
        left.pause().stop().destroy();
        SignedIn.get(HttpRequester::requestUser); // by then the user has come to the screen left too
        goOffline();
        // With no network the splash screen must still lead to MainActivity, so a settings screen
        // torn down early must not break the saved state an offline start relies on.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestServer.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anAchievementsCertificateIsDownloaded() {
        open();
        click(R.id.user_achievements_layout);
        RecyclerView list = shownList(2);
        assertEquals("First steps", text(list.getChildAt(0), R.id.achievement_title));
        list.getChildAt(0).performClick();
        TestServer.waitFor(() -> activity.findViewById(R.id.achievement_detail_download) != null);
        click(R.id.achievement_detail_download);
        // getRequest(0) is the first download queued, here the certificate of the first
        // achievement.
        DownloadManager.Request request = shadowOf(activity.getSystemService(DownloadManager.class)).getRequest(0);
        assertEquals(HttpRequester.SERVER_ADDR_HTTPS + "users/u1/achievements/ach1.pdf", shadowOf(request).getUri().toString());
    }

    @Test
    public void anUnlockedAchievementShowsItsPointsWhenCertificatesAreOff() {
        TestServer.pekplay().getAsJsonObject("instanceInfo").addProperty("achievement_certificate", false);
        // The app keeps the instance it loaded at sign-in, so it is fetched again for the changed
        // flag to take effect.
        EitvApplication.getInstance().setCurrentInstance((Instance) SignedIn.get(HttpRequester::requestInstanceInfo));
        open();
        click(R.id.user_achievements_layout);
        shownList(2).getChildAt(0).performClick();
        TestServer.waitFor(() -> activity.findViewById(R.id.achievement_detail_points) != null);
        TextView points = activity.findViewById(R.id.achievement_detail_points);
        assertEquals("+10", points.getText().toString());
        assertTrue(points.isEnabled());
    }

    @Test
    public void theDonationsControlListsMyDonations() {
        // Value 1000 is expected on screen as an amount ending in "10,00", so the value is read in
        // hundredths and shown with a decimal comma.
        TestServer.ana().add("donations", JsonParser.parseString("[{'name': 'Support the news', 'status': 'paid', 'value': 1000}]"));
        open();
        click(R.id.user_donations_layout);
        View row = shownList(1).getChildAt(0);
        assertEquals("Support the news", text(row, R.id.donation_title));
        assertTrue(text(row, R.id.donation_value).endsWith("10,00"));
        assertEquals(activity.getString(R.string.subscription_status_paid), text(row, R.id.donation_situation));
    }

    @Test
    public void theRentalsControlListsMyRentalAndOpensItWithItsStatus() {
        JsonObject rentals = new JsonObject();
        // Rentals are keyed by content path, each with its end date.
        rentals.addProperty("videos/v3", "2099-01-31");
        TestServer.ana().add("rentals", rentals);
        // The saved card's last four digits feed the "use saved card" text checked below.
        TestServer.ana().getAsJsonObject("userInfo").addProperty("payment_card_last_4_digits", "4242");
        open();
        click(R.id.user_tvods_layout);
        shownList(1).getChildAt(0).performClick();
        Intent rental = shadowOf(activity).getNextStartedActivity();
        SubscribeActivity screen = Robolectric.buildActivity(SubscribeActivity.class, rental).setup().get();
        // The plan name and durations are filled in only after the screen's loading, which the
        // progress layout covers, is done.
        TestServer.waitFor(() -> screen.findViewById(R.id.progress_layout).getVisibility() == View.GONE);
        assertEquals("The Long Road", ((TextView) screen.findViewById(R.id.subscribe_plan_name)).getText().toString());
        TextView plan = (TextView) ((ViewGroup) screen.findViewById(R.id.durations_container)).getChildAt(0);
        assertTrue(plan.getText().toString().endsWith(activity.getString(R.string.subscription_status_paid)));
        assertEquals(activity.getString(R.string.use_saved_card, "4242"),
                ((TextView) ((ViewGroup) screen.findViewById(R.id.default_card_data_layout)).getChildAt(0)).getText().toString());
    }

    @Test
    public void theMenusLeaderboardListsUsersByPoints() {
        MainActivity main = startMain();
        Home.menu(main, "Leaderboard");
        // The leaderboard goes into the main screen's content area and not into the settings, so
        // it uses the static form of shownList.
        RecyclerView list = shownList(main, R.id.main_content, 3);
        assertEquals("Bruno Souza", text(list.getChildAt(0), R.id.leaderboard_item_name));
        // The first row is the user with the most points, at position 1.
        assertEquals("1", text(list.getChildAt(0), R.id.leaderboard_item_position));
    }

    private static MainActivity startMain(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // An empty menu name means the user has not reached the menu yet; waiting for it makes the
        // main screen ready to use.
        TestServer.waitFor(() -> !menuUserName(main).isEmpty());
        return main;
    }

    private static MainActivity startMain() {
        // A null intent builds MainActivity as a plain launch.
        return startMain(null);
    }

    private static String menuUserName(MainActivity main) {
        TextView name = main.findViewById(R.id.menu_user_name);
        // The menu view may not be inflated yet, and "" keeps the wait in startMain polling
        // instead of failing.
        return name == null ? "" : name.getText().toString();
    }
}
