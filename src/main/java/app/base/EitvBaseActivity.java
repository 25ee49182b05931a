/*
 * Shared by the screens built on it, it gives them their ways out. Each open method either starts
 * a player, quiz, subscription, user group or web activity with its data as intent extras and a
 * request code for the result, or builds a fragment, fills it through setters and hands it to
 * addFragment. Notifications live in a private preferences file as JSON under their ids.
 * loadNotifications reads them all back; saving or removing one rewrites that file, and removing
 * also refreshes every attached NotificationsFragment. The profile chooser and the login prompt go
 * through dialogs before going on.
 */
package app.base;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.telraren.eitvcloudapi.model.AccessCode;
import com.telraren.eitvcloudapi.model.Category;
import com.telraren.eitvcloudapi.model.Channel;
import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.Profile;
import com.telraren.eitvcloudapi.model.SubChannel;
import com.telraren.eitvcloudapi.model.UserGroupInfo;
import com.telraren.eitvcloudapi.model.downloads.DownloadInfo;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.quizzes.QuizMedia;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.notification.firebase.NotificationMessage;
import com.telraren.eitvplay.player.EitvPlayerActivity;
import com.telraren.eitvplay.player.SubChannelPlayerActivity;
import com.telraren.eitvplay.userinterface.activities.LoginActivity;
import com.telraren.eitvplay.userinterface.activities.QuizActivity;
import com.telraren.eitvplay.userinterface.activities.SubscribeActivity;
import com.telraren.eitvplay.userinterface.activities.UserGroupActivity;
import com.telraren.eitvplay.userinterface.html.WebViewActivity;
import com.telraren.pekplay.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import app.access.ProfilesScreen;
import app.listeners.BottomReachedListener;
import app.listeners.ComponentListener;
import app.listeners.PlaybackCallback;
import app.webview.CertificateCallback;
import base.BaseActivity;
import base.BaseFragment;
import base.GeneralMediaListFragment;
import channel.ChannelActionListener;
import channel.ChannelMediaFragment;
import dialogs.DialogHelper;
import notifications.NotificationListener;
import notifications.NotificationsFragment;

/**
 * Base of the screens that open the players, the quizzes, the subscription and web screens, and
 * keep the notifications received. A screen hosting no fragments, or with fixed texts, keeps the
 * defaults of addFragment and reloadLanguage, which do nothing.
 */
public abstract class EitvBaseActivity extends BaseActivity {

    /**
     * Where the notifications are kept, one JSON each under its id (EitvJobIntentService writes
     * them there).
     */
    private static final String NOTIFICATIONS = "pekplay_shared_prefs";

    /**
     * openChannel, openCategory and openNotifications all end here, so with this default they
     * build a fragment that is never shown.
     */
    @Override
    public void addFragment(Fragment fragment) {
    }

    @Override
    public void reloadLanguage() {
    }

    /**
     * Gives true only when every permission is granted, and true for an empty list. Example: one
     * granted and one denied gives false at the denied one, and the rest are not checked.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void hideKeyboard() {
        // With nothing focused there is no window token to pass, so nothing is hidden.
        View focus = getCurrentFocus();
        if (focus != null) {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    public void unbindDrawables(View view) {
        BaseFragment.releaseViews(view);
    }

    // region App members

    /**
     * Points the requests at the directory of app members.
     */
    public void initRequests() {
        // Pending requests are cancelled before the server name changes.
        HttpRequester.cancelAllRequests();
        HttpRequester.setServerName("appmembers");
    }

    /**
     * Ends the session and opens the app members list.
     */
    public void logoutToAppMembers(boolean deleteSaved, User user, Instance instance, String message) {
        // BaseActivity's logout takes the user first and the flag second, the reverse of this
        // method's order; "app_members" names where the logout leads.
        logout(user, deleteSaved, "app_members");
    }

    /**
     * Lets the user pick one of the profiles of the account (a profile with a PIN asks for it),
     * then tells the listener to go on.
     */
    public void openProfileChooser(Instance instance, PlaybackCallback listener) {
        // names is filled index for index from profiles, so the dialog's which points back into
        // the same list. Example: tapping the second name gives which 1, which is profiles.get(1).
        List<Profile> profiles = EitvApplication.getInstance().getProfileList().profiles;
        String[] names = new String[profiles.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = profiles.get(i).name;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.profile_login)
                .setCancelable(false)
                .setItems(names, (dialog, which) -> {
                    Profile profile = profiles.get(which);
                    // Only onProfileSwitched is overridden. The default onPinAccepted calls it,
                    // along with the empty onParentalControlUnblocked, so an accepted PIN ends in
                    // the same switch as a profile without one.
                    ProfilesScreen screen = new ProfilesScreen() {
                        @Override
                        public void onProfileSwitched() {
                            EitvApplication.getInstance().setProfile(profile);
                            listener.onPlay();
                        }
                    };
                    // The PIN dialog gets this screen and the profile id. Without an active PIN,
                    // the profile is set and the listener runs at once.
                    if (profile.pin_active) {
                        DialogHelper.showPinDialog(this, profile.name, instance, screen, profile.id);
                    } else {
                        screen.onProfileSwitched();
                    }
                })
                .show();
    }

    /**
     * Offers the login, which the content needs; the login screen gets the access code, group and
     * plan to go on with.
     */
    public void showLoginRequired(Instance instance, String title, String message, AccessCode accessCode,
                                  UserGroupInfo userGroupInfo, UserGroupInfo.PlanItem selectedPlan) {
        // LoginActivity starts only if the dialog is confirmed, carrying the access code, group
        // and plan as extras.
        DialogHelper.showConfirmDialog(this, instance, title, message, () -> startActivity(new Intent(this, LoginActivity.class)
                .putExtra("accessCode", accessCode)
                .putExtra("userGroupInfo", userGroupInfo)
                .putExtra("selectedPlan", selectedPlan)));
    }

    // endregion

    // region Players

    public void openChannelPlayer(Channel channel, Instance instance, User user) {
        // All three player launches share request code 3000, so a result handler sees them alike.
        startActivityForResult(new Intent(this, EitvPlayerActivity.class).putExtra("channel_info", channel), 3000);
    }

    public void openSubChannelPlayer(SubChannel subChannel, Instance instance, User user, GeneralMediaInfo media, boolean live) {
        startActivityForResult(new Intent(this, SubChannelPlayerActivity.class)
                .putExtra("sub_channel", subChannel)
                .putExtra("selected_media", media), 3000);
    }

    public void openSubChannel(SubChannel subChannel, Instance instance, User user, ChannelActionListener listener) {
        // Opens the sub-channel with no selected media, so the "selected_media" extra is null.
        openSubChannelPlayer(subChannel, instance, user, null, false);
    }

    /**
     * Plays the downloaded copy of the media.
     */
    public void openDownload(DownloadInfo download, Instance instance, User user) {
        // The media comes from the download record, and the "offline" extra marks the copy as
        // local.
        startActivityForResult(new Intent(this, EitvPlayerActivity.class)
                .putExtra("media_info", download.mediaInfo)
                .putExtra("offline", true), 3000);
    }

    // endregion

    // region Quiz, subscription and web screens

    /**
     * Opens the quiz (from the given QuizMedia when there is one, else by id). userObj comes back
     * in the result; closeAfterAnswer closes the quiz once answered.
     */
    public void openQuiz(Instance instance, User user, String quizId, QuizMedia quiz, Serializable userObj, boolean closeAfterAnswer) {
        // The QuizMedia passes through a static field rather than an extra. Each call overwrites
        // it, with null too.
        QuizActivity.pendingQuiz = quiz;
        startActivityForResult(new Intent(this, QuizActivity.class)
                .putExtra("quiz_id", quizId)
                .putExtra("userObj", userObj)
                .putExtra("closeAfterAnswer", closeAfterAnswer), 5000);
    }

    public void openSubscribe(UserGroupInfo userGroupInfo, UserGroupInfo.PlanItem selectedPlan, Instance instance, User user,
                              boolean mustReloadOnBack) {
        // Request code 1000 is shared with openUserGroup; openTvodPurchase uses 2000 for the same
        // activity.
        startActivityForResult(new Intent(this, SubscribeActivity.class)
                .putExtra("userGroupInfo", userGroupInfo)
                .putExtra("selectedPlan", selectedPlan)
                .putExtra("user", user)
                .putExtra("mustReloadOnBack", mustReloadOnBack), 1000);
    }

    /**
     * Rents or buys the media.
     */
    public void openTvodPurchase(GeneralMediaInfo media, Instance instance, User user) {
        startActivityForResult(new Intent(this, SubscribeActivity.class)
                .putExtra("mediaInfo", media)
                .putExtra("user", user), 2000);
    }

    public void openUserGroup(UserGroupInfo userGroupInfo, Instance instance, User user) {
        startActivityForResult(new Intent(this, UserGroupActivity.class)
                .putExtra("userGroupInfo", userGroupInfo)
                .putExtra("user", user), 1000);
    }

    public void openWebView(String url, Instance instance) {
        startActivityForResult(new Intent(this, WebViewActivity.class).putExtra("url", url), 6000);
    }

    /**
     * A payment page, which returns to the subscription when it ends.
     */
    public void openWebViewSubscribe(String url, int requestCode) {
        // The caller picks the request code, unlike openWebView's fixed 6000.
        startActivityForResult(new Intent(this, WebViewActivity.class)
                .putExtra("url", url)
                .putExtra("isSubscribeWebView", true), requestCode);
    }

    // endregion

    // region Fragments

    /**
     * The channel's screen; with autoPlay its live stream plays too.
     */
    public void openChannel(Channel channel, boolean autoPlay, Instance instance, User user, ChannelActionListener channelListener,
                            ComponentListener mediaListener, CertificateCallback infoListener, UserGroupInfo userGroupInfo) {
        ChannelMediaFragment fragment = new ChannelMediaFragment();
        fragment.setChannel(channel);
        fragment.setRestricted(channel.restricted);
        fragment.setChannelListener(channelListener);
        fragment.setMediaClickListener(mediaListener);
        fragment.setInfoListener(infoListener);
        fragment.setUserGroup(userGroupInfo);
        fragment.setInstance(instance);
        fragment.setUser(user);
        addFragment(fragment);
        // Example: with autoPlay set on a restricted channel, only the channel screen opens; with
        // an unrestricted one, the player opens on top of it.
        if (autoPlay && !channel.restricted) {
            openChannelPlayer(channel, instance, user);
        }
    }

    public void openCategory(Category category, Instance instance, ComponentListener listener, BottomReachedListener bottomListener) {
        GeneralMediaListFragment fragment = new GeneralMediaListFragment();
        fragment.setTitle(category.name);
        // The category's medias are handed over as they are; this method loads no further pages.
        fragment.setMediaItems(category.medias);
        fragment.setSelectionListener(listener);
        fragment.setBottomListener(bottomListener);
        fragment.setInstance(instance);
        addFragment(fragment);
    }

    // endregion

    // region Notifications

    private SharedPreferences notifications() {
        // MODE_PRIVATE keeps the file to this app.
        return getSharedPreferences(NOTIFICATIONS, MODE_PRIVATE);
    }

    private List<NotificationMessage> loadNotifications() {
        List<NotificationMessage> list = new ArrayList<>();
        // Every stored value is read as a JSON string, and a value of another type fails this
        // cast. getAll gives no set order, so the list order is not the order received.
        for (Object json : notifications().getAll().values()) {
            list.add(NotificationMessage.fromJson((String) json));
        }
        return list;
    }

    public void openNotifications(Instance instance, User user, NotificationListener listener) {
        NotificationsFragment fragment = new NotificationsFragment();
        fragment.setInstance(instance);
        fragment.setUser(user);
        fragment.setListener(listener);
        // The fragment gets a snapshot taken now; later saves reach it only through
        // removeNotification's reload.
        fragment.setNotifications(loadNotifications());
        addFragment(fragment);
    }

    /**
     * Keeps the message as it is now (read, for example).
     */
    public void saveNotificationMessage(NotificationMessage message) {
        // Keyed by notification id, so saving a message again replaces its earlier copy.
        notifications().edit().putString(message.getNotificationId(), new Gson().toJson(message)).apply();
    }

    public void removeNotification(NotificationMessage message) {
        // apply updates the in-memory preferences at once, so the reload below already lacks the
        // removed message.
        notifications().edit().remove(message.getNotificationId()).apply();
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof NotificationsFragment) {
                ((NotificationsFragment) fragment).setNotifications(loadNotifications());
                ((NotificationsFragment) fragment).reload();
            }
        }
    }

    // endregion
}
