/*
 * Profile and account screen. It fetches the current user, shows a UserConfigFragment, and opens
 * plans, on-demand purchases, donations, leaderboards, channels and achievements through inherited
 * open helpers. A single Callback receives every request's reply, and the body type decides what
 * happens. Leaving with a destination, such as logout or a chosen channel, finishes with result
 * 4100 and a "url" extra. A refresh request fetches instance info again and, through
 * returnToMainRequested, hands that reply to returnToMain instead of reloading the user.
 */
package com.telraren.eitvplay.userinterface.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.telraren.eitvcloudapi.model.Achievement;
import com.telraren.eitvcloudapi.model.ChannelInfo;
import com.telraren.eitvcloudapi.model.DonationsList;
import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.Leaderboards;
import com.telraren.eitvcloudapi.model.SubChannel;
import com.telraren.eitvcloudapi.model.Subscriptions;
import com.telraren.eitvcloudapi.model.TvOdInfoList;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvcloudapi.network.requests.posts.login.SocialUserData;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.pekplay.R;

import base.BaseActivity;
import channel.ChannelActionListener;
import cookies.CookiesCleanupListener;
import dialogs.DialogHelper;
import fragments.ResultAwareFragment;
import offline.OfflineCache;
import app.achievement.AccountDeleteListener;
import app.achievement.CertificateDownloader;
import profile.MediaActionListener;
import app.achievement.OnAchievementClickListener;
import app.achievement.SocialLoginListener;
import profile.SubscriptionActionListener;
import app.achievement.UserConfigFragment;
import app.access.ProfileSwitchListener;
import retrofit2.Call;
import retrofit2.Response;
import utils.ThemeUtils;

import java.util.LinkedList;
import java.util.List;

public class UserConfigActivity extends BaseActivity implements Callback,
                                                                ChannelActionListener, UserConfigFragment.UserConfigListener,
                                                                MediaActionListener, SubscriptionActionListener,
                                                                OnAchievementClickListener, CertificateDownloader,
                                                                SocialLoginListener, AccountDeleteListener, CookiesCleanupListener,
                                                                ProfileSwitchListener {

    /**
     * Taken from the application at creation, replaced by each Instance reply, and cleared in
     * onDestroy.
     */
    private Instance instance;

    /**
     * Null until the first User reply arrives. Click handlers that read userInfo, channelsIds or
     * achievements depend on that reply.
     */
    private User user;

    private Toolbar toolbar;
    private AppCompatImageView actionBarImage;
    private AppCompatTextView actionBarTitle;
    private AppCompatImageButton backButton;

    private LinearLayout mainLayout;
    private ProgressBar progressBar;

    /**
     * Set only by onRefreshRequested. While it is true, an Instance reply goes to returnToMain
     * instead of reloading the user; it is not cleared afterwards.
     */
    private boolean returnToMainRequested = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_configs_layout);

        instance = EitvApplication.getInstance().getCurrentInstance();
        mainLayout = findViewById(R.id.profile_main_layout);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setCustomView(R.layout.actionbar);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);

            actionBarImage = actionBar.getCustomView()
                    .findViewById(R.id.action_bar_image);

            actionBarTitle = actionBar.getCustomView()
                    .findViewById(R.id.title_app_member);

            actionBarImage.setVisibility(View.GONE);
            actionBarTitle.setText(HttpRequester.APP_NAME_ACTION_BAR);
            actionBarTitle.setOnClickListener(this::returnToMainPortal);
            ThemeUtils.styleTitle(actionBarTitle, instance);

            actionBarTitle.setVisibility(View.VISIBLE);
        }

        backButton = findViewById(R.id.back_bt);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        progressBar = findViewById(R.id.profile_progressbar);
        // Shown until the first User reply or a failure arrives.
        progressBar.setVisibility(View.VISIBLE);

        applyInstanceStyle(instance);

        // The reply lands in onResponse's User branch, which builds the profile fragment.
        HttpRequester.requestUser(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // With the isDestroyed checks in onResponse and onFailure, late replies find nothing to
        // update. setLoading checks progressBar for null for the same reason.
        instance = null;
        user = null;
        progressBar = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 1000 with result 1100 causes a reload. Each ResultAwareFragment in the
        // manager reloads itself; other fragments are left alone.
        if (requestCode == 1000 && resultCode == 1100) {
            List<Fragment> fragments = getSupportFragmentManager().getFragments();

            if (fragments != null) {
                for (Fragment fragment : fragments) {
                    if (fragment instanceof ResultAwareFragment) {
                        ((ResultAwareFragment) fragment).reload();
                    }
                }
            }

        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();

        // With an empty back stack the screen finishes, and popBackStackImmediate then finds
        // nothing to pop. Otherwise the top sub-screen is popped and the profile stays.
        if (fragmentManager.getBackStackEntryCount() == 0) {
            finish();
        }
        fragmentManager.popBackStackImmediate();
    }

    @Override
    public void onChannelsClick() {
        // Channel ids come from the loaded user, so this needs the User reply first.
        openChannelListByIds(user.channelsIds, instance, user, this, true);
    }

    @Override
    public void onTvodsClick() {
        // Page 1 is requested, with the progress bar shown until onResponse ends with
        // setLoading(false).
        setLoading(true);
        HttpRequester.requestTvOdsUser(this, user.userInfo.id, 1, false);
    }

    @Override
    public void onPlansClick() {
        setLoading(true);
        HttpRequester.requestUserSubscriptions(this, user.userInfo.id, 1, false);
    }

    @Override
    public void onDonationsClick() {
        setLoading(true);
        HttpRequester.requestUserDonations(this, user.userInfo.id, 1);
    }

    @Override
    public void onPrivacyClick() {
        DialogHelper.showPrivacyDialog(this, instance);
    }

    @Override
    public void onDeleteClick() {
        openSubscriptionTerms(this, user);
    }

    @Override
    public void onTermsClick() {
        DialogHelper.showTermsDialog(this, instance);
    }

    @Override
    public void onLogoutClick() {
        // The caller gets 4100 with "signout" as the url. userDeleted carries isBusy, which
        // onAccountDeleted sets true, so one path serves both plain logout and account deletion.
        Intent intent = new Intent();
        intent.putExtra("url", "signout");
        intent.putExtra("userDeleted", isBusy);
        this.setResult(4100, intent);
        finish();
    }

    @Override
    public void onUserGroupClick(String userGroupId) {
        openUserGroupById(userGroupId, instance, user);

    }

    @Override
    public void onAchievementsClick() {
        // The achievements are copied into a new LinkedList before being handed over.
        openAchievements(new LinkedList<Achievement>(user.achievements), this, instance, user);
    }

    @Override
    public void onLeaderboardsClick() {
        setLoading(true);
        HttpRequester.requestLeaderboards(this, 1);
    }

    @Override
    public void onEditClick() {
        openSocialLogin(null, this, instance, user);
    }

    @Override
    public void onTvodSubscribeClick(String mediaId) {
        setLoading(true);
        openTvodSubscribe(mediaId, instance, user);
    }

    @Override
    public void onLoginRequired() {
        // On confirm: back runs first, finishing or popping a sub-screen, then the fragments are
        // cleared and instance info is requested. Its reply reloads the language and the user
        // unless returnToMainRequested is set.
        Runnable onConfirm = new Runnable() {
            @Override
            public void run() {
                onBackPressed();
                clearFragments();
                setLoading(true);
                HttpRequester.requestInstanceInfo(UserConfigActivity.this);
            }
        };

        // 4200 is set before the dialog, so it stands even if the screen closes without the
        // confirm.
        this.setResult(4200);

        DialogHelper.showConfirmDialog(this, instance,
                "",
                getString(R.string.edit_success),
                onConfirm, null, false, false);
    }

    @Override
    public void onAccountDeleted() {
        // Set before onLogoutClick so the logout result reports userDeleted as true.
        isBusy = true;
        onLogoutClick();
    }

    @Override
    public void reloadLanguage() {
    }

    /**
     * One callback serves every request here and dispatches on the body type. setLoading(false)
     * runs for every response, successful or not, that comes before the screen is destroyed.
     */
    @Override
    public void onResponse(Call call, Response response) {
        if (isDestroyed()) {
            return;
        }
        if (response.isSuccessful()) {
            if (response.body() instanceof Instance) {
                instance = (Instance) response.body();
                EitvApplication.getInstance()
                        .setCurrentInstance(instance);

                // returnToMain takes over here, and the language and user steps below are skipped.
                if (returnToMainRequested) {
                    returnToMain(null);
                    return;
                }

                applyLanguage(EitvApplication.currentInstanceInfo.language);
                HttpRequester.requestUser(this);
            }

            if (response.body() instanceof User) {
                user = (User) response.body();

                // The offline cache that SplashActivity loads when there is no connectivity is
                // saved here, except when the application's notification flag is set.
                if (!EitvApplication.getInstance().isNotificationFlag()) {
                    OfflineCache.save(instance, user);
                }

                // The user's language is applied after the instance's, so it wins.
                applyLanguage(user.userInfo.language);
                showProfileFragment();

                // Both extras are read on every User reply, so a user reload, as after
                // onLoginRequired, opens achievements or plans again.
                if (getIntent().getBooleanExtra("achievements", false)) {
                    onAchievementsClick();
                }

                String section = getIntent().getStringExtra("section");

                if (section != null && section.equals("subscriptions")) {
                    onPlansClick();
                }
            }

            // Each list reply opens its own screen. A matching body type does nothing if its
            // request was not made here.
            if (response.body() instanceof Leaderboards) {
                openLeaderboards((Leaderboards) response.body(), instance);
            }

            if (response.body() instanceof Subscriptions) {
                openSubscriptions((Subscriptions) response.body(), this, instance, user);
            }

            if (response.body() instanceof TvOdInfoList) {
                openTvOdList((TvOdInfoList) response.body(), this, instance, user);
            }

            if (response.body() instanceof DonationsList) {
                openDonations((DonationsList) response.body(), instance, user);
            }

        }
        setLoading(false);
    }

    @Override
    public void onPdfDownloadClick(String url, String fileName, String extension, String mediaId) {
        // Only one PDF downloads at a time; clicks while pdfDownloading is set are ignored.
        if (!pdfDownloading) {
            downloadPdf(fileName, extension, mediaId, url);
        }
    }

    @Override
    public void onMediaPlayClick(String id, String collection, String type) {
        playMediaById(id, collection, type, instance, user);
    }

    @Override
    public void setLoading(boolean isLoading) {
        // progressBar is null after onDestroy, so late calls do nothing.
        if (progressBar != null) {
            progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void addFragment(Fragment fragment) {
        try {
            // Each sub-screen replaces what is in profile_fragments_layout and goes on the back
            // stack, so back returns to the profile. commit throws once state is saved; the catch
            // prints that and drops the sub-screen.
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                    .replace(R.id.profile_fragments_layout, fragment)
                    .addToBackStack(null);
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemSelected(String itemId) {
        // Não utilizado
    }

    @Override
    public void onDismiss() {
        // Não utilizado
    }

    @Override
    public void onSubChannelMediaClick(SubChannel subChannel, GeneralMediaInfo generalMediaInfo, boolean isLive) {
        // Não utilizado
    }

    @Override
    public void onSubChannelClick(SubChannel subChannel, boolean isLive) {
        // Não utilizado
    }

    @Override
    public void onChannelClick(ChannelInfo channel, boolean isLive) {
        // For example, a channel with id 7 gives "channels/7", returned under 4100 like logout.
        String url = "channels/" + channel.id;

        Intent intent = new Intent();
        intent.putExtra("url", url);
        this.setResult(4100, intent);
        finish();
    }

    @Override
    public void onFailure(Call call, Throwable t) {
        // A failure before the screen is destroyed hides the progress bar and says so; a
        // cancelled call, as at logout, shows nothing.
        if (!call.isCanceled() && !isDestroyed()) {
            setLoading(false);
            DialogHelper.showErrorDialog(this, instance, getString(R.string.general_fail_message));
        }
    }

    @Override
    public void onSocialLogin(SocialUserData data) {
        // Não utilizado
    }

    @Override
    public void onLoginError(String message) {
    }

    @Override
    public void onLoginSuccess() {
    }

    private void showProfileFragment() {
        UserConfigFragment fragment = new UserConfigFragment();
        fragment.setInstance(instance);
        fragment.setUser(user);
        fragment.attachListeners(this);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.profile_fragments_layout, fragment);
        transaction.setPrimaryNavigationFragment(fragment);
        // commitAllowingStateLoss, since this runs from a network reply that may arrive after
        // state is saved.
        transaction.commitAllowingStateLoss();
    }

    public void applyInstanceStyle(Instance instance) {
        ThemeUtils.applyHeaderColor(toolbar, instance);
        ThemeUtils.styleIcon(backButton, instance);
        ThemeUtils.styleBackground(mainLayout, instance);
        ThemeUtils.styleProgressBar(progressBar, instance);
    }

    @Override
    public void onAchievementClick(Achievement achievement) {
        openAchievement(achievement, null, this, instance, user);
    }

    @Override
    public void onUserGroupSubscribeClick(String userGroupId) {
        openSubscribeForUserGroup(userGroupId, instance, user);
    }

    @Override
    public void onRefreshRequested() {
        returnToMainRequested = true;
        // The bar stays up until the Instance reply, which goes to returnToMain because the flag
        // is now set.
        setLoading(true);
        HttpRequester.requestInstanceInfo(this);
    }

    /**
     * The main screen is started afresh, so its menu and content are those of the new profile.
     */
    @Override
    public void onProfileChanged() {
        returnToMain(null);
    }

    @Override
    public void onCookiesCleanup() {
        // Logs out the loaded user, which is null if no User reply has arrived yet.
        logout(user, false, "signout");
    }
}
