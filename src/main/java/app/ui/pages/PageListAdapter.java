/*
 * Shows a horizontal row of page cards in a RecyclerView, in one of two modes picked by
 * setViewType: full-width slider images, or media cards with a title, counters and badges.
 * onCreateViewHolder works out card sizes from the display width and inflates an ItemHolder, and
 * onBindViewHolder fills it from the shared items list, using the current instance's display flags
 * and the posterMode switch. When the last media card is bound, loadNextPage asks the server for
 * the next page and appends the result to both the PageItem and the adapter. In slider mode, a
 * Timer started by setAutoScroll steps the list forward every five seconds; it scrolls the
 * RecyclerView captured in onAttachedToRecyclerView.
 */
package app.ui.pages;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.images.ThumbnailLoader;
import app.listeners.ComponentListener;

import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.ImageMetadata;
import com.telraren.eitvcloudapi.model.PageMedia;
import com.telraren.eitvcloudapi.model.UserGroupInfo;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.pages.PageItem;
import com.telraren.eitvcloudapi.model.pages.SliderItem;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.pekplay.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import adapters.BaseChannelAdapter;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import utils.CurrencyFormatter;
import utils.ThemeUtils;

/**
 * The items list bound here is declared in BaseChannelAdapter. This class appends to it in
 * loadNextPage and reads from it by position in onBindViewHolder.
 */
public class PageListAdapter extends BaseChannelAdapter {
    private ComponentListener clickListener;
    private int cardWidth, screenWidth;
    private PageItem pageItem;
    /**
     * Read once, when the adapter is built. Every media bind reads its app_poster_* and
     * app_display_* flags, so a later instance change is not seen by this adapter.
     */
    private Instance instance = EitvApplication.getInstance().getCurrentInstance();
    private User user = EitvApplication.getInstance().getCurrentUser();
    /**
     * Holds at most one timer, because setAutoScroll cancels the old one before it makes another;
     * null while auto-scroll is off.
     */
    private Timer autoScrollTimer;
    private RecyclerView recyclerView;
    /**
     * Changes two things: the thumbnail URL chosen in thumbUrlOf, and which metadata sets the card
     * height and which instance flags apply in onBindViewHolder.
     */
    private boolean posterMode;
    private LayoutInflater inflater;
    private int counter = 0;
    /**
     * 1 binds items as SliderItem; any other value binds them as GeneralMediaInfo.
     */
    private int viewType = 0;

    /**
     * The base class gets the application's current instance and user; the context is used only to
     * get the inflater, whose context later loads the live badge resource.
     */
    public PageListAdapter(boolean commentsEnabled, boolean ratingEnabled, UserGroupInfo groupInfo, PageItem pageItem, Context context) {
        super(EitvApplication.getInstance().getCurrentInstance(), EitvApplication.getInstance().getCurrentUser(), commentsEnabled, ratingEnabled, groupInfo);
        this.pageItem = pageItem;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public void setComponentListener(ComponentListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        // The display width in pixels. Cards are 45%
        // of that width. For a 1080 px screen, cardWidth = (int) 972.0 / 2 = 486.
        float displayWidth = EitvApplication.getInstance().getResources().getDisplayMetrics().widthPixels;
        cardWidth = (int) (displayWidth * 0.9) / 2;
        // The full display width in pixels; slider images are sized to it instead of to cardWidth.
        screenWidth = (int) displayWidth;

        // attachToRoot is false because RecyclerView attaches the item view itself; the parent is
        // passed so the layout params in the XML still apply.
        View view = inflater.inflate(R.layout.components_page_list_item, parent, false);
        return new ItemHolder(view);
    }

    /**
     * Must match the kind of objects in items before binding, since onBindViewHolder casts each
     * item to the type this value selects and a mismatch throws ClassCastException.
     */
    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    /**
     * Picks a thumbnail URL from nested image_metadata, or falls back to the flat URL fields when
     * any link in that chain is missing. A null media gives the empty string.
     */
    private String thumbUrlOf(GeneralMediaInfo media) {
        String url = "";

        // A missing nested object, such as thumbs.resolution_180p, throws NullPointerException
        // here, and the catch below turns that into the fallback.
        try {
            if (media != null) {
                if (posterMode) {
                    url = media.image_metadata.posters.thumb.url;
                } else {
                    if (media.type.equals("video")) {
                        url = media.image_metadata.thumbs.resolution_180p.url;
                    } else {
                        url = media.image_metadata.thumbs.thumb.url;
                    }
                }
            }
        } catch (Exception e) {
            // Fallback fields: poster_url in poster mode, large_thumb_url for categories,
            // thumb_url for everything else. The catch only runs for a non-null media, because the
            // null check sits inside the try.
            if (posterMode) {
                url = media.poster_url;
            } else {
                if (media.type.equals("category")) {
                    url = media.large_thumb_url;
                } else {
                    url = media.thumb_url;
                }
            }
        }

        return url;
    }

    public void setPosterMode(boolean posterMode) {
        this.posterMode = posterMode;
    }

    public void setPageItem(PageItem pageItem) {
        this.pageItem = pageItem;
    }

    /**
     * True only if the view exists, is shown along with all its ancestors, and part of its
     * on-screen rectangle falls inside the display bounds.
     */
    public static boolean isViewVisible(View view) {
        if (view == null) return false;
        if (!view.isShown()) return false;
        final Rect actualPosition = new Rect();
        view.getGlobalVisibleRect(actualPosition);
        // The screen bounds come from the system resources' display metrics, in pixels, with the
        // origin at the top left.
        final Rect screen = new Rect(0, 0, Resources.getSystem().getDisplayMetrics().widthPixels,
                Resources.getSystem().getDisplayMetrics().heightPixels);
        // intersect returns false when the rectangles do not overlap, for example when the list
        // has been scrolled wholly off the screen.
        return actualPosition.intersect(screen);
    }

    public void setAutoScroll(boolean autoScroll) {
        // Any running timer is cancelled first, so repeated calls, as happen on every slider bind,
        // reset the five-second wait and never stack timers.
        if (autoScroll) {
            if (autoScrollTimer != null) {
                autoScrollTimer.cancel();
                autoScrollTimer = null;
            }

            autoScrollTimer = new Timer();
            // Runs every 5000 ms after a first delay of 5000 ms, on the Timer's background thread,
            // which hands each step to the main thread, where the list may be read and scrolled.
            // It needs recyclerView to have been captured in onAttachedToRecyclerView() first.
            autoScrollTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (isViewVisible(recyclerView)) {
                            // The cast assumes the RecyclerView uses a LinearLayoutManager; any
                            // other manager throws ClassCastException here on the main thread.
                            int visiblePos = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();

                            // findFirstVisibleItemPosition returns -1 (NO_POSITION) when no item
                            // is laid out, and then no scroll happens.
                            if (visiblePos >= 0) {
                                // Moves to the next position, or back to 0 from the last one. With
                                // 4 items, position 1 goes to 2, and position 3 goes to 0.
                                recyclerView.smoothScrollToPosition(visiblePos == recyclerView.getAdapter().getItemCount() - 1 ? 0 : visiblePos + 1);
                            }
                        }
                    });
                }
            }, 5000, 5000);
        } else {
            // Turning auto-scroll off just cancels and drops the timer; calling it when no timer
            // exists does nothing.
            if (autoScrollTimer != null) {
                autoScrollTimer.cancel();
                autoScrollTimer = null;
            }
        }
    }

    /**
     * Fetches the page after pagination.current for this PageItem, then appends its medias to the
     * PageItem's own list and to the adapter list. It stops when the last page has been loaded.
     */
    public void loadNextPage() {
        if (pageItem != null) {
            // Nothing is requested when the item has no pageMedia or when the server marked the
            // current page as the last one.
            if (pageItem.page_item_values.pageMedia != null && !pageItem.page_item_values.pageMedia.pagination.last) {
                // The id is captured at request time so the response can be matched against
                // whatever PageItem the adapter holds when it returns.
                final String itemId = pageItem.id;

                Callback apiCallback = new Callback() {
                    @Override
                    public void onFailure(Call call, Throwable t) {
                        // A failure is only logged. Pagination is unchanged, so binding the last
                        // item again will request the same page again.
                        t.printStackTrace();
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        // Only a successful response whose body is a PageMedia is used; anything
                        // else is ignored.
                        if (response.isSuccessful() && response.body() instanceof PageMedia) {
                            PageMedia pageMedia = (PageMedia) response.body();

                            // If setPageItem replaced the item while the request was pending, the
                            // ids differ and the response is dropped, so its medias do not land in
                            // another item's list.
                            if (itemId.equals(pageItem.id)) {
                                pageItem.page_item_values.pageMedia.medias.addAll(pageMedia.medias);
                                // Replacing the pagination moves current forward and may set last,
                                // so the next call asks for the following page or stops.
                                pageItem.page_item_values.pageMedia.pagination = pageMedia.pagination;
                                items.addAll(pageMedia.medias);
                                // the new items follow the ones already there
                                notifyItemRangeInserted(items.size() - pageMedia.medias.size(), pageMedia.medias.size());
                            }
                        }
                    }
                };

                // Asks for the page after the current one; for example, current 2 requests page 3.
                HttpRequester.requestPageMedias(apiCallback, pageItem.id, pageItem.page_item_values.pageMedia.pagination.current + 1);
            }
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept for the auto-scroll task, which reads and scrolls this list.
        this.recyclerView = recyclerView;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only holders built by this adapter are bound; any other holder type is left untouched.
        if (holder instanceof ItemHolder) {
            ItemHolder viewHolder = (ItemHolder) holder;

            // Slider mode: one full-width image per item, with every overlay hidden and
            // auto-scroll on.
            if (viewType == 1) {
                SliderItem sliderItem = (SliderItem) items.get(position);
                viewHolder.mainLayout.setTag(sliderItem);

                // Slider cards have square corners: 0 dp gives a radius of 0 px.
                viewHolder.cardView.setRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, EitvApplication.getInstance().getResources().getDisplayMetrics()));

                // The height comes from scaledHeight, given the slider image's thumb width and
                // height and the screen width as the target width.
                FrameLayout.LayoutParams thumbnailParams = new FrameLayout.LayoutParams(screenWidth, CurrencyFormatter.scaledHeight(sliderItem.image_metadata.thumb_width, sliderItem.image_metadata.thumb_height, screenWidth));
                viewHolder.thumbnail.setLayoutParams(thumbnailParams);

                // A recycled holder may have shown a media card before, so every overlay is hidden
                // explicitly.
                viewHolder.infoShadow.setVisibility(View.GONE);
                viewHolder.infoLayout.setVisibility(View.GONE);
                viewHolder.progressBar.setVisibility(View.GONE);
                viewHolder.playlistBar.setVisibility(View.GONE);

                // A direct image_url wins. Otherwise the smallest thumbnail present is used, in
                // the order 180p, 240p, 480p, original.
                if (sliderItem.image_url != null) {
                    ThumbnailLoader.loadThumbnail(EitvApplication.getInstance(), sliderItem.image_url, viewHolder.thumbnail);
                } else {
                    String url = "";

                    if (sliderItem.image_metadata.thumbs.resolution_180p != null) {
                        url = sliderItem.image_metadata.thumbs.resolution_180p.url;
                    } else if (sliderItem.image_metadata.thumbs.resolution_240p != null) {
                        url = sliderItem.image_metadata.thumbs.resolution_240p.url;
                    } else if (sliderItem.image_metadata.thumbs.resolution_480p != null) {
                        url = sliderItem.image_metadata.thumbs.resolution_480p.url;
                    } else if (sliderItem.image_metadata.thumbs.original != null) {
                        url = sliderItem.image_metadata.thumbs.original.url;
                    }

                    // When no thumbnail exists, the URL stays the empty string, and that is what
                    // gets passed to the loader.
                    ThumbnailLoader.loadThumbnail(EitvApplication.getInstance(), url, viewHolder.thumbnail);
                }

                // Restarted on every slider bind; the earlier timer is cancelled, so the first
                // scroll comes five seconds after the latest bind.
                setAutoScroll(true);
            } else {
                // Media mode: each item is cast to GeneralMediaInfo. A null entry is skipped, and
                // the holder keeps whatever it showed before.
                final GeneralMediaInfo mediaInfo = (GeneralMediaInfo) items.get(position);
                if (mediaInfo == null) return;

                // The tag carries the bound item to onItemClick, which dispatches on its type.
                viewHolder.mainLayout.setTag(mediaInfo);

                // Media cards get rounded corners of 8 dp, converted to pixels using the display
                // density.
                viewHolder.cardView.setRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, EitvApplication.getInstance().getResources().getDisplayMetrics()));
                // The padding is in raw pixels, not dp. The first card gets 20 px on its leading
                // side, so it sits further from the list edge than the 10 px gap between cards.
                viewHolder.mainLayout.setPadding(position == 0 ? 20 : 10, 0, 10, 0);

                // In poster mode the card height comes from the original poster's dimensions
                // scaled to cardWidth; any missing link in that metadata is not caught here.
                if (posterMode) {
                    FrameLayout.LayoutParams thumbnailParams = new FrameLayout.LayoutParams(cardWidth, CurrencyFormatter.scaledHeight(mediaInfo.image_metadata.posters.original.width, mediaInfo.image_metadata.posters.original.height, cardWidth));
                    viewHolder.thumbnail.setLayoutParams(thumbnailParams);
                } else {
                    // Stays 0 only if scaledHeight returns 0; every path below assigns it.
                    int height = 0;

                    // Videos use the 180p thumb size, other types the plain thumb size. A missing
                    // nested entry throws, and then the flat thumb_width and thumb_height are
                    // used.
                    try {
                        if (mediaInfo.type.equals("video")) {
                            height = CurrencyFormatter.scaledHeight(mediaInfo.image_metadata.thumbs.resolution_180p.width, mediaInfo.image_metadata.thumbs.resolution_180p.height, cardWidth);
                        } else {
                            height = CurrencyFormatter.scaledHeight(mediaInfo.image_metadata.thumbs.thumb.width, mediaInfo.image_metadata.thumbs.thumb.height, cardWidth);
                        }
                    } catch (Exception e) {
                        height = CurrencyFormatter.scaledHeight(mediaInfo.image_metadata.thumb_width, mediaInfo.image_metadata.thumb_height, cardWidth);
                    }

                    FrameLayout.LayoutParams thumbnailParams = new FrameLayout.LayoutParams(cardWidth, height);
                    viewHolder.thumbnail.setLayoutParams(thumbnailParams);
                }

                // Poster mode is driven by the app_poster_* flags of the instance; the else branch
                // below repeats the same steps with the app_display_* flags.
                if (posterMode) {
                    boolean enabled = instance.instanceInfo.app_poster_title;
                    viewHolder.infoLayout.setVisibility(View.VISIBLE);
                    viewHolder.title.setWidth(cardWidth);

                    // The shadow behind the text is turned on together with the title. A hidden
                    // title does not turn the shadow off.
                    if (enabled) {
                        viewHolder.title.setText(mediaInfo.name);
                        viewHolder.title.setVisibility(View.VISIBLE);
                        viewHolder.infoShadow.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.title.setVisibility(View.GONE);
                    }

                    // The condition assigns the flag to enabled and then tests it, so enabled
                    // always holds the setting of the block being evaluated.
                    if (enabled = instance.instanceInfo.app_poster_created_at) {
                        viewHolder.publishDate.setText(mediaInfo.time_ago_in_words);
                        viewHolder.publishDate.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.publishDate.setVisibility(View.GONE);
                    }

                    // These type checks are computed once and reused by the duration, progress,
                    // playlist and counter blocks below.
                    final boolean isVideo = mediaInfo.type.equals("video") || mediaInfo.type.equals("audio");
                    final boolean isPlaylist = mediaInfo.type.equals("playlist");
                    final boolean isChannel = mediaInfo.type.equals("channel");
                    final boolean isPage = mediaInfo.type.equals("page");

                    // only audio and video use the poster duration setting
                    if ((enabled = isVideo ? instance.instanceInfo.app_poster_duration : instance.instanceInfo.app_display_duration) && (mediaInfo.duration != null && !mediaInfo.duration.isEmpty()) && !mediaInfo.type.equals("event")) {
                        // Reached only when the chosen flag is on, the duration string is
                        // non-empty, and the type is not event.
                        viewHolder.duration.setText(mediaInfo.duration);
                        viewHolder.duration.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.duration.setVisibility(View.GONE);
                    }

                    // Playlists and pages never show progress. The other types show it only when
                    // the flag is on and they meet one of the cases below.
                    if ((enabled = instance.instanceInfo.app_poster_progress) && (!isPlaylist && !isPage)) {
                        if (mediaInfo.last_view_time > 0 && isVideo) {
                            viewHolder.progressBar.setVisibility(View.VISIBLE);
                            // The progress percentage is the watched seconds over the total. For
                            // example, 90 * 100 / 600 = 15. A duration that is not a positive
                            // number of seconds (live medias give "0") shows none.
                            int percent = CurrencyFormatter.watchedPercent(mediaInfo.last_view_time, mediaInfo.duration_in_seconds);
                            viewHolder.progressBar.setProgress(percent);
                        }
                        else if ((mediaInfo.type.equals("embed") || mediaInfo.type.equals("quiz") || mediaInfo.type.equals("file"))
                                && mediaInfo.last_view_time > 0) {
                            // Embeds, quizzes and files have no length, so any recorded view shows
                            // as fully complete.
                            viewHolder.progressBar.setProgress(100);
                            viewHolder.progressBar.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.progressBar.setVisibility(View.GONE);
                        }
                    } else {
                        viewHolder.progressBar.setVisibility(View.GONE);
                    }

                    // This runs after the duration block, so a playlist always hides the duration
                    // and shows its media count instead.
                    if (isPlaylist) {
                        viewHolder.playlistBar.setVisibility(View.VISIBLE);
                        viewHolder.duration.setVisibility(View.GONE);
                        viewHolder.playlistQty.setText(String.format(Locale.getDefault(), "%d", mediaInfo.num_media));

                        // Only a count of exactly 1 uses the singular string; 0 and larger counts
                        // use the plural.
                        if (mediaInfo.num_media == 1) {
                            viewHolder.playlistText.setText(EitvApplication.getInstance().getResources().getString(R.string.media));
                        } else {
                            viewHolder.playlistText.setText(EitvApplication.getInstance().getResources().getString(R.string.media_s));
                        }
                    } else {
                        viewHolder.playlistBar.setVisibility(View.GONE);
                    }

                    // Counters are never shown for playlists or channels, whatever the flag says.
                    if ((enabled = instance.instanceInfo.app_poster_comments) && (!isPlaylist && !isChannel)) {
                        viewHolder.commentCount.setText(String.format(Locale.getDefault(), "%d", mediaInfo.comments));
                        viewHolder.commentCount.setVisibility(View.VISIBLE);
                        viewHolder.commentIcon.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.commentCount.setVisibility(View.GONE);
                        viewHolder.commentIcon.setVisibility(View.GONE);
                    }

                    // Like and dislike counts show or hide together, each with its icon, under the
                    // single rating flag.
                    if ((enabled = instance.instanceInfo.app_poster_rating) && (!isPlaylist && !isChannel)) {
                        viewHolder.likeCount.setText(String.format(Locale.getDefault(), "%d", mediaInfo.likes));
                        viewHolder.dislikeCount.setText(String.format(Locale.getDefault(), "%d", mediaInfo.deslikes));
                        viewHolder.likeIcon.setVisibility(View.VISIBLE);
                        viewHolder.dislikeIcon.setVisibility(View.VISIBLE);
                        viewHolder.likeCount.setVisibility(View.VISIBLE);
                        viewHolder.dislikeCount.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.likeIcon.setVisibility(View.GONE);
                        viewHolder.dislikeIcon.setVisibility(View.GONE);
                        viewHolder.likeCount.setVisibility(View.GONE);
                        viewHolder.dislikeCount.setVisibility(View.GONE);
                    }

                    // The view count follows the same rule: the flag must be on and the type must
                    // be neither playlist nor channel.
                    if ((enabled = instance.instanceInfo.app_poster_views) && (!isPlaylist && !isChannel)) {
                        viewHolder.viewCount.setText(String.format(Locale.getDefault(), "%d", mediaInfo.views));
                        viewHolder.viewIcon.setVisibility(View.VISIBLE);
                        viewHolder.viewCount.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.viewIcon.setVisibility(View.GONE);
                        viewHolder.viewCount.setVisibility(View.GONE);
                    }

                    // Both live badges are reset on every bind, so a recycled holder that showed
                    // an event does not keep its badge.
                    viewHolder.liveView.setVisibility(View.GONE);
                    viewHolder.liveViewImage.setVisibility(View.GONE);

                    // For events the live badge follows the poster duration flag. The duration
                    // text itself was already hidden for events above.
                    if (mediaInfo.type.equals("event")) {
                        enabled = instance.instanceInfo.app_poster_duration;

                        // For the spfcplay server the badge is a drawable instead of text. It is
                        // shown only if the resource resolves, and the loader fills the image
                        // view.
                        if (HttpRequester.SERVER.equals("spfcplay")) {
                            Drawable live = ResourcesCompat.getDrawable(viewHolder.liveViewImage.getResources(), R.drawable.live, null);

                            if (live != null) {
                                viewHolder.liveViewImage.setVisibility(View.VISIBLE);
                                ThumbnailLoader.loadResource(inflater.getContext(), R.drawable.live, viewHolder.liveViewImage);
                            }
                        } else if (enabled) {
                            viewHolder.liveView.setVisibility(View.VISIBLE);
                        }
                    }

                    // The rating icon is shown unless the instance sets its position to "hidden"
                    // or the media has no rating; the final argument to showParentalRating is
                    // always false.
                    if ((!instance.instanceInfo.parental_rating_display_position.equals("hidden"))
                            && mediaInfo.parental_rating != null) {
                        viewHolder.parentalRating.setVisibility(View.VISIBLE);
                        CurrencyFormatter.showParentalRating(viewHolder.parentalRating, mediaInfo.parental_rating, mediaInfo.parental_rating_autoclassification, false);
                    } else {
                        viewHolder.parentalRating.setVisibility(View.GONE);
                    }
                } else {
                    // Non-poster cards: the same sequence as the poster branch, controlled by the
                    // app_display_* flags.
                    boolean enabled = instance.instanceInfo.app_display_title;
                    viewHolder.infoLayout.setVisibility(View.VISIBLE);
                    viewHolder.title.setWidth(cardWidth);

                    if (enabled) {
                        viewHolder.title.setText(mediaInfo.name);
                        viewHolder.title.setVisibility(View.VISIBLE);
                        viewHolder.infoShadow.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.title.setVisibility(View.GONE);
                    }

                    if (enabled = instance.instanceInfo.app_display_created_at) {
                        viewHolder.publishDate.setText(mediaInfo.time_ago_in_words);
                        viewHolder.publishDate.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.publishDate.setVisibility(View.GONE);
                    }

                    final boolean isVideo = mediaInfo.type.equals("video") || mediaInfo.type.equals("audio");
                    final boolean isPlaylist = mediaInfo.type.equals("playlist");
                    final boolean isChannel = mediaInfo.type.equals("channel");
                    final boolean isPage = mediaInfo.type.equals("page");

                    // Both sides of the choice read app_display_duration, so in this branch audio,
                    // video and other types follow the same flag.
                    if ((enabled = isVideo ? instance.instanceInfo.app_display_duration : instance.instanceInfo.app_display_duration) && (mediaInfo.duration != null && !mediaInfo.duration.isEmpty()) && !mediaInfo.type.equals("event")) {
                        viewHolder.duration.setText(mediaInfo.duration);
                        viewHolder.duration.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.duration.setVisibility(View.GONE);
                    }

                    // Progress rules match the poster branch, controlled by app_display_progress.
                    if ((enabled = instance.instanceInfo.app_display_progress) && (!isPlaylist && !isPage)) {
                        if (mediaInfo.last_view_time > 0 && isVideo) {
                            viewHolder.progressBar.setVisibility(View.VISIBLE);
                            int percent = CurrencyFormatter.watchedPercent(mediaInfo.last_view_time, mediaInfo.duration_in_seconds);
                            viewHolder.progressBar.setProgress(percent);
                        }
                        else if ((mediaInfo.type.equals("embed") || mediaInfo.type.equals("quiz") || mediaInfo.type.equals("file"))
                                && mediaInfo.last_view_time > 0) {
                            viewHolder.progressBar.setProgress(100);
                            viewHolder.progressBar.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.progressBar.setVisibility(View.GONE);
                        }
                    } else {
                        viewHolder.progressBar.setVisibility(View.GONE);
                    }

                    // As in the poster branch, a playlist replaces the duration with its media
                    // count.
                    if (isPlaylist) {
                        viewHolder.playlistBar.setVisibility(View.VISIBLE);
                        viewHolder.duration.setVisibility(View.GONE);
                        viewHolder.playlistQty.setText(String.format(Locale.getDefault(), "%d", mediaInfo.num_media));

                        if (mediaInfo.num_media == 1) {
                            viewHolder.playlistText.setText(EitvApplication.getInstance().getResources().getString(R.string.media));
                        } else {
                            viewHolder.playlistText.setText(EitvApplication.getInstance().getResources().getString(R.string.media_s));
                        }
                    } else {
                        viewHolder.playlistBar.setVisibility(View.GONE);
                    }

                    // Comments are hidden for playlists and channels, or when app_display_comments
                    // is off.
                    if ((enabled = instance.instanceInfo.app_display_comments) && !isPlaylist && !isChannel) {
                        viewHolder.commentCount.setText(String.format(Locale.getDefault(), "%d", mediaInfo.comments));
                        viewHolder.commentCount.setVisibility(View.VISIBLE);
                        viewHolder.commentIcon.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.commentCount.setVisibility(View.GONE);
                        viewHolder.commentIcon.setVisibility(View.GONE);
                    }

                    // Ratings are hidden for playlists and channels, or when app_display_rating is
                    // off.
                    if ((enabled = instance.instanceInfo.app_display_rating) && !isPlaylist && !isChannel) {
                        viewHolder.likeCount.setText(String.format(Locale.getDefault(), "%d", mediaInfo.likes));
                        viewHolder.dislikeCount.setText(String.format(Locale.getDefault(), "%d", mediaInfo.deslikes));
                        viewHolder.likeIcon.setVisibility(View.VISIBLE);
                        viewHolder.dislikeIcon.setVisibility(View.VISIBLE);
                        viewHolder.likeCount.setVisibility(View.VISIBLE);
                        viewHolder.dislikeCount.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.likeIcon.setVisibility(View.GONE);
                        viewHolder.dislikeIcon.setVisibility(View.GONE);
                        viewHolder.likeCount.setVisibility(View.GONE);
                        viewHolder.dislikeCount.setVisibility(View.GONE);
                    }

                    // Views are hidden for playlists and channels, or when app_display_views is
                    // off.
                    if ((enabled = instance.instanceInfo.app_display_views) && !isPlaylist && !isChannel) {
                        viewHolder.viewCount.setText(String.format(Locale.getDefault(), "%d", mediaInfo.views));
                        viewHolder.viewIcon.setVisibility(View.VISIBLE);
                        viewHolder.viewCount.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.viewIcon.setVisibility(View.GONE);
                        viewHolder.viewCount.setVisibility(View.GONE);
                    }

                    // Reset before the event check, for the same recycling reason as in the poster
                    // branch.
                    viewHolder.liveView.setVisibility(View.GONE);
                    viewHolder.liveViewImage.setVisibility(View.GONE);

                    // Outside the spfcplay case, the text badge appears only when
                    // app_display_duration is on.
                    if (mediaInfo.type.equals("event")) {
                        enabled = instance.instanceInfo.app_display_duration;

                        if (HttpRequester.SERVER.equals("spfcplay")) {
                            Drawable live = ResourcesCompat.getDrawable(viewHolder.liveViewImage.getResources(), R.drawable.live, null);

                            if (live != null) {
                                viewHolder.liveViewImage.setVisibility(View.VISIBLE);
                                ThumbnailLoader.loadResource(inflater.getContext(), R.drawable.live, viewHolder.liveViewImage);
                            }
                        } else if (enabled) {
                            viewHolder.liveView.setVisibility(View.VISIBLE);
                        }
                    }

                    // Parental rating rules match the poster branch.
                    if ((!instance.instanceInfo.parental_rating_display_position.equals("hidden"))
                            && mediaInfo.parental_rating != null) {
                        viewHolder.parentalRating.setVisibility(View.VISIBLE);
                        CurrencyFormatter.showParentalRating(viewHolder.parentalRating, mediaInfo.parental_rating, mediaInfo.parental_rating_autoclassification, false);
                    } else {
                        viewHolder.parentalRating.setVisibility(View.GONE);
                    }
                }

                // Loaded after the layout params are set, so the image is fitted to the final card
                // size.
                ThumbnailLoader.loadThumbnail(EitvApplication.getInstance(), thumbUrlOf(mediaInfo), viewHolder.thumbnail);

                // Binding the last item starts loading the next page, which gives the list endless
                // scrolling as the user reaches the end.
                if (position == items.size() - 1) {
                    loadNextPage();
                }

                // Any media bind stops the timer, so auto-scroll runs only while slider items are
                // being bound.
                setAutoScroll(false);
            }
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Clearing the image stops a reused card from briefly showing its old thumbnail while the
        // new one loads.
        if (holder instanceof ItemHolder) {
            ItemHolder itemHolder = (ItemHolder) holder;
            itemHolder.thumbnail.setImageDrawable(null);
        }
    }

    /**
     * Holds references to every child view of one page card. Click handling and theme colors are
     * set up once, when the holder is created, not on each bind.
     */
    class ItemHolder extends RecyclerView.ViewHolder {
        ConstraintLayout mainLayout;
        FrameLayout cardMainLayout;
        CardView cardView;
        RelativeLayout infoShadow;
        ImageView parentalRating;
        AppCompatTextView title, publishDate, duration;
        AppCompatImageView thumbnail;
        ProgressBar progressBar;
        AppCompatTextView commentCount, likeCount, dislikeCount, viewCount;
        AppCompatImageView commentIcon, likeIcon, dislikeIcon, viewIcon;
        LinearLayout playlistBar;
        AppCompatTextView playlistQty, playlistText;
        RelativeLayout lockedPreview;
        AppCompatImageView previewIcon;
        AppCompatTextView liveView;
        ImageView liveViewImage;
        LinearLayout infoLayout;

        /**
         * Each lookup assumes components_page_list_item contains that id; a missing id leaves the
         * field null, and later calls on it throw.
         */
        ItemHolder(View view) {
            super(view);

            mainLayout = view.findViewById(R.id.page_item_main_layout);
            cardMainLayout = view.findViewById(R.id.page_item_card_main_layout);
            cardView = view.findViewById(R.id.page_item_card_view);
            infoShadow = view.findViewById(R.id.page_item_card_info_shadow);
            parentalRating = view.findViewById(R.id.page_item_card_parental_rating);
            title = view.findViewById(R.id.page_item_card_title);
            publishDate = view.findViewById(R.id.page_item_card_publish_date);
            duration = view.findViewById(R.id.page_item_card_duration);
            thumbnail = view.findViewById(R.id.page_item_card_thumbnail);
            progressBar = view.findViewById(R.id.page_item_card_list_progress);

            commentCount = view.findViewById(R.id.page_item_card_comment_count);
            likeCount = view.findViewById(R.id.page_item_card_like_count);
            dislikeCount = view.findViewById(R.id.page_item_card_dislike_count);
            viewCount = view.findViewById(R.id.page_item_card_view_count);
            commentIcon = view.findViewById(R.id.page_item_card_comment_icon);
            likeIcon = view.findViewById(R.id.page_item_card_like_icon);
            dislikeIcon = view.findViewById(R.id.page_item_card_dislike_icon);
            viewIcon = view.findViewById(R.id.page_item_card_view_icon);

            playlistBar = view.findViewById(R.id.page_item_card_playlist_bar);
            playlistQty = view.findViewById(R.id.page_item_card_playlist_qty);
            playlistText = view.findViewById(R.id.page_item_card_playlist_text);

            lockedPreview = view.findViewById(R.id.page_item_card_preview_locked);
            previewIcon = view.findViewById(R.id.page_item_card_preview_icon);
            liveView = view.findViewById(R.id.page_item_card_live_view);
            liveViewImage = view.findViewById(R.id.page_item_image_live_view);
            infoLayout = view.findViewById(R.id.page_item_card_info_layout);

            // The click reads the tag set during binding, so one listener serves both slider and
            // media cards.
            mainLayout.setOnClickListener(v -> onItemClick(v));

            // Uses the application's current instance at creation time; a holder built before the
            // instance changes keeps the old colors.
            applyTheme(EitvApplication.getInstance().getCurrentInstance());
        }

        /**
         * Without a listener, clicks are ignored. Tags of any type other than GeneralMediaInfo or
         * SliderItem are ignored too.
         */
        private void onItemClick(View v) {
            if (clickListener != null) {
                if (v.getTag() instanceof GeneralMediaInfo) {
                    clickListener.onMediaSelected((GeneralMediaInfo) v.getTag());
                } else if (v.getTag() instanceof SliderItem) {
                    clickListener.onSliderItemClick((SliderItem) v.getTag());
                }
            }
        }

        /**
         * With custom colors on, it tints the texts, icons, badges, progress bar and bottom shadow
         * from the instance's color strings. Otherwise the views keep their layout styling.
         */
        public void applyTheme(Instance instance) {
            if (instance == null) return;

            if (ThemeUtils.hasCustomColors()) {
                int colors[] = new int[3];
                // Color.parseColor throws IllegalArgumentException if the instance's color strings
                // are not in a format it accepts.
                int colorPrimaryBg = Color.parseColor(instance.instanceInfo.color_primary_bg);
                int colorPrimaryFont = Color.parseColor(instance.instanceInfo.color_primary_font);
                TypedValue floatValue = new TypedValue();
                // The transparency factor is read as a float from a dimension resource and passed
                // to adjustColor with the background color.
                EitvApplication.getInstance().getResources().getValue(R.dimen.media_shadow_transparency_factor, floatValue, true);
                int colorTransparentHex = ThemeUtils.adjustColor(colorPrimaryBg, floatValue.getFloat());
                // A top-to-bottom gradient through three evenly spaced colors: clear at the top
                // and middle, then the adjusted background at the bottom. The shadow therefore
                // covers only the lower half behind the text.
                colors[0] = Color.parseColor("#00000000");
                colors[1] = Color.parseColor("#00000000");
                colors[2] = colorTransparentHex;
                GradientDrawable shadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                shadow.setCornerRadius(0f);
                infoShadow.setBackground(shadow);
                title.setTextColor(colorPrimaryFont);
                publishDate.setTextColor(colorPrimaryFont);
                duration.setTextColor(colorPrimaryFont);
                duration.setBackgroundColor(colorTransparentHex);
                commentCount.setTextColor(colorPrimaryFont);
                likeCount.setTextColor(colorPrimaryFont);
                dislikeCount.setTextColor(colorPrimaryFont);
                viewCount.setTextColor(colorPrimaryFont);
                // The progress bar, duration and live backgrounds use the adjusted background
                // color, while text and icons use the font color.
                progressBar.getProgressDrawable().setColorFilter(colorTransparentHex, PorterDuff.Mode.SRC_ATOP);
                commentIcon.setColorFilter(colorPrimaryFont, PorterDuff.Mode.SRC_ATOP);
                likeIcon.setColorFilter(colorPrimaryFont, PorterDuff.Mode.SRC_ATOP);
                dislikeIcon.setColorFilter(colorPrimaryFont, PorterDuff.Mode.SRC_ATOP);
                viewIcon.setColorFilter(colorPrimaryFont, PorterDuff.Mode.SRC_ATOP);
                liveView.setTextColor(colorPrimaryFont);
                liveView.setBackgroundColor(colorTransparentHex);
                previewIcon.setColorFilter(colorPrimaryFont, PorterDuff.Mode.SRC_ATOP);
            }
        }
    }
}
