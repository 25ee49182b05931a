/*
 * Builds the side navigation menu of a fragment as AndroidTreeView trees: a main block, a lower
 * block, and a custom area that holds either the instance's configured menu or category and
 * channel sections. onCreateView picks one of three paths. Offline mode builds only the main menu.
 * Menu customization builds the main menu, then the configured items, and selects a default item.
 * Otherwise a guide request runs first, then the main menu is built and a chain of category and
 * channel list requests follows, each answered through this fragment's Retrofit callback.
 * setInstance and setMenuListener are expected before the view is created, because the build
 * methods and the selection callbacks depend on them.
 */
package app.menu;

import android.app.LocaleManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import base.BaseFragment2;

import com.telraren.eitvcloudapi.model.Category;
import com.telraren.eitvcloudapi.model.CategoryInfoList;
import com.telraren.eitvcloudapi.model.ChannelInfo;
import com.telraren.eitvcloudapi.model.ChannelInfoList;
import com.telraren.eitvcloudapi.model.Guide;
import com.telraren.eitvcloudapi.model.MultiLanguageText;
import com.telraren.eitvcloudapi.model.Pagination;
import com.telraren.eitvcloudapi.model.instance.EitvMenuItem;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.userinterface.activities.MainActivity;
import com.telraren.pekplay.R;

import com.unnamed.b.atv.view.AndroidTreeView;

import app.images.ThumbnailLoader;
import offline.OfflineCache;
import dialogs.DialogHelper;
import utils.ThemeUtils;
import utils.CurrencyFormatter;
import com.unnamed.b.atv.model.TreeNode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Registered as the Retrofit callback for the category and channel list requests, so onResponse
 * tells the two apart by body type, and as the listener that receives clicks from every
 * MenuAdapter row.
 */
public class NavigationMenuFragment extends BaseFragment2 implements Callback, MenuAdapter.MenuItemListener {

    /**
     * Id given to the language chooser parent item; addMenuItems matches it to show all of that
     * item's children and to turn off icon tinting for the flags.
     */
    private String languageMenuId = "languageMenu";


    private View rootView;

    private LinearLayout mainLayout;
    private LinearLayout customMenuLayout;
    private ScrollView scrollView;
    /**
     * Must be set through setInstance before onCreateView; while it is null the view is hidden and
     * every build method returns without doing anything.
     */
    private Instance instance;
    private User user;

    /**
     * Read only during building, so it has to be set before onCreateView or before a
     * refreshMainMenu call to take effect.
     */
    private boolean offlineMode;
    /**
     * Set by the guide response before buildMainMenu runs; the guide entry is shown only when that
     * response held at least one guide row.
     */
    private boolean guideAvailable;
    /**
     * Copied from instanceInfo.menu_customization in onCreateView; it hides the built-in entries
     * and controls whether navigation bar items keep their labels.
     */
    private boolean menuCustomization;

    /**
     * Copied into the notifications entry on the next main menu build, so a new count is only
     * displayed after refreshMainMenu.
     */
    private int notificationCount;

    private CategoryInfoList categoryList;
    /**
     * Holds only the most recently received page, because each channel response overwrites it.
     */
    private ChannelInfoList channelList;
    private LinearLayout hideMenuLayout;
    private AppCompatImageView membersButton;

    private NavigationMenuListener menuListener;

    /**
     * Adds the item and, recursively, its available navigation bar children to items, skipping any
     * item that is already in the list. A null list collects nothing. Children whose
     * navigation_bar flag is off are not followed, so their own children are only reached when
     * addMenuItems visits them directly.
     */
    private void collectNavigationItems(EitvMenuItem menuItem, List<EitvMenuItem> items) {
        if (menuItem.available && menuItem.navigation_bar && items != null && !items.contains(menuItem)) {
            items.add(menuItem);
        }
        if (menuItem.children != null && !menuItem.children.isEmpty()) {
            for (EitvMenuItem childItem : menuItem.children) {
                if (childItem.available && childItem.navigation_bar) {
                    collectNavigationItems(childItem, items);
                }
            }
        }
    }

    /**
     * Rebuilds the custom area from categoryList: a section title and one tree of category items.
     * It then starts the channel paging chain and hands the navigation bar items to the listener.
     * When there are no categories, the area is only cleared: no channel request is made and the
     * listener is not called.
     */
    private void buildCategoryMenu() {
        Context context = getContext();
        if (context == null) return;
        if (instance == null) return;

        List<EitvMenuItem> menuItems;
        int fontColor;
        int bgColor;
        int fontColorTitle;
        int bgColorTitle;
        // With custom colours the title and the rows share the same menu font and background
        // colours; otherwise four separate colour resources are used.
        if (ThemeUtils.hasCustomColors()) {
            fontColor = Color.parseColor(EitvApplication.instanceInfo.color_menu_font);
            bgColor = Color.parseColor(EitvApplication.instanceInfo.color_menu_bg);
            fontColorTitle = Color.parseColor(EitvApplication.instanceInfo.color_menu_font);
            bgColorTitle = Color.parseColor(EitvApplication.instanceInfo.color_menu_bg);
        } else {
            fontColor = getResources().getColor(R.color.navigation_menu_category_text);
            bgColor = getResources().getColor(R.color.navigation_menu_category_back);
            fontColorTitle = getResources().getColor(R.color.navigation_menu_category_title_text);
            bgColorTitle = getResources().getColor(R.color.navigation_menu_category_title_back);
        }
        // Clearing the layout here means the channel pages that arrive later are appended below a
        // fresh category section and not after stale ones.
        customMenuLayout.removeAllViews();
        menuItems = new LinkedList<>();
        if (categoryList != null && categoryList.list != null && !categoryList.list.isEmpty()) {
            String title = getString(R.string.categories);
            if (EitvApplication.instanceInfo.categoryInfo != null) {
                title = EitvApplication.instanceInfo.categoryInfo.title;
            }
            customMenuLayout.addView(createSectionTitle(context, fontColorTitle, bgColorTitle, title));
            for (Category.CategoryInfo category : categoryList.list) {
                EitvMenuItem menuItem = createMenuItem(category.id, 0, category.thumb_url, category.name, "categories" + "/" + category.id);
                // Each category is forced to be available and shown on the navigation bar, so
                // collectNavigationItems places every category in upperNavigationMenuItems.
                menuItem.available = true;
                menuItem.navigation_bar = true;
                menuItems.add(menuItem);
            }
            TreeNode root = TreeNode.root();
            List<EitvMenuItem> upperNavigationMenuItems = new ArrayList<>();
            addMenuItems(root, menuItems, upperNavigationMenuItems, fontColor, fontColor, 0, false, false);
            View nodeView = new AndroidTreeView(context, root).getView();
            nodeView.setBackgroundColor(bgColor);
            customMenuLayout.addView(nodeView);

            // Requests page 1 of the channel list with this fragment as callback; onResponse then
            // calls buildChannelMenu, which requests the following pages.
            HttpRequester.requestChannelList(this, 1);
            // Outside menu customization, the navigation bar entries lose their text and keep only
            // their icons.
            if (!menuCustomization) {
                for (EitvMenuItem menuItem : upperNavigationMenuItems) {
                    menuItem.menu_text = null;
                }
            }
            if (menuListener != null) {
                // True only when the configured position string is exactly "top".
                boolean topOnMobile = EitvApplication.instanceInfo.app_navigation_bar_position.equals("top");
                menuListener.setNavigationBarItems(upperNavigationMenuItems, topOnMobile, menuCustomization);
                menuListener.onMenuLoaded();
            }
        }
    }

    /**
     * Appends one page of channels to the custom area and requests the next page until
     * pagination.last. Three pages give one title followed by three separate tree views, because
     * the layout is never cleared here.
     */
    private void buildChannelMenu() {
        Context context = getContext();
        if (context == null) return;
        if (instance == null) return;
        // An empty page turns off HttpRequester's keep-running flag, the same as reaching the last
        // page.
        if (channelList.list == null || channelList.list.isEmpty()) {
            HttpRequester.setKeepRunningCalls(false);
        }

        List<EitvMenuItem> menuItems;
        int fontColor;
        int bgColor;
        int fontColorTitle;
        int bgColorTitle;
        // With custom colours the channel section uses the menu background colour as its text and
        // the menu font colour as its background, the inverse of the category section.
        if (instance != null && ThemeUtils.hasCustomColors()) {
            fontColor = Color.parseColor(EitvApplication.instanceInfo.color_menu_bg);
            bgColor = Color.parseColor(EitvApplication.instanceInfo.color_menu_font);
            fontColorTitle = Color.parseColor(EitvApplication.instanceInfo.color_menu_bg);
            bgColorTitle = Color.parseColor(EitvApplication.instanceInfo.color_menu_font);
        } else {
            fontColor = getResources().getColor(R.color.navigation_menu_channel_text);
            bgColor = getResources().getColor(R.color.navigation_menu_channel_back);
            fontColorTitle = getResources().getColor(R.color.navigation_menu_channel_title_text);
            bgColorTitle = getResources().getColor(R.color.navigation_menu_channel_title_back);
        }


        menuItems = new LinkedList<>();
        Pagination pagination = channelList.pagination;
        // The section title is added only for page 1, so later pages continue under the same
        // heading.
        if (pagination.current == 1) {
            String title = getString(R.string.channels);
            if (EitvApplication.instanceInfo.channelInfo != null) {
                title = EitvApplication.instanceInfo.channelInfo.title;
            }
            customMenuLayout.addView(createSectionTitle(context, fontColorTitle, bgColorTitle, title));
        }
        for (ChannelInfo channel : channelList.list) {
            EitvMenuItem menuItem = createMenuItem("", 0, channel.thumb_url, channel.name, "channels" + "/" + channel.id);
            // Marks the channel as followed when the user is subscribed to it.
            menuItem.following = channel.subscribed;
            menuItems.add(menuItem);
        }

        TreeNode root = TreeNode.root();
        // Passes fontColor as the iconColor argument too, and a colour resource id as the accent, so
        // the adapter gets a resource reference, not a resolved colour.
        addMenuItems(root, menuItems, null, fontColor, fontColor, R.color.link_color, true, false);
        View nodeView = new AndroidTreeView(context, root).getView();
        nodeView.setBackgroundColor(bgColor);
        customMenuLayout.addView(nodeView);
        // Ends the paging chain by clearing the keep-running flag; otherwise it asks for current
        // plus one, for example page 2 after page 1, again with this fragment as callback.
        if (pagination.last) {
            HttpRequester.setKeepRunningCalls(false);
        } else {
            int nextPage = pagination.current + 1;
            HttpRequester.requestChannelList(this, nextPage);
        }
    }

    /**
     * Replaces the custom area with one tree built from the instance's configured menu items,
     * including expand icons. The navigation bar items found while building are passed to the
     * listener only when there is at least one of them. onMenuLoaded is not called here;
     * onCreateView calls it after this method.
     */
    private void buildCustomMenu(List<EitvMenuItem> menuItems) {
        Context context = getContext();
        if (context == null) return;
        if (instance == null) return;
        Drawable background;
        int fontColor;
        int fontColorNode;
        if (ThemeUtils.hasCustomColors()) {
            fontColorNode = Color.parseColor(EitvApplication.instanceInfo.color_menu_font);
            fontColor = Color.parseColor(EitvApplication.instanceInfo.color_menu_font);
            background = new ColorDrawable(Color.parseColor(EitvApplication.instanceInfo.color_menu_bg));
        } else {
            fontColorNode = getResources().getColor(R.color.menu_custom_node_text_color);
            fontColor = getResources().getColor(R.color.white);
            background = getResources().getDrawable(R.drawable.navigation_menu_background);
        }
        customMenuLayout.removeAllViews();
        TreeNode root = TreeNode.root();
        List<EitvMenuItem> upperNavigationMenuItems = new ArrayList<>();
        addMenuItems(root, menuItems, upperNavigationMenuItems, fontColor, fontColorNode, 0, true, false);
        View nodeView = new AndroidTreeView(context, root).getView();
        nodeView.setBackground(background);
        // Adds a top padding of 15 in raw pixels, because setPadding does not convert from dp.
        nodeView.setPadding(0, 15, 0, 0);
        customMenuLayout.addView(nodeView);

        if (!upperNavigationMenuItems.isEmpty() && menuListener != null) {
            boolean topOnMobile = EitvApplication.instanceInfo.app_navigation_bar_position.equals("top");
            menuListener.setNavigationBarItems(upperNavigationMenuItems, topOnMobile, menuCustomization);
        }
    }

    /**
     * Fills two lists: menuItems for the main block and lowerMenuItems for the lower block in
     * hideMenuLayout. Entries left null because a feature is off are added anyway and dropped
     * later by addMenuItems.
     */
    private void buildMainMenu(View parentView, boolean requestCategoryList) {
        Context context = getContext();
        if (context == null) return;
        if (instance == null) return;

        List<EitvMenuItem> menuItems = new LinkedList<>();
        List<EitvMenuItem> lowerMenuItems = new LinkedList<>();
        EitvMenuItem home = null;
        EitvMenuItem codeRedeems = null;
        EitvMenuItem subscriptionPlans = null;
        EitvMenuItem guide = null;
        EitvMenuItem leaderboard = null;
        EitvMenuItem communityMenuItem = null;
        EitvMenuItem downloads = null;
        EitvMenuItem languagesMenuItem = null;
        EitvMenuItem en = null;
        EitvMenuItem es = null;
        EitvMenuItem de = null;
        EitvMenuItem pt = null;
        EitvMenuItem signIn = null;
        EitvMenuItem signOut = null;
        EitvMenuItem notification = null;
        EitvMenuItem profile = null;
        EitvMenuItem terms = null;
        EitvMenuItem privacy = null;

        // In offline mode only the downloads entry is offered, and only to a logged-in user; the
        // lower block stays empty.
        if (offlineMode) {
            if (EitvApplication.isLoggedIn()) {
                downloads = createMenuItem("", R.drawable.download, "", getString(R.string.my_downloads), "downloads");
                menuItems.add(downloads);
            }
        } else {
            // The built-in home, code, guide, leaderboard and community entries are skipped under
            // menu customization, where the configured items replace them.
            if (EitvApplication.instanceInfo.homeInfo != null && EitvApplication.instanceInfo.homeInfo.enabled && !menuCustomization) {
                home = createMenuItem("", R.drawable.home, "", EitvApplication.instanceInfo.homeInfo.title, "/");
            }
            if (EitvApplication.instanceInfo.codeInfo != null && EitvApplication.instanceInfo.codeInfo.enabled && !menuCustomization) {
                codeRedeems = createMenuItem("", R.drawable.access_code, "", EitvApplication.instanceInfo.codeInfo.title, "code_redeems");
            }
            if (EitvApplication.instanceInfo.subscription_enabled && !EitvApplication.instanceInfo.menu_customization && EitvApplication.instanceInfo.userGroupInfo != null) {
                // When the notification flag is set, the subscription plans entry and the language
                // chooser are both left null.
                if (!EitvApplication.getInstance().isNotificationFlag()) {
                    subscriptionPlans = createMenuItem("", R.drawable.price_tag, "", EitvApplication.instanceInfo.userGroupInfo.title, "user_groups");
                }
            }
            if (EitvApplication.instanceInfo.guideInfo != null && EitvApplication.instanceInfo.guideInfo.enabled && guideAvailable && !menuCustomization) {
                guide = createMenuItem("", R.drawable.ic_epg, "", EitvApplication.instanceInfo.guideInfo.title, "guide");
            }
            if (EitvApplication.instanceInfo.leaderboardInfo != null && EitvApplication.instanceInfo.leaderboardInfo.enabled && !menuCustomization) {
                leaderboard = createMenuItem("", R.drawable.leaderboard, "", EitvApplication.instanceInfo.leaderboardInfo.title, "achievements/leaderboards");
            }
            if (EitvApplication.instanceInfo.communityInfo != null && EitvApplication.instanceInfo.communityInfo.enabled && !menuCustomization) {
                communityMenuItem = createMenuItem("", R.drawable.ic_community, "", EitvApplication.instanceInfo.communityInfo.title, "communities");
            }
            if (EitvApplication.instanceInfo.app_download) {
                downloads = createMenuItem("", R.drawable.download, "", getString(R.string.my_downloads), "downloads");
            }
            if (!EitvApplication.getInstance().isNotificationFlag()) {
                String currentLanguage = "";
                if (!HttpRequester.CURRENT_LANGUAGE.isEmpty()) {
                    currentLanguage = HttpRequester.CURRENT_LANGUAGE;
                } else {
                    currentLanguage = instance.instanceInfo.language;
                }
                // The default label sits just above the "pt" case with no break, so any unlisted
                // language code, for example "fr", shows the Portuguese flag on the chooser.
                switch (currentLanguage) {
                    default:
                    case "pt":
                        languagesMenuItem = createMenuItem(languageMenuId, R.drawable.ic_flag_pt, "", getString(R.string.choose_language), "");
                        break;
                    case "en":
                        languagesMenuItem = createMenuItem(languageMenuId, R.drawable.ic_flag_en, "", getString(R.string.choose_language), "");
                        break;
                    case "es":
                        languagesMenuItem = createMenuItem(languageMenuId, R.drawable.ic_flag_es, "", getString(R.string.choose_language), "");
                        break;
                    case "de":
                        languagesMenuItem = createMenuItem(languageMenuId, R.drawable.ic_flag_de, "", getString(R.string.choose_language), "");
                        break;
                }
                // Each language child routes to /switch_language/ followed by its code. Its id is
                // the language code, which addMenuItems does not match against languageMenuId.
                en = createMenuItem("en", R.drawable.ic_flag_en, "", getString(R.string.language_english), "/switch_language/en");
                es = createMenuItem("es", R.drawable.ic_flag_es, "", getString(R.string.language_spanish), "/switch_language/es");
                de = createMenuItem("de", R.drawable.ic_flag_de, "", getString(R.string.language_german), "/switch_language/de");
                pt = createMenuItem("pt", R.drawable.ic_flag_pt, "", getString(R.string.language_portuguese), "/switch_language/pt");
                languagesMenuItem.children = new LinkedList<>();
                languagesMenuItem.children.add(en);
                languagesMenuItem.children.add(es);
                languagesMenuItem.children.add(de);
                languagesMenuItem.children.add(pt);
            }
            // On API 33 and above the app locale is set on every rebuild to the language chosen in
            // the language menu, or to the instance language while none is chosen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

                LocaleManager localeManager = context.getSystemService(LocaleManager.class);
                // An empty CURRENT_LANGUAGE falls back to the instance language, the same rule
                // used for the chooser flag above.
                LocaleList localeList = new LocaleList(Locale.forLanguageTag(HttpRequester.CURRENT_LANGUAGE.isEmpty() ? instance.instanceInfo.language : HttpRequester.CURRENT_LANGUAGE));
                localeManager.setApplicationLocales(localeList);
            }
            signIn = createMenuItem("", R.drawable.ic_exit, "", getString(R.string.login_str), "signin");
            signOut = createMenuItem("", R.drawable.ic_exit, "", getString(R.string.exit), "signout");
            notification = createMenuItem("", R.drawable.notification, "", getString(R.string.notifications), "notifications");

            // Boolean.parseBoolean is case-insensitive, so "TRUE" hides the profile, terms and
            // privacy entries, while any other value, such as "yes", keeps them.
            String removeUserProfile = EitvApplication.instanceInfo.getEnvironmentVariableValue("remove_user_profile");
            if (removeUserProfile == null || !Boolean.parseBoolean(removeUserProfile)) {
                profile = createMenuItem("", R.drawable.user1, "", getString(R.string.configurations_and_privacy), "/management/users/edit");
                terms = createMenuItem("", R.drawable.ic_terms, "", getString(R.string.show_terms), "show_terms");
                privacy = createMenuItem("", R.drawable.ic_privacy_policy, "", getString(R.string.privacy_policy), "show_privacy");
            }

            // The notifications entry is created on every online build, so it is never null here.
            notification.count = notificationCount;
            // Logged-in users get the feature entries, plus downloads, profile and sign-out in the
            // lower block. Logged-out users get the language chooser and sign-in entries, plus
            // terms and privacy in the lower block. Null entries from disabled features stay in
            // the lists.
            if (EitvApplication.isLoggedIn()) {
                menuItems.add(home);
                menuItems.add(codeRedeems);
                menuItems.add(subscriptionPlans);
                menuItems.add(guide);
                menuItems.add(leaderboard);
                menuItems.add(communityMenuItem);
                lowerMenuItems.add(downloads);
                lowerMenuItems.add(profile);
                lowerMenuItems.add(signOut);
            } else if (!EitvApplication.isLoggedIn()) {
                menuItems.add(home);
                menuItems.add(languagesMenuItem);
                menuItems.add(signIn);
                menuItems.add(codeRedeems);
                menuItems.add(subscriptionPlans);
                menuItems.add(guide);
                menuItems.add(leaderboard);
                menuItems.add(communityMenuItem);
                lowerMenuItems.add(terms);
                lowerMenuItems.add(privacy);
            } else if (!EitvApplication.isLoggedIn()) {
                menuItems.add(home);
                menuItems.add(languagesMenuItem);
                menuItems.add(signIn);
                menuItems.add(codeRedeems);
                menuItems.add(notification);
                menuItems.add(subscriptionPlans);
                lowerMenuItems.add(terms);
                lowerMenuItems.add(privacy);
            } else {
                menuItems.add(home);
                menuItems.add(codeRedeems);
                menuItems.add(notification);
                menuItems.add(subscriptionPlans);
                menuItems.add(guide);
                menuItems.add(leaderboard);
                menuItems.add(communityMenuItem);
                lowerMenuItems.add(downloads);
                lowerMenuItems.add(profile);
                lowerMenuItems.add(signOut);
            }
        }

        // Looked up inside parentView, so the caller must pass the layout that contains
        // menu_default_menu_layout (mainLayout in every call here).
        LinearLayout leftMenuView = parentView.findViewById(R.id.menu_default_menu_layout);
        int fontColor;
        if (instance != null && ThemeUtils.hasCustomColors()) {
            fontColor = Color.parseColor(EitvApplication.instanceInfo.color_primary_font);
            ThemeUtils.applyPrimaryBackground(leftMenuView, instance);
        } else {
            fontColor = getResources().getColor(R.color.navigation_menu_header_text_color);
        }
        TreeNode root = TreeNode.root();
        addMenuItems(root, menuItems, null, fontColor, fontColor, 0, false, false);
        View nodeView = new AndroidTreeView(context, root).getView();

        TreeNode lowerRoot = TreeNode.root();
        addMenuItems(lowerRoot, lowerMenuItems, null, fontColor, fontColor, 0, false, false);
        View lowerNodeView = new AndroidTreeView(context, lowerRoot).getView();

        // Both trees are built before the old views are removed, so a rebuild replaces both blocks
        // rather than adding to them.
        leftMenuView.removeAllViews();
        hideMenuLayout.removeAllViews();
        leftMenuView.addView(nodeView);
        hideMenuLayout.addView(lowerNodeView);
        // Only the first build after the guide response passes true; refreshMainMenu passes false,
        // so a refresh does not fetch the categories again.
        if (requestCategoryList) {
            HttpRequester.requestCategoryList(this, false);
        }
    }

    /**
     * Builds an all-caps 18sp heading. Its 15dp padding is converted to pixels for the given
     * context, for example 30px at density 2.
     */
    private AppCompatTextView createSectionTitle(Context context, int fontColor, int bgColor, String title) {
        AppCompatTextView textView = new AppCompatTextView(context);
        textView.setAllCaps(true);
        textView.setTextColor(fontColor);
        textView.setBackgroundColor(bgColor);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        textView.setText(title);
        int padding = CurrencyFormatter.dpToPx(context, 15);
        textView.setPadding(padding, padding, padding, padding);
        return textView;
    }

    /**
     * Copies the one given text into all four language slots, so a built-in entry shows the same
     * label whatever the language. It also marks the entry as available, which addMenuItems
     * requires before showing it.
     */
    private EitvMenuItem createMenuItem(String id, int thumbId, String thumbUrl, String text, String url) {
        EitvMenuItem menuItem = new EitvMenuItem();
        menuItem.id = id;
        menuItem.available = true;
        menuItem.thumb_id = thumbId;
        menuItem.thumb_url = thumbUrl;
        MultiLanguageText menuText = new MultiLanguageText();
        menuText.en = text;
        menuText.es = text;
        menuText.pt = text;
        menuText.de = text;
        menuItem.menu_text = menuText;
        menuItem.url = url;
        return menuItem;
    }

    /**
     * Sends the listener a bare item whose only field is the edit URL for the current user. For
     * example, user id 42 gives "/management/users/42/edit". Nothing happens when no one is logged
     * in or no listener is set.
     */
    private void openUserProfileMenu() {
        if (EitvApplication.isLoggedIn()) {
            EitvMenuItem menuItem = new EitvMenuItem();
            menuItem.url = "/management/users/" + EitvApplication.currentUser.userInfo.id + "/edit";
            if (menuListener != null) {
                menuListener.onMenuItemSelected(menuItem);
            }
        }
    }

    /**
     * Adds one TreeNode per non-null, available item under parent and recurses into the filtered
     * children. Each node has its own MenuAdapter for its colours, nesting flag and expand icon.
     * Along the way, each item is passed to collectNavigationItems, which fills
     * upperNavigationMenuItems when that list is non-null.
     */
    private void addMenuItems(TreeNode parent, List<EitvMenuItem> menuItems, List<EitvMenuItem> upperNavigationMenuItems, int iconColor, int fontColor, int accentColor, boolean hasExpandIcon, boolean upperNavigation) {
        Context context = getContext();
        if (context == null) return;
        if (instance == null) return;

        for (EitvMenuItem menuItem : menuItems) {
            if (menuItem != null && menuItem.available) {
                // Collection walks an item's full children before the Android filter below. A
                // child can therefore reach the navigation bar list even though it gets no node in
                // this tree.
                collectNavigationItems(menuItem, upperNavigationMenuItems);
                List<EitvMenuItem> subMenuItems = new ArrayList<>();
                if (menuItem.children != null && !menuItem.children.isEmpty()) {
                    for (EitvMenuItem sub : menuItem.children) {
                        // the language menu shows all its children; other menus only those meant for the Android app
                        if (menuItem.id.equals(languageMenuId) || (sub.menu_values != null && sub.menu_values.url_display_app_android)) {
                            subMenuItems.add(sub);
                        }
                    }
                }
                MenuAdapter menuAdapter = new MenuAdapter(context, this, instance);
                // The language menu and everything under it get tint 0: the flags keep their colours.
                menuAdapter.setColor(menuItem.id.equals(languageMenuId) ? 0 : iconColor);
                // upperNavigation is false for top-level calls and true for every recursive level,
                // so only nested rows are marked as nested.
                menuAdapter.setNested(upperNavigation);
                menuAdapter.setTextColor(fontColor);
                menuAdapter.setAccentColor(accentColor);
                menuAdapter.setExpandable(hasExpandIcon);
                TreeNode treeNode;
                if (!subMenuItems.isEmpty()) {
                    treeNode = new TreeNode(menuItem).setViewHolder(menuAdapter);
                    // The language tint of 0 is passed down, so the flag children are not tinted
                    // either.
                    addMenuItems(treeNode, subMenuItems, upperNavigationMenuItems, menuItem.id.equals(languageMenuId) ? 0 : iconColor, fontColor, accentColor, hasExpandIcon, true);
                } else {
                    treeNode = new TreeNode(menuItem).setViewHolder(menuAdapter);
                }
                parent.addChild(treeNode);
            }
        }
    }

    /**
     * Null until the first successful category response.
     */
    public CategoryInfoList getCategoryList() {
        return categoryList;
    }

    public ChannelInfoList getChannelList() {
        return channelList;
    }

    /**
     * Rebuilds only the main and lower blocks, using the current notification count and login
     * state. It needs the view to exist, between onCreateView and onDestroyView.
     */
    public void refreshMainMenu() {
        buildMainMenu(mainLayout, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.navigation_menu_fragment, container, false);

        // Without an instance nothing is wired up and the whole menu stays hidden.
        if (instance == null) {
            rootView.setVisibility(View.GONE);
            return rootView;
        }
        menuCustomization = EitvApplication.instanceInfo.menu_customization;

        scrollView = rootView.findViewById(R.id.menu_left_scrollview);

        mainLayout = rootView.findViewById(R.id.menu_main_layout);
        hideMenuLayout = rootView.findViewById(R.id.menu_hide_menu_layout);
        customMenuLayout = rootView.findViewById(R.id.menu_custom_menu_layout);
        membersButton = rootView.findViewById(R.id.image_view_appmembers);

        RelativeLayout headerLayout = rootView.findViewById(R.id.menu_user_header);
        AppCompatImageView userThumb = rootView.findViewById(R.id.menu_user_thumb);
        AppCompatTextView userName = rootView.findViewById(R.id.menu_user_name);
        ImageView showHideLeftMenu = rootView.findViewById(R.id.menu_user_options_btn);

        ThemeUtils.applyPrimaryBackground(headerLayout, instance);
        ThemeUtils.applyPrimaryBackground(mainLayout, instance);
        ThemeUtils.applyPrimaryBackground(hideMenuLayout, instance);
        ThemeUtils.applyPrimaryTextColor(userName, instance);
        ThemeUtils.applyMenuBackground(customMenuLayout, instance);
        ThemeUtils.applyMenuBackground(membersButton, instance);
        ThemeUtils.applyIconColor(membersButton, instance);
        // The members button is only switched to visible; when the notification flag is set, it
        // keeps the visibility given in the layout.
        if (!EitvApplication.getInstance().isNotificationFlag()) {
            membersButton.setVisibility(View.VISIBLE);
        }

        ThemeUtils.applyMenuBackground(scrollView, instance);

        Context context = getContext();
        if (context == null) {
            rootView.setVisibility(View.GONE);
            return rootView;
        }
        if (EitvApplication.isLoggedIn()) {
            // Shows the selected profile's name when the instance uses user profiles and a profile
            // is selected; otherwise it shows the account name. The thumbnail below follows the
            // same rule.
            userName.setText(EitvApplication.getInstance().getCurrentInstance().instanceInfo.user_profiles && EitvApplication.getInstance().getProfile() != null ? EitvApplication.getInstance().getProfile().name : EitvApplication.currentUser.userInfo.name);
            if (offlineMode) {
                // Offline, the avatar comes from the bitmap cached under the "userThumb" key,
                // which is the same tag used when it is loaded online.
                Bitmap userThumbBitmap = OfflineCache.getBitmap("userThumb");
                if (userThumbBitmap != null) {
                    userThumb.setImageBitmap(userThumbBitmap);
                }
            } else {
                ThumbnailLoader.loadWithTag(context.getApplicationContext(),
                        EitvApplication.getInstance().getCurrentInstance().instanceInfo.user_profiles && EitvApplication.getInstance().getProfile() != null ? EitvApplication.getInstance().getProfile().avatar : EitvApplication.currentUser.userInfo.thumb_url,
                        userThumb, "userThumb");

                // Tapping the avatar or the name opens the profile editor only online and only
                // while the profile entry is enabled.
                String removeUserProfile = EitvApplication.instanceInfo.getEnvironmentVariableValue("remove_user_profile");
                if (removeUserProfile == null || !Boolean.parseBoolean(removeUserProfile)) {
                    View.OnClickListener userProfileOnClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openUserProfileMenu();
                        }
                    };
                    userThumb.setOnClickListener(userProfileOnClickListener);
                    userName.setOnClickListener(userProfileOnClickListener);
                }
            }
        }
        hideMenuLayout.setVisibility(View.VISIBLE);
        // The lower block is always shown and its show or hide toggle button is hidden.
        showHideLeftMenu.setVisibility(View.GONE);

        membersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        MainActivity activity = (MainActivity) getActivity();
                        // Casts the host activity to MainActivity, so this action assumes the
                        // fragment is hosted there.
                        activity.closeApp(false, true);
                    }
                };
                DialogHelper.showConfirmDialog(getContext(), instance, getResources().getString(R.string.title_close_app_members),
                        getResources().getString(R.string.message_close_app_members) , runnable);
            }
        });

        if (offlineMode) {
            buildMainMenu(mainLayout, false);
        } else if (menuCustomization) {
            buildMainMenu(mainLayout, false);
            List<EitvMenuItem> menuItems = new ArrayList<>();
            // Root items with children are always kept; a leaf root is kept only if it is marked
            // for Android display. user_groups roots are dropped while the notification flag is
            // set. Children and grandchildren flagged thumb_menu_hide get empty thumbnails. These
            // changes and the reassigned child lists are written into the shared instanceInfo
            // items themselves.
            for (EitvMenuItem rootItem : EitvApplication.instanceInfo.menu_items) {
                if (rootItem.url.contains("user_groups") && EitvApplication.getInstance().isNotificationFlag()){
                    continue;
                }
                if (rootItem.children != null && !rootItem.children.isEmpty()) {
                    List<EitvMenuItem> children = new ArrayList<>();
                    for (EitvMenuItem child : rootItem.children) {
                        if (child.thumb_menu_hide) {
                            child.thumb =  "";
                            child.thumb_url =  "";
                        }
                        if (child.children != null && !child.children.isEmpty()) {
                            List<EitvMenuItem> grandchildren= new ArrayList<>();
                            for (EitvMenuItem grandchild : child.children) {
                                if (grandchild.thumb_menu_hide) {
                                    grandchild.thumb = "";
                                    grandchild.thumb_url = "";
                                }
                                grandchildren.add(grandchild);
                            }
                            child.children = grandchildren;
                        }
                        children.add(child);
                    }
                    rootItem.children = children;
                    menuItems.add(rootItem);
                } else if (rootItem.menu_values != null && rootItem.menu_values.url_display_app_android) {
                    menuItems.add(rootItem);
                }
            }
            if (!menuItems.isEmpty()) {
                buildCustomMenu(menuItems);
            }

            EitvMenuItem defaultItem = null;
            // Picks the first available, Android-displayed item from the unfiltered instanceInfo
            // list, in its stored order. If none qualifies, a synthetic "/home" item is used. The
            // choice is stored on the application and sent to the listener only when a listener is
            // set.
            for (int i = 0; i < EitvApplication.instanceInfo.menu_items.size(); i++) {
                EitvMenuItem item = EitvApplication.instanceInfo.menu_items.get(i);
                if (item.available) {
                    if (item.menu_values != null && item.menu_values.url_display_app_android) {
                        defaultItem = item;
                        break;
                    }
                }
            }
            if (defaultItem != null) {
                if (menuListener != null) {
                    EitvApplication.getInstance().setMenuItem(defaultItem);
                    menuListener.onMenuItemSelected(defaultItem);
                }
            } else {
                if (menuListener != null) {
                    EitvMenuItem item = new EitvMenuItem();
                    item.setUrl("/home");
                    EitvApplication.getInstance().setMenuItem(item);
                    menuListener.onMenuItemSelected(item);
                }
            }
            if (menuListener != null) {
                menuListener.onMenuLoaded();
            }
        } else {
            // The keep-running flag stays on through the guide, category and channel requests
            // until buildChannelMenu clears it.
            HttpRequester.setKeepRunningCalls(true);
            HttpRequester.requestGuideSimple(new Callback() {
                @Override
                public void onFailure(Call call, Throwable t) {
                    // A failed guide request still builds the menu, with the guide entry hidden.
                    buildMainMenu(mainLayout, true);
                }

                @Override
                public void onResponse(Call call, Response res) {
                    if (res.isSuccessful()) {
                        if (res.body() instanceof Guide) {
                            Guide guideList = (Guide) res.body();
                            guideAvailable = guideList.list != null && guideList.list.size() > 0;
                        }
                    }
                    buildMainMenu(mainLayout, true);
                }
            });
        }

        return rootView;
    }

    public void setMenuListener(NavigationMenuListener listener) {
        menuListener = listener;
    }

    /**
     * After the references are cleared, the instance null checks make build methods reached by
     * late network responses return early.
     */
    @Override
    public void onDestroyView() {
        releaseViews(mainLayout);
        instance = null;
        user = null;
        menuListener = null;
        hideMenuLayout = null;
        customMenuLayout = null;
        scrollView = null;
        mainLayout = null;
        rootView = null;
        super.onDestroyView();
    }

    @Override
    public void setInstance(Instance instance) {
        this.instance = instance;
    }

    @Override
    public void setUser(User user) {
        this.user = user;
    }

    public void setNotificationCount(int notificationCount) {
        this.notificationCount = notificationCount;
    }

    public void setOfflineMode(boolean offlineMode) {
        this.offlineMode = offlineMode;
    }

    /**
     * Called by every MenuAdapter row and forwarded to the listener unchanged, or dropped when no
     * listener is set.
     */
    @Override
    public void onMenuItemClick(EitvMenuItem menuItem) {
        if (menuListener != null) {
            menuListener.onMenuItemSelected(menuItem);
        }
    }

    @Override
    public void onFailure(Call call, Throwable t) {

    }

    /**
     * Unsuccessful responses are ignored. A successful category list always rebuilds the category
     * section. A channel page replaces channelList even when it is empty, but only a page with at
     * least one channel is built, and only that also requests the next page.
     */
    @Override
    public void onResponse(Call call, Response res) {
        if (res.isSuccessful()) {
            if (res.body() instanceof CategoryInfoList) {
                categoryList = (CategoryInfoList) res.body();
                buildCategoryMenu();
            }
            if (res.body() instanceof ChannelInfoList) {
                channelList = (ChannelInfoList) res.body();
                if (channelList != null && channelList.list != null && !channelList.list.isEmpty()) {
                    buildChannelMenu();
                }
            }
        }
    }
}
