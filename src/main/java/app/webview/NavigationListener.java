package app.webview;

/**
 * Told when a web page asks for a login or to open a URL of the app.
 */
public interface NavigationListener {

    /**
     * CertificateCallback hands this path on as a URL to open.
     */
    void onLoginRequired(String path);

    void onOpenUrl(String url);
}
