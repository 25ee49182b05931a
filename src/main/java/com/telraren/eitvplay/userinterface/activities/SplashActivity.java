/*
 * Startup screen that loads the app instance and sends the user on to the login, main or
 * app-members screen. onCreate starts asynchronous Firebase token and installation-id fetches that
 * feed HttpRequester. When a server name is already set, it also starts a StartupHelper with the
 * saved language applied first. An Instance reply in onResponse becomes the current instance and
 * is routed by routeAfterInstance, which uses the session cookies and instance flags and sometimes
 * first requests a Home page. The listener callbacks onLoad and onLoginScreenRequired route
 * through runWithCallback. Network failure with no connectivity falls back to an OfflineCache;
 * other failures offer retry or exit. Every open method finishes this screen.
 */
package com.telraren.eitvplay.userinterface.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.VideoView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.Home;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.instance.InstanceInfo;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvcloudapi.network.exceptions.NoConnectivityException;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.pekplay.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;

import app.statistics.AnalyticsTracker;
import base.BaseActivity;
import dialogs.DialogHelper;
import app.listeners.PlaybackCallback;
import offline.OfflineCache;
import retrofit2.Call;
import retrofit2.Response;
import utils.DeviceIdUtils;
import utils.StartupHelper;
import utils.ThemeUtils;

import java.util.LinkedList;

public class SplashActivity extends BaseActivity implements com.telraren.eitvplay.userinterface.activities.Callback, PlaybackCallback {

    // region Fields

    private ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::onPermissionResult);

    private String logTag = "EitvActivity";

    private ProgressBar progressBar;

    private VideoView videoView;

    static final Object LOCK = new Object();

    private Instance instance;
    private StartupHelper startupHelper;

    /**
     * routeAfterInstance returns at once while this is true.
     */
    public boolean launched;

    // endregion

    // region Lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        progressBar = findViewById(R.id.progress_bar);
        videoView = findViewById(R.id.splash_video);

        Log.d("IS_AMAZON_APP", " ======== false");

        progressBar.setVisibility(View.GONE);

        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        // The token is fetched asynchronously. On failure it is only logged and no token is set;
        // on success it is stored through setFirebaseDeviceToken.
        FirebaseMessaging.getInstance()
                .getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w("Firebase-getDevicetoken", "Fetching FCM registration token failed",
                                    task.getException());
                            return;
                        }

                        String deviceToken = task.getResult();
                        HttpRequester.setFirebaseDeviceToken(deviceToken);
                    }
                });

        // The installation id arrives asynchronously and is handled by storeDeviceIdFromTask,
        // independent of routing.
        FirebaseInstallations.getInstance().getId().addOnCompleteListener(SplashActivity::storeDeviceIdFromTask);

        startupHelper = new StartupHelper(this);

        // Startup runs only when a server name is already set. The saved language, if any, reaches
        // HttpRequester before start(true).
        if (HttpRequester.serverNameInitialized()) {
            if (getSavedLanguage() != null) {
                HttpRequester.setAppLanguage(getSavedLanguage());
            }
            startupHelper.start(true);
        }

        AnalyticsTracker.getInstance().trackScreen(getClass().getSimpleName(), getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        permissionLauncher = null;
    }

    // endregion

    // region Private Methods

    private void routeAfterInstance() {
        // With no instance yet, or launched already true, there is nothing to route.
        if (instance == null || launched) {
            return;
        }

        ThemeUtils.styleProgressBar(progressBar, instance);
        progressBar.setVisibility(View.VISIBLE);

        applyLanguage(EitvApplication.currentInstanceInfo.language);

        // Cookies mean an existing session, so the main screen opens directly.
        if (HttpRequester.haveCookies()) {
            openMain();
        } else {
            InstanceInfo instanceInfo = EitvApplication.currentInstanceInfo;
            // Without a session: the login-screen flag wins; then menu customization opens main
            // only if menu items are available, and login otherwise.
            if (instanceInfo.app_login_screen) {
                openLogin();
            } else if (instanceInfo.menu_customization) {
                if (instanceInfo.haveAvailableMenuItems()) {
                    openMain();
                } else {
                    openLogin();
                }
            } else {
                // With neither flag, page 1 of Home is requested. onResponse opens main if it has
                // medias and login otherwise.
                HttpRequester.requestHome(this, 1);
            }
        }
    }

    private void openLogin() {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    private void openMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    private void openLoginAfterPermission(Boolean granted) {
        // If a notification permission request is started, login is not opened here. The answer
        // reaches onPermissionResult, which routes again through routeAfterInstance.
        boolean requesting = requestNotificationPermission(permissionLauncher, false);

        if (!requesting) {
            openLogin();
        }
    }

    private void openMainAfterPermission(Boolean granted) {
        // Same as the login variant: while a permission request is pending, opening main is left
        // to onPermissionResult.
        boolean requesting = requestNotificationPermission(permissionLauncher, false);

        if (!requesting) {
            openMain();
        }
    }

    /**
     * Routing goes on whatever the answer. It uses the instance rules, so nothing happens if
     * instance is still null or launched is true.
     */
    private void onPermissionResult(Boolean granted) {
        routeAfterInstance();
    }

    // endregion

    // region Implemented Interfaces Methods

    @Override
    public void onRetry() {

    }

    @Override
    public void onIdle() {

    }

    // endregion

    // region App Methods

    private static void storeDeviceIdFromTask(Task<String> task) {
        // A failed fetch is only logged. A successful id is encoded by DeviceIdUtils before it
        // reaches HttpRequester; an exception there is printed and no device id is set.
        if (!task.isSuccessful()) {
            Log.w("Firebase-getInstanceID", "Fetching InstanceID failed", task.getException());
        } else {
            String storableDeviceId = task.getResult();

            try {
                String deviceId = DeviceIdUtils.encode(storableDeviceId);
                HttpRequester.setDeviceId(deviceId);
            } catch (Exception err) {
                err.printStackTrace();
            }
        }
    }

    @Override
    public void onInstanceLoadFailed() {
        // Retry requests instance info again with this screen as callback, so the reply lands in
        // onResponse. Exit finishes the screen.
        Runnable retryAction = new Runnable() {
            @Override
            public void run() {
                HttpRequester.requestInstanceInfo(SplashActivity.this);
            }
        };

        Runnable exitAction = new Runnable() {
            @Override
            public void run() {
                finish();
            }
        };

        DialogHelper.showConfirmDialog(this, instance,
                getString(R.string.error),
                getString(R.string.general_fail_try_again),
                retryAction,
                exitAction,
                true, true);
    }

    @Override
    public void onLoginScreenRequired() {
        // runWithCallback passes true at once, so this goes straight to the permission check
        // before login.
        runWithCallback(this::openLoginAfterPermission);
    }

    @Override
    public void onLoad() {
        runWithCallback(this::openMainAfterPermission);
    }


    @Override
    public void onInstanceSelected(Instance instance) {
        // Stored even when null; styling and the language change happen only for a real instance.
        this.instance = instance;

        if (instance != null) {
            ThemeUtils.styleProgressBar(progressBar, instance);
            progressBar.setVisibility(View.VISIBLE);
            // Language choice: with a session, or with no saved language, the instance's language
            // is used; otherwise the saved choice wins.
            applyLanguage(
                    HttpRequester.haveCookies() || getSavedLanguage() == null ?
                            EitvApplication.currentInstanceInfo.language : getSavedLanguage()
            );
        }
    }

    @Override
    public void onFailure(Call call, Throwable t) {
        t.printStackTrace();

        // Either a NoConnectivityException or HttpRequester reporting offline counts as offline. A
        // cached instance becomes current, the cached user's language replaces the instance
        // language, and main opens without the routing rules.
        if (t instanceof NoConnectivityException || !HttpRequester.isOnline()) {
            OfflineCache cache = OfflineCache.load();

            if (cache != null) {
                EitvApplication.getInstance()
                        .setCurrentInstance(cache.instance);
                // The cache must hold a user with userInfo; this line reads both without checks.
                EitvApplication.currentInstanceInfo.language =
                        cache.user.userInfo.language;

                openMain();
                return;
            }
        }

        // The same retry-or-exit dialog as onInstanceLoadFailed, used online or when no cache
        // exists.
        Runnable retryAction = new Runnable() {
            @Override
            public void run() {
                HttpRequester.requestInstanceInfo(SplashActivity.this);
            }
        };

        Runnable exitAction = new Runnable() {
            @Override
            public void run() {
                finish();
            }
        };

        DialogHelper.showConfirmDialog(this, instance,
                getString(R.string.error),
                getString(R.string.general_fail_try_again),
                retryAction,
                exitAction,
                true, true);
    }

    @Override
    public void setLoading(boolean isLoading) {
    }

    @Override
    public void onAppMembersRequired() {
        startActivity(new Intent(this, AppMembersActivity.class));
        finish();
    }

    @Override
    public void reloadLanguage() {

    }

    @Override
    public void onResponse(Call call, Response response) {
        Log.d("ResponseInstance", response.toString());

        if (response.isSuccessful()) {
            // An Instance reply becomes current in the application. Its system title becomes the
            // action bar name that later screens read, and its domain becomes the server name
            // before routing.
            if (response.body() instanceof Instance) {
                instance = (Instance) response.body();
                EitvApplication.getInstance()
                        .setCurrentInstance(instance);
                HttpRequester.APP_NAME_ACTION_BAR = EitvApplication.currentInstanceInfo.system_title;
                HttpRequester.setServerName(EitvApplication.currentInstanceInfo.domain);

                routeAfterInstance();
            }

            // The reply to requestHome(this, 1) from routeAfterInstance.
            if (response.body() instanceof Home) {
                Home home = (Home) response.body();
                LinkedList<GeneralMediaInfo> medias = home.medias;

                // A null or empty media list counts as no content and sends the user to login.
                if (medias != null && medias.size() > 0) {
                    openMain();
                } else {
                    openLogin();
                }
            }
        }
    }


    @Override
    public void onCookiesCleanup() {
        // No user is passed here, since none is loaded on this screen.
        logout(null, false, "signout");
    }

    @Override
    public void addFragment(Fragment fragment) {

    }
    // endregion


    public void runWithCallback(SplashActivity.Callback<Boolean> callback) {
        callback.accept(true);
    }

    /**
     * Shares its simple name with the activities package Callback, which is why the class
     * declaration names that interface in full.
     */
    public interface Callback<T> {
        void accept(T value);
    }


}
