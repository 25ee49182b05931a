/*
 * Shows either a remote page or a local HTML snippet in a WebView, and offers static helpers that
 * configure any WebView and wrap HTML in instance-coloured markup. The setters must be called
 * before the view is first created, because onCreateView reads them to build a PageWebViewClient,
 * which records the opened URLs, and a FullscreenChromeClient. For URLs on the instance server, it
 * adds the session cookie and profile headers and appends app query parameters. When the view is
 * rebuilt, it resumes at the last URL in the client's history. onStart and onStop link the
 * swipe-to-refresh gesture to the scroll position, and the other lifecycle methods pause, resume
 * or stop the WebView.
 */
package app.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import base.ReloadableFragment;

import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.pekplay.R;

import chrome.FullscreenChromeClient;

import utils.ThemeUtils;

import java.util.HashMap;
import java.util.Map;

public class WebViewFragment extends ReloadableFragment {
    /**
     * onCreateView may rewrite this field by appending app query parameters for instance-server
     * URLs.
     */
    private String url;

    private WebView webView;
    private View progressLayout;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeLayout;
    /**
     * Loaded through loadDescriptionHtml when there is no URL and no history to resume.
     */
    private String fallbackHtml;
    private boolean blockExternalBrowser = false;
    private boolean fullWidth;
    private boolean inAppMode;
    private PageWebViewClient historyClient;
    private CertificateCallback progressListener;
    private FullscreenChromeClient chromeClient;
    private ViewTreeObserver.OnScrollChangedListener scrollListener;

    /**
     * Turns on JavaScript, DOM storage, form saving and media autoplay without a user gesture.
     * Remote debugging is enabled only when the app has the debuggable flag.
     */
    public static void configureWebView(Activity activity, WebView webView, PageWebViewClient webViewClient, View progressLayout) {
        webView.setScrollbarFadingEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setSaveFormData(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);

        if (activity != null && (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        webView.setWebViewClient(webViewClient);
        // Alpha 1 out of 255 gives an almost fully transparent black background.
        webView.setBackgroundColor(Color.argb(1, 0, 0, 0));
    }

    /**
     * Does nothing for a null or empty snippet or a null instance. The colours come from the
     * application's current instance. Relative links resolve against the HTTPS server address
     * passed as the base URL.
     */
    public static void loadInstanceHtml(Instance instance, WebView webView, String html) {
        if (html == null || html.isEmpty() || instance == null) {
            return;
        }

        String htmlString = "<html>" +
                "<head>" +
                "<style>" +
                " body{color: " + EitvApplication.getInstance().getCurrentInstance().instanceInfo.color_body_font + "; " +
                "background-color: " + EitvApplication.getInstance().getCurrentInstance().instanceInfo.color_body_bg + " !important; }" +
                "</style>" +
                "</head>" +
                "<body>" +
                html +
                "</body>" +
                "</html>";
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setDisplayZoomControls(false);
        webView.loadDataWithBaseURL(HttpRequester.SERVER_ADDR_HTTPS, htmlString, "text/html", "UTF-8", "");
    }

    public static void loadDescriptionHtml(Instance instance, WebView webView, String html) {
        if (html == null || html.isEmpty()) {
            return;
        }

        // Masking with 0x00ffffff drops the alpha byte before the hex conversion, so a resource
        // colour of 0xFF336699 gives "#336699".
        String textColor = "#" + Integer.toHexString((webView.getResources().getColor(R.color.html_desc_default_text_color) & 0x00ffffff));
        // The instance body-font colour replaces the default only when an instance is given and
        // custom colours are on.
        if (instance != null && ThemeUtils.hasCustomColors()) {
            textColor = EitvApplication.currentInstanceInfo.color_body_font;
        }

        // Styles bordered tables and scales images down to the page width.
        String htmlString = "<html>" +
                "<head>" +
                "<style>" +
                " body{color: " + textColor + "; }" +
                ".table { width: 100%; max-width: 100%; margin-bottom: 20px; }" +
                ".table-bordered { border: 1px solid #dddddd; }" +
                ".table { background-color: transparent; }" +
                ".table { border-collapse: collapse; border-spacing: 0; }" +
                ".table thead > tr > th, .table tbody > tr > td { border-color: #e6e6e6 !important; }" +
                ".table-bordered>thead>tr>th, .table-bordered>thead>tr>td, .table-bordered>tbody>tr>th, .table-bordered>tbody>tr>td, .table-bordered>tfoot>tr>th, .table-bordered>tfoot>tr>td { border: 1px solid #dddddd; }" +
                ".table>thead>tr>th, .table>thead>tr>td, .table>tbody>tr>th, .table>tbody>tr>td, .table>tfoot>tr>th, .table>tfoot>tr>td { padding: 8px; vertical-align: top; border-top: 1px solid #dddddd; }" +
                "img{ display: inline; height: auto; max-width: 100%; }" +
                "</style>" +
                "</head>" +
                "<body>" +
                html +
                "</body>" +
                "</html>";
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setDisplayZoomControls(false);
        webView.loadDataWithBaseURL(HttpRequester.SERVER_ADDR_HTTPS, htmlString, "text/html", "UTF-8", "");
    }

    @Override
    public void reload() {
        webView.reload();
    }

    public void styleProgress(Instance instance) {
        ThemeUtils.styleProgressBar(progressBar, instance);
    }

    public boolean isDifferentUrl(String currentUrl) {
        if (webView != null) {
            return !webView.getUrl().contains(currentUrl);
        }
        return true;
    }

    /**
     * First closes a fullscreen custom view if one is shown. Otherwise it navigates back and drops
     * the newest entry from the client's URL history. It returns false when nothing was handled,
     * so the caller can take the back action itself.
     */
    public boolean goBack() {
        if (chromeClient.isCustomViewShown()) {
            chromeClient.onHideCustomView();
            return true;
        }
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            if (!historyClient.getOpenedUrls().isEmpty()){
                historyClient.getOpenedUrls().removeLast();
            }
            return true;
        } else {
            return false;
        }
    }

    public void setFallbackHtml(String fallbackHtml) {
        this.fallbackHtml = fallbackHtml;
    }

    public void setProgressListener(CertificateCallback progressListener) {
        this.progressListener = progressListener;
    }

    public void setBlockExternalBrowser(boolean blockExternalBrowser) {
        this.blockExternalBrowser = blockExternalBrowser;
    }

    public void setInAppMode(boolean inAppMode) {
        this.inAppMode = inAppMode;
    }

    public void setSwipeLayout(SwipeRefreshLayout swipeLayout) {
        this.swipeLayout = swipeLayout;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setFullWidth(boolean fullWidth) {
        this.fullWidth = fullWidth;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onDestroyView drops the view, so coming back to this fragment builds it again.
        if (rootView != null) {
            // Reached only while the fragment still holds its view, so the existing WebView and
            // its page are reused as they are.
            return rootView;
        }

        rootView = inflater.inflate(R.layout.web_view_fragment_layout, container, false);

        progressLayout = rootView.findViewById(R.id.web_view_progress_layout);
        progressBar = rootView.findViewById(R.id.web_view_progress_bar);
        styleProgress(getInstance());

        webView = rootView.findViewById(R.id.web_view_object);
        // Full width replaces the layout params with match-parent width and wrap-content height.
        if (fullWidth) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            webView.setLayoutParams(layoutParams);
        }

        // The client is built from the setter values, so setInAppMode, setBlockExternalBrowser and
        // setProgressListener only take effect if called before the first onCreateView.
        historyClient = new PageWebViewClient(getInstance(), progressLayout, progressListener);
        historyClient.setInAppMode(inAppMode);
        historyClient.setBlockExternalBrowser(blockExternalBrowser);
        chromeClient = new FullscreenChromeClient(getActivity(), progressLayout);

        configureWebView(getActivity(), webView, historyClient, progressLayout);
        webView.setWebChromeClient(chromeClient);

        // The session cookie and profile id are sent only with loads of the instance server's
        // URLs; other hosts and HTML fallbacks get no headers.
        Map<String, String> headers = new HashMap<>();

        String instanceDomain = EitvApplication.getInstance().getCurrentInstance().instanceInfo.domain;
        String serverHttpAddr = HttpRequester.SERVER_ADDR_HTTP;
        String serverHttpsAddr = HttpRequester.SERVER_ADDR_HTTPS;
        if (url != null && !url.isEmpty()) {
            if (instanceDomain.equals(Uri.parse(url).getHost()) || url.startsWith(serverHttpsAddr) || url.startsWith(serverHttpAddr)) {
                headers.put("Cookie", HttpRequester.getCookies());
                // The profile header is added only when a profile id has been set.
                if (!HttpRequester.USER_PROFILE_ID.isEmpty()) {
                    headers.put("User-Profile", HttpRequester.USER_PROFILE_ID);
                }
                if (url.contains("?")) {
                    url += "&app=android&app_version=" + HttpRequester.APP_VERSION;
                } else {
                    url += "?app=android&app_version=" + HttpRequester.APP_VERSION;
                }
            }
        }

        // With an empty history this is a first load. Otherwise the last opened URL is popped from
        // the history and reloaded, falling back to the URL and then to the HTML.
        if (historyClient.getOpenedUrls().isEmpty()) {
            if (url != null && !url.isEmpty()) {
                webView.loadUrl(url, headers);
            } else {
                loadDescriptionHtml(getInstance(), webView, fallbackHtml);
            }
        } else {
            String lastPage = historyClient.getOpenedUrls().removeLast();
            if (lastPage != null && !lastPage.isEmpty()) {
                webView.loadUrl(lastPage, headers);
            } else {
                if (url != null && !url.isEmpty()) {
                    webView.loadUrl(url, headers);
                } else {
                    loadDescriptionHtml(getInstance(), webView, fallbackHtml);
                }
            }
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Hiding the view before destroy keeps a dying WebView from drawing. The views are
        // dropped, so the next onCreateView rebuilds them from the HTML and listener still set.
        if (webView != null) {
            webView.setVisibility(View.GONE);
            webView.destroy();
        }
        rootView = null;
        webView = null;
        progressLayout = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    @Override
    public void onPause() {
        super.onPause();

        // Forwards the pause so the WebView suspends its own processing while the fragment is
        // hidden.
        webView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        webView.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        if (swipeLayout == null) {
            return;
        }

        // Pull-to-refresh is enabled only while the page is scrolled to the top, so a downward
        // drag in the middle of a page scrolls the page instead of refreshing.
        scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if(webView.getScrollY() == 0) {
                    swipeLayout.setEnabled(true);
                }
                else {
                    swipeLayout.setEnabled(false);
                }
            }
        };
        // Added on each start and removed in onStop, so repeated start and stop cycles never leave
        // duplicate listeners.
        swipeLayout.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
    }

    @Override
    public void onStop() {
        if (swipeLayout != null) {
            swipeLayout.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
            // Re-enabled so that a stop while mid-page does not leave the refresh gesture switched
            // off.
            swipeLayout.setEnabled(true);
        }

        super.onStop();

        // Halts any load still in progress once the fragment is no longer visible.
        webView.stopLoading();
    }
}
