package app.webview;

/**
 * Events of the web content a screen shows: page progress, certificate downloads and the URLs the
 * page asks to open. A URL reaches listeners under several names (onOpenUrl, onLinkClicked,
 * onUrlRequested, onUrlChanged, onWebUrl): each default hands it on to the next, so a listener gets
 * it under whichever name it implements. Events a listener does not implement are ignored.
 */
public interface CertificateCallback extends NavigationListener {

    default void onPageStarted(String url) {
    }

    /**
     * The url form forwards to the no-argument form, so a listener may implement either one.
     */
    default void onPageFinished(String url) {
        onPageFinished();
    }

    default void onPageFinished() {
    }

    default void onCertificateStart(String request) {
    }

    default void onCertificateResult(String result) {
    }

    default void onWebError(String error) {
    }

    default void onDurationChanged(String duration) {
    }

    @Override
    default void onLoginRequired(String path) {
        // A login request is treated as a URL to open and goes down the same chain.
        onOpenUrl(path);
    }

    @Override
    default void onOpenUrl(String url) {
        onLinkClicked(url);
    }

    default void onLinkClicked(String url) {
        onUrlRequested(url);
    }

    default void onUrlRequested(String url) {
        onUrlChanged(url);
    }

    default void onUrlChanged(String url) {
        onWebUrl(url);
    }

    /**
     * This is the end of the chain. An override of an earlier name stops the forwarding unless it
     * calls on.
     */
    default void onWebUrl(String url) {
    }
}
