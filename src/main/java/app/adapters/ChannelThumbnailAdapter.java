/*
 * Builds fixed-size image rows and loads each from the URL string stored as its item. It asks for
 * more through the bottom listener as the end is bound.
 */
package app.adapters;

import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import adapters.ItemAdapter;
import app.images.ThumbnailLoader;

/**
 * A strip of channel thumbnails; binding the last one tells the bottom listener, which loads the
 * next page.
 */
public class ChannelThumbnailAdapter extends ItemAdapter {

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        ImageView thumb = new ImageView(parent.getContext());
        thumb.setLayoutParams(new RecyclerView.LayoutParams(240, 135));
        return new RecyclerView.ViewHolder(thumb) { };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Items must be URL strings; any other type fails this cast.
        ThumbnailLoader.loadThumbnail(holder.itemView.getContext(), (String) items.get(position), (ImageView) holder.itemView);
        // This fires each time the last position is bound, rebinding included, so the listener may
        // hear it more than once.
        if (bottomListener != null && position == items.size() - 1) {
            bottomListener.onBottomReached();
        }
    }
}
