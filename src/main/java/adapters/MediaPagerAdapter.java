/*
 * Feeds a ViewPager. Each page is built on demand from general_media_list_item, filled from its
 * media and added to the pager's container, then removed again when the pager drops it.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.pekplay.R;

import java.util.ArrayList;
import java.util.List;

import app.images.ThumbnailLoader;
import app.listeners.MediaActionListener;

/**
 * Pages of medias, two to a screen, each with its thumbnail and name; a click goes to the
 * listener.
 */
public class MediaPagerAdapter extends PagerAdapter {

    private final Context context;
    private final List<GeneralMediaInfo> items;
    private final MediaActionListener listener;

    /**
     * The items are copied; the instance, user and flags are those of the row showing them.
     */
    public MediaPagerAdapter(Context context, Instance instance, User user, List<GeneralMediaInfo> items,
                             boolean showThumb, boolean showNextAction, MediaActionListener listener) {
        this.context = context;
        // Copied, so later addItems calls grow this adapter's own list and not the caller's.
        this.items = new ArrayList<>(items);
        this.listener = listener;
    }

    /**
     * Nothing is notified here; the pager sees the new count only after notifyDataSetChanged.
     */
    public void addItems(List<GeneralMediaInfo> list) {
        items.addAll(list);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public float getPageWidth(int position) {
        // Every page takes half the pager's width, which is what puts two on screen at once.
        return 0.5f;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so identity is enough here.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        GeneralMediaInfo media = items.get(position);
        View view = LayoutInflater.from(context).inflate(R.layout.general_media_list_item, container, false);
        // The shared list layout's progress and playlist bars are not used on pages.
        view.findViewById(R.id.general_media_list_progress).setVisibility(View.GONE);
        view.findViewById(R.id.media_item_playlist_bar).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.media_item_title)).setText(media.name);
        ThumbnailLoader.loadThumbnail(context, media.thumb_url, view.findViewById(R.id.media_item_thumbnail));
        // The listener always gets null as its second argument here.
        view.setOnClickListener(v -> listener.onMediaClick(media, null));
        // The page must be in the container before it is returned; destroyItem removes that same
        // view.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
