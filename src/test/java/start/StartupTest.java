/*
 * Drives the splash activity under Robolectric against the test server and checks which activity
 * it starts next: the main screen, the login screen, or a retry dialog when the instance cannot be
 * loaded. Each test edits the server's JSON data before calling start(), and restoreData undoes
 * those edits afterwards. keepData also clears the application's user, so a session from an
 * earlier test cannot change the route.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.userinterface.activities.LoginActivity;
import com.telraren.eitvplay.userinterface.activities.MainActivity;
import com.telraren.eitvplay.userinterface.activities.SplashActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import offline.OfflineCache;
import testutil.SignedIn;
import testutil.TestServer;

/** The app start: the splash loads the instance and routes to the next screen. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    /**
     * Points at the server's live instances object, so a test can remove an entry and put it back
     * while the splash is running.
     */
    private JsonObject instances;

    @Before
    public void keepData() {
        // Edits to this object change what the server answers, as the failed-load test relies on.
        instances = TestServer.start().data().getAsJsonObject("instances");
        // A user left set would count as a session and send the splash to the main screen.
        EitvApplication.getInstance().setUser(null);
    }

    @After
    public void restoreData() {
        TestServer.restoreData();
    }

    private JsonObject info() {
        return TestServer.pekplay().getAsJsonObject("instanceInfo");
    }

    /** Starts the app and returns the screen it opens. */
    private String start() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash loads in the background, so this polls until something is started; peek
        // leaves the intent in place for getNextStartedActivity to take below.
        TestServer.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    private SplashActivity startAndWaitForRetryDialog() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // A failed load only shows up as this dialog, so the wait ends only once a dialog is
        // showing.
        TestServer.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return splash;
    }

    private void goOffline() {
        Context context = RuntimeEnvironment.getApplication();
        // A null active network is how the app is made to see no connection.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void loadsTheInstanceAndOpensMainWhenTheHomeHasMedias() {
        assertEquals(MainActivity.class.getName(), start());
        // Loading the instance also sets the requester's static app name and language and the
        // application's current instance info.
        assertEquals("PekPlay", HttpRequester.APP_NAME_ACTION_BAR);
        assertEquals("pekplay", EitvApplication.currentInstanceInfo.domain);
        assertEquals("en", HttpRequester.CURRENT_LANGUAGE);
    }

    @Test
    public void aSessionOpensMainEvenWhenTheLoginScreenIsRequired() {
        info().addProperty("app_login_screen", true);
        // Logs in through the requester so that a session exists before the splash runs.
        SignedIn.get(cb -> HttpRequester.login(cb, "ana@example.com", "ana12345"));
        assertEquals(MainActivity.class.getName(), start());
    }

    @Test
    public void theLoginScreenRequiredOpensLogin() {
        info().addProperty("app_login_screen", true);
        assertEquals(LoginActivity.class.getName(), start());
    }

    @Test
    public void anEmptyHomeOpensLogin() {
        // An empty media list on the home sends the splash to login instead of main.
        TestServer.pekplay().getAsJsonObject("home").add("medias", new JsonArray());
        assertEquals(LoginActivity.class.getName(), start());
    }

    @Test
    public void aCustomisedMenuWithItemsOpensMainWithoutAskingTheHome() {
        info().addProperty("menu_customization", true);
        // The home is emptied as well, so reaching main shows that the customised-menu route does
        // not depend on home media.
        TestServer.pekplay().getAsJsonObject("home").add("medias", new JsonArray());
        assertEquals(MainActivity.class.getName(), start());
    }

    @Test
    public void aFailedLoadShowsTheRetryDialogWhichLoadsAgain() {
        // Removing the instance makes the first load fail; it is added back before the retry
        // click, so the second load succeeds.
        JsonElement pekplay = instances.remove("pekplay");
        SplashActivity splash = startAndWaitForRetryDialog();
        instances.add("pekplay", pekplay);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offlineTheCachedInstanceAndUserOpenMain() {
        SignedIn.get(cb -> HttpRequester.login(cb, "ana@example.com", "ana12345"));
        // Fetches the instance info and the user while still online and saves both to the offline
        // cache, which the splash must use once the network is gone.
        OfflineCache.save((Instance) SignedIn.get(HttpRequester::requestInstanceInfo), (User) SignedIn.get(HttpRequester::requestUser));
        goOffline();
        assertEquals(MainActivity.class.getName(), start());
    }

    @Test
    public void offlineWithoutCacheShowsTheRetryDialog() {
        goOffline();
        startAndWaitForRetryDialog();
    }
}
