/*
 * Builds the home screen from a Home model as child fragments, each in its own container: a quiz
 * row, a media slider and grid, a chain of channel rows, a user-group row and a related-media
 * list. A home comes either from setHome before the view is made or from requestHome. A page-one
 * response swaps in the new home and runs reset, readSections and loadSections in that order:
 * reset empties the containers first, and loadSections reads the flags that readSections sets.
 * Channels are fetched one request at a time, and each response adds a row and requests the next.
 * Scrolling to the bottom asks for further pages, whose medias are appended to the grid or to the
 * related list.
 */
package app.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.telraren.eitvcloudapi.model.Channel;
import com.telraren.eitvcloudapi.model.ChannelInfo;
import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.Home;
import com.telraren.eitvcloudapi.model.UserGroupInfoList;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.instance.TypeInfo;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.pekplay.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import base.BaseFragment3;
import base.GeneralMediaListFragment;
import base.MediaSliderFragment;
import app.listeners.ComponentListener;
import app.listeners.MediaActionListener;
import utils.ThemeUtils;
import channel.ChannelActionListener;
import channel.ChannelFragment;
import quiz.QuizRowFragment;
import usergroup.SubscribeHandler;
import usergroup.UserGroupRowFragment;

import java.util.LinkedList;
import java.util.List;

/**
 * Acts as the Retrofit callback for both home pages and channel requests, which onResponse tells
 * apart by the type of the response body.
 */
public class HomeFragment extends BaseFragment3 implements Callback,
        MediaActionListener, NestedScrollView.OnScrollChangeListener
{
    /**
     * The current home; a page-one response replaces it, and loadSections changes its medias list
     * in place by moving the first four items to the slider.
     */
    private Home home;

    private ComponentListener mediaListener;
    private ChannelActionListener channelListener;
    private SubscribeHandler userGroupListener;

    /**
     * Section flags set by readSections from the current home and read by loadSections,
     * updateUserGroupsHeader and the paging branch of onResponse.
     */
    private boolean hasMedias;
    private boolean hasQuizzes;
    private boolean hasChannels;
    private boolean hasUserGroups;

    private RelativeLayout mediasLayout;
    private ProgressBar progressBar;
    private LinearLayout quizzesContainer;
    private LinearLayout mediasContainer;
    private LinearLayout channelsContainer;
    private LinearLayout userGroupsContainer;
    private AppCompatTextView userGroupsHeader;
    private LinearLayout relatedMediasContainer;

    /**
     * Created lazily by showMedias and showRelatedMedias and nulled by reset, so a non-null value
     * means the list already exists and later pages are appended to it.
     */
    private GeneralMediaListFragment mediasFragment;
    private GeneralMediaListFragment relatedFragment;

    private MediaSliderFragment sliderFragment;

    /**
     * Up to four medias taken off the front of home.medias for the slider; null until loadSections
     * first builds it for a home.
     */
    private LinkedList<GeneralMediaInfo> sliderMedias;



    /**
     * Set once the last channel response has been handled; loadSections starts the channel chain
     * only while it is false.
     */
    private boolean channelsDone;
    /**
     * Channels still to be requested. The head is popped for each request, so its size when a
     * response arrives is the number of channels after that one.
     */
    private LinkedList<ChannelInfo> pendingChannels;

    private View rootView;

    private LinearLayout sliderLayout;

    /**
     * Adds rather than replaces: the fragment goes into the parentId container and is committed
     * even after state is saved. The pending transactions then run at once, so the child is
     * attached before the caller continues. An IllegalStateException is printed instead of thrown.
     */
    private void replaceFragment(int parentId, Fragment fragment)
    {
        try
        {
            FragmentManager manager = getChildFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(parentId, fragment);
            transaction.commitAllowingStateLoss();
            manager.executePendingTransactions();
        }
        catch (IllegalStateException ex) { ex.printStackTrace(); }
    }

    /**
     * The slider fragment is made once per home; later calls keep the existing items.
     */
    private void showSlider(LinkedList<GeneralMediaInfo> mediaInfos)
    {
        if(sliderFragment == null)
        {
            sliderFragment = new MediaSliderFragment();
            sliderFragment.setInstance(getInstance());
            sliderFragment.setConfig(getConfig());
            sliderFragment.setAutoScroll(true);
            sliderFragment.setItems(mediaInfos);
        }
    }

    /**
     * Builds one channel row and adds it to channelsContainer. A home with exactly one channel
     * gets the primary background; otherwise odd pendingCount gives primary and even gives
     * secondary. With channels A, B and C the rows arrive with counts 2, 1 and 0, so A is
     * secondary, B primary and C secondary.
     */
    private void addChannel(Channel channel, int pendingCount)
    {
        ChannelFragment channelFragment = new ChannelFragment();
        channelFragment.setInstance(getInstance());
        channelFragment.setConfig(getConfig());
        channelFragment.setItemTag(channel);
        channelFragment.setTitle(channel.channelInfo.name);
        channelFragment.setThumbUrl(channel.channelInfo.thumb_url);
        channelFragment.addMediaItems(channel.medias);
        channelFragment.setListener(this);
        channelFragment.setChannelInfo(channel.channelInfo);

        if(home != null && home.channels != null && home.channels.size() == 1)
            channelFragment.setBackgroundColor(getResources().getColor(R.color.media_pager_primary_background));
        else if(pendingCount % 2 == 1)
            channelFragment.setBackgroundColor(getResources().getColor(R.color.media_pager_primary_background));
        else channelFragment.setBackgroundColor(getResources().getColor(R.color.media_pager_secondary_background));

        String headerTitle = getString(R.string.channels);

        if(getInstance() != null && getInstance().instanceInfo.channelInfo != null)
            headerTitle = getInstance().instanceInfo.channelInfo.title;

        // Only the row whose id matches the home's first channel gets the section header,
        // upper-cased from the instance's channel type title or the channels string.
        if(home.channels.getFirst().id.equals(channel.channelInfo.id))
        {
            channelFragment.setShowHeader(true);
            channelFragment.setHeaderText(
                    headerTitle.toUpperCase()
            );
        }

        replaceFragment(channelsContainer.getId(), channelFragment);
    }

    /**
     * Creates the grid list for the first batch or appends to it for later pages; the new fragment
     * is not attached here, loadSections attaches it.
     */
    private void showMedias(List<GeneralMediaInfo> mediaInfos)
    {
        if(mediasFragment == null)
        {
            mediasFragment = new GeneralMediaListFragment();
            mediasFragment.setInstance(getInstance());
            mediasFragment.setConfig(getConfig());
            mediasFragment.setMediaItems(mediaInfos);
            mediasFragment.setMode(1);
            mediasFragment.setGridMode(true);
            mediasFragment.setSelectionListener(mediaListener);
            mediasFragment.setLoading(true);
        }
        else mediasFragment.addMediaItems(mediaInfos);
    }

    /**
     * Unlike showMedias, this attaches the list itself when it first creates it, and in list
     * rather than grid mode; later pages are appended.
     */
    private void showRelatedMedias(List<GeneralMediaInfo> mediaInfos)
    {
        if(relatedFragment == null)
        {
            relatedFragment = new GeneralMediaListFragment();
            relatedFragment.setInstance(getInstance());
            relatedFragment.setConfig(getConfig());
            relatedFragment.setMediaItems(mediaInfos);
            relatedFragment.setSelectionListener(mediaListener);
            relatedFragment.setLoading(true);
            relatedFragment.setMode(1);

            replaceFragment(relatedMediasContainer.getId(), relatedFragment);
        }
        else relatedFragment.addMediaItems(mediaInfos);
    }

    /**
     * Builds each section the flags allow and hides the containers of the rest. It returns early
     * without a context or instance, because titles and styles come from both.
     */
    private void loadSections()
    {
        if(getContext() == null || getInstance() == null) return;

        if(hasQuizzes)
        {
            QuizRowFragment quizFragment = new QuizRowFragment();
            quizFragment.setInstance(getInstance());
            quizFragment.setConfig(getConfig());
            quizFragment.setQuizzes(home.quizzes);
            quizFragment.setListener(this);

            TypeInfo typeInfo = getInstance().instanceInfo.quizInfo;

            if(typeInfo != null)
            {
                // The plural title is used for more than one quiz, the singular for exactly one.
                if(home.quizzes.size() > 1)
                    quizFragment.setTitle(typeInfo.title);
                else quizFragment.setTitle(typeInfo.titleSingular);
            }
            else quizFragment.setTitle(getString(R.string.quiz));

            quizzesContainer.setVisibility(View.VISIBLE);
            replaceFragment(quizzesContainer.getId(), quizFragment);
        }
        else quizzesContainer.setVisibility(View.GONE);

        if(hasMedias)
        {
            // sliderMedias is built once per home (reset clears it), so reloading sections does
            // not strip another four items from the list.
            if(sliderMedias == null)
            {
                sliderMedias = new LinkedList<>();

                // Copies up to the first four medias, then drops the same count from home.medias.
                // With 10 medias the slider gets 4 and the grid 6; with 3 the slider gets all 3
                // and the grid is skipped because the list is then empty.
                for(int i = 0; i < 4; i++)
                {
                    if(i < home.medias.size())
                        sliderMedias.add(home.medias.get(i));
                }

                for(int i = 0; i < 4; i++)
                {
                    if(home.medias.size() != 0)
                        home.medias.remove(0);
                }
            }

            if(sliderMedias.size() > 0)
            {
                showSlider(sliderMedias);
                replaceFragment(sliderLayout.getId(), sliderFragment);
                sliderLayout.setVisibility(View.VISIBLE);
            }

            if(home.medias.size() > 0)
            {
                showMedias(home.medias);
                replaceFragment(mediasContainer.getId(), mediasFragment);
                mediasContainer.setVisibility(View.VISIBLE);
            }
        }
        else mediasContainer.setVisibility(View.GONE);

        if(hasChannels)
        {
            // channelsDone stops a later section reload of the same home from fetching the
            // channels again; reset clears it.
            if(!channelsDone)
            {
                // Starts the chain: onResponse handles each Channel body, adds its row and pops
                // the next, so channel requests go one after another.
                pendingChannels = new LinkedList<>(home.channels);
                ChannelInfo info = pendingChannels.pop(); // takes the first channel and requests it
                HttpRequester.requestChannel(this, info.id, 1, 1, false);
            }
        }
        else
        {
            // No channel chain runs, so the bar and the empty channel container are hidden now.
            progressBar.setVisibility(View.GONE);
            channelsContainer.setVisibility(View.GONE);
        }

        // The user-group row is also skipped while the application's notification flag is set.
        if(hasUserGroups && !EitvApplication.getInstance().isNotificationFlag())
        {
            UserGroupRowFragment userGroupFragment = new UserGroupRowFragment();
            userGroupFragment.setSubscribeHandler(userGroupListener);
            userGroupFragment.setInstance(getInstance());
            userGroupFragment.setConfig(getConfig());

            UserGroupInfoList infoList = new UserGroupInfoList();
            // The row gets the home's own list wrapped in a UserGroupInfoList and shows no header
            // of its own; userGroupsHeader here serves instead.
            infoList.userGroupList = home.userGroups;
            userGroupFragment.setUserGroups(infoList);
            userGroupFragment.setShowHeader(false);

            userGroupFragment.setLoading(true);

            // The header is updated once a UserGroupRowFragment is attached; the callback is
            // registered recursively on each section load.
            getChildFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks()
            {
                @Override
                public void onFragmentResumed(@NonNull FragmentManager fm,
                                              @NonNull Fragment f)
                {
                    super.onFragmentResumed(fm, f);

                    if(f instanceof UserGroupRowFragment)
                        updateUserGroupsHeader();
                }
            }, true);

            userGroupsContainer.setVisibility(View.VISIBLE);
            replaceFragment(userGroupsContainer.getId(), userGroupFragment);
        }
        else
        {
            userGroupsContainer.setVisibility(View.GONE);
            userGroupsHeader.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the header upper-cased from the instance's user-group type title when one exists, and
     * from the signature-plans string otherwise. Without user groups, both the header and the
     * container are hidden.
     */
    private void updateUserGroupsHeader()
    {
        if(!hasUserGroups)
        {
            userGroupsContainer.setVisibility(View.GONE);
            userGroupsHeader.setVisibility(View.GONE);
        }
        else
        {
            userGroupsHeader.setText(getString(R.string.signature_plans).toUpperCase());
            userGroupsHeader.setVisibility(View.VISIBLE);
            userGroupsContainer.setVisibility(View.VISIBLE);

            if(getInstance() != null && getInstance().instanceInfo.userGroupInfo != null)
            {
                TypeInfo typeInfo = getInstance().instanceInfo.userGroupInfo;
                userGroupsHeader.setText(typeInfo.title.toUpperCase());
            }
        }
    }

    /**
     * Clears the screen, shows the progress bar and requests page one; the response then goes
     * through the page-one branch of onResponse, which resets and rebuilds with the new home.
     */
    @Override
    public void loadHome()
    {
        reset();
        progressBar.setVisibility(View.VISIBLE);
        HttpRequester.requestHome(this, 1);
    }

    /**
     * Styles the background, progress bar and user-group header from the instance; onCreateView
     * calls it with the current instance once the views are found.
     */
    public void applyInstanceStyle(Instance instance)
    {
        ThemeUtils.styleBackground(mediasLayout, instance);
        ThemeUtils.styleProgressBar(progressBar, instance);
        ThemeUtils.applyHeaderColor(userGroupsHeader, instance);
    }

    public void setChannelListener(ChannelActionListener channelListener)
    {
        this.channelListener = channelListener;
    }

    public void setHome(Home home)
    {
        this.home = home;
    }

    public void setMediaListener(ComponentListener mediaListener)
    {
        this.mediaListener = mediaListener;
    }

    public void setUserGroupListener(SubscribeHandler userGroupListener)
    {
        this.userGroupListener = userGroupListener;
    }

    /**
     * Forwards media clicks from child rows to the media listener, if one is set.
     */
    @Override
    public void onMediaClick(GeneralMediaInfo media, Object item)
    {
        if(mediaListener != null)
            mediaListener.onMediaSelected(media);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.home_fragment_layout, container, false);

        NestedScrollView homeScroll = rootView.findViewById(R.id.home_main_layout);

        homeScroll.setOnScrollChangeListener(this);

        mediasLayout = rootView.findViewById(R.id.home_medias_main_layout);
        progressBar = rootView.findViewById(R.id.home_progress_bar);
        quizzesContainer = rootView.findViewById(R.id.home_quizes_container);
        mediasContainer = rootView.findViewById(R.id.home_medias_container);
        channelsContainer = rootView.findViewById(R.id.home_channels_container);
        userGroupsContainer = rootView.findViewById(R.id.home_usergroups_container);
        userGroupsHeader = rootView.findViewById(R.id.home_usergroups_header);
        relatedMediasContainer = rootView.findViewById(R.id.home_related_medias_container);

        sliderLayout = rootView.findViewById(R.id.slider_layout);

        applyInstanceStyle(getInstance());

        // Without a home the view is returned hidden and no section is built.
        if(home == null)
        {
            rootView.setVisibility(View.GONE);
            return rootView;
        }

        readSections();
        loadSections();

        // Sections from setHome are built synchronously, so the bar is hidden straight away;
        // channel rows still arrive later through onResponse.
        progressBar.setVisibility(View.GONE);

        return rootView;
    }

    /** Reads which sections the home has. */
    private void readSections()
    {
        // Medias count as present when either list has items, so a reload after the slider took
        // the whole list still builds the slider.
        hasMedias = (home.medias != null && !home.medias.isEmpty()) ||
                (sliderMedias != null && !sliderMedias.isEmpty());

        hasQuizzes = home.quizzes != null && !home.quizzes.isEmpty();
        hasChannels = home.channels != null && !home.channels.isEmpty();
        hasUserGroups = home.userGroups != null && !home.userGroups.isEmpty();

        // hasUserGroups also needs userGroupInfo, where the current instance has one, enabled.
        if(getInstance() != null)
        {
            TypeInfo usergroupInfo = getInstance().instanceInfo.userGroupInfo;
            // Example: with user groups present and userGroupInfo null the flag stays true; with
            // userGroupInfo whose enabled is false it becomes false.
            hasUserGroups = hasUserGroups && (usergroupInfo == null || usergroupInfo.enabled);
        }
    }

    /**
     * Views are released before the fields are nulled, and super.onDestroy runs last.
     */
    @Override
    public void onDestroy()
    {
        releaseViews(mediasLayout);

        if(pendingChannels != null) pendingChannels.clear();

        home = null;
        mediaListener = null;
        channelListener = null;
        userGroupListener = null;
        mediasLayout = null;
        progressBar = null;
        quizzesContainer = null;
        mediasContainer = null;
        channelsContainer = null;
        userGroupsContainer = null;
        userGroupsHeader = null;
        relatedMediasContainer = null;

        mediasFragment = null;

        pendingChannels = null;
        relatedFragment = null;
        rootView = null;

        super.onDestroy();
    }

    @Override
    public void onDestroyView() { super.onDestroyView(); }

    /**
     * Restarts the slider's auto-scroll when the screen resumes and a slider exists.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        if(sliderFragment != null)
            sliderFragment.startAutoScroll();
    }

    // ------------------------ Http response ------------------------

    @Override
    public void onFailure(Call call, Throwable t)
    {
        // progressBar is null after onDestroy, hence the check.
        if(progressBar != null) progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onResponse(Call call, Response response)
    {
        // Responses that arrive after the fragment is detached are dropped, since its views may
        // already be released.
        if(!isAdded()) return;

        if(response.isSuccessful())
        {
            if(response.body() instanceof Home)
            {
                Home newHome = (Home) response.body();

                // Page one replaces the whole home, takes its sections and rebuilds them; later
                // pages only append medias.
                if(newHome.pagination.current == 1)
                {
                    home = newHome;
                    reset();
                    readSections();
                    loadSections();
                }
                else
                {
                    // With channels or user groups present, later pages go to the separate related
                    // list; otherwise they extend the grid.
                    if(!hasChannels && !hasUserGroups)
                        showMedias(newHome.medias);
                    else showRelatedMedias(newHome.medias);
                }

                // Keeps the latest pagination, so the next scroll asks for current + 1 and stops
                // once last is set.
                home.pagination = newHome.pagination;
            }

            if(response.body() instanceof Channel)
            {
                Channel channel = (Channel) response.body();

                if(channel != null && channel.channelInfo != null)
                {
                    // Passes the pending size before popping, which sets the row's background
                    // parity in addChannel.
                    addChannel(channel, pendingChannels.size());

                    if(pendingChannels.size() > 0)
                    {
                        ChannelInfo channelInfo = pendingChannels.pop();
                        HttpRequester.requestChannel(this, channelInfo.id, 1, 1, false);
                    }
                    else channelsDone = true;
                }
            }
        }

        // Hidden after every response, including unsuccessful ones and channel responses.
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onScrollChange(NestedScrollView scrollView,
                               int x,
                               int y,
                               int oldX,
                               int oldY)
    {
        // Matches only at the very bottom: with content 3000 px tall in a 1000 px view, only y =
        // 2000 fires.
        if(y == (scrollView.getChildAt(0).getMeasuredHeight() - scrollView.getMeasuredHeight()))
        {
            // No paging while the media grid fragment is in grid mode, nor while a page is on its
            // way (the progress bar shows until it comes).
            if(mediasFragment != null && mediasFragment.isGridMode()) return;

            // A visible progress bar marks a page request in flight, so repeated bottom events
            // don't ask for the same page twice.
            if(home != null && !home.pagination.last && progressBar.getVisibility() != View.VISIBLE)
            {
                // After page 2 has arrived, current is 2 and page 3 is requested.
                final int nextPage = home.pagination.current + 1;
                HttpRequester.requestHome(this, nextPage);
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Empties each section container and forgets the section fragments, the slider and the channel
     * state, so the next loadSections builds everything afresh; pagination goes back to page one,
     * not last.
     */
    @Override
    public void reset()
    {
        // Any exception, such as a null home or a view released by onDestroy, is logged instead of being
        // thrown.
        try
        {
            // clean
            quizzesContainer.removeAllViews();
            mediasContainer.removeAllViews();
            channelsContainer.removeAllViews();
            userGroupsContainer.removeAllViews();
            relatedMediasContainer.removeAllViews();

            mediasFragment = null;
            relatedFragment = null;
            // The next home takes its own slider medias and fetches its channels again.
            sliderFragment = null;
            sliderMedias = null;
            channelsDone = false;

            // Runs after the containers are cleared, so with no home the views are still emptied,
            // though super.reset is then skipped.
            home.pagination.current = 1;
            home.pagination.last = false;

            super.reset();
        }
        catch(Exception e) { e.printStackTrace(); }
    }

    /**
     * Only Channel tags, as set by addChannel, are forwarded, with false as the second argument.
     */
    @Override
    public void onTagClick(Object item)
    {
        if(channelListener != null && item instanceof Channel)
        {
            Channel channel = (Channel) item;
            channelListener.onChannelClick(channel.channelInfo, false);
        }
    }
}
