/*
 * Builds the full channel screen from a Channel set before the first onCreateView: an info header,
 * an optional quiz row, a media list and one section for each sub-channel. populateChannel runs
 * only once, adds the fixed child fragments in a single transaction and requests the first
 * sub-channel. Each SubChannel reply or failure triggers the request for the next one in the
 * subChannels queue, so sections load one at a time in channel order. A Channel reply either
 * rebuilds the whole screen after refresh or appends one page of media. The fragment is the
 * callback for all of these requests, and pendingRequest keeps the latest one so onDestroy can
 * cancel it.
 */
package channel;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.listeners.ComponentListener;
import app.listeners.MediaActionListener;
import app.webview.CertificateCallback;

import base.BaseFragment3;
import base.GeneralMediaListFragment;

import com.telraren.eitvcloudapi.model.Channel;
import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.SubChannel;
import com.telraren.eitvcloudapi.model.SubChannelInfo;
import com.telraren.eitvcloudapi.model.UserGroupInfo;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.pekplay.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import quiz.QuizRowFragment;

import utils.ThemeUtils;

import java.util.LinkedList;

/**
 * A fragment that hosts the main channel screen including detail info, quiz or media sections. It coordinates API
 * callbacks and forwards user interactions through listeners.
 */
public class ChannelMediaFragment extends BaseFragment3 implements Callback, NestedScrollView.OnScrollChangeListener, MediaActionListener {
    /**
     * Read from the application when the fragment is constructed; setInstance is overridden to do
     * nothing, so this field is the only source of the instance.
     */
    private Instance instance = EitvApplication.getInstance().getCurrentInstance();
    private User user;
    private Channel channel;
    private ComponentListener mediaClickListener;
    private CertificateCallback infoListener;
    private ChannelActionListener channelListener;
    /**
     * Sent with every channel and sub-channel request and passed to each child fragment.
     */
    private boolean restricted;
    private GeneralMediaListFragment mediaListFragment;
    private ProgressBar progressBar;
    /**
     * Sub-channels still waiting to be requested, consumed from the front.
     */
    private LinkedList<SubChannelInfo> subChannels;
    private RelativeLayout mainLayout;
    /**
     * Set by refresh so that the next Channel reply replaces the whole screen instead of appending
     * a page.
     */
    private boolean reloadPending;
    private NestedScrollView scrollView;
    private LinearLayout quizContainer;
    private LinearLayout mediaContainer;
    private LinearLayout subChannelContainer;
    private LinearLayout relatedContainer;
    /**
     * Ensures populateChannel runs only on the first onCreateView; when the view is created again,
     * the spinner is just hidden.
     */
    private boolean initialized;
    private UserGroupInfo userGroup;
    /**
     * Holds only the request sent most recently; an earlier request still in flight is not
     * cancelled by onDestroy.
     */
    private Call pendingRequest;
    /** The sub-channel request in flight, so that its failure passes on to the next in the queue. */
    private Call subChannelRequest;
    private AppCompatImageButton loadMoreButton;

    /**
     * Places the fragment in the given container view and executes the transaction right away.
     */
    private void replaceFragment(int containerId, Fragment fragment) {
        // Any exception, such as a commit after the state has been saved, is printed and the
        // section is not shown.
        try {
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // add, not replace: each sub-channel section stacks below the earlier ones in the same
            // container, in the order the replies arrive.
            fragmentTransaction.add(containerId, fragment);
            fragmentTransaction.commit();
            // Runs the transaction immediately, so each section is in place before the next reply
            // adds another one.
            fragmentManager.executePendingTransactions();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addSubChannelFragment(SubChannel subChannel) {
        if (channel != null && channel.channelInfo != null) {
            // Links the section back to its parent channel.
            subChannel.rootChannelInfo = channel.channelInfo;
            MediaDetailFragment mediaFragment = new MediaDetailFragment();
            mediaFragment.setInstance(instance);
            mediaFragment.setTitle(subChannel.subChannelInfo.name);
            mediaFragment.setItems(subChannel.medias);
            mediaFragment.setMediaActionListener(this);
            mediaFragment.setSubChannel(subChannel);
            mediaFragment.setSource(subChannel);
            mediaFragment.setRestricted(restricted);
            mediaFragment.setChannelRestricted(channel.restricted);
            mediaFragment.setUser(user);
            mediaFragment.setChannelMode(true);
            // alternate the header color between consecutive sub-channel sections
            if (subChannels.size() == 1) {
                mediaFragment.setHeaderColor(Color.parseColor(EitvApplication.currentInstanceInfo.color_header_bg));
            } else if (subChannels.size() % 2 == 1) {
                mediaFragment.setHeaderColor(Color.parseColor(EitvApplication.currentInstanceInfo.color_header_bg));
            } else {
                int complementaryColor = ThemeUtils.shadeColor(Color.parseColor(EitvApplication.currentInstanceInfo.color_header_bg));
                mediaFragment.setHeaderColor(complementaryColor);
            }
            // The section title appears only above the section whose id matches the first entry of
            // channel.subchannels.
            if (channel.subchannels.getFirst().id.equals(subChannel.subChannelInfo.id)) {
                if (instance != null) {
                    mediaFragment.setShowSectionTitle(true);
                    if (EitvApplication.currentInstanceInfo.subchannelInfo != null) {
                        mediaFragment.setSectionTitle(EitvApplication.currentInstanceInfo.subchannelInfo.title);
                    }
                }
            }
            subChannelContainer.setVisibility(View.VISIBLE);
            replaceFragment(subChannelContainer.getId(), mediaFragment);
        }
    }

    /**
     * Populates the fragment UI with the provided channel payload, attaching the appropriate child fragments.
     */
    private synchronized void populateChannel() {
        // With no channel, nothing is built and the spinner keeps its layout state.
        if (channel == null || channel.channelInfo == null) {
            return;
        }
        // One transaction covers the header, the quiz row and the media list;
        // commitAllowingStateLoss lets it commit even after the state has been saved, at the cost
        // of not restoring it.
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        ChannelInfoFragment infoFragment = new ChannelInfoFragment();
        infoFragment.setChannelInfo(channel.channelInfo);
        infoFragment.setInstance(instance);
        infoFragment.setUser(user);
        infoFragment.setDescListener(infoListener);
        fragmentTransaction.add(R.id.channel_info_container, infoFragment);
        // quizzes
        if (channel.quizzes != null && !channel.quizzes.isEmpty()) {
            QuizRowFragment quizFragment = new QuizRowFragment();
            quizFragment.setInstance(instance);
            quizFragment.setUser(user);
            quizFragment.setChannelId(channel.channelInfo.id);
            quizFragment.setPagination(channel.quiz_pagination);
            quizFragment.setItems(channel.quizzes);
            quizFragment.setMediaActionListener(this);
            quizFragment.setRestricted(restricted);
            quizFragment.setChannelRestricted(channel.restricted);
            if (instance != null) {
                if (EitvApplication.currentInstanceInfo.quizInfo != null) {
                    String quizTitle = EitvApplication.currentInstanceInfo.quizInfo.title;
                    quizFragment.setTitle(quizTitle);
                }
            }
            quizContainer.setVisibility(View.VISIBLE);
            fragmentTransaction.add(quizContainer.getId(), quizFragment);
        } else {
            quizContainer.setVisibility(View.GONE);
        }
        // medias
        if (channel.medias != null && !channel.medias.isEmpty()) {
            // This list receives later pages too: once mediaListFragment is non-null, onResponse
            // appends to it instead of creating a list in the related container.
            mediaListFragment = new GeneralMediaListFragment();
            mediaListFragment.setInstance(instance);
            mediaListFragment.setUser(user);
            mediaListFragment.setMediaItems(channel.medias);
            mediaListFragment.setSelectionListener(mediaClickListener);
            mediaListFragment.setChannelMode(true);
            mediaListFragment.setRestricted(restricted);
            mediaListFragment.setChannelRestricted(channel.restricted);
            mediaListFragment.setUserGroup(userGroup);
            mediaContainer.setVisibility(View.VISIBLE);
            fragmentTransaction.add(mediaContainer.getId(), mediaListFragment);
        } else {
            mediaContainer.setVisibility(View.GONE);
        }
        // sub-channels
        if (channel.subchannels != null && channel.subchannels.size() > 0) {
            // The queue is a copy, so popping from it leaves channel.subchannels intact for the
            // first-section check in addSubChannelFragment.
            subChannels = new LinkedList<>(channel.subchannels);
            SubChannelInfo currentSubChannel = subChannels.pop();
            pendingRequest = subChannelRequest = HttpRequester.requestSubChannel(this, channel.channelInfo.id, currentSubChannel.id, 1, restricted);
            if (mediaListFragment != null) {
                // When sub-channels follow, the main media list is shown without a title.
                mediaListFragment.setTitle(null);
            }
        } else {
            subChannelContainer.setVisibility(View.GONE);
        }
        scrollView.setOnScrollChangeListener(this);
        relatedContainer.setVisibility(View.GONE);
        // The spinner is hidden here while the first sub-channel request may still be in flight.
        setLoading(false);
        fragmentTransaction.commitAllowingStateLoss();
    }

    private void loadNextPage(View v) {
        setLoading(true);
        // Requests the page after pagination.current; the reply goes through the non-refresh
        // branch of onResponse and is appended.
        pendingRequest = HttpRequester.requestChannel(this, channel.channelInfo.id, channel.pagination.current + 1, 1, restricted);
    }

    @Override
    public void refresh() {
        // Does nothing unless isVisible() holds, and a refresh needs a channel that has been loaded.
        if (!isVisible()) {
            return;
        }
        // Removes the sub-channel sections and drops the media list, so the reply rebuilds them
        // instead of adding to the old ones.
        clearContent();
        setLoading(true);
        reloadPending = true;
        // Requests page 1 with reloadPending set, so onResponse replaces the channel and calls
        // populateChannel again.
        pendingRequest = HttpRequester.requestChannel(this, channel.channelInfo.id, 1, 1, restricted);
    }

    /**
     * Stores the channel model that should be rendered within the fragment.
     */
    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    /**
     * Registers the callback used to report channel related interactions.
     */
    public void setChannelListener(ChannelActionListener l) {
        channelListener = l;
    }

    /**
     * Sets the callback handed on to the channel info fragment.
     */
    public void setInfoListener(CertificateCallback l) {
        infoListener = l;
    }

    /**
     * Registers the listener that reacts to media item clicks generated within the fragment.
     */
    public void setMediaClickListener(ComponentListener l) {
        mediaClickListener = l;
    }

    /**
     * Sets the restricted flag sent with channel requests and passed to the child fragments.
     */
    public void setRestricted(boolean r) {
        restricted = r;
    }

    public void setUserGroup(UserGroupInfo info) {
        userGroup = info;
    }

    /**
     * Toggles the progress bar visibility while API requests are running.
     */
    public void setLoading(boolean shouldBeLoading) {
        if (progressBar != null) {
            progressBar.setVisibility(shouldBeLoading ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Left empty, so the instance field keeps the value it was given at construction.
     */
    @Override
    public void setInstance(Instance instance) {
    }

    @Override
    public void setUser(User user) {
        this.user = user;
    }

    @Override
    public void onMediaClick(GeneralMediaInfo mediaInfo, Object source) {
        // Nothing happens without mediaClickListener, even in the sub-channel case; that case also
        // calls channelListener, which has to be set when sub-channel navigation is enabled.
        if (mediaClickListener != null) {
            if (source instanceof SubChannel && EitvApplication.currentInstanceInfo.subchannel_navigation) {
                channelListener.onSubChannelMediaClick((SubChannel) source, mediaInfo, false);
            } else {
                mediaClickListener.onMediaSelected(mediaInfo);
            }
        }
    }

    @Override
    public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // offer the load-more button once the bottom of the scroll view is reached
        if (scrollY == v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight()) {
            // Looked up inside rootView each time the bottom is reached, since the button belongs
            // to a child list layout; when it is not found, nothing is offered.
            loadMoreButton = rootView.findViewById(R.id.general_media_list_load_more_btn);
            if (loadMoreButton != null){
                // The button is not offered once the pagination reports the last page.
                if (!channel.pagination.last) {
                    loadMoreButton.setVisibility(View.VISIBLE);
                    loadMoreButton.setOnClickListener(view -> loadNextPage(view));
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        EitvApplication.logMessage(getClass().getSimpleName(), "onCreateView");
        rootView = inflater.inflate(R.layout.channel_media_list_layout, container, false);
        mainLayout = rootView.findViewById(R.id.channel_media_list_main_layout);
        scrollView = rootView.findViewById(R.id.channel_media_list_scroll);
        quizContainer = rootView.findViewById(R.id.channel_quiz_container);
        mediaContainer = rootView.findViewById(R.id.channel_media_list_container);
        subChannelContainer = rootView.findViewById(R.id.channel_subchannel_list_container);
        relatedContainer = rootView.findViewById(R.id.channel_related_media_list_container);
        progressBar = rootView.findViewById(R.id.channel_media_list_progress_bar);
        // The first creation builds the content; later creations reuse the child fragments the
        // child manager kept.
        if (!initialized) {
            populateChannel();
            initialized = true;
        } else {
            setLoading(false);
        }
        ThemeUtils.styleProgressBar(progressBar, instance);
        ThemeUtils.styleBackground(mainLayout, instance);
        return rootView;
    }

    @Override
    public void onDestroy() {
        EitvApplication.logMessage(getClass().getSimpleName(), "onDestroy");
        if (pendingRequest != null) {
            // Cancels only the request sent most recently.
            pendingRequest.cancel();
        }
        releaseViews(mainLayout);
        if (subChannels != null) {
            subChannels.clear();
        }
        instance = null;
        user = null;
        channel = null;
        mediaClickListener = null;
        infoListener = null;
        channelListener = null;
        mediaListFragment = null;
        progressBar = null;
        subChannels = null;
        mainLayout = null;
        quizContainer = null;
        mediaContainer = null;
        subChannelContainer = null;
        relatedContainer = null;
        super.onDestroy();
    }

    @Override
    public void onFailure(Call call, Throwable t) {
        // A failed request hides the spinner; a failed sub-channel is passed over, so the ones
        // queued after it still load.
        setLoading(false);
        // Only the sub-channel chain continues after a failure; a failed channel page just hides
        // the spinner.
        if (call == subChannelRequest && subChannels != null && subChannels.size() > 0) {
            pendingRequest = subChannelRequest = HttpRequester.requestSubChannel(this, channel.channelInfo.id, subChannels.pop().id, 1, restricted);
        }
    }

    @Override
    public void onResponse(Call call, Response response) {
        // A reply after destroy, to a request that was not the last one sent, finds channel null
        // and is dropped.
        if (response.isSuccessful() && channel != null) {
            if (response.body() instanceof Channel) {
                Channel latestChannel = (Channel) response.body();
                // A refresh replaces the channel and rebuilds everything; dropping mediaListFragment
                // first makes populateChannel create a new list.
                if (reloadPending) {
                    channel = latestChannel;
                    mediaListFragment = null;
                    populateChannel();
                    reloadPending = false;
                } else {
                    // Created for the first page reply when there is no list yet, for example when
                    // the channel's first load had no media; it is placed in the related
                    // container.
                    if (mediaListFragment == null) {
                        mediaListFragment = new GeneralMediaListFragment();
                        mediaListFragment.setInstance(instance);
                        mediaListFragment.setUser(user);
                        mediaListFragment.setRestricted(restricted);
                        mediaListFragment.setChannelRestricted(channel.restricted);
                        mediaListFragment.setMediaItems(latestChannel.medias);
                        mediaListFragment.setSelectionListener(mediaClickListener);
                        mediaListFragment.setUserGroup(userGroup);
                        mediaListFragment.setChannelMode(true);

                        // The list mode depends on whether the channel has sub-channels.
                        if (channel.subchannels != null && channel.subchannels.size() > 0) {
                            mediaListFragment.setMode(1);
                        } else {
                            mediaListFragment.setMode(0);
                        }
                        relatedContainer.setVisibility(View.VISIBLE);
                        replaceFragment(relatedContainer.getId(), mediaListFragment);
                    } else {
                        mediaListFragment.addMediaItems(latestChannel.medias);
                    }
                    // Keeping the latest pagination makes the next loadNextPage ask for current +
                    // 1 and lets onScrollChange stop offering the button on the last page.
                    channel.pagination = latestChannel.pagination;
                    // The load-more button is hidden after each reply; it is shown again when the
                    // bottom is reached, unless that reply was the last page.
                    if (loadMoreButton != null){
                        loadMoreButton.setVisibility(View.GONE);
                    }
                }
            }
            if (response.body() instanceof SubChannel) {
                // The next queued sub-channel is requested only after this section is added, so at
                // most one sub-channel request is in flight.
                addSubChannelFragment((SubChannel) response.body());
                if (subChannels != null && subChannels.size() > 0) {
                    SubChannelInfo currentSubChannel = subChannels.pop();
                    pendingRequest = subChannelRequest = HttpRequester.requestSubChannel(this, channel.channelInfo.id, currentSubChannel.id, 1, restricted);
                }
            }
        } else {
            onFailure(call, null);
        }
        // Hides the spinner after every reply, including unsuccessful ones, as onFailure does.
        setLoading(false);
    }

    @Override
    public void clearContent() {
        super.clearContent();
        // Clears the stacked sections so those re-added after a refresh do not sit below the old
        // ones.
        subChannelContainer.removeAllViews();
        mediaListFragment = null;
    }

    @Override
    public void onSubChannelSelected(Object source) {
        if (channelListener != null) {
            if (source instanceof SubChannel) {
                // Only SubChannel sources are reported, always with isLive false.
                channelListener.onSubChannelClick((SubChannel) source, false);
            }
        }
    }
}
