/*
 * Shows a horizontally swiped row of media cards in a ViewPager, with an optional header, an
 * uppercase clickable title, an optional thumbnail, and a set background color. Items collected by
 * addMediaItems before the view exists become the list the adapter is built with in onCreateView,
 * while addItems hands later items straight to the adapter. The fragment passes itself to the
 * adapter, and its onMediaClick and onTagClick forward to the outer listener only while the
 * progress bar is hidden. Selecting the last page shows the progress bar and calls
 * onLastItemShown, which stays empty here; only hideProgress hides the bar again. Setters take
 * effect only when called before onCreateView.
 */
package base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.ViewPager;

import app.images.ThumbnailLoader;
import app.listeners.MediaActionListener;

import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.pekplay.R;

import adapters.MediaPagerAdapter;

import utils.ThemeUtils;

import java.util.LinkedList;
import java.util.List;

public class MediaPagerFragment extends BaseFragment3  implements MediaActionListener, ViewPager.OnPageChangeListener {

    private ViewPager viewPager;
    protected MediaPagerAdapter pagerAdapter;
    private List<GeneralMediaInfo> mediaItems;
    private MediaActionListener listener;
    private ProgressBar progressBar;
    /**
     * Sent in place of the adapter's own tag with every forwarded media click, and set on the
     * title view so a title click passes it on.
     */
    private Object itemTag;
    private ConstraintLayout rootLayout;
    private AppCompatTextView headerView;
    private String headerText;
    /**
     * ARGB value applied to the root view at the end of onCreateView.
     */
    private int backgroundColor = 0xFF444444;
    private String thumbUrl;
    private String title;
    private boolean showNextAction;
    private boolean showPlaceholder;
    private boolean showThumb;
    private boolean showHeader;
    private View rootView;

    @Override
    public void reload() {

    }

    /**
     * Only GeneralMediaInfo entries are kept. They are handed to the adapter alone, not added to
     * mediaItems here. Before the view exists the adapter is null, so the items are not kept
     * anywhere.
     */
    public void addItems(List<?> list) {
        if (this.mediaItems == null) {
            this.mediaItems = new LinkedList<>();
        }

        List<GeneralMediaInfo> items = new LinkedList<>();
        for (Object obj : list) {
            if (obj instanceof GeneralMediaInfo) {
                items.add((GeneralMediaInfo) obj);
            }
        }

        if (this.pagerAdapter != null) {
            this.pagerAdapter.addItems(items);
            this.pagerAdapter.notifyDataSetChanged();
        }

    }

    public void applyTheme(Instance theme) {
        ThemeUtils.styleBackground(this.rootLayout, theme);
        ThemeUtils.applyHeaderColor(this.headerView, theme);
        ThemeUtils.styleProgressBar(this.progressBar, theme);
    }

    public boolean isThumbVisible() {
        return this.showThumb;
    }

    /**
     * Called from onPageSelected right after the progress bar is shown. It does nothing here, so
     * the bar stays visible and blocks clicks until hideProgress runs.
     */
    public void onLastItemShown() {
    }

    /**
     * Hiding the bar is what lets onMediaClick and onTagClick forward again.
     */
    public void hideProgress() {
        this.progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setListener(MediaActionListener listener) {
        this.listener = listener;
    }

    public void setShowThumb(boolean show) {
        this.showThumb = show;
    }

    public void setShowNextAction(boolean show) {
        this.showNextAction = show;
    }

    public void setShowPlaceholder(boolean show) {
        this.showPlaceholder = show;
    }

    public void setShowHeader(boolean show) {
        this.showHeader = show;
    }

    public void setThumbUrl(String url) {
        this.thumbUrl = url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setHeaderText(String text) {
        this.headerText = text;
    }

    /**
     * Adds to the backing list without notifying anything. This works as setup before
     * onCreateView, where this list is passed to the adapter.
     */
    public void addMediaItems(List<?> list) {
        if (this.mediaItems == null) {
            this.mediaItems = new LinkedList<>();
        }

        for (Object obj : list) {
            if (obj instanceof GeneralMediaInfo) {
                this.mediaItems.add((GeneralMediaInfo) obj);
            }
        }

    }

    @Override
    public void onPageSelected(int position) {
        // The last index is size - 1. For example, with 5 items, selecting position 4 triggers it.
        // An empty list gives -1, which no page position matches.
        if (position == this.mediaItems.size() - 1) {
            this.progressBar.setVisibility(View.VISIBLE);
            this.onLastItemShown();
        }
    }

    public void setItemTag(Object tag) {
        this.itemTag = tag;
    }

    @Override
    public void onMediaClick(GeneralMediaInfo media, Object tag) {
        // Clicks are ignored while the progress bar is showing or when no listener is set.
        if (this.progressBar.getVisibility() == View.GONE && this.listener != null) {
            this.listener.onMediaClick(media, this.itemTag);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        Context context = this.getContext();
        if (context == null) {
            // Without a context, no view is built and all fields stay as they were.
            return null;
        } else {
            this.rootView = inflater.inflate(R.layout.media_pager_fragment, parent, false);
            this.rootLayout = rootView.findViewById(R.id.media_pager_main_layout);
            this.headerView = rootView.findViewById(R.id.media_pager_header);
            this.viewPager = rootView.findViewById(R.id.media_pager_view);
            this.progressBar = rootView.findViewById(R.id.media_pager_progress_bar);

            this.applyTheme(this.getInstance());
            this.progressBar.setVisibility(View.GONE);
            final AppCompatImageView bodyThumb = rootView.findViewById(R.id.media_pager_thumb);
            final AppCompatTextView titleView = rootView.findViewById(R.id.media_pager_title);

            // The header needs both showHeader and non-empty text. Otherwise it is hidden.
            if (showHeader && headerText != null && !headerText.isEmpty()) {
                headerView.setText(this.headerText);
                headerView.setVisibility(View.VISIBLE);
            } else {
                headerView.setVisibility(View.GONE);
            }

            // A thumbnail URL wins. With no URL, the image view stays visible only as a
            // placeholder.
            if (this.thumbUrl != null && !this.thumbUrl.isEmpty()) {
                ThumbnailLoader.loadThumbnail(getContext(), this.thumbUrl, bodyThumb);
            } else if (showPlaceholder) {
                bodyThumb.setVisibility(View.VISIBLE);
            } else {
                bodyThumb.setVisibility(View.GONE);
            }

            if (this.title != null && !this.title.isEmpty()) {
                // The item tag is stored on the title view, so the click hands it to onTagClick.
                titleView.setText(this.title.toUpperCase());
                titleView.setTag(this.itemTag);
                titleView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        MediaPagerFragment.this.onTagClick(view.getTag());
                    }
                });
            } else {
                titleView.setVisibility(View.GONE);
            }

            // The list is created if needed so that the adapter and onPageSelected always have a
            // non-null list, even when no items were given.
            if (this.mediaItems == null) {
                this.mediaItems = new LinkedList<>();
            }

            // The adapter is built over mediaItems itself, together with the thumb and next-action
            // flags.
            this.pagerAdapter = new MediaPagerAdapter(context, this.getInstance(), this.getUser(), this.mediaItems, this.showThumb, this.showNextAction, this);
            this.viewPager.setCurrentItem(0);
            // The 70 px right padding, with clipping to padding turned off, leaves a strip where
            // the next card shows. The margin is in pixels, and two pages on each side are kept
            // offscreen.
            this.viewPager.setPageMargin(20);
            this.viewPager.setClipToPadding(false);
            this.viewPager.setOffscreenPageLimit(2);
            this.viewPager.setHorizontalScrollBarEnabled(true);
            this.viewPager.setPadding(0, 0, 70, 0);
            this.viewPager.addOnPageChangeListener(this);
            this.viewPager.setAdapter(this.pagerAdapter);
            rootView.setBackgroundColor(this.backgroundColor);
            return rootView;
        }
    }

    @Override
    public void onDestroy() {
        // Cleared at destroy, not when only the view goes, so a view made again shows the same
        // row. Drawables are released before the fields are cleared, because releaseViews
        // needs rootLayout.
        releaseViews(this.rootLayout);
        if (this.mediaItems != null) {
            this.mediaItems.clear();
        }

        if (this.viewPager != null) {
            this.viewPager.setAdapter(null);
        }

        this.title = null;
        this.thumbUrl = null;
        this.mediaItems = null;
        this.rootLayout = null;
        this.viewPager = null;
        this.pagerAdapter = null;
        this.listener = null;
        this.progressBar = null;
        this.itemTag = null;
        this.headerText = null;
        this.rootView = null;
        // super.onDestroy runs last, after this class's own cleanup.
        super.onDestroy();
    }

    @Override
    public void onTagClick(Object tag) {
        // Uses the same gate as onMediaClick, and passes on the tag it was given.
        if (this.progressBar.getVisibility() == View.GONE && this.listener != null) {
            this.listener.onTagClick(tag);
        }

    }
}
