/*
 * Builds each row in code as a vertical layout holding a title and a horizontal RecyclerView. On
 * binding it sets the title and gives the inner list a new PageListAdapter with the page item's
 * medias and this adapter's component listener. setItems replaces the inherited items list. The
 * outer RecyclerView is remembered once the adapter is attached, so that scrollToItem can move to
 * a row; before that, scrollToItem does nothing.
 */
package app.ui.pages;

import android.content.Context;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.pages.PageItem;
import com.telraren.eitvcloudapi.model.user.User;

import java.util.List;

import adapters.ItemAdapter;
import app.webview.CertificateCallback;
import retrofit2.Callback;
import utils.CurrencyFormatter;
import utils.ThemeUtils;

/**
 * The components of a page, one row each: the item's title over a horizontal list of its medias.
 */
public class PageComponentsAdapter extends ItemAdapter {

    private final Context context;
    private final Instance instance;
    private CertificateCallback certificateCallback;
    private Callback apiCallback;
    private RecyclerView recyclerView;

    public PageComponentsAdapter(Context context, Instance instance, User user) {
        this.context = context;
        this.instance = instance;
    }

    /**
     * The contents are replaced in place, so items stays the same list object. This method itself
     * sends no change notice to the RecyclerView.
     */
    public void setItems(List<PageItem> pageItems) {
        items.clear();
        items.addAll(pageItems);
    }

    public void clear() {
        items.clear();
    }

    public void scrollToItem(int position) {
        if (recyclerView != null) {
            recyclerView.scrollToPosition(position);
        }
    }

    public void setCertificateCallback(CertificateCallback certificateCallback) {
        this.certificateCallback = certificateCallback;
    }

    public void setApiCallback(Callback apiCallback) {
        this.apiCallback = apiCallback;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        // The children keep a fixed order, the title at index 0 and the media list at index 1, and
        // onBindViewHolder reads them back by those indexes; adding a view before them would break
        // binding.
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        // These are RecyclerView.LayoutParams because the row is a direct child of the
        // RecyclerView; its height wraps the title plus the inner list.
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView title = new TextView(context);
        // 10 dp on each side, converted to pixels for the screen's density.
        int padding = CurrencyFormatter.dpToPx(context, 10);
        title.setPadding(padding, padding, padding, padding);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        ThemeUtils.styleText(title, instance);
        row.addView(title);
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        row.addView(list);
        // An anonymous subclass is used because RecyclerView.ViewHolder is abstract. The holder
        // stores no view references, so binding finds the views again through itemView.
        return new RecyclerView.ViewHolder(row) { };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PageItem pageItem = (PageItem) items.get(position);
        LinearLayout row = (LinearLayout) holder.itemView;
        ((TextView) row.getChildAt(0)).setText(pageItem.title);
        // A new inner adapter on each bind means a recycled row never keeps the medias of the item
        // it showed before.
        PageListAdapter adapter = new PageListAdapter(false, false, null, pageItem, context);
        adapter.setComponentListener(componentListener);
        // A null page_item_values or pageMedia throws here. The medias are added before the
        // adapter is set on the list.
        adapter.items.addAll(pageItem.page_item_values.pageMedia.medias);
        ((RecyclerView) row.getChildAt(1)).setAdapter(adapter);
    }
}
