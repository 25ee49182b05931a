package browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.userinterface.activities.MainActivity;
import com.telraren.eitvplay.userinterface.html.WebViewActivity;
import com.telraren.pekplay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import base.GeneralMediaListFragment;
import testutil.Home;
import testutil.SignedIn;
import testutil.TestServer;

/** The menu's terms and privacy open the server's pages in the app's web screen; a link they hand back opens in the main screen. */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {
    private Intent started;

    /** Clicks the menu entry and returns the web screen it opens. */
    private WebViewActivity page(MainActivity main, int entry) {
        Home.menu(main, main.getString(entry));
        // Kept so the web screen's result can be handed back to the main screen at the end.
        started = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
    }

    private String open(MainActivity main, int entry) {
        return shadowOf((WebView) page(main, entry).findViewById(R.id.webview_activity_webview)).getLastLoadedUrl();
    }

    @Test
    public void theTermsAndPrivacyOpenInTheAppsWebScreenAndTheLinksTheyHandBackOpen() {
        TestServer.start();
        // Runs signed out, with only the instance info loaded.
        EitvApplication.getInstance().setUser(null);
        EitvApplication.getInstance().setCurrentInstance((Instance) SignedIn.get(HttpRequester::requestInstanceInfo));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each page loads from the server's HTTPS address plus its path.
        assertEquals(HttpRequester.SERVER_ADDR_HTTPS + "terms", open(main, R.string.show_terms));
        assertEquals(HttpRequester.SERVER_ADDR_HTTPS + "privacy", open(main, R.string.privacy_policy));

        // A link the page asks for goes back to the main screen, which opens it.
        WebViewActivity web = page(main, R.string.show_terms);
        WebView page = web.findViewById(R.id.webview_activity_webview);
        // One to another host, even naming the app, opens in the browser, without the session's cookie.
        String partner = "http://partner.example/urls/offer?from=" + EitvApplication.currentInstanceInfo.domain;
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, partner);
        assertEquals(partner, shadowOf(web).getNextStartedActivity().getDataString());
        // A page whose certificate is not valid stays unloaded, whatever the user answers.
        boolean[] proceeded = {false};
        // The handler records only whether proceed was called.
        shadowOf(page).getWebViewClient().onReceivedSslError(page, new SslErrorHandler() {
            @Override
            public void proceed() {
                proceeded[0] = true;
            }
        }, null);
        // Answers the dialog the error raised, if one shows.
        SignedIn.confirm();
        assertFalse(proceeded[0]);
        // A relative link is handed back as the web screen's result.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "/videos");
        // Robolectric does not deliver results between activities built apart, so the result is
        // handed to the main screen here.
        shadowOf(main).receiveResult(started, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        // The main screen opens the link's list of videos.
        TestServer.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof GeneralMediaListFragment);
    }
}
