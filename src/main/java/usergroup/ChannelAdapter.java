/*
 * Shows a group's channels as rows of thumbnail, name and description. It adds this row binding on
 * top of BaseChannelAdapter, which holds the items list. Each bound row carries its ChannelInfo as
 * the layout tag, and a click passes that channel to the listener from setChannelListener, if one
 * is set.
 */
package usergroup;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import app.images.ThumbnailLoader;

import channel.ChannelActionListener;

import com.telraren.eitvcloudapi.model.ChannelInfo;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.pekplay.R;

import adapters.BaseChannelAdapter;

import utils.ThemeUtils;

public class ChannelAdapter extends BaseChannelAdapter {
    /**
     * Set in the constructor from the application's current instance and used to style each row's
     * text.
     */
    private Instance instance;
    /**
     * May stay null, and clicks are then ignored. The field is read at click time, so a listener
     * set after binding still applies.
     */
    private ChannelActionListener channelListener;
    private LayoutInflater inflater;

    ChannelAdapter(Instance instance, User user) {
        super(instance, user, false, false, null);
        this.instance = EitvApplication.getInstance().getCurrentInstance();
        inflater = LayoutInflater.from(EitvApplication.getInstance());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent only
        // supplies layout params.
        View v = inflater.inflate(R.layout.user_group_channel_item, parent, false);
        return new ChannelViewHolder(v);
    }

    void setChannelListener(ChannelActionListener listener) {
        channelListener = listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);

        if (holder instanceof ChannelViewHolder) {
            ChannelViewHolder channelHolder = (ChannelViewHolder) holder;
            // The cast throws if the item at this position is not a ChannelInfo.
            final ChannelInfo channel = (ChannelInfo) items.get(position);
            // The tag is rewritten on every bind, so a reused row reports the channel it shows
            // now, not the one it was first bound to.
            channelHolder.itemLayout.setTag(channel);
            channelHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (channelListener != null) {
                        ChannelInfo channelInfo = (ChannelInfo)view.getTag();
                        channelListener.onChannelClick(channelInfo, true);
                    }
                }
            });

            channelHolder.nameView.setText(channel.name);
            channelHolder.descView.setText(channel.description);
            ThumbnailLoader.loadThumbnail(EitvApplication.getInstance(), channel.thumb_url, channelHolder.thumbView);

            if (ThemeUtils.hasCustomColors()) {
                // Color.parseColor throws IllegalArgumentException if the instance's body font
                // colour is not a parseable colour string.
                int bodyTextColor = Color.parseColor(EitvApplication.currentInstanceInfo.color_body_font);
                int lighterColor = ThemeUtils.adjustColor(bodyTextColor, 0.15f);
                channelHolder.itemLayout.setBackgroundColor(lighterColor);
            }

            ThemeUtils.styleText(channelHolder.nameView, instance);
            ThemeUtils.styleText(channelHolder.descView, instance);
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        ChannelViewHolder channelHolder = (ChannelViewHolder) holder;
        // Clears the old image so a reused row does not show the previous channel's thumbnail
        // while the next one loads.
        channelHolder.thumbView.setImageDrawable(null);
    }

    /**
     * Looks up the four row views once per inflated row, so binding does not search the view
     * hierarchy again.
     */
    public class ChannelViewHolder extends RecyclerView.ViewHolder {
        LinearLayout itemLayout;
        AppCompatImageView thumbView;
        AppCompatTextView nameView;
        AppCompatTextView descView;

        public ChannelViewHolder(View itemView) {
            super(itemView);

            itemLayout = itemView.findViewById(R.id.user_group_channel_item_layout);
            thumbView = itemView.findViewById(R.id.user_group_channel_item_thumb);
            nameView = itemView.findViewById(R.id.user_group_channel_item_name);
            descView = itemView.findViewById(R.id.user_group_channel_item_desc);
        }
    }
}
