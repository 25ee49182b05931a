/*
 * Keeps rows in a public list that subclasses fill and bind, and splits view creation between one
 * fixed empty row and the subclass's item rows. The empty row exists only while the list is empty
 * and showEmptyView has been called; getItemViewType, getItemCount and onCreateViewHolder all
 * agree on that case. Adding or clearing items notifies nothing, so callers refresh the view
 * themselves.
 */
package adapters;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telraren.pekplay.R;

import java.util.ArrayList;
import java.util.List;

import app.listeners.BottomReachedListener;
import app.listeners.ComponentListener;

/**
 * A list adapter over a plain list of items, with the listeners its rows report to. While the
 * list is empty it can show one "no data" row.
 */
public abstract class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Item rows use view type 0, so this value can only mean the empty row.
     */
    private static final int EMPTY_VIEW = -1;

    public final List<Object> items = new ArrayList<>();

    protected BottomReachedListener bottomListener;
    protected ComponentListener componentListener;
    protected String title;
    private boolean showEmpty;

    /**
     * Creates the holder of an item row.
     */
    public abstract RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == EMPTY_VIEW) {
            TextView text = new TextView(parent.getContext());
            String noData = parent.getContext().getString(R.string.no_data_available);
            text.setText(title == null ? noData : title + "\n" + noData);
            text.setPadding(32, 32, 32, 32);
            return new RecyclerView.ViewHolder(text) { };
        }
        return onCreateViewHolder(parent);
    }

    @Override
    public int getItemViewType(int position) {
        return items.isEmpty() ? EMPTY_VIEW : 0;
    }

    @Override
    public int getItemCount() {
        // Example: an empty list after showEmptyView gives 1, the no-data row at position 0. An
        // empty list without it gives 0, and three items give 3. getDataCount never counts the
        // empty row.
        return items.isEmpty() && showEmpty ? 1 : items.size();
    }

    public int getDataCount() {
        return items.size();
    }

    public void addItem(Object item) {
        items.add(item);
    }

    /**
     * Each element goes through addItem, so an override such as BaseChannelAdapter's sort runs
     * once per element.
     */
    public void addItems(List<?> list) {
        for (Object item : list) {
            addItem(item);
        }
    }

    public void clearItems() {
        items.clear();
    }

    public void showEmptyView() {
        showEmpty = true;
    }

    public void setBottomReachedListener(BottomReachedListener listener) {
        bottomListener = listener;
    }

    public void setComponentListener(ComponentListener listener) {
        componentListener = listener;
    }
}
