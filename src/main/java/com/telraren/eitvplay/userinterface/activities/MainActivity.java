/*
 * onCreate builds the header, drawer and search button, then picks a start. Offline it shows the
 * cached user's menu and the offline screen. With stored cookies but no signed-in user it requests
 * the user first. Otherwise it starts at once. start() draws the menu, then opens the url extra,
 * or else the home when menus aren't customised, and then any subscription handed in. Menu picks,
 * bar buttons, activity results and media clicks all go through openUrl. It either sends a
 * request, whose answer onResponse turns into a screen, or opens a screen or activity itself.
 */
package com.telraren.eitvplay.userinterface.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.telraren.eitvcloudapi.model.Category;
import com.telraren.eitvcloudapi.model.Channel;
import com.telraren.eitvcloudapi.model.ChannelInfo;
import com.telraren.eitvcloudapi.model.DefaultMediaList;
import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.Home;
import com.telraren.eitvcloudapi.model.Leaderboards;
import com.telraren.eitvcloudapi.model.Search;
import com.telraren.eitvcloudapi.model.SubChannel;
import com.telraren.eitvcloudapi.model.UserGroupInfo;
import com.telraren.eitvcloudapi.model.downloads.DownloadInfo;
import com.telraren.eitvcloudapi.model.instance.EitvMenuItem;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.pages.Page;
import com.telraren.eitvcloudapi.model.pages.SliderItem;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.player.EitvPlayerActivity;
import com.telraren.pekplay.R;

import java.util.List;

import accesscode.AccessCodeFragment;
import app.base.EitvBaseActivity;
import app.downloads.DownloadActionListener;
import app.downloads.DownloadListFragment;
import app.downloads.DownloadManager;
import app.home.HomeFragment;
import app.images.ThumbnailLoader;
import app.listeners.ComponentListener;
import app.menu.MenuAdapter;
import app.menu.NavigationMenuFragment;
import app.menu.NavigationMenuListener;
import app.ui.pages.PageFragment;
import base.GeneralMediaListFragment;
import channel.ChannelActionListener;
import dialogs.DialogHelper;
import offline.OfflineCache;
import offline.OfflineFragment;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import search.SearchFragment;
import search.SearchListener;
import search.SearchQuery;
import search.SearchResultsFragment;
import usergroup.SubscribeHandler;
import utils.ThemeUtils;

/**
 * The main screen: the side menu in a drawer, the items flagged for the navigation bar, and the
 * screen the menu opens (the home first). A url handed in opens that menu entry, and a group and
 * plan chosen before the login open their subscription. Offline, it shows the offline screen and
 * the menu of what works offline.
 */
public class MainActivity extends EitvBaseActivity implements Callback, NavigationMenuListener, ComponentListener,
        ChannelActionListener, SubscribeHandler, SearchListener, DownloadActionListener {

    private DrawerLayout drawer;
    private ProgressBar progressBar;
    /**
     * Read once in onCreate and handed to every screen this activity builds.
     */
    private Instance instance;
    /**
     * Set only in start(), so it stays null on the offline path, which never calls start.
     */
    private User user;
    /**
     * Fixed for the life of this activity; the menu is built with it so it shows only what works
     * offline.
     */
    private boolean offline;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        drawer = findViewById(R.id.main_drawer);
        progressBar = findViewById(R.id.main_progress);
        instance = EitvApplication.getInstance().getCurrentInstance();

        View header = findViewById(R.id.main_header);
        TextView title = findViewById(R.id.main_title);
        title.setText(HttpRequester.APP_NAME_ACTION_BAR);
        ThemeUtils.applyHeaderColor(header, instance);
        ThemeUtils.styleTitle(title, instance);
        ThemeUtils.styleTitle(findViewById(R.id.main_menu_button), instance);
        ThemeUtils.styleBackground(findViewById(R.id.main_content), instance);
        findViewById(R.id.main_menu_button).setOnClickListener(v -> drawer.openDrawer(GravityCompat.START));
        ThemeUtils.styleTitle(findViewById(R.id.main_search_button), instance);
        findViewById(R.id.main_search_button).setOnClickListener(v -> {
            SearchFragment search = new SearchFragment();
            search.setListener(this);
            addFragment(search);
        });

        offline = !HttpRequester.isOnline();
        if (offline) {
            // With no cache the menu is built for whatever user the application already holds.
            OfflineCache cache = OfflineCache.load();
            if (cache != null) {
                // Set before showMenu, which reads the application's user, not the field.
                EitvApplication.getInstance().setUser(cache.user);
            }
            showMenu();
            showContent(new OfflineFragment());
        } else if (HttpRequester.haveCookies() && !EitvApplication.isLoggedIn()) {
            // A session kept from before: the user is read first, so the menu is that of the user.
            setLoading(true);
            // Either answer goes on to start(). Only a successful response whose body is a User
            // replaces the application's user; on failure start() runs with the user the
            // application already had.
            HttpRequester.requestUser(new Callback() {
                @Override
                public void onResponse(Call call, Response response) {
                    if (response.isSuccessful() && response.body() instanceof User) {
                        EitvApplication.getInstance().setUser((User) response.body());
                    }
                    start();
                }

                @Override
                public void onFailure(Call call, Throwable t) {
                    start();
                }
            });
        } else {
            start();
        }
    }

    private void start() {
        // Read here, after the possible update above, so the user fetched for a stored session is
        // used.
        user = EitvApplication.getInstance().getCurrentUser();
        showMenu();
        // A url extra takes precedence. Without one, the home opens only when the instance's menu
        // is not customised; otherwise nothing is opened here.
        String url = getIntent().getStringExtra("url");
        if (url != null) {
            openUrl(url);
        } else if (!instance.instanceInfo.menu_customization) {
            openUrl("/");
        }
        // Runs after the url is opened, so the subscription screen comes on top of it; the plan
        // extra may be null.
        UserGroupInfo userGroupInfo = (UserGroupInfo) getIntent().getSerializableExtra("userGroupInfo");
        if (userGroupInfo != null) {
            openSubscribe(userGroupInfo, (UserGroupInfo.PlanItem) getIntent().getSerializableExtra("selectedPlan"), instance, user, false);
        }
    }

    private void showMenu() {
        NavigationMenuFragment menu = new NavigationMenuFragment();
        menu.setInstance(instance);
        // Takes the application's user rather than the field, which is still null when this runs
        // from the offline path.
        menu.setUser(EitvApplication.getInstance().getCurrentUser());
        menu.setOfflineMode(offline);
        menu.setMenuListener(this);
        getSupportFragmentManager().beginTransaction().replace(R.id.main_menu, menu).commitAllowingStateLoss();
    }

    /**
     * Shows a screen of the menu, in place of the screens opened before.
     */
    private void showContent(Fragment fragment) {
        setLoading(false);
        // Pops every stacked screen, the first entry included. Back from the new screen then goes
        // to the activity's own back handling instead of to screens opened before.
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // commitAllowingStateLoss lets a response arriving after the state was saved still commit
        // without throwing, at the cost of that change not being restored.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_content, fragment).commitAllowingStateLoss();
    }

    /**
     * Shows a screen over the current one; back returns to it.
     */
    @Override
    public void addFragment(Fragment fragment) {
        setLoading(false);
        // Added over the shown screen, kept with its view, so back shows it again as it was.
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.main_content);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().add(R.id.main_content, fragment);
        if (shown != null) {
            transaction.hide(shown);
        }
        // Back pops this whole transaction, which removes the new screen and shows the hidden one
        // again.
        transaction.addToBackStack(null).commitAllowingStateLoss();
    }

    /**
     * Opens a menu entry by its url: "/" (or "/home") the home, "categories/1", "channels/1" and
     * "pages/1" their screens, "/videos" and the other media lists, and the app's own entries
     * (language, sign in and out, guide, downloads, profile ...).
     */
    private void openUrl(String url) {
        // Example: "/channels/12" loses its leading slash and splits into "channels" and "12", so
        // path[0] picks the case and id is "12". "/" becomes "", which splits into a single empty
        // part and opens the home; "videos" alone gives a null id.
        String[] path = url.replaceFirst("^/", "").split("/");
        String id = path.length > 1 ? path[1] : null;
        switch (path[0]) {
            // "user_groups" opens the home too; only this branch turns the spinner on before its
            // request.
            case "":
            case "home":
            case "user_groups":
                setLoading(true);
                HttpRequester.requestHome(this, 1);
                break;
            case "categories":
                HttpRequester.requestCategory(this, id, 1);
                break;
            case "channels":
                // Without an id nothing is requested.
                if (id != null) {
                    HttpRequester.requestChannel(this, id, 1, 1, false);
                }
                break;
            case "pages":
                HttpRequester.requestPage(this, id, 1);
                break;
            case "videos":
                HttpRequester.requestVideoList(this, 1);
                break;
            case "audios":
                HttpRequester.requestAudioList(this, 1);
                break;
            case "embeds":
                HttpRequester.requestEmbedMediaList(this, 1);
                break;
            case "events":
                HttpRequester.requestEventList(this, 1);
                break;
            case "playlists":
                HttpRequester.requestPlaylistList(this, 1);
                break;
            case "achievements":
                HttpRequester.requestLeaderboards(this, 1);
                break;
            case "switch_language":
                // The code after the slash is the language to apply; the screen is then rebuilt in
                // it.
                applyLanguage(id);
                reloadLanguage();
                break;
            case "signin":
                startActivity(new Intent(this, LoginActivity.class));
                break;
            case "signout":
                logout(user, false, "signout");
                break;
            case "guide":
                startActivity(new Intent(this, EitvPlayerActivity.class).putExtra("isGuide", true).putExtra("multiEpgEnabled", true));
                break;
            case "downloads":
                DownloadListFragment downloads = new DownloadListFragment();
                downloads.setInstance(instance);
                downloads.setActionListener(this);
                // Built directly from the downloads kept on the device, with no request.
                showContent(downloads);
                break;
            case "code_redeems":
                AccessCodeFragment accessCode = new AccessCodeFragment();
                accessCode.setInstance(instance);
                accessCode.setUser(user);
                accessCode.show(getSupportFragmentManager(), "code_redeems");
                break;
            case "notifications":
                startActivity(new Intent(this, NotificationsListActivity.class));
                break;
            case "management":
                // 4000 is the request code onActivityResult matches for the profile screen's
                // answer.
                startActivityForResult(new Intent(this, UserConfigActivity.class), 4000);
                break;
            case "show_terms":
                openWebView(HttpRequester.SERVER_ADDR_HTTPS + "terms", instance);
                break;
            case "show_privacy":
                openWebView(HttpRequester.SERVER_ADDR_HTTPS + "privacy", instance);
                break;
            // Any other first part does nothing.
            default:
                break;
        }
    }

    /**
     * The profile screen answers 4100 with the url of what it leaves to this screen (a channel, or
     * "signout" after a logout or the account's deletion); a web page answers 3100 with the link it
     * leaves to this screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only these two request and result pairs with a returned intent open its url; every other
        // result is left alone.
        if ((requestCode == 4000 && resultCode == 4100 || requestCode == 6000 && resultCode == 3100) && data != null) {
            openUrl(data.getStringExtra("url"));
        }
    }

    public void openMedia(GeneralMediaInfo media) {
        // Quizzes, pages and channels open inside this app's screens; any other type is played by
        // its id and collection.
        if ("quiz".equals(media.type)) {
            openQuiz(instance, user, media.id, null, null, false);
        } else if ("page".equals(media.type)) {
            openUrl("pages/" + media.id);
        } else if ("channel".equals(media.type)) {
            openUrl("channels/" + media.id);
        } else {
            playMediaById(media.id, media.collection, media.type, instance, user);
        }
    }

    /**
     * Leaves this app member for the list of members, or else closes the app.
     */
    public void closeApp(boolean deleteSaved, boolean appMembers) {
        if (appMembers) {
            logoutToAppMembers(deleteSaved, user, instance, null);
        } else {
            finish();
        }
    }

    @Override
    public void setLoading(boolean loading) {
        // Only the visibility changes, so any later call with false, including the one in
        // showContent or addFragment, hides the spinner.
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds the screen again in the language just chosen.
     */
    @Override
    public void reloadLanguage() {
        // recreate() runs onCreate again, so the menu and the first screen are built anew in the
        // new language.
        recreate();
    }

    @Override
    public void onCookiesCleanup() {
        // Handled like the "signout" menu entry.
        logout(user, false, "signout");
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the back key first; only a closed one lets back pop screens or
        // leave.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

    // region Menu

    @Override
    public void onMenuItemSelected(EitvMenuItem menuItem) {
        // The drawer closes before the entry opens, so the new screen is not left hidden behind
        // it.
        drawer.closeDrawers();
        openUrl(menuItem.url);
    }

    @Override
    public void onMenuLoaded() {
        setLoading(false);
    }

    /**
     * Shows the items as buttons of the bar, with their text or, without one, their icon.
     */
    @Override
    public void setNavigationBarItems(List<EitvMenuItem> items, boolean top, boolean menuCustomization) {
        // top chooses the top bar, otherwise the bottom bar; each call replaces the buttons that
        // bar held.
        LinearLayout bar = findViewById(top ? R.id.main_top_bar : R.id.main_bottom_bar);
        bar.removeAllViews();
        ThemeUtils.applyPrimaryBackground(bar, instance);
        for (EitvMenuItem item : items) {
            String text = MenuAdapter.text(item.menu_text, instance);
            View button;
            // An empty text from MenuAdapter.text makes the button an icon loaded from the item's
            // thumb_url.
            if (text.isEmpty()) {
                ImageView icon = new ImageView(this);
                ThumbnailLoader.loadThumbnail(this, item.thumb_url, icon);
                button = icon;
            } else {
                TextView label = new TextView(this);
                label.setText(text);
                ThemeUtils.applyPrimaryTextColor(label, instance);
                button = label;
            }
            button.setPadding(24, 24, 24, 24);
            button.setOnClickListener(v -> onMenuItemSelected(item));
            // Width 0 with weight 1 gives each button an equal share of the bar; the height is 120
            // pixels.
            bar.addView(button, new LinearLayout.LayoutParams(0, 120, 1));
        }
        // An empty list hides the bar.
        bar.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
    }

    // endregion

    // region What the screens open

    @Override
    public void onMediaSelected(GeneralMediaInfo media) {
        openMedia(media);
    }

    @Override
    public void onSliderItemClick(SliderItem item) {
        // Slider items are always played by id, without the type routing openMedia does.
        playMediaById(item.id, item.collection, item.type, instance, user);
    }

    @Override
    public void onCategoryClicked(Category.CategoryInfo category) {
        openUrl("categories/" + category.id);
    }

    @Override
    public void onChannelClick(ChannelInfo channelInfo, boolean isLive) {
        openUrl("channels/" + channelInfo.id);
    }

    @Override
    public void onSubChannelMediaClick(SubChannel subChannel, GeneralMediaInfo mediaInfo, boolean isLive) {
        openSubChannelPlayer(subChannel, instance, user, mediaInfo, isLive);
    }

    @Override
    public void onSubChannelClick(SubChannel subChannel, boolean isLive) {
        openSubChannel(subChannel, instance, user, this);
    }

    @Override
    public void onPlanClick(UserGroupInfo group, UserGroupInfo.PlanItem plan) {
        // Opens the group's own screen; the plan argument is not passed on.
        openUserGroup(group, instance, user);
    }

    @Override
    public void onSubscribeClick(UserGroupInfo group, UserGroupInfo.PlanItem plan) {
        openSubscribe(group, plan, instance, user, false);
    }

    @Override
    public void onDownloadClicked(DownloadInfo download) {
        openDownload(download, instance, user);
    }

    /**
     * Removes the download once confirmed, and shows the list again without it.
     */
    @Override
    public void onDownloadLongClicked(DownloadInfo download) {
        DialogHelper.showConfirmDialog(this, instance, "", getString(R.string.download_delete_confirmation), () -> {
            DownloadManager.getInstance().deleteDownload(download);
            // Opening "downloads" again replaces the current screen with a fresh list read after
            // the deletion.
            openUrl("downloads");
        });
    }

    // endregion

    // region Search

    @Override
    public void onSearchSubmitted() {
        // The spinner stays until onSearchResult or onSearchError hides it.
        setLoading(true);
    }

    @Override
    public void onSearchResult(SearchQuery query, Search search) {
        SearchResultsFragment results = new SearchResultsFragment();
        results.setQuery(query);
        results.setSearchResult(search);
        results.setSelectionListener(this);
        // Added over the search screen, so back returns to it.
        addFragment(results);
    }

    @Override
    public void onSearchError(Throwable throwable) {
        setLoading(false);
        DialogHelper.showErrorDialog(this, instance, getString(R.string.general_fail_message));
    }

    // endregion

    // region Responses

    @Override
    public void onResponse(Call call, Response response) {
        // The spinner is hidden for every answer; a failed or empty one then leaves the current
        // screen unchanged.
        setLoading(false);
        Object body = response.body();
        if (!response.isSuccessful() || body == null) {
            return;
        }
        // The kind of body picks the screen, since each request openUrl makes reports here. Home,
        // Page and media lists replace the content; categories, channels and leaderboards go to
        // the base activity's openers.
        if (body instanceof Home) {
            HomeFragment home = new HomeFragment();
            home.setInstance(instance);
            home.setConfig(instance.instanceInfo);
            home.setHome((Home) body);
            home.setMediaListener(this);
            home.setChannelListener(this);
            home.setUserGroupListener(this);
            showContent(home);
        } else if (body instanceof Page) {
            PageFragment page = new PageFragment();
            page.setPage((Page) body);
            page.setActivity(this);
            page.setComponentListener(this);
            showContent(page);
        } else if (body instanceof DefaultMediaList) {
            GeneralMediaListFragment list = new GeneralMediaListFragment();
            list.setInstance(instance);
            list.setMediaList((DefaultMediaList) body);
            list.setSelectionListener(this);
            showContent(list);
        } else if (body instanceof Category) {
            openCategory((Category) body, instance, this, null);
        } else if (body instanceof Channel) {
            openChannel((Channel) body, false, instance, user, this, this, null, null);
        } else if (body instanceof Leaderboards) {
            openLeaderboards((Leaderboards) body, instance);
        }
    }

    @Override
    public void onFailure(Call call, Throwable t) {
        // A failed request only hides the spinner and keeps the screen shown.
        setLoading(false);
    }

    // endregion
}
