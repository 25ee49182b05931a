/*
 * Binds ChannelInfo entries from the inherited items list into rows that show a thumbnail, a name,
 * a hidden description and a follow button. Click listeners are created once per view holder and
 * find the bound channel through view tags, so they keep working after a row is recycled and
 * rebound. A row tap is reported to the ChannelActionListener with isLive false. A follow tap
 * sends a subscribe request whose own callback flips the channel's subscribed flag on HTTP 200 and
 * then redraws the list, so the button is restyled from that flag.
 */
package channel;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import app.images.ThumbnailLoader;
import app.listeners.BottomReachedListener;

import com.telraren.eitvcloudapi.model.ChannelInfo;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvcloudapi.network.responses.DefaultPostResponse;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.pekplay.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import adapters.BaseChannelAdapter;

import utils.ThemeUtils;

/**
 * RecyclerView adapter that lists channel information and reports row taps to a {@link ChannelActionListener}.
 */
public class ChannelListAdapter extends BaseChannelAdapter {
    private LayoutInflater inflater;
    private ChannelActionListener listener;
    private BottomReachedListener bottomReachedListener;

    /**
     * When true, the follow button is hidden on every row, whether or not a user is logged in.
     */
    private boolean hideFollowButton;

    /**
     * Views are inflated from the application context, not an activity.
     */
    public ChannelListAdapter(Instance currentInstance, User currentUser, boolean hideFollowButton) {
        super(currentInstance, currentUser, false, false, null);
        this.hideFollowButton = hideFollowButton;
        inflater = LayoutInflater.from(EitvApplication.getInstance());
    }

    @Override
    public void setBottomReachedListener(BottomReachedListener l) {
        bottomReachedListener = l;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        View channelView = inflater.inflate(R.layout.channel_list_item, parent, false);
        return new ChannelViewHolder(channelView);
    }

    public void setListener(ChannelActionListener l) {
        listener = l;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The base class binds first; only ChannelViewHolder rows are filled here, and any other
        // holder type is left as the base class set it.
        super.onBindViewHolder(viewHolder, position);
        if (viewHolder instanceof ChannelViewHolder) {
            ChannelViewHolder channelViewHolder = (ChannelViewHolder) viewHolder;
            // Each item at the position of a ChannelViewHolder row is cast to ChannelInfo.
            ChannelInfo channelInfo = (ChannelInfo) items.get(position);
            // The tag lets the layout's click listener, set once in the constructor, report the
            // channel that is currently bound.
            channelViewHolder.layout.setTag(channelInfo);
            channelViewHolder.name.setText(channelInfo.name);
            Context context = EitvApplication.getInstance();
            // The follow button is hidden when the adapter was built with hideFollowButton or no
            // user is logged in.
            if (hideFollowButton || getUser() == null) {
                channelViewHolder.followButton.setVisibility(View.GONE);
            } else {
                if (channelInfo.subscribed) {
                    channelViewHolder.followButton.setText(context.getString(R.string.cancel_subscription));
                    // When the theme has custom colors, theme styling replaces the fixed
                    // background drawable used in the else branch.
                    if (getInstance() != null && ThemeUtils.hasCustomColors()) {
                        ThemeUtils.styleNegativeButton(channelViewHolder.followButton, getInstance());
                    } else {
                        Drawable unsubscribeButtonDrawable = context.getResources().getDrawable(R.drawable.general_red_button_background);
                        channelViewHolder.followButton.setBackground(unsubscribeButtonDrawable);
                    }
                } else {
                    channelViewHolder.followButton.setText(context.getString(R.string.subscribe));
                    if (getInstance() != null && ThemeUtils.hasCustomColors()) {
                        ThemeUtils.styleButton(channelViewHolder.followButton, getInstance());
                    } else {
                        Drawable subscribeButtonDrawable = context.getResources().getDrawable(R.drawable.round_confirm_button_background);
                        channelViewHolder.followButton.setBackground(subscribeButtonDrawable);
                    }
                }
                // The tag lets the follow listener read the current channel on each tap.
                channelViewHolder.followButton.setTag(channelInfo);
                channelViewHolder.followButton.setVisibility(View.VISIBLE);
            }
            channelViewHolder.description.setText(channelInfo.description);
            // The description text is set but kept hidden in list rows.
            channelViewHolder.description.setVisibility(View.GONE);
            ThumbnailLoader.loadThumbnail(context, channelInfo.thumb_url, channelViewHolder.thumb);
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder){
        super.onViewRecycled(holder);
        try{
            ChannelViewHolder channelViewHolder = (ChannelViewHolder) holder;
            // Clears the old thumbnail so a reused row does not show the previous channel's image
            // while the new one loads; for any other holder type the failed cast is caught and
            // ignored.
            channelViewHolder.thumb.setImageDrawable(null);
        }catch (Exception e){

        }
    }

    /**
     * Internal view holder that wires click listeners for a channel row and delegates presentation to {@link
     * #applyTextColor(Instance)}.
     */
    public class ChannelViewHolder extends RecyclerView.ViewHolder {
        LinearLayout layout;
        AppCompatImageView thumb;
        AppCompatTextView name;
        AppCompatButton followButton;
        AppCompatTextView description;

        public ChannelViewHolder(View itemView) {
            super(itemView);
            layout = itemView.findViewById(R.id.channel_list_item_layout);
            thumb = itemView.findViewById(R.id.channel_list_item_thumb);
            name = itemView.findViewById(R.id.channel_list_item_name);
            followButton = itemView.findViewById(R.id.channel_list_item_follow_btn);
            description = itemView.findViewById(R.id.channel_list_item_description);
            // Listeners are created once per holder and read the channel from the view tag on each
            // click, never from a stored position.
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onChannelClick((ChannelInfo) v.getTag(), false);
                    }
                }
            });
            followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The channel object itself is captured, so the callback updates that object
                    // even if the row is rebound to another channel before the reply arrives.
                    final ChannelInfo channel = (ChannelInfo) v.getTag();
                    HttpRequester.subscribeChannel(new Callback() {
                        @Override
                        public void onFailure(Call call, Throwable t) {
                            // The row stays as it was and its button is usable again.
                            followButton.setEnabled(true);
                        }

                        @Override
                        public void onResponse(Call call, Response response) {
                            if (response.isSuccessful() && response.body() instanceof DefaultPostResponse) {
                                // Only HTTP 200 flips the flag; any other reply leaves it
                                // unchanged, but the list is redrawn either way.
                                if (response.code() == 200) {
                                    channel.subscribed = !channel.subscribed;
                                }
                            }
                            // Rebinds every row, so this button's text and style are rebuilt from
                            // the updated subscribed flag.
                            ChannelListAdapter.this.notifyDataSetChanged();
                            followButton.setEnabled(true);
                        }
                    }, channel.id, !channel.subscribed);
                    // Disabled until the reply or the failure arrives to block double taps.
                    followButton.setEnabled(false);
                }
            });
            // The color is applied once, when the holder is created, based on the adapter's
            // instance at that moment.
            applyTextColor(getInstance());
        }

        /**
         * Applies the instance's body font color to the name and description labels when theming is enabled.
         *
         * @param instance The current instance; nothing changes when it is null.
         */
        public void applyTextColor(Instance instance) {
            if (instance != null && ThemeUtils.hasCustomColors()) {
                // The instance argument only decides whether to theme; the color itself comes from
                // the application's current instance info and must be a string Color.parseColor
                // accepts, such as "#RRGGBB", or it throws IllegalArgumentException.
                int fontColor = Color.parseColor(EitvApplication.currentInstanceInfo.color_body_font);
                name.setTextColor(fontColor);
                description.setTextColor(fontColor);
            }
        }
    }
}
