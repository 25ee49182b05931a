/*
 * Acts as a WebView's chrome client. Progress updates toggle the loading view. A fullscreen view
 * the page asks for is laid over the activity's decor view and taken off again on hide. customView
 * and customViewCallback hold the view being shown, and isCustomViewShown reports whether one is
 * up.
 */
package chrome;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

/**
 * Shows the page's loading view until the page is loaded, and a video the page plays fullscreen
 * over the whole screen until the page or the back key ends it.
 */
public class FullscreenChromeClient extends WebChromeClient {

    private final Activity activity;
    private final View progressLayout;
    private View customView;
    private CustomViewCallback customViewCallback;

    public FullscreenChromeClient(Activity activity, View progressLayout) {
        this.activity = activity;
        this.progressLayout = progressLayout;
    }

    public boolean isCustomViewShown() {
        return customView != null;
    }

    @Override
    public void onProgressChanged(android.webkit.WebView view, int newProgress) {
        if (progressLayout != null) {
            // Visible while progress is below 100 and gone at 100; a null layout is skipped.
            progressLayout.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // A second request while one is shown, or one with no activity to show it in, is ended at
        // once through its own callback.
        if (customView != null || activity == null) {
            callback.onCustomViewHidden();
            return;
        }
        customView = view;
        customViewCallback = callback;
        ((FrameLayout) activity.getWindow().getDecorView()).addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onHideCustomView() {
        if (customView == null) {
            return;
        }
        ((ViewGroup) customView.getParent()).removeView(customView);
        // Cleared before the callback runs, so isCustomViewShown is already false when the page
        // reacts.
        customView = null;
        customViewCallback.onCustomViewHidden();
    }
}
