/*
 * Holds the app-wide state that the other classes share: the current instance, user, guide,
 * profile, player settings and a few flags, all reached through the static getInstance() once
 * onCreate has run. Some values are mirrored into static fields (currentUser, currentInstanceInfo,
 * instanceInfo) or pushed into HttpRequester, such as the profile id and, after a token fetch, the
 * Firebase device token. Static helpers forward log lines and exceptions to Crashlytics.
 * requestDeviceToken fetches the FCM token asynchronously and then confirms that a notification
 * was received or opened.
 */
package com.telraren.eitvplay;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.telraren.eitvcloudapi.model.Guide;
import com.telraren.eitvcloudapi.model.PlayerNotificationData;
import com.telraren.eitvcloudapi.model.Profile;
import com.telraren.eitvcloudapi.model.ProfileList;
import com.telraren.eitvcloudapi.model.instance.EitvMenuItem;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.instance.InstanceInfo;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import com.bitmovin.player.api.PlayerConfig;

import com.google.android.gms.tasks.Task;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;

public class EitvApplication extends Application {

    private Instance instance;
    private User user;
    private Guide guide;
    private Profile profile;
    private ProfileList profileList;
    private PlayerConfig playerConfig;
    private EitvMenuItem menuItem;

    private boolean initialized = false;
    private boolean notificationFlag=false;
    private boolean pendingFlag=false;
    private boolean instanceSet=false;
    private boolean readyFlag;
    private boolean watchLaterChanged=false;

    /**
     * Set in onCreate, so getInstance() returns null before the Application has been created.
     */
    private static EitvApplication application;
    public static User currentUser;
    public static InstanceInfo currentInstanceInfo;
    /**
     * The same value as currentInstanceInfo, under the name the menu reads; both are set together.
     */
    public static InstanceInfo instanceInfo;
    private PlayerNotificationData playerNotificationData;
    private PlayerNotificationManager notificationManager;

    public static boolean isLoggedIn() {
        return currentUser != null;
    }

    public static void logMessage(String className, String message) {
        FirebaseCrashlytics.getInstance().log(className+" - "+message);
    }

    public static void logException(Exception e) {
        FirebaseCrashlytics.getInstance().recordException(e);
    }

    public static EitvApplication getInstance() {
        return application;
    }

    private static void handleDeviceTokenResult(String action, String notificationId, Task<String> task) {
        // On failure only a warning is logged: the token is not stored and no confirmation is
        // sent, so this receipt or open goes unreported.
        if (!task.isSuccessful()) {
            Log.w("Firebase-getDevicetoken", "Fetching FCM registration token failed", task.getException());
            return;
        }

        // Get new FCM registration token
        String deviceToken = task.getResult();
        // The token is stored even when the action matches neither branch below, so a call with
        // any other action only refreshes it.
        HttpRequester.setFirebaseDeviceToken(deviceToken);
        HttpRequester.setAppVersion(String.valueOf(200057));
        Log.d("Firebase-getDevicetoken", deviceToken);
        // action must be non-null; "received" and "opened" each pick their own confirmation call,
        // and any other value sends none.
        if(action.equals("received")){
            HttpRequester.confirmReceiveNotification(null,notificationId);
        }else if(action.equals("opened")){
            HttpRequester.confirmOpenNotification(null,notificationId);
        }
    }

    /**
     * @param action: "received"/"opened"
     */
    public static void requestDeviceToken(String action, String notificationId) {
        Log.d("NotificationsReceipt", "FirebaseDeviceToken Null ** requesting again");
        // The token arrives asynchronously, so this returns at once; handleDeviceTokenResult runs
        // on completion with the same action and id.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> handleDeviceTokenResult(action, notificationId, task));
    }

    public void setWatchLaterChanged(boolean watchLaterChanged) {
        this.watchLaterChanged = watchLaterChanged;
    }

    public boolean isWatchLaterChanged() {
        return watchLaterChanged;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install runs here, before onCreate, so that classes in secondary dex files can
        // load on devices without native multidex support.
        androidx.multidex.MultiDex.install(this);
    }

    public Guide getGuide() {
        return guide;
    }

    public Instance getCurrentInstance() {
        // When no instance is held, the configuration's instance is adopted through
        // setCurrentInstance, which also sets instanceSet and the static info; with no
        // configuration, null is returned.
        if (instance == null) {
            // If there is no instance in the application, fall back to the one in the configuration data
            offline.ConfigurationData configurationData = offline.ConfigurationData.getInstance();
            if (configurationData != null) {
                EitvApplication.logMessage(this.getClass().getSimpleName(), "instance null **** ConfigurationData not null");
                setCurrentInstance(configurationData.instance);
            }
        }
        return instance;
    }

    public User getCurrentUser() {
        return user;
    }

    public EitvMenuItem getMenuItem() {
        return menuItem;
    }

    public PlayerNotificationData getPlayerNotificationData() {
        return playerNotificationData;
    }

    public PlayerConfig getPlayerConfig() {
        return playerConfig;
    }

    public Profile getProfile() {
        return profile;
    }

    public ProfileList getProfileList() {
        return profileList;
    }

    public boolean isInstanceSet() {
        return instanceSet;
    }

    public boolean isNotificationFlag() {
        return notificationFlag;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // application must be assigned before HttpRequester is handed getInstance(), otherwise
        // HttpRequester would receive null.
        application = this;
        HttpRequester.setApplication(EitvApplication.getInstance());
    }

    public boolean isReadyFlag() {
        return readyFlag;
    }

    public void setGuide(Guide guide) {
        this.guide = guide;
    }

    public void setCurrentInstance(Instance instance) {
        // Only when no instance is held yet (the first set, or after a null was set) is the
        // caller's stack trace joined with ';' and stored as a Crashlytics custom key.
        if (this.instance == null) {
            StringBuilder stacktrace = new StringBuilder();
            for (StackTraceElement stackTraceElement : Thread.currentThread().getStackTrace()) {
                stacktrace.append(";").append(stackTraceElement.toString());
            }
            FirebaseCrashlytics.getInstance().setCustomKey("SetCurrentInstance", stacktrace.toString());
        }
        this.instance = instance;
        // instanceSet becomes true even when the instance passed in is null.
        instanceSet = true;
        // A null instance leaves currentInstanceInfo and instanceInfo at their previous values.
        if (instance != null)
            currentInstanceInfo = instanceInfo = instance.instanceInfo;
    }

    public void setMenuItem(EitvMenuItem menuItem) {
        this.menuItem = menuItem;
    }

    public void setReadyFlag(boolean readyFlag) {
        this.readyFlag = readyFlag;
    }

    /**
     * Keeps the player's notification manager while its notification is shown.
     */
    public void setNotificationManager(PlayerNotificationManager notificationManager) {
        this.notificationManager = notificationManager;
    }

    public void setPlayerNotificationData(PlayerNotificationData playerNotificationData) {
        this.playerNotificationData = playerNotificationData;
    }

    public void setPlayerConfig(PlayerConfig playerConfig) {
        this.playerConfig = playerConfig;
    }

    public void setProfile(Profile profile) {
        // A null profile clears the profile id in HttpRequester by sending an empty string;
        // otherwise the profile's own id is sent.
        if (profile == null) {
            HttpRequester.setUserProfileId("");
            this.profile = profile;
        } else {
            HttpRequester.setUserProfileId(profile.id);
            this.profile = profile;
        }
    }

    public void setProfileList(ProfileList profileList) {
        this.profileList = profileList;
    }

    public void setUser(User user) {
        this.user = user;
        // Both the field and the static currentUser change together, so isLoggedIn() follows the
        // last setUser call and passing null makes it false.
        currentUser = user;
    }
}
