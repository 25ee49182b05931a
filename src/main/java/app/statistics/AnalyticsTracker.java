/*
 * Sends screen views and item views to analytics through two routes. Screen views build a small
 * HTML page that runs the gtag script and load it into an off-screen WebView. Item views log a
 * "view_item" event through FirebaseAnalytics. init must run before item views are recorded,
 * because without the FirebaseAnalytics instance they are silently dropped; screen views need only
 * a Context. One shared instance comes from getInstance, and its tracking methods are synchronized
 * on it.
 */
package app.statistics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.telraren.eitvcloudapi.network.HttpRequester;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;

import app.webview.WebViewFragment;

public class AnalyticsTracker {

    private static final String TAG = "EitvAnalyticsTracker";

    /**
     * Substituted for both {GA_PROPERTY_ID} placeholders in the screen-view page, so the script
     * URL and the config call use the same id.
     */
    private String measurementId = "G-XXXXXXXXXX";
    private FirebaseAnalytics firebaseAnalytics;

    private boolean initialized;
    private boolean enabled = false;
    /**
     * Created on the first trackScreen call and reused, so each later screen view replaces the
     * page in the same WebView.
     */
    private WebView webView;

    private static AnalyticsTracker instance;

    private final HashMap<String, Object> params = new HashMap<>();

    private AnalyticsTracker() {
    }

    public static AnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new AnalyticsTracker();
        }
        return instance;
    }

    // Escapes a value placed inside a single-quoted string of the inline script
    private static String escapeForScript(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are escaped first, so the backslashes added for quotes and newlines are not
        // doubled. For example, a'b becomes a\'b; escaping the quote first would give a\\'b and
        // end the string early. Angle brackets become \x3C and \x3E so a value containing
        // </script> cannot close the script element.
        return value.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("<", "\\x3C")
                .replace(">", "\\x3E");
    }

    public synchronized void trackScreen(String screenName, Context context) {
        if (this.webView == null) {
            this.webView = new WebView(context);
            WebViewFragment.configureWebView(null, this.webView, null, null);
        }

        // Every occurrence of each placeholder is replaced below; {screen_name} appears twice, as
        // both screen_name and page_title.
        String webPageView = "<!DOCTYPE html><html><head></head><body><!-- Google tag (gtag.js) --><script async src=\"https://www.googletagmanager.com/gtag/js?id={GA_PROPERTY_ID}\"></script><script>window.dataLayer = window.dataLayer || [];function gtag() {dataLayer.push(arguments);}gtag('js', new Date());gtag('config', '{GA_PROPERTY_ID}');gtag('event', '{event_type}', {'app_name': '{instance}','screen_name': '{screen_name}','page_title': '{screen_name}'});</script></body></html>";

        webPageView = webPageView.replace("{GA_PROPERTY_ID}", this.measurementId)
                .replace("{event_type}", "screen_view")
                .replace("{instance}", "demoapp")
                .replace("{screen_name}", escapeForScript(screenName));

        // Loading a new page runs the script again, which is what sends each screen_view event.
        WebViewFragment.loadDescriptionHtml(null, this.webView, webPageView);

    }

    /**
     * Runs only once; later calls return at once, even with a different Context.
     */
    public synchronized void init(Context context) {

        if (this.initialized) {
            return;
        }

        this.firebaseAnalytics = FirebaseAnalytics.getInstance(context);

        this.initialized = true;

    }


    /**
     * itemName is stored as item_id and itemId as item_variant, and both appear in item_name after
     * the server name.
     */
    public synchronized void trackItemView(String itemId, String itemName) {

        Log.d(TAG, "sentToAllTrackers");


        Bundle bundle = new Bundle();
        bundle.putString("item_category", "screen");
        bundle.putString("item_id", itemName);
        bundle.putString("item_variant", itemId);
        bundle.putString("item_name", String.format("%s - AndroidPlayer - %s/%s", HttpRequester.SERVER, itemId, itemName));

        // Before init the event is built and then discarded.
        if (firebaseAnalytics != null) {

            firebaseAnalytics.logEvent("view_item", bundle);
        }

    }

}
