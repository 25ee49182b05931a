package base;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telraren.eitvcloudapi.model.Achievement;
import com.telraren.eitvcloudapi.model.ChannelInfo;
import com.telraren.eitvcloudapi.model.ChannelInfoList;
import com.telraren.eitvcloudapi.model.DonationsList;
import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.Leaderboards;
import com.telraren.eitvcloudapi.model.SubscriptionInfo;
import com.telraren.eitvcloudapi.model.Subscriptions;
import com.telraren.eitvcloudapi.model.TvOdInfoList;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvcloudapi.network.requests.posts.login.SocialUserData;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.player.EitvPlayerActivity;
import com.telraren.eitvplay.userinterface.activities.AppMembersActivity;
import com.telraren.eitvplay.userinterface.activities.MainActivity;
import com.telraren.eitvplay.userinterface.activities.SplashActivity;
import com.telraren.eitvplay.userinterface.activities.SubscribeActivity;
import com.telraren.eitvplay.userinterface.activities.UserGroupActivity;
import com.telraren.pekplay.R;

import java.util.List;
import java.util.Locale;

import adapters.BaseChannelAdapter;
import app.achievement.AccountDeleteListener;
import app.achievement.AchievementAdapter;
import app.achievement.AchievementDetailFragment;
import app.achievement.CertificateDownloader;
import app.achievement.DeleteAccountFragment;
import app.achievement.DonationsAdapter;
import app.achievement.EditUserFragment;
import app.achievement.OnAchievementClickListener;
import app.achievement.SocialLoginListener;
import app.listeners.PlaybackCallback;
import app.webview.CertificateCallback;
import channel.ChannelActionListener;
import channel.ChannelListAdapter;
import cookies.CookiesCleanupListener;
import dialogs.DialogHelper;
import leaderboard.LeaderboardAdapter;
import profile.SubscriptionActionListener;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import utils.ThemeUtils;

/**
 * Base of the app's screens: the language, the session (logout), the screens every screen can
 * open, and the profile sub-screens. Subclasses show their loading state, host fragments and
 * reload their texts when the language changes.
 */
public abstract class BaseActivity extends AppCompatActivity implements CookiesCleanupListener, PlaybackCallback {

    /**
     * All of the app's own settings live in this one preferences file. The keys below name its
     * entries.
     */
    private static final String SETTINGS = "pekplay_settings";
    private static final String LANGUAGE = "language";
    /**
     * Set once the notification permission has been asked for, so it is not asked again by
     * default.
     */
    private static final String NOTIFICATIONS_ASKED = "notifications_asked";
    private static final String DOMAIN = "domain";

    /**
     * The request in progress, kept to be cancelled.
     */
    protected Call pendingCall;
    protected boolean isBusy;
    /**
     * True from downloadPdf until the first download completion broadcast arrives.
     */
    protected boolean pdfDownloading;

    public abstract void setLoading(boolean loading);

    public abstract void reloadLanguage();

    /**
     * The profile sub-screens further down are all shown through this.
     */
    public abstract void addFragment(Fragment fragment);

    /**
     * The file is opened on each call, and MODE_PRIVATE keeps it to this app.
     */
    protected SharedPreferences settings() {
        return getSharedPreferences(SETTINGS, MODE_PRIVATE);
    }

    // region Playback events, which a screen overrides when it follows them

    @Override
    public void onPlay() {
    }

    @Override
    public void onPause2() {
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onRetry() {
    }

    @Override
    public void onInstanceUpdated(Instance instance) {
        // The app-wide instance is replaced, so screens that read it from EitvApplication get the
        // new one.
        EitvApplication.getInstance().setCurrentInstance(instance);
    }

    /**
     * Public, as PlaybackCallback has it; the screen stops as any activity does.
     */
    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onComplete2() {
    }

    // endregion

    // region Language and app member

    /**
     * Saves the language as the chosen one and applies it to the texts and to the requests.
     */
    public void applyLanguage(String language) {
        // A null or empty language changes nothing, the saved choice included.
        if (language == null || language.isEmpty()) {
            return;
        }
        // Saved before it is applied, so getSavedLanguage returns it on the next start.
        settings().edit().putString(LANGUAGE, language).apply();
        // A tag such as "pt-BR" gives the language pt with the country BR.
        Locale locale = Locale.forLanguageTag(language);
        Locale.setDefault(locale);
        // Both the activity's and the application's resources are updated, so texts loaded through
        // either context follow the language.
        for (Resources resources : new Resources[]{getResources(), getApplicationContext().getResources()}) {
            Configuration configuration = resources.getConfiguration();
            configuration.setLocale(locale);
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        // Requests carry the language as well as the texts.
        HttpRequester.setAppLanguage(language);
    }

    /**
     * Null until a language has been applied.
     */
    public String getSavedLanguage() {
        return settings().getString(LANGUAGE, null);
    }

    /**
     * Keeps the chosen app member, so the next start goes to it.
     */
    public void saveDomain(String domain) {
        settings().edit().putString(DOMAIN, domain).apply();
    }

    /**
     * The app member chosen before, or null.
     */
    public String getSavedDomain() {
        return settings().getString(DOMAIN, null);
    }

    // endregion

    // region Screen

    /**
     * Asks for the notification permission where the system needs it and it is missing, at most
     * once unless askAgain is set. Returns true while the request is shown (the launcher then gets
     * the answer).
     */
    public boolean requestNotificationPermission(ActivityResultLauncher<String> launcher, boolean askAgain) {
        // Below Android 13 this permission does not exist, so nothing is asked. Nothing is asked
        // either once it is granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
                || (!askAgain && settings().getBoolean(NOTIFICATIONS_ASKED, false))) {
            return false;
        }
        // Marked as asked before launching, so a denied or dismissed request is not repeated
        // unless askAgain is set.
        settings().edit().putBoolean(NOTIFICATIONS_ASKED, true).apply();
        launcher.launch(Manifest.permission.POST_NOTIFICATIONS);
        return true;
    }

    public void setKeepScreenOn(boolean keepOn) {
        if (keepOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public void clearFragments() {
        FragmentManager manager = getSupportFragmentManager();
        // Every fragment the manager holds is removed in one transaction.
        FragmentTransaction transaction = manager.beginTransaction();
        for (Fragment fragment : manager.getFragments()) {
            transaction.remove(fragment);
        }
        // Allowing state loss lets this run after the state is saved. The removal may then be
        // missing when the screen is restored.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Shows the message; its OK button closes the screen.
     */
    public void showCloseDialog(Instance instance, String message) {
        // finish as the OK action makes the dialog close the screen.
        DialogHelper.showConfirmDialog(this, instance, getString(R.string.error), message, this::finish, null, false, false);
    }

    /**
     * The same as showCloseDialog, but with the caller's title.
     */
    public void showFinishDialog(Instance instance, String title, String message) {
        DialogHelper.showConfirmDialog(this, instance, title, message, this::finish, null, false, false);
    }

    // endregion

    // region Session

    /**
     * Goes back to the main screen, started afresh; it opens the url when one is given.
     */
    public void returnToMain(String url) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("url", url);
        // CLEAR_TASK together with NEW_TASK drops every screen of the task, so the main screen
        // starts as the only one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * The View parameter lets a layout's onClick call this.
     */
    public void returnToMainPortal(View view) {
        returnToMain(null);
    }

    /**
     * Detaches this device from the signed-in user: the app forgets the user and profile.
     */
    public void unsubscribeUserDevice(User user) {
        // Only the app's in-memory user and profile are cleared here.
        EitvApplication.getInstance().setUser(null);
        EitvApplication.getInstance().setProfile(null);
    }

    /**
     * Ends the session on the server and starts the app again, from the app members list for the
     * "app_members" action and from the start otherwise. deleteSaved also forgets the app member
     * chosen before.
     */
    public void logout(User user, boolean deleteSaved, String action) {
        // The local session goes first, so no screen shows the user while the server call runs.
        unsubscribeUserDevice(user);
        if (deleteSaved) {
            settings().edit().remove(DOMAIN).apply();
        }
        // Pending requests are dropped before the revoke, so none of them answers for a user who
        // is gone.
        HttpRequester.cancelAllRequests();
        // The app restarts whether the revoke succeeds or fails. Logout never waits on the
        // server's answer.
        HttpRequester.logoutRevokeToken(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                restart(action);
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                restart(action);
            }
        });
    }

    private void restart(String action) {
        // Any action other than "app_members", null included, restarts from the splash screen.
        Intent intent = new Intent(this, "app_members".equals(action) ? AppMembersActivity.class : SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    // endregion

    // region Screens opened from here

    /**
     * Downloads the PDF at the url (with the session cookies) as prefix + id + ".pdf" into the
     * downloads folder; the system shows the title while it runs.
     */
    public void downloadPdf(String title, String prefix, String id, String url) {
        // The session cookies are sent so the file is fetched as the signed-in user. With the
        // prefix "cert_" and the id "42", the file is named "cert_42.pdf".
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                .setTitle(title)
                .addRequestHeader("Cookie", HttpRequester.getCookies())
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, prefix + id + ".pdf");
        // Set before the download is queued, and cleared by the receiver below.
        pdfDownloading = true;
        Context context = getApplicationContext();
        // Registered on the application context so it outlives this screen. It removes itself on
        // the first completion broadcast, whichever download that is. It is exported because the
        // broadcast comes from the system download service.
        ContextCompat.registerReceiver(context, new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                pdfDownloading = false;
                context.unregisterReceiver(this);
            }
        }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), ContextCompat.RECEIVER_EXPORTED);
        ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
        Toast.makeText(this, title, Toast.LENGTH_SHORT).show();
    }

    /**
     * Plays the media in the player screen.
     */
    public void playMediaById(String id, String collection, String type, Instance instance, User user) {
        // Only id, collection and type are filled in the media handed to the player.
        GeneralMediaInfo media = new GeneralMediaInfo();
        media.id = id;
        media.collection = collection;
        media.type = type;
        // Request code 3000 tells the player's result apart from the 1000 used by the group and
        // subscribe screens.
        startActivityForResult(new Intent(this, EitvPlayerActivity.class).putExtra("media_info", media), 3000);
    }

    public void openUserGroupById(String userGroupId, Instance instance, User user) {
        startActivityForResult(new Intent(this, UserGroupActivity.class)
                .putExtra("userGroupId", userGroupId)
                .putExtra("user", user), 1000);
    }

    /**
     * Opens the user's subscription to the group, to manage it.
     */
    public void openSubscribeForUserGroup(String userGroupId, Instance instance, User user) {
        // Both extras go as Boolean objects.
        startActivityForResult(new Intent(this, SubscribeActivity.class)
                .putExtra("userGroupId", userGroupId)
                .putExtra("user", user)
                .putExtra("isUserConfig", Boolean.TRUE)
                .putExtra("showChangeCardButton", Boolean.TRUE), 1000);
    }

    /**
     * Opens the user's rental or purchase of the media, to manage it.
     */
    public void openTvodSubscribe(String mediaId, Instance instance, User user) {
        // The same screen as for a group, keyed by tvodId and without the change-card option.
        startActivityForResult(new Intent(this, SubscribeActivity.class)
                .putExtra("tvodId", mediaId)
                .putExtra("user", user)
                .putExtra("isUserConfig", Boolean.TRUE), 1000);
    }

    // endregion

    // region Profile sub-screens, added with addFragment

    public void openSocialLogin(SocialUserData socialUser, SocialLoginListener listener, Instance instance, User user) {
        // All setters run before addFragment, so the fragment has its data when it is shown.
        EditUserFragment fragment = new EditUserFragment();
        fragment.setSocialUser(socialUser);
        fragment.setCallback(listener);
        fragment.setInstance(instance);
        fragment.setUser(user);
        addFragment(fragment);
    }

    /**
     * The account deletion screen, where the user confirms the terms of deleting the account.
     */
    public void openSubscriptionTerms(AccountDeleteListener listener, User user) {
        DeleteAccountFragment fragment = new DeleteAccountFragment();
        fragment.setDeleteListener(listener);
        fragment.setUser(user);
        addFragment(fragment);
    }

    public void openAchievement(Achievement achievement, CertificateCallback certificateCallback, CertificateDownloader downloader,
                                Instance instance, User user) {
        AchievementDetailFragment fragment = new AchievementDetailFragment();
        fragment.setAchievement(achievement);
        fragment.setCertificateCallback(certificateCallback);
        fragment.setDownloader(downloader);
        fragment.setInstance(instance);
        fragment.setUser(user);
        addFragment(fragment);
    }

    public void openAchievements(List<Achievement> achievements, OnAchievementClickListener listener, Instance instance, User user) {
        AchievementAdapter adapter = new AchievementAdapter(instance, user);
        adapter.setListener(listener);
        adapter.items.addAll(achievements);
        // ListFragment only holds the adapter, so its items are added before it is shown.
        addFragment(ListFragment.of(adapter));
    }

    public void openLeaderboards(Leaderboards leaderboards, Instance instance) {
        // This uses the app's current user rather than a parameter.
        LeaderboardAdapter adapter = new LeaderboardAdapter(this, instance, EitvApplication.getInstance().getCurrentUser());
        adapter.items.addAll(leaderboards.list);
        addFragment(ListFragment.of(adapter));
    }

    public void openDonations(DonationsList donations, Instance instance, User user) {
        DonationsAdapter adapter = new DonationsAdapter(instance, user);
        adapter.items.addAll(donations.list);
        addFragment(ListFragment.of(adapter));
    }

    /**
     * The medias the user rented or bought; picking one opens its rental.
     */
    public void openTvOdList(TvOdInfoList tvods, SubscriptionActionListener listener, Instance instance, User user) {
        BaseChannelAdapter adapter = new BaseChannelAdapter(instance, user, false, false, null);
        adapter.items.addAll(tvods.list);
        // A pick passes only the media's id to the listener.
        adapter.setComponentListener(media -> listener.onTvodSubscribeClick(media.id));
        addFragment(ListFragment.of(adapter));
    }

    /**
     * The user's subscriptions (plan and status); picking one opens it.
     */
    public void openSubscriptions(Subscriptions subscriptions, SubscriptionActionListener listener, Instance instance, User user) {
        // Shown as a dialog, not a fragment. Each label reads "name - status", as in "Premium -
        // active".
        List<SubscriptionInfo> list = subscriptions.subscriptions;
        String[] names = new String[list.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = list.get(i).name + " - " + list.get(i).status;
        }
        // which is the index in names, and names follow the order of list.
        new AlertDialog.Builder(this)
                .setTitle(R.string.signature_plans)
                .setItems(names, (dialog, which) -> listener.onUserGroupSubscribeClick(list.get(which).user_group_id))
                .show();
    }

    /**
     * The channels with the given ids, from the channel list.
     */
    public void openChannelListByIds(List<String> channelIds, Instance instance, User user, ChannelActionListener listener,
                                     boolean hideFollowButton) {
        ChannelListAdapter adapter = new ChannelListAdapter(instance, user, hideFollowButton);
        adapter.setListener(listener);
        // The empty list is shown at once and filled when the answer comes.
        addFragment(ListFragment.of(adapter));
        // All channels are fetched and filtered here by id. Ids the answer lacks are simply not
        // shown.
        HttpRequester.requestChannelList(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                if (response.body() instanceof ChannelInfoList) {
                    for (ChannelInfo channel : ((ChannelInfoList) response.body()).list) {
                        // Channels keep the order of the answer, not the order of channelIds.
                        if (channelIds.contains(channel.id)) {
                            adapter.addItem(channel);
                        }
                    }
                    // One redraw after every match has been added.
                    adapter.notifyDataSetChanged();
                }
            }

            // A failed request leaves the list empty.
            @Override
            public void onFailure(Call call, Throwable t) {
            }
        }, 1);
    }

    /**
     * A screen part showing one list, filled by the activity that adds it.
     */
    public static class ListFragment extends Fragment {

        /**
         * Not kept in the fragment's saved state, so a fragment the system recreates has no
         * adapter.
         */
        private RecyclerView.Adapter<?> adapter;

        static ListFragment of(RecyclerView.Adapter<?> adapter) {
            ListFragment fragment = new ListFragment();
            fragment.adapter = adapter;
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            RecyclerView list = new RecyclerView(inflater.getContext());
            list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
            list.setAdapter(adapter);
            // The background is styled with the instance that is current when the view is created.
            ThemeUtils.styleBackground(list, EitvApplication.getInstance().getCurrentInstance());
            return list;
        }
    }

    // endregion
}
