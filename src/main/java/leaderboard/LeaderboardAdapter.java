/*
 * Binds UserRank entries from the inherited items list to leaderboard rows that show rank, name,
 * points and thumbnail, after BaseChannelAdapter has done its own binding. An entry with an empty
 * name is drawn as a header row made of label strings with no image. Binding the last index calls
 * bottomListener. Recycled rows have their thumbnail cleared. Each ViewHolder applies the body
 * font colour when it is created, if custom colours are set.
 */
package leaderboard;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import adapters.BaseChannelAdapter;
import app.images.ThumbnailLoader;

import com.telraren.eitvcloudapi.model.UserRank;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.pekplay.R;

import java.util.Locale;

import utils.ThemeUtils;

public class LeaderboardAdapter extends BaseChannelAdapter {

    /**
     * Built once from the constructor's context and reused for every row.
     */
    private LayoutInflater layoutInflater;

    public LeaderboardAdapter(Context ctx, Instance instance, User user) {
        super(instance, user, false, false, null);
        layoutInflater = LayoutInflater.from(ctx);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup) {
        View view = layoutInflater.inflate(R.layout.leaderboard_list_item, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int index) {
        // The base binding runs first for every holder type; rank fields are filled only for this
        // adapter's own ViewHolder.
        super.onBindViewHolder(holder, index);

        if (holder instanceof ViewHolder) {
            EitvApplication app = EitvApplication.getInstance();
            ViewHolder viewHolder = (ViewHolder) holder;
            // Items at rank positions must be UserRank or the cast throws; a null entry leaves the
            // row as it is.
            UserRank userRank = (UserRank) items.get(index);
            if (userRank != null) {
                // An empty name marks the header row. For example, name "" shows the position,
                // name and points labels and removes the image.
                if (!userRank.name.isEmpty()) {
                    // Numbers are formatted in the device locale, so digits follow local
                    // conventions.
                    viewHolder.position.setText(String.format(Locale.getDefault(), "%d", userRank.position));
                    viewHolder.name.setText(userRank.name);
                    viewHolder.points.setText(String.format(Locale.getDefault(), "%d", userRank.points));
                    ThumbnailLoader.loadIntoAppCompat(app, userRank.thumb_url, viewHolder.thumb);
                } else {
                    viewHolder.position.setText(app.getString(R.string.position));
                    viewHolder.name.setText(app.getString(R.string.prompt_name));
                    viewHolder.points.setText(app.getString(R.string.points_count));
                    // Resource id 0 clears the image instead of loading one.
                    viewHolder.thumb.setImageResource(0);
                }
            }
        }

        // notify the listener once the last item is bound
        if(bottomListener != null && index == items.size()-1) {
            bottomListener.onBottomReached();
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder instanceof ViewHolder) {
            ((ViewHolder) holder).thumb.setImageDrawable(null);
        }
    }

    /**
     * A non-static inner class so the constructor can reach the adapter's getInstance().
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        AppCompatTextView position, name, points;
        AppCompatImageView thumb;

        public ViewHolder(View view) {
            super(view);
            position = view.findViewById(R.id.leaderboard_item_position);
            thumb = view.findViewById(R.id.leaderboard_item_thumb);
            name = view.findViewById(R.id.leaderboard_item_name);
            points = view.findViewById(R.id.leaderboard_item_points);

            applyTheme(getInstance());
        }

        public void applyTheme(Instance instance) {
            // The colour is read from EitvApplication.currentInstanceInfo, not from the instance
            // passed in, which only has to be non-null. Color.parseColor throws
            // IllegalArgumentException on a malformed colour string.
            if (instance != null && ThemeUtils.hasCustomColors()) {
                int bodyFontColor = Color.parseColor(EitvApplication.currentInstanceInfo.color_body_font);
                position.setTextColor(bodyFontColor);
                name.setTextColor(bodyFontColor);
                points.setTextColor(bodyFontColor);
            }
        }
    }
}
