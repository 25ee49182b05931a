/*
 * Opens the subscription screen from three places (a plan's subscribe button, a locked rental in
 * the player, and the plan list in the settings) and checks prices, coupon and trial texts, form
 * validation, invoice downloads, and cancelling and reactivating. Tests seed subscriptions into
 * the server's JSON, find views by id or by visible label with the tree-walking helpers at the
 * end, and wait for server answers with TestServer.waitFor or Home.await. Every payment request
 * ends in the same refusal from the server. After each test, Home.close shuts the activities it
 * built before the data is restored.
 */
package subscribe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonParser;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.player.EitvPlayerActivity;
import com.telraren.eitvplay.userinterface.activities.MainActivity;
import com.telraren.eitvplay.userinterface.activities.SubscribeActivity;
import com.telraren.eitvplay.userinterface.activities.UserConfigActivity;
import com.telraren.eitvplay.userinterface.activities.UserGroupActivity;
import com.telraren.eitvplay.userinterface.widgets.CustomInputField;
import com.telraren.pekplay.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import testutil.Home;
import testutil.SignedIn;
import testutil.TestServer;

/** Plans, rentals and the user's subscription; the stand-in server takes no payment. */
@RunWith(RobolectricTestRunner.class)
public class SubscribeTest {
    /**
     * Every payment request in these tests ends with this text, shown either in the screen's error
     * view or in a dialog.
     */
    private static final String UNPAID = "Payments are not taken by this server; nothing was charged.";

    @Before
    public void signIn() {
        // Signs in the default account before each test; tests that need the other account call
        // signInBruno, which replaces this session.
        SignedIn.start();
    }

    @After
    public void restoreData() {
        // Closes the activities built through Home, the last opened first, before the server data
        // is reset.
        Home.close();
        TestServer.restoreData();
    }

    @Test
    public void aPlanIsPaidWithTheStoredCardOrANewOneAndThePaymentIsRefused() {
        SubscribeActivity activity = subscribeToPremium();
        ViewGroup plans = activity.findViewById(R.id.durations_container);
        // Plan rows sit in the durations container in order: index 0 is monthly and index 1 is
        // annual.
        assertEquals("Monthly: R$19,90", text(plans.getChildAt(0)));
        assertEquals("7 free days", text(activity.findViewById(R.id.trial_text)));

        field(activity, "Coupon code").setText("SAVE10");
        // The coupon changes the annual row, whose label then names the code.
        click(activity.findViewById(R.id.coupom_widget), "Apply coupon");
        assertEquals("Annual: R$199,00 (coupon SAVE10)", text(plans.getChildAt(1)));

        // The stored card goes straight to the subscription request.
        plans.getChildAt(1).performClick();
        ((CompoundButton) activity.findViewById(R.id.agreement_checkbox)).setChecked(true);
        // A plan row must be picked and the agreement box checked before subscribing.
        activity.findViewById(R.id.subscribe_bt).performClick();
        // With the stored card, the refusal appears in the screen's own error view rather than in
        // a dialog.
        TestServer.waitFor(() -> activity.findViewById(R.id.base_error).getVisibility() == View.VISIBLE);
        assertEquals(UNPAID, text(activity.findViewById(R.id.base_error)));

        // A new card first asks the gateway for its token, which is refused too.
        savedCard(activity).setChecked(false);
        fillCard(activity);
        activity.findViewById(R.id.subscribe_bt).performClick();
        // On this path the refusal comes as a dialog, and the form stays visible behind it.
        assertEquals(UNPAID, waitForMessage());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.subscribe_layout).getVisibility());
    }

    @Test
    public void theFormsMarkWhatIsMissingOrWrong() {
        SubscribeActivity activity = subscribeToPremium();
        savedCard(activity).setChecked(false);
        // Differs from fillCard's number only in the last digit, and the form marks it invalid.
        field(activity, "Card number").setText("4111 1111 1111 1112");
        field(activity, "Expiry (MM/YY)").setText("01/20");
        activity.findViewById(R.id.subscribe_bt).performClick();
        assertEquals("Invalid number", field(activity, "Card number").getError());
        assertEquals("Invalid expiry date", field(activity, "Expiry (MM/YY)").getError());
        assertEquals("Required field", field(activity, "CVV").getError());

        // The second child of the payment-method control holds the method buttons; index 1
        // switches to the form that asks for a CPF or CNPJ and a full name.
        ViewGroup methods = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.paymentMethod)).getChildAt(1);
        methods.getChildAt(1).performClick();
        field(activity, "CPF or CNPJ").setText("123.456.789-00");
        activity.findViewById(R.id.subscribe_bt).performClick();
        assertEquals("Invalid CPF", field(activity, "CPF or CNPJ").getError());
        assertEquals("Required field", field(activity, "Full name").getError());
        // A form that fails validation must send nothing, so neither the error view nor a dialog
        // appears.
        assertEquals(View.GONE, activity.findViewById(R.id.base_error).getVisibility());
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aRentalIsRefusedAndTheMediaStaysLocked() {
        signInBruno();
        MainActivity main = Home.main();
        // This media is locked for this account, so the player shows its lock view, which opens
        // the subscription screen with a rental price.
        Home.clickRow(Home.text(main, "The Long Road"));
        EitvPlayerActivity player = Home.started(main, EitvPlayerActivity.class);
        Home.await(() -> player.findViewById(R.id.eitv_player_tvod_lock).getVisibility() == View.VISIBLE);
        player.findViewById(R.id.eitv_player_tvod_lock).performClick();
        SubscribeActivity activity = loaded(Home.started(player, SubscribeActivity.class));
        assertEquals("Rent: R$4,90", text(((ViewGroup) activity.findViewById(R.id.durations_container)).getChildAt(0)));

        ((CompoundButton) activity.findViewById(R.id.agreement_checkbox)).setChecked(true);
        activity.findViewById(R.id.subscribe_bt).performClick();
        // A refused rental has its own message instead of the unpaid text, and the screen stays
        // open for another try.
        assertEquals("The purchase could not be completed.", waitForMessage());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theSubscriptionShowsItsInvoicesAndIsCanceledWithThePasswordThenNotReactivated() {
        // Gives the signed-in account a trial subscription with one pending invoice. The JSON uses
        // single quotes, which Gson's lenient parsing accepts, and the test later checks only the
        // end of the invoice URL.
        TestServer.ana().add("subscriptions", JsonParser.parseString(
                "[{'id': 's1', 'user_group_id': 'g1', 'name': 'Premium', 'status': 'trial', 'duration': 'monthly', 'payment_method': 'card',"
                + " 'card_last_digits': '4242', 'subscriptable_type': 'UserGroup', 'recurrent': true, 'trial_days': 3,"
                + " 'current_period_end': '2099-01-31', 'invoices': [{'id': 'i1', 'url': '{base}invoices/i1.pdf', 'status': 'pending'}]}]"));
        MainActivity main = Home.main();
        // Settings are reached through the side menu, and their plan list leads to this
        // subscription.
        Home.menu(main, main.getString(R.string.configurations_and_privacy));
        UserConfigActivity settings = Home.started(main, UserConfigActivity.class);
        SubscribeActivity activity = mySubscription(settings);
        assertEquals("Monthly - Trial", text(((ViewGroup) activity.findViewById(R.id.durations_container)).getChildAt(0)));
        assertEquals("3 free days", text(activity.findViewById(R.id.trial_text)));

        // The download goes through the system DownloadManager; its first queued request has to
        // carry the invoice path.
        click(activity.findViewById(R.id.invoice_widget), "Download invoice");
        DownloadManager downloads = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        assertTrue(shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString().endsWith("/invoices/i1.pdf"));

        fillCard(activity);
        // Changing the card on an existing subscription is refused with the same text.
        click(activity.findViewById(R.id.credit_card_form), "Change card");
        assertEquals(UNPAID, waitForMessage());

        // Cancelling first asks for the password in a dialog.
        activity.findViewById(R.id.subscription_action_bt).performClick();
        Dialog password = ShadowDialog.getLatestDialog();
        EditText field = find(password.getWindow().getDecorView(), EditText.class);
        field.setText("wrong-pass");
        ((AlertDialog) password).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A wrong password only puts an error on the dialog's field and keeps the screen open, so
        // the right password can be tried in the same dialog.
        TestServer.waitFor(() -> field.getError() != null);
        assertEquals(activity.getString(R.string.invalid_password), field.getError().toString());
        assertFalse(activity.isFinishing());

        field.setText("ana12345");
        ((AlertDialog) password).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A successful cancel finishes the screen, shows a toast and sets result code 1100.
        TestServer.waitFor(activity::isFinishing);
        assertEquals("Subscription canceled", ShadowToast.getTextOfLatestToast());
        assertEquals(1100, shadowOf(activity).getResultCode());

        // Opened again, the canceled subscription offers reactivation, and that request is refused
        // like a payment.
        SubscribeActivity again = mySubscription(settings);
        TextView action = again.findViewById(R.id.subscription_action_bt);
        assertEquals("Reactivate subscription", text(action));
        action.performClick();
        TestServer.waitFor(() -> again.findViewById(R.id.base_error).getVisibility() == View.VISIBLE);
        assertEquals(UNPAID, text(again.findViewById(R.id.base_error)));
    }

    /**
     * Logs in as the second account.
     */
    private static void signInBruno() {
        SignedIn.get(cb -> HttpRequester.login(cb, "bruno@example.com", "bruno12345"));
        // Logging in alone does not set the application's user; it is set here from the fetched
        // user so that the screens opened next see this account.
        EitvApplication.getInstance().setUser((User) SignedIn.get(HttpRequester::requestUser));
    }

    /** Bruno, whose plan "Kids" has expired, at the plan "Premium" of the home, subscribing with its subscribe button. */
    private static SubscribeActivity subscribeToPremium() {
        // Seeds users entry 1, the account signInBruno logs in, before signing in, so the fetched
        // user carries this subscription.
        TestServer.pekplay().getAsJsonArray("users").get(1).getAsJsonObject().add("subscriptions", JsonParser.parseString(
                "[{'id': 's2', 'user_group_id': 'g2', 'name': 'Kids', 'status': 'paid', 'current_period_end': '2020-01-31'}]"));
        signInBruno();
        MainActivity main = Home.main();
        Home.clickRow(Home.text(main, "Premium"));
        UserGroupActivity plan = Home.started(main, UserGroupActivity.class);
        // The subscribe button exists only once the plan has loaded, so it is awaited before the
        // click.
        Home.await(() -> plan.findViewById(R.id.user_group_fragment_subscribe) != null);
        plan.findViewById(R.id.user_group_fragment_subscribe).performClick();
        return loaded(Home.started(plan, SubscribeActivity.class));
    }

    /** The subscription picked from the settings' plans control. */
    private static SubscribeActivity mySubscription(UserConfigActivity settings) {
        Home.await(() -> settings.findViewById(R.id.user_plans_layout) != null);
        settings.findViewById(R.id.user_plans_layout).performClick();
        // The plans control opens an AlertDialog list, and its first item must be the Premium
        // subscription.
        Home.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ListView plans = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertTrue(plans.getAdapter().getItem(0).toString().startsWith("Premium - "));
        plans.performItemClick(null, 0, 0);
        return loaded(Home.started(settings, SubscribeActivity.class));
    }

    private static SubscribeActivity loaded(SubscribeActivity activity) {
        // The progress layout is hidden once the screen has loaded, and the tests read the views
        // only after that.
        TestServer.waitFor(() -> activity.findViewById(R.id.progress_layout).getVisibility() == View.GONE);
        return activity;
    }

    private static void fillCard(SubscribeActivity activity) {
        field(activity, "Card number").setText("4111 1111 1111 1111");
        field(activity, "Expiry (MM/YY)").setText("12/40");
        field(activity, "CVV").setText("123");
        field(activity, "Name on the card").setText("Bruno Souza");
    }

    private static CompoundButton savedCard(SubscribeActivity activity) {
        return (CompoundButton) ((ViewGroup) activity.findViewById(R.id.default_card_data_layout)).getChildAt(0);
    }

    private static String waitForMessage() {
        // Returns the text of the standard message view in the latest showing dialog.
        TestServer.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return text(ShadowDialog.getLatestDialog().findViewById(android.R.id.message));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static void click(View root, String label) {
        // Clicks the first TextView in breadth-first order whose whole text equals the label. If
        // no view has that text, the test fails.
        for (View view : all(root)) {
            if (view instanceof TextView && label.equals(text(view))) {
                view.performClick();
                TestServer.waitFor(() -> true);
                return;
            }
        }
        throw new AssertionError("no " + label);
    }

    private static CustomInputField field(SubscribeActivity activity, String hint) {
        for (View view : all(activity.findViewById(R.id.subscribe_layout))) {
            // Matches the input's label text, and only shown fields count, so a field inside a
            // hidden form is skipped.
            if (view instanceof CustomInputField && hint.equals(text(((CustomInputField) view).getTextInputLabel()))
                    && view.isShown()) {
                return (CustomInputField) view;
            }
        }
        throw new AssertionError("no field " + hint);
    }

    /**
     * Returns the first view of this type in breadth-first order, or fails the test if there is
     * none.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        for (View view : all(root)) {
            if (type.isInstance(view)) {
                return type.cast(view);
            }
        }
        throw new AssertionError("no " + type);
    }

    /**
     * Breadth-first walk in which the list is also the queue: index i moves forward while children
     * are appended to the end, so the loop stops once no group adds more. For a root with children
     * A and B, where A holds C, the list grows to root, A, B, C. A root that is not a ViewGroup
     * gives a list of just itself.
     */
    private static java.util.List<View> all(View root) {
        java.util.List<View> views = new java.util.ArrayList<>();
        views.add(root);
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) views.get(i);
                for (int j = 0; j < group.getChildCount(); j++) {
                    views.add(group.getChildAt(j));
                }
            }
        }
        return views;
    }
}
