package app.menu;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telraren.eitvcloudapi.model.MultiLanguageText;
import com.telraren.eitvcloudapi.model.instance.EitvMenuItem;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.unnamed.b.atv.model.TreeNode;

import app.images.ThumbnailLoader;
import utils.CurrencyFormatter;

/**
 * Draws one item of the side menu: its icon, its text in the app's language and, for items with
 * a submenu, an arrow. A click on an item without submenu goes to the listener; other items open
 * and close their submenu.
 */
public class MenuAdapter extends TreeNode.BaseNodeViewHolder<EitvMenuItem> {

    public interface MenuItemListener {
        void onMenuItemClick(EitvMenuItem menuItem);
    }

    private final MenuItemListener listener;
    private final Instance instance;
    /**
     * These are read each time createNodeView builds a row. Set them before the tree draws its
     * nodes, since later changes reach only rows built afterwards.
     */
    private int color;
    private int textColor;
    private int accentColor;
    private boolean nested;
    private boolean expandable;

    public MenuAdapter(Context context, MenuItemListener listener, Instance instance) {
        super(context);
        this.listener = listener;
        this.instance = instance;
    }

    @Override
    public View createNodeView(TreeNode node, EitvMenuItem menuItem) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        int padding = CurrencyFormatter.dpToPx(context, 12);
        // Nested items are indented three times as far at the start. The other sides keep the
        // single padding.
        row.setPadding(nested ? padding * 3 : padding, padding, padding, padding);

        ImageView icon = new ImageView(context);
        int size = CurrencyFormatter.dpToPx(context, 24);
        row.addView(icon, new LinearLayout.LayoutParams(size, size));
        // A local drawable wins, and only items without one load thumb_url.
        if (menuItem.thumb_id != 0) {
            icon.setImageResource(menuItem.thumb_id);
        } else {
            ThumbnailLoader.loadThumbnail(context, menuItem.thumb_url, icon);
        }
        // The tint is applied after the image is set, so it covers a drawable and a loaded
        // thumbnail alike.
        icon.setColorFilter(color);

        TextView text = new TextView(context);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        text.setPadding(padding, 0, padding, 0);
        // accentColor is a resource id, resolved here, while textColor is already a colour value.
        // The accent is used only for followed items and only when an accent was set.
        text.setTextColor(menuItem.following && accentColor != 0 ? context.getColor(accentColor) : textColor);
        // A count above zero is appended, as in "News (3)". A zero or negative count shows the
        // text alone.
        text.setText(text(menuItem.menu_text, instance) + (menuItem.count > 0 ? " (" + menuItem.count + ")" : ""));
        // Width 0 with weight 1 gives the text all the room the icon and arrow leave.
        row.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        // Only expandable menus put the arrow on items with children. Leaves never get one.
        if (expandable && !node.isLeaf()) {
            TextView arrow = new TextView(context);
            arrow.setText("\u25BE");
            arrow.setTextColor(textColor);
            row.addView(arrow);
        }

        row.setOnClickListener(v -> {
            // Whether the node is a leaf is checked at click time, not when the row was built.
            if (node.isLeaf()) {
                listener.onMenuItemClick(menuItem);
            } else {
                getTreeView().toggleNode(node);
            }
        });
        return row;
    }

    /**
     * The text in the language of the requests, or else of the instance; English when the text has
     * no such translation.
     */
    public static String text(MultiLanguageText menuText, Instance instance) {
        // No text at all gives an empty label.
        if (menuText == null) {
            return "";
        }
        // An empty request language falls back to the instance's language.
        String language = HttpRequester.CURRENT_LANGUAGE.isEmpty() ? instance.instanceInfo.language : HttpRequester.CURRENT_LANGUAGE;
        // Languages are matched by prefix, so "pt-BR" picks pt. Any language other than pt, es or
        // de uses en.
        String text = language.startsWith("pt") ? menuText.pt : language.startsWith("es") ? menuText.es
                : language.startsWith("de") ? menuText.de : menuText.en;
        // When en is null as well, null is returned.
        return text != null ? text : menuText.en;
    }

    /**
     * The icon's tint; 0 leaves the icon its own colours (the language flags).
     */
    public void setColor(int color) {
        this.color = color;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    /**
     * A colour resource, for the items the user follows.
     */
    public void setAccentColor(int accentColor) {
        this.accentColor = accentColor;
    }

    public void setNested(boolean nested) {
        this.nested = nested;
    }

    public void setExpandable(boolean expandable) {
        this.expandable = expandable;
    }
}
