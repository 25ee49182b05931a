/*
 * Builds a horizontal, themed strip of media rows from a supplied list and moves a highlighted
 * selection through it on request. onCreateView inflates the layout once, and addMediaItem then
 * creates one row per entry, tags it with its media info and wires its click. A click highlights
 * the row, reports it through onItemSelected and asks the subclass for another page when the last
 * row is chosen. Subclasses implement loadMore and the Retrofit callbacks: they set loading while
 * a page is pending and notify lock when it ends, and focusNext and focusPrevious wait on that
 * lock. The setters must run before the view is first built, because onCreateView reads the list,
 * header text and focus id.
 */
package app.media.list;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.graphics.ColorUtils;

import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.userinterface.widgets.EiTVHorizontalScrollView;
import com.telraren.pekplay.R;

import base.BaseFragment;
import retrofit2.Call;
import retrofit2.Callback;
import app.images.ThumbnailLoader;
import app.listeners.BottomReachedListener;
import app.listeners.ItemClickListener;
import utils.ParentalRatingUtils;
import utils.ThemeUtils;

import java.util.LinkedList;

public abstract class BaseMediaListFragment extends BaseFragment implements Callback, BottomReachedListener, ItemClickListener
{
    /**
     * True while a page request is pending; read from the waiting focus threads and cleared by the
     * response callbacks.
     */
    protected boolean loading;
    /**
     * Monitor shared by the threads waiting in focusNext/focusPrevious and by the callbacks that
     * notify them when a page ends.
     */
    protected final Object lock = new Object();
    /**
     * The highlighted row's clickable layout, the view whose tag holds its media info.
     */
    protected View selectedView;
    protected LinearLayout mediaContainer;
    protected Instance instance = EitvApplication.getInstance().getCurrentInstance();
    /**
     * Ensures only the first row matching focusMediaId takes the initial highlight.
     */
    private boolean pendingFocus = true;
    private ItemClickListener itemListener;
    private LinkedList<GeneralMediaInfo> mediaList;
    private String focusMediaId;
    private View rootView;
    private ProgressBar progressBar;
    private String headerText;
    private EiTVHorizontalScrollView scrollView;

    private void selectNext()
    {
        try
        {
            // Wraps to the first child after the last one, because getChildAt returns null past
            // the end: with 4 children and the fourth selected, index 4 gives null and child 0 is
            // clicked.
            int index = mediaContainer.indexOfChild(selectedView) + 1;
            View view = mediaContainer.getChildAt(index);

            if (view == null)
            {
                view = mediaContainer.getChildAt(0);
            }

            // callOnClick runs the child's click listener directly, without a touch event.
            view.callOnClick();
        }
        catch (Exception e)
        {
            // Any failure, such as an empty container leaving view null, is only logged.
            e.printStackTrace();
        }
    }

    private void selectPrevious()
    {
        try
        {
            // From the first child the index becomes -1, which getChildAt also answers with null,
            // so the fallback clicks child 0 again instead of the last child.
            int index = mediaContainer.indexOfChild(selectedView) - 1;
            View view = mediaContainer.getChildAt(index);

            if (view == null)
            {
                view = mediaContainer.getChildAt(0);
            }

            view.callOnClick();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void scrollToView(View view)
    {
        // The position is read before the delay, so the scroll targets where the view was when it
        // was selected.
        final int x = (int) view.getX();
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // The view may be gone by now, if the screen was left meanwhile.
                if (scrollView != null)
                {
                    scrollView.smoothScrollTo(x, 0);
                }
            }
        }, 300);
    }

    /**
     * Inflates one row for mediaInfo and returns it. The inflater uses the container only for
     * layout params; addToList decides whether the row is appended.
     */
    protected View addMediaItem(final GeneralMediaInfo mediaInfo, boolean addToList)
    {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        final View root = inflater.inflate(R.layout.eitv_player_list_item_layout, mediaContainer, false);
        root.setPadding(5, 5, 5, 5);

        AppCompatTextView title = root.findViewById(R.id.simple_media_name);
        ImageView thumb = root.findViewById(R.id.simple_media_thumb);
        AppCompatImageView lockedIcon = root.findViewById(R.id.simple_media_locked_icon);
        View favoriteIcon = root.findViewById(R.id.simple_media_playlist_icon);
        ImageView imgRating = root.findViewById(R.id.simple_media_parental_rating);
        final LinearLayout mainLayout = root.findViewById(R.id.simple_media_main_layout);

        // Stays 0, which is fully transparent, when there are neither custom colors nor an
        // activity.
        int accentColor = 0;

        if (instance != null && ThemeUtils.hasCustomColors())
        {
            // Color.parseColor throws IllegalArgumentException if the instance's color string is
            // malformed.
            accentColor = Color.parseColor(EitvApplication.currentInstanceInfo.color_primary_bg);
            int textColor = Color.parseColor(EitvApplication.currentInstanceInfo.color_primary_font);
            // Alpha 127 of 255 makes the title background about half opaque.
            int accentColorWithAlpha = ColorUtils.setAlphaComponent(accentColor, 127);
            lockedIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            title.setTextColor(textColor);
            title.setBackgroundColor(accentColorWithAlpha);
        }
        else if (getActivity() != null)
        {
            accentColor = getActivity().getResources().getColor(R.color.colorAccent);
        }

        favoriteIcon.setVisibility(View.GONE);

        title.setText(mediaInfo.name);

        ThumbnailLoader.loadForFragment(this, mediaInfo.thumb_url, thumb);
        mainLayout.setTag(mediaInfo);

        // The badge is shown only when a rating exists and the display position is not "hidden";
        // the equals call needs that position to be non-null.
        if (!EitvApplication.currentInstanceInfo.parental_rating_display_position.equals("hidden") && mediaInfo.parental_rating != null)
        {
            imgRating.setVisibility(View.VISIBLE);
            ParentalRatingUtils.showRating(imgRating, mediaInfo.parental_rating, mediaInfo.parental_rating_autoclassification, true);
        }
        else
        {
            imgRating.setVisibility(View.GONE);
        }

        // Blocked items get a dimmed thumbnail (alpha 100 of 255) and the lock icon, and no click
        // listener, so tapping them selects nothing.
        if (mediaInfo.playlist_blocked)
        {
            lockedIcon.setVisibility(View.VISIBLE);
            thumb.setImageAlpha(100);
        }
        else
        {
            thumb.setImageAlpha(255);
            lockedIcon.setVisibility(View.GONE);

            mainLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Clears the previous highlight before moving it to the clicked row.
                    if (selectedView != null)
                    {
                        selectedView.setBackgroundColor(getResources().getColor(R.color.colorTransparent));
                    }

                    selectedView = v;
                    int color = 0;

                    if (instance != null && ThemeUtils.hasCustomColors())
                    {
                        color = Color.parseColor(EitvApplication.currentInstanceInfo.color_primary_bg);
                    }
                    else if (getActivity() != null)
                    {
                        color = getActivity().getResources().getColor(R.color.colorAccent);
                    }

                    selectedView.setBackgroundColor(color);
                    onItemSelected(selectedView);
                    // Choosing the last row asks for the next page; loadMore decides whether one
                    // is due.
                    int index = mediaContainer.indexOfChild(selectedView);

                    if (index == mediaContainer.getChildCount() - 1)
                    {
                        loadMore();
                    }
                }
            });
        }

        if (addToList)
        {
            mediaContainer.addView(root);
        }

        // mediaInfo.id must be non-null for equals; with no focus id set, no row matches and
        // nothing is highlighted.
        if (pendingFocus && mediaInfo.id.equals(focusMediaId))
        {
            selectedView = mainLayout;
            selectedView.setBackgroundColor(accentColor);
            // Focus is requested after the next layout pass, once the row is attached and
            // measured, and the listener removes itself so this runs only once.
            selectedView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    selectedView.requestFocusFromTouch();
                    selectedView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

            pendingFocus = false;
        }

        return root;
    }

    /**
     * Moves the highlight one row forward. While a page loads, the move waits until loading is
     * false, so it sees the rows that page adds.
     */
    public void focusNext()
    {
        if (loading)
        {
            // The page's answer comes on the main thread, so the wait for it runs on another one.
            final Handler handler = new Handler();
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    synchronized (lock)
                    {
                        try
                        {
                            // Re-checks loading after each wake-up, because notify also comes from
                            // a failed page and wait can return spuriously.
                            while (loading)
                            {
                                lock.wait();
                            }
                            handler.post(() -> selectNext());
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        }
        else
        {
            selectNext();
        }
    }

    /**
     * Same waiting scheme as focusNext, moving one row back instead.
     */
    public void focusPrevious()
    {
        if (loading)
        {
            // The page's answer comes on the main thread, so the wait for it runs on another one.
            final Handler handler = new Handler();
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    synchronized (lock)
                    {
                        try
                        {
                            while (loading)
                            {
                                lock.wait();
                            }
                            handler.post(() -> selectPrevious());
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        }
        else
        {
            selectPrevious();
        }
    }

    // Gives time for the items to be added in UI, and then scrolls forward
    protected void scrollForward()
    {
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // The view may be gone by now, if the screen was left meanwhile.
                if (scrollView != null)
                {
                    // Nudges 50 pixels right so the appended rows come into view, then hides the
                    // spinner that loadMore showed.
                    scrollView.scrollTo(scrollView.getScrollX() + 50, scrollView.getScrollY());
                    setProgressVisible(false);
                }
            }
        }, 300);
    }

    public void setItemListener(ItemClickListener itemListener)
    {
        this.itemListener = itemListener;
    }

    public void setFocusMediaId(String focusMediaId)
    {
        this.focusMediaId = focusMediaId;
    }

    public void setMediaList(LinkedList<GeneralMediaInfo> mediaList)
    {
        this.mediaList = mediaList;
    }

    public abstract void onBeforeListBuilt();

    @Override
    public abstract void loadMore();

    public void setHeaderText(String text)
    {
        headerText = text;
    }

    /**
     * progressBar exists only between onCreateView and onDestroyView; calling this outside that
     * window throws NullPointerException.
     */
    protected void setProgressVisible(boolean visible)
    {
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The view is built once and reused while rootView is kept; onDestroyView clears it, so a
        // later call rebuilds the view from mediaList.
        if (rootView == null)
        {
            rootView = inflater.inflate(R.layout.media_list_layout, container, false);
            View headerLayout = rootView.findViewById(R.id.header_layout);
            AppCompatTextView headerTextView = headerLayout.findViewById(R.id.default_line_header_text);
            AppCompatImageView headerImageView = headerLayout.findViewById(R.id.default_line_header_line);
            progressBar = rootView.findViewById(R.id.list_progress_bar);
            progressBar.setVisibility(View.GONE);

            if (instance != null && ThemeUtils.hasCustomColors())
            {
                final int color = Color.parseColor(EitvApplication.currentInstanceInfo.color_primary_bg);
                headerTextView.setTextColor(color);
                headerImageView.getDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                progressBar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }

            // The header is hidden when the text is null or empty.
            if (headerText != null && !headerText.isEmpty())
            {
                headerTextView.setText(headerText);
                headerLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                headerLayout.setVisibility(View.GONE);
            }

            scrollView = rootView.findViewById(R.id.media_scrollview_layout);
            scrollView.setBottomReachedListener(this);
            // Runs after the scroll view is wired but before mediaContainer is looked up, so
            // subclasses can't use mediaContainer here.
            onBeforeListBuilt();

            mediaContainer = rootView.findViewById(R.id.media_list);

            // Needs mediaList to have been set; each entry is appended in list order.
            for (GeneralMediaInfo mediaInfo : mediaList)
            {
                addMediaItem(mediaInfo, true);
            }
        }

        return rootView;
    }

    @Override
    public void onInstanceChanged(Instance instance)
    {
    }

    /**
     * Nulling the views lets delayed runnables see scrollView as null and skip their work.
     * Clearing focusMediaId keeps a rebuilt view from applying the initial highlight.
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        releaseViews(rootView);

        focusMediaId = null;
        rootView = null;
        progressBar = null;
        headerText = null;
        scrollView = null;
        mediaContainer = null;
        selectedView = null;
    }

    // The list and listener outlive the view, which is built again from them when it comes back.
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (mediaList != null)
        {
            // The list is emptied in place, so any other holder of the same LinkedList, such as
            // the channel whose medias were passed in, sees it empty too.
            mediaList.clear();
        }

        mediaList = null;
        itemListener = null;
        instance = null;
    }

    /**
     * Reached from a row's click; it scrolls to the row and forwards the row's tag, the
     * GeneralMediaInfo set in addMediaItem. Without a listener it does nothing, not even scroll.
     */
    @Override
    public void onItemSelected(Object item)
    {
        if (itemListener != null && item instanceof View)
        {
            View view = (View) item;
            scrollToView(view);

            itemListener.onItemSelected(view.getTag());
        }
    }

    @Override
    public void onFailure(Call apiCall, Throwable t)
    {
        // A page that fails hides the spinner, lets the next one be asked for, and wakes a focus
        // change waiting on it.
        loading = false;

        // The request can outlive the view, and then progressBar is null.
        if (progressBar != null)
        {
            setProgressVisible(false);
        }

        synchronized (lock)
        {
            // notify wakes one thread waiting in focusNext or focusPrevious.
            lock.notify();
        }
    }
}
