/*
 * Decides where each WebView navigation goes: URLs on the app's own server or domain are handed to
 * a NavigationListener, load with the session cookie, or stay in the view. Other URLs become
 * Android intents, stay in the view, or open in another app. A loading view is shown for
 * cookie-bearing loads and hidden when a page finishes or an external URL is handled. URLs under
 * the urls path, and external URLs kept in the view, are appended to openedUrls. When offline,
 * errors are routed through the same logic to an offline path.
 */
package app.webview;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.pekplay.R;

import dialogs.DialogHelper;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.StringTokenizer;

public class PageWebViewClient extends WebViewClient
{
    private Instance instance;
    private String domain;
    private String httpServerAddr;
    private String httpsServerAddr;
    private NavigationListener listener;
    private LinkedList<String> openedUrls;
    private View loadingView;
    /**
     * When set, URLs that aren't server URLs stay in this WebView.
     */
    private boolean inAppMode = false;
    private boolean blockExternalBrowser = false;

    public PageWebViewClient(Instance instance, View loadingView, NavigationListener listener)
    {
        this.domain = instance != null ? EitvApplication.currentInstanceInfo.domain : "";
        this.httpServerAddr = HttpRequester.SERVER_ADDR_HTTP;
        this.httpsServerAddr = HttpRequester.SERVER_ADDR_HTTPS;
        this.instance = instance;
        this.loadingView = loadingView;
        this.listener = listener;
        this.openedUrls = new LinkedList<>();
    }

    public LinkedList<String> getOpenedUrls()
    {
        return openedUrls;
    }

    /**
     * Compares whole strings, not prefixes: the bare server address matches, but that address
     * followed by a path does not, unless the URL is relative.
     */
    public boolean isServerUrl(String url)
    {
        return url.equals(domain) || url.equals(httpsServerAddr) || url.equals(httpServerAddr) || url.startsWith("/");
    }

    public void setBlockExternalBrowser(boolean blockExternalBrowser)
    {
        this.blockExternalBrowser = blockExternalBrowser;
    }

    public void setInAppMode(boolean inAppMode)
    {
        this.inAppMode = inAppMode;
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
        if (loadingView != null)
        {
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Acts only when offline, passing a relative path through shouldOverrideUrlLoading, where it
     * normally reaches listener.onOpenUrl, or onLoginRequired when cookies exist without a login.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
        if (!HttpRequester.isOnline())
        {
            shouldOverrideUrlLoading(view, "/show_offline_mode");
        }
    }

    @Override
    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error)
    {
        // Without a context no dialog can be shown, so the handler is left without a decision.
        if (view.getContext() == null)
        {
            return;
        }

        final Runnable yes = new Runnable()
        {
            @Override
            public void run()
            {
                handler.cancel();
            }
        };

        final Runnable no = new Runnable()
        {
            @Override
            public void run()
            {
                handler.cancel();
            }
        };

        DialogHelper.showConfirmDialog(view.getContext(),
                instance,
                "",
                view.getContext().getString(R.string.notification_error_ssl_cert_invalid),
                yes,
                no,
                false,
                false);
    }

    /**
     * Always returns true, so the WebView never loads a URL itself; each load goes through an
     * explicit loadUrl call or a listener.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        // Server URLs are those on the domain's host, those starting with either server address,
        // and relative paths.
        if (domain.equals(Uri.parse(url).getHost()) || url.startsWith(httpsServerAddr) || url.startsWith(httpServerAddr) || url.startsWith("/"))
        {
            String path = Uri.parse(url).getPath();
            String queryString = Uri.parse(url).getQuery();
            // firstSegment is the first non-empty path piece, so "/pages/12" gives "pages".
            StringTokenizer tokenizer = new StringTokenizer(path, "/", false);
            String firstSegment = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : null;

            // Cookies without a logged-in user mean the user must log in first; page URLs are
            // passed whole, and others only as their path, without the query.
            if (HttpRequester.haveCookies() && !EitvApplication.isLoggedIn())
            {
                if (firstSegment != null && firstSegment.equals("pages"))
                {
                    listener.onLoginRequired(url);
                }
                else
                {
                    listener.onLoginRequired(path);
                }
            }
            else if (firstSegment != null && firstSegment.equals("urls"))
            {
                // These paths load in this view with the session cookie sent as a header, and the
                // spinner stays until onPageFinished.
                if (loadingView != null)
                {
                    loadingView.setVisibility(View.VISIBLE);
                }

                Map<String, String> headers = new HashMap<>();
                headers.put("Cookie", HttpRequester.getCookies());

                view.loadUrl(url, headers);
                openedUrls.add(url);
            }
            else if (inAppMode && !isServerUrl(url))
            {
                view.loadUrl(url);
            }
            else if (listener != null)
            {
                // A page URL containing the redirect_videos_to_page value becomes a play URL on
                // the HTTPS server: path /pages/7 with query a=1 gives the HTTPS address +
                // "pages/7/play?a=1".
                String redirectUrlText = instance.instanceInfo.getEnvironmentVariableValue("redirect_videos_to_page");

                if (path != null && path.contains("/pages") && redirectUrlText != null && url.contains(redirectUrlText))
                {
                    if (path.startsWith("/"))
                    {
                        path = path.substring(1);
                    }

                    String playUrl;

                    if (url.contains("?"))
                    {
                        // The split pattern escapes "?" because split takes a regex; only the text
                        // after the last "?" is kept.
                        String[] parts = url.split("\\?");
                        playUrl = HttpRequester.SERVER_ADDR_HTTPS + path + "/play?" + parts[parts.length - 1];
                    }
                    else
                    {
                        playUrl = HttpRequester.SERVER_ADDR_HTTPS + path + "/play";
                    }

                    listener.onOpenUrl(playUrl);
                }
                else if (path.equals("/search") && url.contains("search="))
                {
                    listener.onOpenUrl(url);
                }
                else
                {
                    listener.onOpenUrl(path + ((queryString != null) ? "?" + queryString : ""));
                }
            }
        }
        else
        {
            if (loadingView != null)
            {
                loadingView.setVisibility(View.GONE);
            }

            if (url.startsWith("intent://"))
            {
                // This is an Android app deep link
                try
                {
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    // Restricts the intent to browsable activities and clears its explicit
                    // component and selector, so the link can't target a specific component.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    view.getContext().startActivity(intent);
                }
                catch (URISyntaxException e)
                {
                    e.printStackTrace();
                    DialogHelper.showErrorDialog(view.getContext(), instance, view.getContext().getString(R.string.invalid_url));
                }
                catch (ActivityNotFoundException e)
                {
                    e.printStackTrace();
                    DialogHelper.showErrorDialog(view.getContext(), instance, view.getContext().getString(R.string.invalid_url));
                }
            }
            else if (inAppMode || blockExternalBrowser)
            {
                view.loadUrl(url);
                openedUrls.add(url);
            }
            else
            {
                try
                {
                    // Otherwise Android picks an app for the URL; if none can handle it, an error
                    // dialog is shown.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    view.getContext().startActivity(intent);
                }
                catch (ActivityNotFoundException e)
                {
                    DialogHelper.showErrorDialog(view.getContext(),
                            instance,
                            view.getContext().getString(R.string.browser_not_found_error));
                }
            }
        }

        return true;
    }
}
