package app.menu;

import com.telraren.eitvcloudapi.model.instance.EitvMenuItem;

import java.util.List;

/**
 * The screen hosting the side menu: it opens what the user picks and shows the items flagged for
 * the navigation bar, at the top or at the bottom.
 */
public interface NavigationMenuListener {

    void onMenuItemSelected(EitvMenuItem menuItem);

    void onMenuLoaded();

    /**
     * top chooses whether the items go to the bar at the top or at the bottom.
     */
    void setNavigationBarItems(List<EitvMenuItem> items, boolean top, boolean menuCustomization);
}
