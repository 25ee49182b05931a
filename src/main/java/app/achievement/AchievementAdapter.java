/*
 * Binds a list of achievements into recycled rows. Each row shows the name, a server thumbnail,
 * the description, the points and, for a blocked achievement, an overlay. onCreateViewHolder
 * inflates a row and caches its views in AchievementViewHolder. onBindViewHolder fills them from
 * the base adapter's items and reports clicks to the listener given through setListener.
 */
package app.achievement;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import adapters.BaseChannelAdapter;
import app.images.ThumbnailLoader;

import com.telraren.eitvcloudapi.model.Achievement;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.pekplay.R;

import java.util.Locale;

import utils.ThemeUtils;

public class AchievementAdapter extends BaseChannelAdapter {

    private LayoutInflater inflater;
    private Instance instance;
    /**
     * Read when a click happens, so it may be set or replaced after rows are bound; while it is
     * null, clicks do nothing.
     */
    private OnAchievementClickListener listener;

    public AchievementAdapter(Instance instance, User user) {
        super(instance, user, false, false, null);
        this.instance = instance;
        this.inflater = LayoutInflater.from(EitvApplication.getInstance());
    }

    public void setListener(OnAchievementClickListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        View row = inflater.inflate(R.layout.user_achievement_layout, parent, false);
        return new AchievementViewHolder(row);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The base adapter binds first. The rest runs only for rows made by onCreateViewHolder
        // here, and it casts items.get(position) to Achievement, so each item shown this way must
        // be one.
        super.onBindViewHolder(holder, position);
        if (holder instanceof AchievementViewHolder) {
            AchievementViewHolder viewHolder = (AchievementViewHolder) holder;
            Achievement achievement = (Achievement) items.get(position);

            viewHolder.titleText.setText(achievement.name);

            // The thumbnail address is the HTTPS server address plus the achievement id; for
            // example, id 42 gives .../achievements/42/retrieve?format=thumb.
            String imageUrl = HttpRequester.SERVER_ADDR_HTTPS + "/achievements/" + achievement.id + "/retrieve?format=thumb";

            ThumbnailLoader.loadThumbnail(EitvApplication.getInstance(), imageUrl,
                    viewHolder.picture);
            viewHolder.descText.setText(achievement.description);
            // Points always get a leading plus sign, so 15 becomes "+15".
            viewHolder.pointsText.setText(String.format(Locale.getDefault(), "+%d", achievement.points));

            ThemeUtils.styleText(viewHolder.titleText, instance);
            ThemeUtils.styleText(viewHolder.descText, instance);
            ThemeUtils.applyLinkStyle(viewHolder.pointsText, instance);

            // Visibility is set on both branches because holders are reused: a row that once
            // showed a blocked item would otherwise keep the overlay.
            if (achievement.blocked) {
                if (ThemeUtils.hasCustomColors()) {
                    // The overlay colour is the instance body font colour passed through
                    // ThemeUtils.adjustColor with 0.15. Without custom colours the background is
                    // left as it is.
                    int backgroundColor = Color.parseColor(EitvApplication.currentInstanceInfo.color_body_font);
                    backgroundColor = ThemeUtils.adjustColor(backgroundColor, 0.15f);
                    viewHolder.blockedLayout.setBackgroundColor(backgroundColor);
                }
                viewHolder.blockedLayout.setVisibility(View.VISIBLE);
            } else {
                viewHolder.blockedLayout.setVisibility(View.GONE);
            }

            // The tag is replaced on every bind, so a click hands the listener the achievement now
            // shown in this row.
            viewHolder.container.setTag(achievement);
            viewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onAchievementClick((Achievement) view.getTag());
                    }
                }
            });
        }
    }

    /**
     * Holds the row's views, looked up once when the row is inflated, so binding needs no further
     * findViewById calls.
     */
    public class AchievementViewHolder extends RecyclerView.ViewHolder {
        AppCompatTextView titleText;
        AppCompatImageView picture;
        AppCompatTextView pointsText;
        AppCompatTextView descText;
        RelativeLayout blockedLayout;
        FrameLayout container;

        public AchievementViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.achievement_layout);
            picture = itemView.findViewById(R.id.achievement_picture);
            titleText = itemView.findViewById(R.id.achievement_title);
            pointsText = itemView.findViewById(R.id.achievement_points);
            descText = itemView.findViewById(R.id.achievement_desc);
            blockedLayout = itemView.findViewById(R.id.achievement_blocked_layout);
        }
    }
}
