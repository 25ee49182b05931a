package adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.UserGroupInfo;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.user.User;

import java.lang.reflect.Field;
import java.util.Collections;

import app.images.ThumbnailLoader;
import utils.ThemeUtils;

/**
 * Rows of medias or channels (thumbnail and name) for an instance and user. A click on a row goes
 * to the component listener; binding the last row tells the bottom listener. Subclasses bind their
 * own rows after calling onBindViewHolder here.
 */
public class BaseChannelAdapter extends ItemAdapter {

    private final Instance instance;
    private final User user;
    private int layoutType;
    private String sortKey;
    private String sortOrder;

    /**
     * The two flags and the user group are those of the screen listing the items; the rows drawn
     * here do not depend on them.
     */
    public BaseChannelAdapter(Instance instance, User user, boolean selectable, boolean compact, UserGroupInfo userGroup) {
        this.instance = instance;
        this.user = user;
    }

    public Instance getInstance() {
        return instance;
    }

    public User getUser() {
        return user;
    }

    /**
     * 1 draws each row as a tile (thumbnail above the name), as channel strips do; 0 draws a line.
     */
    public void setLayoutType(int layoutType) {
        this.layoutType = layoutType;
    }

    /**
     * Items added later are kept ordered by the named field, descending when the order is "desc".
     */
    public void setSortKeys(String sortKey, String sortOrder) {
        this.sortKey = sortKey;
        this.sortOrder = sortOrder;
    }

    @Override
    public void addItem(Object item) {
        super.addItem(item);
        // Without a sort key, items keep the order they were added in.
        if (sortKey != null) {
            // The whole list is sorted again after every single add, so adding n items one at a
            // time sorts n times.
            Collections.sort(items, (a, b) -> {
                // Values compare as text, so "10" sorts before "9". A missing field counts as the
                // text "null".
                int result = String.valueOf(field(a)).compareTo(String.valueOf(field(b)));
                // Only "desc", in any case, reverses the order. Any other order, null included,
                // sorts ascending.
                return "desc".equalsIgnoreCase(sortOrder) ? -result : result;
            });
        }
    }

    private Object field(Object item) {
        try {
            // getField finds public fields only, inherited ones included. A missing field is
            // treated like a null value.
            Field field = item.getClass().getField(sortKey);
            return field.get(item);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /**
     * The empty "no data" row shows this title above its text.
     */
    public void setTitle(String title) {
        // The empty row reads the title when it is created, so set the title before the empty row
        // first shows.
        this.title = title;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        LinearLayout row = new LinearLayout(parent.getContext());
        // The layout type is read when a row is created, so changing it later only affects rows
        // created afterwards.
        row.setOrientation(layoutType == 1 ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        row.setPadding(16, 16, 16, 16);
        ImageView thumb = new ImageView(parent.getContext());
        // Sizes are in pixels. A 240 by 135 thumbnail is 16:9.
        row.addView(thumb, new LinearLayout.LayoutParams(240, 135));
        TextView name = new TextView(parent.getContext());
        name.setPadding(16, 0, 16, 0);
        // A tile (layout type 1) is as wide as its thumbnail, so its name wraps onto more lines.
        row.addView(name, new LinearLayout.LayoutParams(layoutType == 1 ? 240 : ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new RowHolder(row, thumb, name);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // This runs before the type check, on every bind of the last position, rebinds included. A
        // non-media last item triggers it too.
        if (bottomListener != null && position == items.size() - 1) {
            bottomListener.onBottomReached();
        }
        // The empty row and non-media items are left as created. Subclasses bind those themselves.
        if (!(holder instanceof RowHolder) || !(items.get(position) instanceof GeneralMediaInfo)) {
            return;
        }
        RowHolder row = (RowHolder) holder;
        GeneralMediaInfo media = (GeneralMediaInfo) items.get(position);
        row.name.setText(media.name);
        ThemeUtils.styleText(row.name, instance);
        ThumbnailLoader.loadThumbnail(row.itemView.getContext(), media.thumb_url, row.thumb);
        // The listener is looked up at click time, so one set after binding still gets the click.
        row.itemView.setOnClickListener(v -> {
            if (componentListener != null) {
                componentListener.onMediaSelected(media);
            }
        });
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final ImageView thumb;
        final TextView name;

        RowHolder(View itemView, ImageView thumb, TextView name) {
            super(itemView);
            this.thumb = thumb;
            this.name = name;
        }
    }
}
