/*
 * Renders stored downloads as rows of a RecyclerView list built on BaseChannelAdapter, which
 * supplies the items list and the bottom listener used here. onCreateViewHolder inflates each row.
 * onBindViewHolder fills the row from the DownloadInfo at that position (thumbnail file, name,
 * optional description, status text and icon, optional expiry date) and tags the row layout with
 * that DownloadInfo. The holder's click handlers read the item back from that tag, not from a
 * position, and pass it to the action listener. Set the observer before rows bind, because each
 * bind hands it to DownloadManager.
 */
package app.downloads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.telraren.eitvcloudapi.model.downloads.DownloadInfo;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.pekplay.R;

import adapters.BaseChannelAdapter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Adapter for the downloads list. Each bound row registers the shared status observer with
 * DownloadManager, so progress callbacks reach the hosting fragment rather than the row.
 */
public class DownloadAdapter extends BaseChannelAdapter {
    private LayoutInflater inflater;
    /**
     * Either listener may be null: clicks are then ignored and a long click returns false, and
     * binding hands a null observer to DownloadManager.
     */
    private DownloadActionListener actionListener;
    private DownloadStatusListener observer;

    /**
     * The base constructor gets false, false and null. The inflater comes from the caller's
     * context, while status strings and colours are read later from the application context.
     */
    DownloadAdapter(Context context, Instance instance, User user) {
        super(instance, user, false, false, null);
        this.inflater = LayoutInflater.from(context);
    }

    void setActionListener(DownloadActionListener listener) {
        this.actionListener = listener;
    }

    void setObserver(DownloadStatusListener observer) {
        this.observer = observer;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup) {
        // Inflated with attachToRoot false, because the RecyclerView attaches the row itself.
        View convertView = inflater.inflate(R.layout.download_item_layout, viewGroup, false);

        return new DownloadViewHolder(convertView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The base binding runs first for every holder type. Holders that are not
        // DownloadViewHolder skip the download work and go straight to the bottom check.
        super.onBindViewHolder(holder, position);

        if (holder instanceof DownloadViewHolder) {
            DownloadViewHolder vh = (DownloadViewHolder) holder;
            // The cast expects a DownloadInfo at every DownloadViewHolder position. A null item
            // returns at once, so the recycled row keeps what it last showed and the bottom check
            // below is skipped.
            DownloadInfo mediaItem = (DownloadInfo) items.get(position);

            if (mediaItem == null) {
                return;
            }

            // The click handlers read this tag, so it must be set on each bind; otherwise a
            // recycled row would report the item it showed before.
            vh.itemLayout.setTag(mediaItem);

            try {
                // The thumbnail is expected as thumb.png inside the download's folder. decodeFile
                // returns null when that file is missing or can't be decoded, which clears the
                // image. Any exception is only logged, so the rest of the row still binds.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                Bitmap bitmap = BitmapFactory.decodeFile(mediaItem.path.concat("/thumb.png"), options);
                vh.thumb.setImageBitmap(bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }

            vh.mediaName.setText(mediaItem.mediaInfo.name);

            // Null or empty descriptions hide the view, so a recycled row never keeps an earlier
            // item's text.
            if (mediaItem.mediaInfo.description != null && !mediaItem.mediaInfo.description.isEmpty()) {
                vh.mediaDesc.setText(mediaItem.mediaInfo.description);
                vh.mediaDesc.setVisibility(View.VISIBLE);
            } else {
                vh.mediaDesc.setVisibility(View.GONE);
            }

            Context app = EitvApplication.getInstance();

            switch (mediaItem.status) {
                case 1: // downloading
                    // A status-1 download that has reached 100 percent is drawn as complete. Below
                    // that the text carries the percentage, e.g. 42 gives the downloading label
                    // followed by "42%", and image 0 hides the icon.
                    if (mediaItem.downloadedPercentage < 100) {
                        bindStatus(vh, app.getString(R.string.downloading) + " " + mediaItem.downloadedPercentage + "%", app.getResources().getColor(R.color.downloading_text_color), 0);
                    } else {
                        bindStatus(vh, app.getString(R.string.download_ok), app.getResources().getColor(R.color.download_ok_text_color), R.drawable.download_ok);
                    }
                    break;
                case 2: // paused
                    bindStatus(vh, app.getString(R.string.download_paused), app.getResources().getColor(R.color.downloading_text_color), R.drawable.download_paused);
                    break;
                case 4: // failed
                    bindStatus(vh, app.getString(R.string.download_fail), app.getResources().getColor(R.color.download_error_text_color), R.drawable.download_error);
                    break;
                case 3: // completed
                    bindStatus(vh, app.getString(R.string.download_ok), app.getResources().getColor(R.color.download_ok_text_color), R.drawable.download_ok);
                    break;
                case 5: // expired
                    bindStatus(vh, app.getString(R.string.download_expired), app.getResources().getColor(R.color.download_error_text_color), R.drawable.download_error);
                    break;
                // Other status values leave the status text and icon from this holder's previous
                // bind in place.
                default:
                    break;
            }

            // The expiry is an epoch-millisecond time, and zero or less means there is none. A
            // positive value is printed as day/month/four-digit year after the expire_in label,
            // using the device locale.
            if (mediaItem.expirationDate > 0) {
                DateFormat df = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                String dateStr = df.format(new Date(mediaItem.expirationDate));
                vh.expiration.setText(String.format(Locale.getDefault(), "%s: %s", app.getString(R.string.expire_in), dateStr));
                vh.expiration.setVisibility(View.VISIBLE);
            } else {
                vh.expiration.setVisibility(View.GONE);
            }

            // Every bind registers the shared observer for its item, so status callbacks for each
            // shown download reach that one listener. DownloadManager decides what a repeated
            // registration for the same item does.
            DownloadManager.getInstance().addListener(mediaItem, observer);
        }

        // If the last item is being bound
        if (bottomListener != null) {
            // Binding the final position notifies the bottom listener; for example, with 10 items,
            // binding position 9 fires it.
            if (position == (items.size() - 1)) {
                bottomListener.onBottomReached();
            }
        }
    }

    /**
     * Used by all status cases. Image 0 hides the icon; any other value is a drawable resource
     * shown next to the text.
     */
    private void bindStatus(DownloadViewHolder vh, String text, int color, int image) {
        vh.statusText.setText(text);
        vh.statusText.setTextColor(color);

        if (image == 0) {
            vh.statusImage.setVisibility(View.GONE);
        } else {
            vh.statusImage.setVisibility(View.VISIBLE);
            vh.statusImage.setImageResource(image);
        }
    }

    public class DownloadViewHolder extends RecyclerView.ViewHolder {
        /**
         * Time of the last accepted click or long click. Both handlers share it, so one press
         * can't fire both within a second.
         */
        private long lastClickTime = 0;

        FrameLayout itemLayout;
        AppCompatImageView thumb;
        AppCompatTextView mediaName;
        AppCompatTextView mediaDesc;
        AppCompatTextView statusText;
        AppCompatImageView statusImage;
        AppCompatTextView expiration;

        public DownloadViewHolder(View view) {
            super(view);
            itemLayout = view.findViewById(R.id.download_item_layout);
            thumb = view.findViewById(R.id.download_thumb);
            mediaName = view.findViewById(R.id.download_media_name);
            mediaDesc = view.findViewById(R.id.download_media_desc);
            statusText = view.findViewById(R.id.download_status_text);
            statusImage = view.findViewById(R.id.download_status_image);
            expiration = view.findViewById(R.id.download_expiration);

            itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Debounce double click
                    if (System.currentTimeMillis() - lastClickTime < 1000) {
                        return;
                    }

                    // Stamped only when a click is accepted, so a rejected click doesn't extend
                    // the window. For example, clicks at 0 ms, 600 ms and 1100 ms accept the first
                    // and third.
                    lastClickTime = System.currentTimeMillis();

                    if (actionListener != null) {
                        DownloadInfo mediaItem = (DownloadInfo) v.getTag();
                        actionListener.onDownloadClicked(mediaItem);
                    }
                }
            });

            itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Debounce double click
                    if (System.currentTimeMillis() - lastClickTime < 1000) {
                        // Returning true consumes a debounced long press, so no ordinary click is
                        // fired after it.
                        return true;
                    }

                    lastClickTime = System.currentTimeMillis();

                    if (actionListener != null) {
                        DownloadInfo mediaItem = (DownloadInfo) v.getTag();
                        actionListener.onDownloadLongClicked(mediaItem);
                        return true;
                    }

                    // Returning false with no listener leaves the long press unhandled, so the
                    // system treats it as an ordinary press.
                    return false;
                }
            });
        }
    }
}
