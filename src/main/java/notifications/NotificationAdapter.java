/*
 * Turns a list of notification messages into list rows, and turns taps on those rows into read
 * confirmations and listener calls. Binding stores each message as the row layout's tag, so the
 * click handlers act on whichever message the recycled holder currently shows. Channel updates get
 * a thumbnail of their media, other messages hide it, and unread messages are drawn bold. A tap on
 * an unread message marks it read, unbolds it and reports the opening before the listener is told;
 * a long press only forwards the message. Binding the last row notifies the bottom listener.
 */
package notifications;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import app.images.ThumbnailLoader;

import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.notification.firebase.ChannelUpdateMessage;
import com.telraren.eitvplay.notification.firebase.NotificationMessage;
import com.telraren.pekplay.R;

import adapters.BaseChannelAdapter;

public class NotificationAdapter extends BaseChannelAdapter {

    private NotificationListener listener;
    private Context context;
    private LayoutInflater inflater;

    public NotificationAdapter(Context context, User user, Instance instance, NotificationListener listener) {
        super(instance, user,false,false,null);

        // Inflates with the application context rather than the one passed in; the passed context
        // is kept for thumbnail loading.
        inflater = LayoutInflater.from(EitvApplication.getInstance());

        this.listener = listener;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        View v = inflater.inflate(R.layout.notification_list_item, parent, false);
        return new NotificationViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        if (holder instanceof NotificationViewHolder) {
            NotificationViewHolder viewHolder = (NotificationViewHolder) holder;
            NotificationMessage notification = (NotificationMessage) items.get(position);

            viewHolder.layout.setTag(notification);
            viewHolder.body.setText(notification.getBody());

            if (notification instanceof ChannelUpdateMessage) {
                // Example: media id 42 gives the path videos/42/retrieve?format=thumb, which is
                // passed to getThumbnailUrl.
                String url = HttpRequester.getThumbnailUrl("videos/" + ((ChannelUpdateMessage) notification).getMediaId() + "/retrieve?format=thumb");
                ImageView image = viewHolder.thumbnail;
                // Holders are recycled, so a thumbnail a plain message hid is shown again.
                image.setVisibility(View.VISIBLE);
                ThumbnailLoader.loadThumbnail(context, url, image);
            } else {
                // Holders are recycled: a channel update bound here later shows the thumbnail again,
                // and the layout gives the text no inset of its own that would need restoring.
                viewHolder.thumbnail.setVisibility(View.GONE);

                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) viewHolder.body.getLayoutParams();
                params.leftMargin = 0;
            }

            // Both branches set the typeface, since a recycled holder may still carry the style of
            // the message bound before.
            if (notification.notificationWasRead()) {
                viewHolder.body.setTypeface(Typeface.DEFAULT);
            } else {
                viewHolder.body.setTypeface(Typeface.DEFAULT_BOLD);
            }
        }
        // Runs for any holder type. Example: with 20 items, binding position 19 calls
        // onBottomReached, and it is called again whenever that last row is bound anew.
        if (bottomListener != null && position == items.size() - 1) {
            bottomListener.onBottomReached();
        }
    }

    public class NotificationViewHolder extends RecyclerView.ViewHolder {

        LinearLayout layout;
        AppCompatTextView body;
        ImageView thumbnail;


        public NotificationViewHolder(View v) {
            super(v);

            layout = v.findViewById(R.id.notification_layout);
            body = v.findViewById(R.id.notification_body);
            thumbnail = v.findViewById(R.id.video_thumbnail);

            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a listener a tap does nothing at all, not even marking the message
                    // read.
                    if (listener != null) {
                        NotificationMessage notification = (NotificationMessage) v.getTag();
                        if(!notification.notificationWasRead()){
                            // Marking read changes the message object held in the adapter's items,
                            // so later binds draw it in the regular typeface.
                            notification.setNotificationWasRead(true);
                            body.setTypeface(Typeface.DEFAULT);

                            // When the device token is ready the opening is confirmed at once;
                            // otherwise the token is requested along with the opened action and
                            // the notification id.
                            if(HttpRequester.firebaseDeviceTokenInitialized()){
                                HttpRequester.confirmOpenNotification(null,notification.getNotificationId());
                            } else {
                                EitvApplication.requestDeviceToken("opened",notification.getNotificationId());
                            }
                        }
                        listener.onNotificationClick((NotificationMessage) v.getTag());
                    }
                }
            });
            layout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (listener != null) {
                        NotificationMessage notificationMessage = (NotificationMessage) v.getTag();
                        listener.onNotificationLongPress(notificationMessage);
                    }
                    // Returning true consumes the long press, so no click follows it.
                    return true;
                }
            });
        }
    }

}
