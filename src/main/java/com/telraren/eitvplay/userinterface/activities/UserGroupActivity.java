/*
 * Shows one user group screen and acts as the listener for everything the group page can trigger.
 * The group comes from the intent, or is fetched by the "userGroupId" extra when the intent has
 * none. In both cases a UserGroupFragment is then built in the main layout. Most clicks show the
 * progress bar and then either call a base-class open helper or start an HttpRequester request
 * with this activity as the Callback. onResponse handles each reply by the type of its body. The
 * autoPlay, userGroupInfo, user and instance fields carry state between the click handlers, the
 * replies and the fragment.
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
import androidx.fragment.app.FragmentTransaction;

import com.telraren.eitvcloudapi.model.Category;
import com.telraren.eitvcloudapi.model.Channel;
import com.telraren.eitvcloudapi.model.ChannelInfo;
import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.SubChannel;
import com.telraren.eitvcloudapi.model.UserGroup;
import com.telraren.eitvcloudapi.model.UserGroupInfo;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.pages.SliderItem;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.pekplay.R;

import app.base.EitvBaseActivity;
import channel.ChannelActionListener;
import cookies.CookiesCleanupListener;
import dialogs.DialogHelper;
import app.listeners.ComponentListener;
import listeners.SliderItemHelper;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import usergroup.SubscribeHandler;
import usergroup.UserGroupFragment;
import usergroup.UserGroupUtils;
import utils.CurrencyFormatter;
import utils.ThemeUtils;
import app.webview.CertificateCallback;

public class UserGroupActivity extends EitvBaseActivity implements ChannelActionListener, SubscribeHandler,
         ComponentListener, CookiesCleanupListener, CertificateCallback, Callback {

  /**
   * Set by onChannelClick before the channel request and read when the Channel reply reaches
   * onResponse, so it carries the click's toLive choice across the asynchronous call; a later
   * click overwrites it.
   */
  private boolean autoPlay;
  /**
   * Filled from the intent or, when that is absent, from a UserGroup reply; it must be set before
   * loadUserGroupContent, since the fragment is built from it.
   */
  private UserGroupInfo userGroupInfo;
  private User user;
  private Instance instance;
  private LinearLayout mainLayout;
  private ProgressBar progressBar;
  private Toolbar toolbar;
  private AppCompatImageButton backButton;
  private AppCompatImageView actionBarImage;
  private AppCompatTextView titleText;

  /**
   * Hands the fragment the current group, instance and user, with this activity as its channel,
   * subscribe and content listener, then adds it into the main layout; commitAllowingStateLoss
   * lets the add go through even when a network reply arrives after state was saved.
   */
  private void addUserGroupFragment() {
    UserGroupFragment fragment = new UserGroupFragment();
    fragment.setGroupInfo(userGroupInfo);
    fragment.applyInstance(instance);
    fragment.setUser(user);
    fragment.setChannelListener(this);
    fragment.setSubscribeHandler(this);
    fragment.setContentListener(this);
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    transaction.add(R.id.user_group_main_layout, fragment);
    transaction.show(fragment);
    transaction.commitAllowingStateLoss();
  }

  /**
   * Shared final step for a group taken from the intent and one fetched by id; it hides the
   * spinner once the fragment is in place.
   */
  private void loadUserGroupContent() {
    addUserGroupFragment();
    setLoading(false);
  }

  @Override
  public void onMediaSelected(final GeneralMediaInfo item) {
    // A login prompt appears only for media marked "private" with no user; public items, or any
    // item with a user, go straight to playback, and security must be non-null since equals is
    // called on it.
    if(item.security.equals("private") && user == null)
      showLoginRequired(instance, getString(R.string.private_media),
              getString(R.string.need_login), null, null, null);
    else {
      setLoading(true);
      playMediaById(item.id, item.collection, item.type, instance, user);
    }
  }

  @Override
  public void reloadLanguage() {

  }

  @Override
  public void onSubscribeClick(UserGroupInfo userGroup, UserGroupInfo.PlanItem planItem) {
    openSubscribe(userGroup, planItem, instance, user, false);
  }

  @Override
  public void onSubChannelMediaClick(SubChannel subChannel, GeneralMediaInfo mediaInfo, boolean live) {
    openSubChannelPlayer(subChannel, instance, user, mediaInfo, live);
  }

  @Override
  public void setLoading(boolean isLoading) {
    progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
  }

  @Override
  public void onCategoryClicked(Category.CategoryInfo category) {
    setLoading(true);
    // The reply comes back to onResponse as a Category and opens the category view.
    HttpRequester.requestCategory(this, category.id, 1);
  }

  public void applyInstanceTheme(Instance instance) {
    //Toolbar theme
    ThemeUtils.applyHeaderColor(toolbar, instance);

    //Button theme
    ThemeUtils.styleButton(backButton, instance);

    //Background theme
    ThemeUtils.styleBackground(mainLayout, instance);

    //Progress bar theme
    ThemeUtils.styleProgressBar(progressBar, instance);
  }

  @Override
  public void onSessionRefresh() {
    UserGroupUtils.refreshSession(this);
  }

  @Override
  public void onPageStarted(String url) {

  }

  /**
   * Unlike addUserGroupFragment, this swaps out the current fragment and records a back-stack
   * entry, so back returns to the previous view.
   */
  @Override
  public void addFragment(Fragment fragment) {
    //Replaces the fragment contained inside the main container
    getSupportFragmentManager().beginTransaction().replace(R.id.user_group_main_layout,
            fragment).addToBackStack(null).commit();

    backButton.setVisibility(View.VISIBLE);
  }

  @Override
  public void onUrlRequested(String url) {
    // Returns the requested url to the caller under the "url" extra with result code 1200 and
    // closes this screen.
    Intent returnIntent = new Intent();
    returnIntent.putExtra("url", url);
    setResult(1200, returnIntent);
    finish();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only request code 1000 with result 1100 triggers a reload: the group is fetched again so
    // onResponse rebuilds the fragment, and 1100 is passed on as this activity's own result; every
    // other result is ignored.
    if(requestCode == 1000 &&
            resultCode == 1100) {
      setLoading(true);
      HttpRequester.requestUserGroup(this, userGroupInfo.id, 1);
      setResult(1100);
    }
  }

  @Override
  public void onCookiesCleanup() {
    logout(user, false, "signout");
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.user_group_layout);

    // Read before theming, because every open helper and theme call below takes it.
    instance = EitvApplication.getInstance().getCurrentInstance();
    // Null when no user was passed; onMediaSelected checks for that case.
    user = (User) getIntent().getSerializableExtra("user");
    userGroupInfo = (UserGroupInfo) getIntent().getSerializableExtra("userGroupInfo");

    mainLayout = findViewById(R.id.user_group_main_layout);

    toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    ActionBar actionBar = getSupportActionBar();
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

    // Always visible here; a press goes through onBackPressed, so a fragment pushed by addFragment
    // is popped before the screen closes.
    backButton = findViewById(R.id.back_bt);
    backButton.setVisibility(View.VISIBLE);
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onBackPressed();
      }
    });

    // Must be bound before loadUserGroupContent, which calls setLoading on it.
    progressBar = findViewById(R.id.user_group_progress);

    //Applies theme
    applyInstanceTheme(instance);

    // With no group in the intent, the group is fetched by id, and the UserGroup branch of
    // onResponse builds the fragment once the reply arrives.
    if(userGroupInfo == null) {
      String userGroupId = getIntent().getStringExtra("userGroupId");
      HttpRequester.requestUserGroup(this, userGroupId, 1);
    } else
      loadUserGroupContent();
  }

  @Override
  public void onFailure(Call call, Throwable error) {
    // The spinner the request's caller showed is hidden and the failure told; a cancelled call,
    // as at logout, or one ending after the screen is destroyed shows nothing.
    if(!call.isCanceled() && !isDestroyed()) {
      setLoading(false);
      DialogHelper.showErrorDialog(this, instance, getString(R.string.general_fail_message));
    }
  }

  @Override
  public void onResponse(Call call, Response response) {
    // A response that is not successful matches none of the branches below.
    if(response.isSuccessful()) {
      if(response.body() instanceof Channel) {
        Channel channel = (Channel) response.body();
        ChannelInfo channelInfo = channel.channelInfo;
        // For a live linear channel, a false result from checkAccess opens the channel player
        // directly and skips openChannel; every other channel opens normally, auto-playing
        // according to the last click.
        if (channelInfo.live_linear) {
          if (!CurrencyFormatter.checkAccess(channel.restricted, true,
                  channelInfo.security, user, userGroupInfo)) {
            openChannelPlayer(channel, instance, user);
            return;
          }
        }

        openChannel(channel,
                autoPlay,
                instance,
                user,
                this,
                this,
                this, userGroupInfo);
      }

      if(response.body() instanceof Category)
        openCategory((Category)response.body(),
                instance,
                this, null);

      // A fetched group replaces the stored one, and the old fragments are cleared before a fresh
      // fragment is added.
      if(response.body() instanceof UserGroup) {
        UserGroup group = (UserGroup) response.body();
        userGroupInfo = group.userGroupInfo;
        clearFragments();
        loadUserGroupContent();
      }
    }
  }

  @Override
  public void onPlanClick(UserGroupInfo userGroup, UserGroupInfo.PlanItem planItem) {
    setLoading(true);
    openUserGroup(userGroup, instance, user);
  }

  @Override
  public void onSliderItemClick(SliderItem item) {
    SliderItemHelper.handleSliderItem(this, item);
  }

  @Override
  public void onChannelClick(ChannelInfo channel, boolean toLive) {
    setLoading(true);
    autoPlay = toLive;
    // Remembers the live choice in autoPlay, because the Channel reply in onResponse needs it.
    HttpRequester.requestChannel(this, channel.id, 1, 1, toLive);
  }

  @Override
  public void onSubChannelClick(SubChannel channel, boolean toLive) {
    setLoading(true);
    openSubChannel(channel, instance, user, this);
  }
}
