/*
 * Shows one web page in a WebView, loaded from the intent's "url" extra with the session cookie
 * and, when set, a User-Profile header. A PageWebViewClient sends page events back here through
 * the callback methods. In subscribe mode, subscription-edit and tvod urls that the page asks for
 * are loaded in place and set shouldRefresh. Any other requested url is handed back to the caller
 * in a "url" extra and the activity finishes. The intent extras enableBackButton,
 * isSubscribeWebView and isWebViewLogin are read once in onCreate and decide how back, url
 * requests and login behave.
 */
package com.telraren.eitvplay.userinterface.html;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.pekplay.R;

import java.util.HashMap;
import java.util.Map;

import app.base.EitvBaseActivity;
import utils.NavigationHelper;
import utils.ThemeUtils;
import app.webview.CertificateCallback;
import app.webview.PageWebViewClient;
import app.webview.WebViewFragment;

public class WebViewActivity extends EitvBaseActivity implements CertificateCallback {

  private AppCompatImageButton backButton;
  private Toolbar toolbar;
  private ProgressBar progressBar;
  private WebView webView;
  /**
   * From "enableBackButton", default true; false leaves the back button hidden and makes the back
   * key close the whole task.
   */
  private boolean backButtonEnabled;
  /**
   * From "isSubscribeWebView", default false; it decides whether onUrlRequested loads some urls in
   * place and which result code is returned.
   */
  private boolean subscribeMode;
  /**
   * Set once a subscription or tvod page has been loaded in place; it is read only in
   * onBackPressed.
   */
  private boolean shouldRefresh;

  private AppCompatImageView actionBarImage;
  private AppCompatTextView titleText;
  private NavigationHelper navigationHelper;
  private Instance instance;

  private void applyInstanceTheme(Instance instance) {
    //Button theme
    ThemeUtils.styleButton(backButton, instance);

    //Toolbar theme
    ThemeUtils.applyHeaderColor(toolbar, instance);
  }

  @Override
  public void reloadLanguage() {

  }

  @Override
  public void onPlay() {
    returnToMain(null);
  }

  @Override
  public void setLoading(boolean isLoading) {

  }

  @Override
  public void onPageStarted(String url) {
    // A new helper is made and hidden at each page start.
    navigationHelper = new NavigationHelper(this);
    navigationHelper.show(false);
  }

  @Override
  public void addFragment(Fragment fragment) {

  }

  @Override
  public void onUrlRequested(String url) {
    if(subscribeMode) {
      String urlToLoad = url;
      // All three parts must appear, e.g. "/users/5/subscriptions/7/edit" matches; such a relative
      // path is made absolute through parseRelativeUrl before loading.
      if(urlToLoad.contains("/users") && urlToLoad.contains("/subscriptions")
              && urlToLoad.contains("/edit")) {
        Map<String, String> extraHeaders = new HashMap<>();
        // The cookies are read again for each in-place load, so the page gets the current session.
        extraHeaders.put("Cookie", HttpRequester.getCookies());
        if(!HttpRequester.USER_PROFILE_ID.isEmpty())
          extraHeaders.put("User-Profile", HttpRequester.USER_PROFILE_ID);
        if(urlToLoad.startsWith("/"))
          urlToLoad = HttpRequester.parseRelativeUrl(urlToLoad);
        webView.loadUrl(urlToLoad, extraHeaders);
        shouldRefresh = true;
      } else if(urlToLoad.contains("/users") && urlToLoad.contains("/tvods/")) {
        Map<String, String> extraHeaders = new HashMap<>();
        extraHeaders.put("Cookie", HttpRequester.getCookies());
        if(!HttpRequester.USER_PROFILE_ID.isEmpty())
          extraHeaders.put("User-Profile", HttpRequester.USER_PROFILE_ID);
        // At this point url and urlToLoad still hold the same value.
        if(url.startsWith("/"))
          urlToLoad = HttpRequester.parseRelativeUrl(url);
        webView.loadUrl(urlToLoad, extraHeaders);
        shouldRefresh = true;
      } else {
        // subscribeMode is always true in this branch, so the result code here is 6100.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("url", url);
        setResult(subscribeMode ? 6100 :
                3100, returnIntent);
        finish();
      }
    } else {
      Intent returnIntent = new Intent();
      returnIntent.putExtra("url", url);
      // subscribeMode is always false in this branch, so the result code here is 3100.
      setResult(subscribeMode ? 6100 :
              3100, returnIntent);
      finish();
    }
  }

  @Override
  public void onBackPressed() {
    // Only sets the result; the super call still does the actual back navigation or closing.
    if(subscribeMode && shouldRefresh) {
      Intent returnIntent = new Intent();
      returnIntent.putExtra("shouldRefresh", true);
      setResult(6100, returnIntent);
    }

    super.onBackPressed();
  }

  @Override
  public void onCookiesCleanup() {
    // No user object is held here, so null is passed.
    logout(null, false, "signout");
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.webview_activity_layout);

    instance = EitvApplication.getInstance().getCurrentInstance();

    toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    backButtonEnabled = getIntent().getBooleanExtra("enableBackButton", true);
    subscribeMode = getIntent().getBooleanExtra("isSubscribeWebView", false);
    boolean isInAppLogin = getIntent().getBooleanExtra("isWebViewLogin", false);

    ActionBar actionBar = this.getSupportActionBar();
    if(actionBar != null) {
      actionBar.setCustomView(R.layout.actionbar);
      actionBar.setDisplayShowTitleEnabled(false);
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBarImage = actionBar.getCustomView().findViewById(R.id.action_bar_image);
      titleText = actionBar.getCustomView().findViewById(R.id.title_app_member);

      actionBarImage.setVisibility(View.GONE);
      titleText.setText(HttpRequester.APP_NAME_ACTION_BAR);
      titleText.setOnClickListener(this::returnToMainPortal);
      ThemeUtils.styleTitle(titleText, instance);
      titleText.setVisibility(View.VISIBLE);
    }

    backButton = findViewById(R.id.back_bt);
    if(backButtonEnabled) backButton.setVisibility(View.VISIBLE);
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onBackPressed();
      }
    });

    applyInstanceTheme(instance);

    webView = findViewById(R.id.webview_activity_webview);
    progressBar = findViewById(R.id.webview_activity_progress);
    ThemeUtils.styleProgressBar(progressBar, instance);
    // The client gets the progress bar and this activity, so page events come back through
    // onPageStarted and onUrlRequested.
    PageWebViewClient webViewClient = new PageWebViewClient(instance, progressBar, this);
    webViewClient.setInAppMode(isInAppLogin);
    WebViewFragment.configureWebView(this, webView, webViewClient,
            null);

    // Applied after configureWebView, so these zoom settings take effect whatever it set.
    webView.getSettings().setSupportZoom(false);
    webView.getSettings().setBuiltInZoomControls(false);
    webView.getSettings().setDisplayZoomControls(false);

    String urlToLoad = getIntent().getStringExtra("url");
    Map<String, String> extraHeaders = new HashMap<>();
    extraHeaders.put("Cookie", HttpRequester.getCookies());
    if(!HttpRequester.USER_PROFILE_ID.isEmpty())
      extraHeaders.put("User-Profile", HttpRequester.USER_PROFILE_ID);
    webView.loadUrl(urlToLoad, extraHeaders);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Hides and then destroys the WebView once the activity goes away, releasing its resources.
    if(webView != null) {
      webView.setVisibility(View.GONE);
      webView.destroy();
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // With the back button turned off, the back key closes the whole task and not just this
    // screen. The event is still passed to super.
    if(!backButtonEnabled && keyCode == KeyEvent.KEYCODE_BACK)
      finishAffinity();
    return super.onKeyDown(keyCode, event);
  }
}
