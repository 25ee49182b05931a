/*
 * Shows media items from the cloud API in a vertical list or grid, with a horizontal row of
 * channels above it and, for event lists, a separate "next events" section. The content comes from
 * one of two places: a preset DefaultMediaList, whose concrete class picks both the title and the
 * HttpRequester call for later pages, or a plain item list, which in grid mode is replaced by
 * paged Home requests. Each HttpRequester call is given this fragment, which implements Retrofit's
 * Callback, and onResponse feeds the new page to both adapters, stores its pagination and fills
 * the next-events section. All setters must run before onCreateView, because the adapters and
 * layout managers are built there from mode, selectable, compact, sort keys, title and gridMode.
 * Reaching the bottom shows the load-more button while pagination is not last, and clicking it
 * asks for page current + 1.
 */
package base;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.listeners.BottomReachedListener;
import app.listeners.ComponentListener;

import com.telraren.eitvcloudapi.model.AudioMediaInfoList;
import com.telraren.eitvcloudapi.model.DefaultMediaList;
import com.telraren.eitvcloudapi.model.EmbedMediaList;
import com.telraren.eitvcloudapi.model.EventMediaInfoList;
import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.Home;
import com.telraren.eitvcloudapi.model.Pagination;
import com.telraren.eitvcloudapi.model.PlaylistInfoList;
import com.telraren.eitvcloudapi.model.UserGroupInfo;
import com.telraren.eitvcloudapi.model.VideoMediaInfoList;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.instance.TypeInfo;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.pekplay.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import adapters.BaseChannelAdapter;
import adapters.ChannelAdapter;
import adapters.ItemAdapter;
import adapters.NextEventsAdapter;

import search.SearchResultsFragment;

import utils.ThemeUtils;

import java.util.LinkedList;
import java.util.List;

public class GeneralMediaListFragment extends BaseFragment3 implements BottomReachedListener, Callback {

    protected ProgressBar progressBar;
    protected AppCompatTextView noDataText;
    /**
     * Current page number and last-page flag. Stays null until onCreateView sets it, either from
     * the preset list or as a fresh one for item lists, and after that each response replaces it.
     */
    protected Pagination pagination;
    protected AppCompatImageButton loadMoreButton;
    /**
     * Read only when the adapters are built in onCreateView, so changing it after that point has
     * no effect on the shown lists.
     */
    protected boolean selectable;
    protected boolean compact;
    protected TextView searchText;
    protected RecyclerView mediaRecyclerView;
    private RecyclerView channelRecyclerView;
    /**
     * A private copy made by setMediaItems. It is used only when no mediaList is set.
     */
    private List<GeneralMediaInfo> mediaItems;
    private NestedScrollView scrollLayout;
    /**
     * Its runtime class chooses the request method in requestPage and the title in getTitle. While
     * it is null, reload does nothing and load-more follows the grid/Home path instead.
     */
    private DefaultMediaList mediaList;
    private ItemAdapter mediaAdapter;
    private ItemAdapter channelAdapter;
    private ComponentListener selectionListener;
    private BottomReachedListener bottomListener;
    /**
     * Only kept here so that onDestroy can cancel a request that has not finished.
     */
    private Call httpCall;
    /**
     * 0 builds a BaseChannelAdapter with title and sort keys, and lets an empty first page show
     * the adapter's empty view. 1 builds a ChannelAdapter. Any other value leaves mediaAdapter
     * null.
     */
    private int mode = 0;
    /**
     * Grid column count, set in onCreateView from the screen width in dp.
     */
    private int spanCount = 1;
    private LinearLayout additionalLayout;
    private AppCompatImageView additionalIcon;
    private AppCompatTextView additionalName;
    private RecyclerView additionalRecyclerView;
    private boolean isLoading;
    private String sortKey;
    private String sortOrder;
    private String title;
    private boolean gridMode = false;
    private UserGroupInfo userGroup;
    private boolean channelMode;
    private boolean restricted;
    private boolean channelRestricted;
    private String tag = "GeneralMediaListFragment";
    /**
     * Home pages collected in grid mode. It is null until the first Home response arrives, and is
     * reset to null each time grid loading starts.
     */
    private Home home;

    /**
     * Acts only on event lists whose next-events list is non-empty. Each call builds a new
     * NextEventsAdapter, so the section shows only the latest response's events and they do not
     * pile up across pages.
     */
    private void showNextEvents(DefaultMediaList mediaList) {
        if (mediaList instanceof EventMediaInfoList) {
            LinkedList<GeneralMediaInfo> nextEvents = ((EventMediaInfoList) mediaList).getNextEvents();
            if (nextEvents != null && !nextEvents.isEmpty()) {
                additionalName.setText(getString(R.string.next_events));
                NextEventsAdapter nextAdapter = new NextEventsAdapter(getInstance(), getUser());
                additionalLayout.setVisibility(View.VISIBLE);
                additionalRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                additionalRecyclerView.setAdapter(nextAdapter);
                additionalRecyclerView.setNestedScrollingEnabled(false);
                nextAdapter.setItems(nextEvents);
                nextAdapter.notifyDataSetChanged();
                noDataText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fetches one page of the Home content; the response reaches onResponse through the Home
     * branch.
     */
    private void requestHome(int pageNumber) {
        HttpRequester.requestHome(this, pageNumber);
    }

    @Override
    public void reload() {
        // Reload only applies to lists with a known type. It restarts from page 1 and empties both
        // lists and the next-events section until the new response brings them back.
        if (mediaList != null) {
            progressBar.setVisibility(View.VISIBLE);
            mediaAdapter.clearItems();
            mediaAdapter.notifyDataSetChanged();
            channelAdapter.clearItems();
            channelAdapter.notifyDataSetChanged();
            loadMoreButton.setVisibility(View.GONE);
            additionalLayout.setVisibility(View.GONE);
            additionalRecyclerView.setAdapter(null);
            // The reset is needed because onBottomReached and the load-more click both read
            // pagination. Without it, a list that had reached its last page would never offer
            // load-more again after a reload.
            pagination.last = false;
            pagination.current = 1;
            requestPage(1);
        }
    }

    /**
     * Appends only the GeneralMediaInfo entries and skips everything else. For example, a list of
     * three with one other object adds two. The row is hidden only when both the input and the
     * adapter are empty, and a page that adds any channel also hides the no-data text.
     */
    public void addChannels(List<?> list) {
        boolean hasItems = false;
        if (list.size() == 0 && channelAdapter.getDataCount() == 0) {
            channelRecyclerView.setVisibility(View.GONE);
        } else {
            for (Object obj : list) {
                if (obj instanceof GeneralMediaInfo) {
                    channelAdapter.addItem(obj);
                    hasItems = true;
                }
            }
            if (hasItems) {
                contentView.findViewById(R.id.general_media_list_no_data_txt).setVisibility(View.GONE);
            }
        }
        channelAdapter.notifyDataSetChanged();
    }

    /**
     * Does nothing while mediaAdapter is null, which is the case before onCreateView, after
     * onDestroyView, or for a mode other than 0 or 1. The empty view is used only in mode 0, and
     * only for an empty page while nothing has been shown yet. In mode 1, an empty page just
     * notifies the adapter.
     */
    public void addMediaItems(List<?> list) {
        if (mediaAdapter != null) {
            boolean hasItems = false;
            if (list.size() == 0 && mediaAdapter.getDataCount() == 0 && this.mode == 0) {
                mediaAdapter.showEmptyView();
                loadMoreButton.setVisibility(View.GONE);
            } else {
                for (Object obj : list) {
                    if (obj instanceof GeneralMediaInfo) {
                        mediaAdapter.addItem(obj);
                        hasItems = true;
                    }
                }
                if (hasItems) {
                    contentView.findViewById(R.id.general_media_list_no_data_txt).setVisibility(View.GONE);
                }
            }
            mediaAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A null theme leaves every view unstyled. The load-more colors come from the application's
     * current instance info rather than from the theme argument.
     */
    public void applyTheme(Instance theme) {
        if (theme != null) {
            ThemeUtils.styleBackground(contentView, theme);
            ThemeUtils.styleText(noDataText, theme);
            ThemeUtils.styleProgressBar(progressBar, theme);
            ThemeUtils.applyIconColor(additionalIcon, theme);
            ThemeUtils.styleText(additionalName, theme);
            if (EitvApplication.currentInstanceInfo != null) {
                // Color.parseColor throws IllegalArgumentException for a string it cannot parse,
                // so both color fields must hold valid color strings.
                int bodyBackground = Color.parseColor(EitvApplication.currentInstanceInfo.color_body_bg);
                int bodyFont = Color.parseColor(EitvApplication.currentInstanceInfo.color_body_font);
                loadMoreButton.setColorFilter(bodyBackground, PorterDuff.Mode.SRC_ATOP);
                loadMoreButton.setBackgroundColor(bodyFont);
            }
        }
    }

    public void setLoading(boolean isLoading) {
        this.isLoading = isLoading;
    }

    /**
     * Maps the list class to the matching type info in the instance and returns that title. It
     * returns the empty string when there is no instance, no list, no matching class, or no info
     * for that type.
     */
    public String getTitle() {
        if (this.getInstance() != null && this.mediaList != null) {
            TypeInfo info = null;
            if (this.mediaList instanceof AudioMediaInfoList) {
                info = this.getInstance().instanceInfo.audioInfo;
            }

            if (this.mediaList instanceof EmbedMediaList) {
                info = this.getInstance().instanceInfo.embedInfo;
            }

            if (this.mediaList instanceof VideoMediaInfoList) {
                info = this.getInstance().instanceInfo.videoInfo;
            }

            if (this.mediaList instanceof PlaylistInfoList) {
                info = this.getInstance().instanceInfo.playlistInfo;
            }

            if (this.mediaList instanceof EventMediaInfoList) {
                info = this.getInstance().instanceInfo.eventInfo;
            }

            if (info != null) {
                return info.title;
            }
        }

        return "";
    }

    public boolean isGridMode() {
        return this.gridMode;
    }

    /**
     * Hides load-more and empties whichever adapters hold items. It skips the clearing while
     * either RecyclerView is computing a layout, because RecyclerView throws IllegalStateException
     * when notifyDataSetChanged is called during layout.
     */
    public void clearEmptyAdapters() {
        this.loadMoreButton.setVisibility(View.GONE);
        RecyclerView mediaRView = this.contentView.findViewById(R.id.general_media_list_recyclerview);
        RecyclerView channelRView = this.contentView.findViewById(R.id.general_channel_list_recyclerView);
        if (!mediaRView.isComputingLayout() && !channelRView.isComputingLayout()) {
            if (this.mediaAdapter != null && this.mediaAdapter.items.size() > 0) {
                this.mediaAdapter.clearItems();
                this.mediaAdapter.notifyDataSetChanged();
            }

            if (this.channelAdapter != null && this.channelAdapter.items.size() > 0) {
                this.channelAdapter.clearItems();
                this.channelAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Page numbers start at 1, as reload and the grid setup show. A null list, or a class not
     * listed here, sends no request.
     */
    public void requestPage(int pageNumber) {
        if (this.mediaList != null) {
            if (this.mediaList instanceof AudioMediaInfoList) {
                HttpRequester.requestAudioList(this, pageNumber);
            }

            if (this.mediaList instanceof EmbedMediaList) {
                HttpRequester.requestEmbedMediaList(this, pageNumber);
            }

            if (this.mediaList instanceof VideoMediaInfoList) {
                HttpRequester.requestVideoList(this, pageNumber);
            }

            if (this.mediaList instanceof PlaylistInfoList) {
                HttpRequester.requestPlaylistList(this, pageNumber);
            }

            if (this.mediaList instanceof EventMediaInfoList) {
                HttpRequester.requestEventList(this, pageNumber);
            }
        }
    }

    /**
     * Runs 300 ms later on the thread that called it, giving the new items time to bind.
     * smoothScrollBy takes offsets, so the current scroll position plus 50 pixels is used as the
     * amount: the media list moves down and the channel row moves right.
     */
    public void scrollListsSlightly() {
        Handler scrollHandler = new Handler();
        scrollHandler.postDelayed(new Runnable() {
            public void run() {
                RecyclerView mediaRView = GeneralMediaListFragment.this.contentView.findViewById(R.id.general_media_list_recyclerview);
                if (mediaRView != null) {
                    mediaRView.smoothScrollBy(mediaRView.getScrollX(), mediaRView.getScrollY() + 50);
                }

                RecyclerView channelRView = GeneralMediaListFragment.this.contentView.findViewById(R.id.general_channel_list_recyclerView);
                if (channelRView != null) {
                    channelRView.smoothScrollBy(channelRView.getScrollX() + 50, channelRView.getScrollY());
                }
            }
        }, 300L);
    }

    public void setBottomListener(BottomReachedListener listener) {
        bottomListener = listener;
    }

    public void setCompact(boolean compact) {
        this.compact = compact;
    }

    @Override
    public void onFailure(Call call, Throwable t) {
        // A page asked for with the progress bar showing failed: the bar goes and load-more comes
        // back, so the page can be asked again.
        if (null != progressBar && progressBar.getVisibility() == View.VISIBLE) {
            // Only this branch brings the button back, so a failure that happens while the bar is
            // hidden leaves load-more as it was.
            progressBar.setVisibility(View.GONE);
            loadMoreButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResponse(Call apiCall, Response response) {
        // An unsuccessful response skips both branches. Only the progress bar is hidden further
        // down.
        if (response.isSuccessful()) {
            if (response.body() instanceof AudioMediaInfoList
                    || response.body() instanceof EmbedMediaList
                    || response.body() instanceof VideoMediaInfoList
                    || response.body() instanceof PlaylistInfoList
                    || response.body() instanceof EventMediaInfoList) {
                // The same page goes to the media list and to the channel row, and each one keeps
                // only the GeneralMediaInfo entries.
                final DefaultMediaList list = (DefaultMediaList) response.body();
                addMediaItems(list.getMediaList());
                addChannels(list.getMediaList());
                updatePagination(list.getPagination());
                showNextEvents(list);
            }

            if (response.body() instanceof Home) {
                Home newHome = (Home) response.body();
                // The first Home response becomes the kept Home. For example, a first page of 10
                // medias shows 6, and a first page of 3 shows none.
                if (home == null) {
                    home = newHome;
                    // Skip up to the first four medias of the first page
                    for (int i=0; i<4; i++) {
                        if (home.medias.size() != 0) home.medias.remove(0);
                    }
                } else {
                    // Later pages are appended to the kept Home; only the new page's medias go to
                    // the adapter below, and the channels only come with the first page.
                    home.medias.addAll(newHome.medias);
                    home.pagination = newHome.pagination;
                }
                // This uses newHome's medias. On the first page that is the kept object already
                // trimmed by four, and on later pages it is only the new page.
                addMediaItems(newHome.medias);
                // The two references are the same object only for the first Home response of a
                // loading run.
                if (newHome == home) addChannels(home.channels);
                updatePagination(home.pagination);
            }

        }

        // Hidden after every response, successful or not.
        if (null != progressBar) {
            progressBar.setVisibility(View.GONE);
        }
    }

    public void setHttpCall(Call httpCall) {
        this.httpCall = httpCall;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        EitvApplication.logMessage(tag, getClass().getSimpleName() + " onCreateView");
        contentView = inflater.inflate(R.layout.general_media_list_layout, parent, false);
        searchText = contentView.findViewById(R.id.general_channel_search);
        noDataText = contentView.findViewById(R.id.general_media_list_no_data_txt);
        progressBar = contentView.findViewById(R.id.general_list_progress_bar);
        loadMoreButton = contentView.findViewById(R.id.general_media_list_load_more_btn);
        loadMoreButton.setVisibility(View.GONE);
        // With a preset list, this asks for the next page and hides itself until onBottomReached
        // shows it again. In grid mode without a list, it asks for the next Home page only while
        // more remain, and the button stays visible. Otherwise a click does nothing.
        loadMoreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (GeneralMediaListFragment.this.mediaList != null) {
                    GeneralMediaListFragment.this.progressBar.setVisibility(View.VISIBLE);
                    GeneralMediaListFragment.this.requestPage(GeneralMediaListFragment.this.pagination.current + 1);
                    GeneralMediaListFragment.this.loadMoreButton.setVisibility(View.GONE);
                } else if (GeneralMediaListFragment.this.gridMode) {
                    if (!GeneralMediaListFragment.this.pagination.last) {
                        GeneralMediaListFragment.this.progressBar.setVisibility(View.VISIBLE);
                        GeneralMediaListFragment.this.requestHome(GeneralMediaListFragment.this.pagination.current + 1);
                    }
                }

            }
        });
        // mediaAdapter is rebuilt on each view creation, because onDestroyView sets it to null.
        // channelAdapter is built once and kept.
        if (this.mediaAdapter == null) {
            if (this.mode == 0) {
                BaseChannelAdapter baseChannelAdapter = new BaseChannelAdapter(this.getInstance(), this.getUser(), this.selectable, this.compact, this.userGroup);
                if (this.title != null && !this.title.isEmpty()) {
                    baseChannelAdapter.setTitle(this.title);
                } else {
                    // When no explicit title was set, the title derived from the list type is
                    // used, which may be empty.
                    baseChannelAdapter.setTitle(this.getTitle());
                }

                baseChannelAdapter.setSortKeys(this.sortKey, this.sortOrder);
                this.mediaAdapter = baseChannelAdapter;
            } else if (this.mode == 1) {
                // The search header appears only for SearchResultsFragment subclasses, and only in
                // mode 1.
                if (this instanceof SearchResultsFragment) {
                    if (this.title != null && !this.title.isEmpty()) {
                        this.searchText.setText(this.title);
                    } else {
                        this.searchText.setText(this.getTitle());
                    }

                    this.searchText.setVisibility(View.VISIBLE);
                }

                this.mediaAdapter = new ChannelAdapter(this.getInstance(), this.getUser(), this.selectable, this.compact, this.userGroup);
            }
        }

        if (this.mediaAdapter != null) {
            this.mediaAdapter.setComponentListener(this.selectionListener);
            // An outside bottom listener replaces this fragment's own handling for the media list.
            if (this.bottomListener == null) {
                this.mediaAdapter.setBottomReachedListener(this);
            } else {
                this.mediaAdapter.setBottomReachedListener(this.bottomListener);
            }
        }

        if (this.channelAdapter == null) {
            BaseChannelAdapter baseChannelAdapter = new BaseChannelAdapter(this.getInstance(), this.getUser(), this.selectable, this.compact, this.userGroup);
            baseChannelAdapter.setLayoutType(1);
            baseChannelAdapter.setSortKeys(this.sortKey, this.sortOrder);
            this.channelAdapter = baseChannelAdapter;
        }

        if (this.channelAdapter != null) {
            this.channelAdapter.setComponentListener(this.selectionListener);
            // The channel row reports to this fragment only when no outside bottom listener is
            // set. Otherwise it reports to nothing.
            if (this.bottomListener == null) {
                this.channelAdapter.setBottomReachedListener(this);
            }
        }

        mediaRecyclerView = contentView.findViewById(R.id.general_media_list_recyclerview);
        this.channelRecyclerView = this.contentView.findViewById(R.id.general_channel_list_recyclerView);
        this.scrollLayout = contentView.findViewById(R.id.general_media_list_scroll_layout);
        this.scrollLayout.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // The bottom is the largest scroll offset: content height minus viewport height.
                // For example, with content of 2000 px and a view of 800 px, this fires at scrollY
                // 1200. The pagination null check keeps onBottomReached from being called before
                // any pagination exists.
                if (GeneralMediaListFragment.this.pagination != null && scrollY == v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight()) {
                    GeneralMediaListFragment.this.onBottomReached();
                }

            }
        });
        if (this.gridMode) {
            // Width in dp is pixels divided by density. For example, 1080 px at density 3 gives
            // 360 dp and one column, while a 1200 dp screen gets two columns.
            DisplayMetrics displayMetrics = this.getContext().getResources().getDisplayMetrics();
            float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
            if (dpWidth < 600.0F) {
                this.spanCount = 1;
            } else {
                this.spanCount = 2;
            }

            mediaRecyclerView.setLayoutManager(new GridLayoutManager(this.getContext(), this.spanCount));
        } else {
            // The channel row gets its horizontal layout manager only here, outside grid mode.
            mediaRecyclerView.setLayoutManager(new LinearLayoutManager(this.getContext()));
            this.channelRecyclerView.setLayoutManager(new LinearLayoutManager(this.getContext(), LinearLayoutManager.HORIZONTAL, false));
        }

        mediaRecyclerView.setAdapter(this.mediaAdapter);
        this.channelRecyclerView.setAdapter(this.channelAdapter);
        // Nested scrolling is turned off so that the outer NestedScrollView does the scrolling and
        // its listener can detect the bottom.
        mediaRecyclerView.setNestedScrollingEnabled(false);
        additionalLayout = contentView.findViewById(R.id.general_media_list_aditional_layout);
        additionalIcon = contentView.findViewById(R.id.general_media_list_aditional_header_icon);
        additionalName = contentView.findViewById(R.id.general_media_list_aditional_header_name);
        additionalRecyclerView = contentView.findViewById(R.id.general_media_list_aditional_recyclerview);
        additionalLayout.setVisibility(View.GONE);
        // A preset list shows its already-loaded first page straight away and takes over its
        // pagination. The next-events section is filled from the same object.
        if (this.mediaList != null) {
            this.pagination = this.mediaList.getPagination();
            if (this.mediaList.getMediaList().size() > 0) {
                this.addMediaItems(mediaList.getMediaList());
                noDataText.setVisibility(View.GONE);
            }

            this.showNextEvents(this.mediaList);
        } else if (this.mediaItems != null && this.mediaItems.size() > 0) {
            // Grid mode loads from the home request; otherwise the given items form a single page
            if (gridMode) {
                // Grid mode drops any items shown before and restarts Home paging from page 1 with
                // a new, unfinished pagination.
                clearEmptyAdapters();
                home = null;
                pagination = new Pagination();
                pagination.last = false;
                pagination.current = 1;
                HttpRequester.requestHome(this, 1);
            } else {
                addMediaItems(mediaItems);
                // The given items are treated as the only page, so onBottomReached keeps load-more
                // hidden.
                pagination = new Pagination();
                pagination.last = true;
                pagination.current = 1;
            }

            noDataText.setVisibility(View.GONE);
        }

        // Hidden here even when a Home request was just started in grid mode.
        progressBar.setVisibility(View.GONE);
        applyTheme(getInstance());
        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The lists start again from the kept first page when the view comes back.
        mediaAdapter = null;
        channelAdapter.clearItems();
    }

    /**
     * Cancels any pending request and drops the lists, pagination and listeners. The view fields
     * themselves are not all cleared.
     */
    @Override
    public void onDestroy() {
        EitvApplication.logMessage(tag, getClass().getSimpleName() + " onDestroy");
        super.onDestroy();
        if (httpCall != null) {
            httpCall.cancel();
        }

        httpCall = null;

        if (mediaItems != null) {
            mediaItems.clear();
        }

        mediaItems = null;
        pagination = null;
        mediaRecyclerView = null;
        progressBar = null;
        noDataText = null;
        mediaList = null;
        mediaAdapter = null;
        selectionListener = null;
        bottomListener = null;
        sortKey = null;
        sortOrder = null;
        title = null;
    }

    public void setMediaList(DefaultMediaList list) {
        mediaList = list;
    }

    public void setGridMode(boolean mode) {
        gridMode = mode;
    }

    public void setSelectionListener(ComponentListener listener) {
        selectionListener = listener;
    }

    public void setMediaItems(List<GeneralMediaInfo> mediaItems) {
        // Copied into a new list, so the clear in onDestroy does not empty the caller's list.
        this.mediaItems = new LinkedList<GeneralMediaInfo>(mediaItems);
    }

    /**
     * Needs a non-null pagination. The scroll listener checks for this, but adapter callbacks
     * reach this method directly.
     */
    @Override
    public void onBottomReached() {
        EitvApplication.logMessage(tag, getClass().getSimpleName() + " onBottomReached");
        if (pagination.last) {
            loadMoreButton.setVisibility(View.GONE);
        } else {
            loadMoreButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only 0 and 1 build a media adapter in onCreateView.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public void setSortKeys(String sortKey, String sortOrder) {
        this.sortKey = sortKey;
        this.sortOrder = sortOrder;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUserGroup(UserGroupInfo info) {
        this.userGroup = info;
    }

    public void setChannelMode(boolean channelMode) {
        this.channelMode = channelMode;
    }

    public void setRestricted(boolean restricted) {
        this.restricted = restricted;
    }

    public void setChannelRestricted(boolean channelRestricted) {
        this.channelRestricted = channelRestricted;
    }

    /**
     * The argument must be non-null whenever a pagination is already held, because its current
     * field is read here. A change of page number nudges both lists so the new items come into
     * view, and the new pagination always replaces the old one.
     */
    public void updatePagination(Pagination pagination) {
        if (this.pagination != null && pagination.current != this.pagination.current) {
            this.scrollListsSlightly();
        }

        this.pagination = pagination;
    }
}
