/*
 * Binds user-group rows in a RecyclerView. Each row has a themed title, a thumbnail, a plan pager
 * with arrow navigation, a subscribe button and a horizontal strip of channel thumbnails.
 * onBindViewHolder passes the group to the holder's bind, which shows the group's cached
 * channelsInfo or, if there is none, requests page 1 through HttpRequester with the holder as the
 * Retrofit callback. The holder appends each response's thumbnails, and when the strip reaches its
 * end it asks for the next page using the stored Pagination. onViewRecycled clears that per-holder
 * state and cancels the pending call so a late response does not fill a reused row.
 */
package usergroup;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.images.ThumbnailLoader;

import app.listeners.BottomReachedListener;

import com.telraren.eitvcloudapi.model.ChannelInfo;
import com.telraren.eitvcloudapi.model.Pagination;
import com.telraren.eitvcloudapi.model.SubscriptionInfo;
import com.telraren.eitvcloudapi.model.Subscriptions;
import com.telraren.eitvcloudapi.model.UserGroup;
import com.telraren.eitvcloudapi.model.UserGroupInfo;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.pekplay.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import adapters.BaseChannelAdapter;
import app.adapters.ChannelThumbnailAdapter;

import utils.CurrencyFormatter;
import utils.ThemeUtils;

/**
 * Adapter for the user-group list. Each row shows a group's title, thumbnail, a pager of its
 * plans, a subscribe button and a horizontally paged strip of channel thumbnails. The channels for
 * each row are fetched per holder.
 */
public class UserGroupAdapter extends BaseChannelAdapter {
    /**
     * Used for theming and passed to each plan adapter; when null, colors always come from the
     * app's color resources.
     */
    private Instance instance;
    private LayoutInflater inflater;
    /**
     * The signed-in user's subscriptions, matched by group id at bind time; while null, no group
     * counts as subscribed by the user.
     */
    private Subscriptions subscriptions;
    /**
     * Set only through setUser, not by the constructor, so the permission override in
     * onBindViewHolder applies only to rows bound after setUser.
     */
    private User user;
    /**
     * Receives plan and subscribe taps; while null, those taps do nothing.
     */
    private SubscribeHandler listener;

    UserGroupAdapter(Instance instance, User user) {
        super(instance, user, false, false, null);
        this.instance = instance;
        // Inflates from the application context, so row views do not depend on any activity theme.
        inflater = LayoutInflater.from(EitvApplication.getInstance());

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = inflater.inflate(R.layout.user_group_list_item, parent, false);
        return new UserGroupViewHolder(view);
    }

    /**
     * Takes effect on the next bind of each row; rows already on screen keep their current button
     * state.
     */
    public void setUser(User user) {
        this.user = user;
    }

    void setListener(SubscribeHandler listener) {
        this.listener = listener;
    }

    /**
     * Rows already bound are not refreshed here; the new list is read only when a row is bound
     * again.
     */
    void setSubscriptions(Subscriptions subscriptions) {
        this.subscriptions = subscriptions;
    }

    class UserGroupViewHolder extends RecyclerView.ViewHolder implements Callback, BottomReachedListener {
        /**
         * The latest request for this row's channels; kept so onViewRecycled can cancel it.
         */
        Call pendingCall;
        AppCompatButton subscribeButton;
        AppCompatImageView arrowLeft;
        AppCompatImageView arrowRight;
        AppCompatTextView titleView;
        AppCompatImageView thumbView;
        RelativeLayout mainLayout;
        ViewPager plansPager;
        RecyclerView channelsView;
        /**
         * Paging state from the last successful response; null until one arrives and reset on
         * recycle, and while null loadNextPage requests nothing.
         */
        Pagination pagination;
        /**
         * The group whose channels this holder shows; responses that arrive while it is null are
         * dropped.
         */
        UserGroupInfo boundGroup;
        /**
         * Thumbnail adapter for the channel strip; set to null on recycle and recreated lazily by
         * bind or onResponse.
         */
        ChannelThumbnailAdapter channelAdapter;

        UserGroupViewHolder(View itemView) {
            super(itemView);
            mainLayout = itemView.findViewById(R.id.usergroup_main_layout);
            titleView = itemView.findViewById(R.id.usergroup_title);
            thumbView = itemView.findViewById(R.id.usergroup_thumb);
            plansPager = itemView.findViewById(R.id.usergroup_plans_pager);
            arrowLeft = itemView.findViewById(R.id.item_arrow_left);
            arrowRight = itemView.findViewById(R.id.item_arrow_right);
            subscribeButton = itemView.findViewById(R.id.usergroup_subscribe_btn);
            channelsView = itemView.findViewById(R.id.usergroup_channels);
            // Registers the holder as the strip's bottom-reached listener, so scrolling the
            // channel strip to its end calls loadNextPage.
            if (channelAdapter == null) {
                channelAdapter = new ChannelThumbnailAdapter();
                channelAdapter.setBottomReachedListener(this);
                channelsView.setAdapter(channelAdapter);
            }
            if(boundGroup!=null) {
                if(boundGroup.channelsInfo!=null) {
                    for (ChannelInfo channelInfo : boundGroup.channelsInfo) {
                        channelAdapter.addItem(channelInfo.thumb_url);
                    }
                    channelAdapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Starts the channel strip for a group: a request when nothing is cached, or the cached
         * thumbnails otherwise.
         */
        public void bind(UserGroupInfo usergroup){
            this.boundGroup = usergroup;
            if(usergroup!=null) {
                if (usergroup.channelsInfo == null || usergroup.channelsInfo.isEmpty()) {
                    // Asks for page 1 with this holder as callback; the result arrives in
                    // onResponse, which sets pagination and fills the strip.
                    pendingCall = HttpRequester.requestUserGroup(this, usergroup.id, 1);
                }
                else{
                    // The adapter is null here after onViewRecycled, so a reused holder gets a new
                    // one before thumbnails are appended.
                    if (channelAdapter == null) {
                        channelAdapter = new ChannelThumbnailAdapter();
                        channelAdapter.setBottomReachedListener(this);
                        channelsView.setAdapter(channelAdapter);
                    }
                    // Appends without clearing, relying on onViewRecycled having replaced the
                    // adapter; pagination stays null on this path, so reaching the strip's end
                    // loads nothing further.
                    for (ChannelInfo channelInfo : boundGroup.channelsInfo) {
                        channelAdapter.addItem(channelInfo.thumb_url);
                    }
                }
            }
        }

        @Override
        public void loadNextPage() {
            Pagination currentPage = pagination;
            if(currentPage!=null && !currentPage.last){
                pendingCall = HttpRequester.requestUserGroup(this,boundGroup.id,currentPage.current +1);
            }
        }

        @Override
        public void onFailure(Call call, Throwable t) {

        }

        @Override
        public void onResponse(Call call, Response response) {
            if(response.isSuccessful() && response.body() instanceof UserGroup){
                UserGroup userGroup = (UserGroup) response.body();
                // A null boundGroup means the row was recycled after the request went out, so the
                // page is discarded.
                if (boundGroup!= null) {
                    // Replaces the cached list with this page's channels only, while the strip
                    // below keeps the earlier pages and appends the new ones.
                    boundGroup.channelsInfo = userGroup.channelsInfo;
                    pagination = userGroup.pagination;
                    if(channelAdapter == null) {
                        channelAdapter = new ChannelThumbnailAdapter();
                        channelAdapter.setBottomReachedListener(this);
                        channelsView.setAdapter(channelAdapter);
                    }
                    for (ChannelInfo channelInfo : userGroup.channelsInfo) {
                        channelAdapter.addItem(channelInfo.thumb_url);
                    }
                    // Needed because addItem alone does not refresh the strip.
                    channelAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The base adapter handles its own binding first, and items and bottomListener come from
        // it.
        super.onBindViewHolder(holder, position);
        if (holder instanceof UserGroupViewHolder) {
            Context context = EitvApplication.getInstance();
            UserGroupViewHolder usergroupHolder = (UserGroupViewHolder) holder;
            UserGroupInfo usergroup = (UserGroupInfo) items.get(position);
            usergroupHolder.bind(usergroup);
            usergroupHolder.titleView.setText(usergroup.name.toUpperCase());
            ThumbnailLoader.loadIntoAppCompat(context, usergroup.thumb_url, usergroupHolder.thumbView);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) usergroupHolder.thumbView.getLayoutParams();
            // Pushes the thumbnail 70dp down from the top, converted to pixels for the device
            // density.
            params.setMargins(0, CurrencyFormatter.dpToPx(context, 70), 0, 0);
            usergroupHolder.thumbView.setLayoutParams(params);
            usergroupHolder.arrowLeft.setImageResource(R.drawable.arrow_backward);
            usergroupHolder.arrowRight.setImageResource(R.drawable.arrow_forward);
            // Recommended groups get the primary colors and a background on the whole row. Other
            // groups get the layout's row background back and use the body colors. In both cases, when
            // a theme is active the colors come from the current instance info and the arrows take
            // the text color.
            if(usergroup.recommended){
                int bg;
                int textColor;
                int blockColor;
                int contrast;
                // Custom colors apply only when an instance is set and the theme reports custom
                // colors; Color.parseColor throws IllegalArgumentException if a stored color
                // string is not a valid color.
                if(instance!=null && ThemeUtils.hasCustomColors()){
                    bg = Color.parseColor(EitvApplication.currentInstanceInfo.color_primary_bg);
                    textColor = Color.parseColor(EitvApplication.currentInstanceInfo.color_primary_font);
                    // The title strip gets a shade derived from the row background, so it stands
                    // out from the row.
                    contrast = ThemeUtils.shadeColor(bg);
                    ThemeUtils.styleButton(usergroupHolder.subscribeButton, instance);
                    blockColor = textColor;
                }
                else {
                    bg = context.getResources().getColor(R.color.square_recommended_usergroup_background);
                    contrast = ThemeUtils.shadeColor(bg);
                    textColor = context.getResources().getColor(R.color.square_recommended_usergroup_title_text_color);
                    blockColor = context.getResources().getColor(R.color.square_recommended_usergroup_arrows_color);
                    int subTxtColor = context.getResources().getColor(R.color.square_recommended_usergroup_btn_txt_color);
                    int subColor = context.getResources().getColor(R.color.square_recommended_usergroup_btn_color);
                    usergroupHolder.subscribeButton.setBackgroundColor(subColor);
                    usergroupHolder.subscribeButton.setTextColor(subTxtColor);
                }
                usergroupHolder.mainLayout.setBackgroundColor(bg);
                usergroupHolder.titleView.setBackgroundColor(contrast);
                usergroupHolder.titleView.setTextColor(textColor);
                usergroupHolder.arrowLeft.setColorFilter(blockColor);
                usergroupHolder.arrowRight.setColorFilter(blockColor);

                // The recommended title has two lines: the group name at full size, then the
                // uppercased "recommended" string at 70% size.
                String recommendedStr = context.getResources().getString(R.string.recommended).toUpperCase();
                SpannableString titleStr = new SpannableString(usergroup.name.toUpperCase());
                SpannableString recommendStr = new SpannableString(recommendedStr);
                titleStr.setSpan(new RelativeSizeSpan(1f), 0, titleStr.length(), 0);
                recommendStr.setSpan(new RelativeSizeSpan(0.7f), 0, recommendStr.length(), 0);
                CharSequence str = TextUtils.concat(titleStr, "\n", recommendStr);
                usergroupHolder.titleView.setText(str);
            }
            else{
                int bg;
                int textColor;
                int blockColor;
                int contrast;
                // Same color choice as for recommended groups, but using the body colors and link
                // styling for the button.
                if(instance!=null && ThemeUtils.hasCustomColors()){
                    bg = Color.parseColor(EitvApplication.currentInstanceInfo.color_body_bg);
                    textColor = Color.parseColor(EitvApplication.currentInstanceInfo.color_body_font);
                    contrast = ThemeUtils.shadeColor(bg);
                    ThemeUtils.applyLinkStyle(usergroupHolder.subscribeButton, instance);
                    blockColor = textColor;
                }
                else {
                    bg = context.getResources().getColor(R.color.square_usergroup_background);
                    contrast = ThemeUtils.shadeColor(bg);
                    textColor = context.getResources().getColor(R.color.square_usergroup_title_text_color);
                    blockColor = context.getResources().getColor(R.color.square_usergroup_arrows_color);
                    int subTxtColor = context.getResources().getColor(R.color.square_usergroup_btn_txt_color);
                    int subColor = context.getResources().getColor(R.color.square_usergroup_btn_color);
                    usergroupHolder.subscribeButton.setBackgroundColor(subColor);
                    usergroupHolder.subscribeButton.setTextColor(subTxtColor);
                }
                // Removes any background a recommended group set on this recycled layout.
                usergroupHolder.mainLayout.setBackground(null);
                usergroupHolder.titleView.setBackgroundColor(contrast);
                usergroupHolder.titleView.setTextColor(textColor);
                usergroupHolder.arrowLeft.setColorFilter(blockColor);
                usergroupHolder.arrowRight.setColorFilter(blockColor);
                usergroupHolder.titleView.setText(usergroup.name.toUpperCase());
            }

            // Each bind installs a new plan adapter and a page listener bound to this holder, so
            // the arrows follow swipes as well as taps.
            PlanPageListener pageListener = new PlanPageListener();
            pageListener.holder = usergroupHolder;
            ProgramInfoFragment planAdapter = new ProgramInfoFragment(context,usergroup,instance);
            usergroupHolder.plansPager.setAdapter(planAdapter);
            usergroupHolder.plansPager.addOnPageChangeListener(pageListener);

            boolean subscribed = false;
            if(subscriptions!=null){
                // Stops at the first subscription whose user_group_id matches this group's id.
                for (SubscriptionInfo subInfo : subscriptions.subscriptions) {
                    if (subInfo.user_group_id.equals(usergroup.id)) {
                        subscribed = true;
                        break;
                    }
                }
            }
            // Both the title and the thumbnail report a plan tap, using whatever plan page the
            // pager shows at the moment of the tap.
            PlanClickListener planClickListener = new PlanClickListener();
            planClickListener.adapter = planAdapter;
            planClickListener.group = usergroup;
            planClickListener.pager = usergroupHolder.plansPager;
            usergroupHolder.titleView.setOnClickListener(planClickListener);
            usergroupHolder.thumbView.setOnClickListener(planClickListener);


            SubscribeClickListener subscribeClickListener = new SubscribeClickListener();
            subscribeClickListener.adapter = planAdapter;
            subscribeClickListener.group = usergroup;
            subscribeClickListener.pager = usergroupHolder.plansPager;
            usergroupHolder.subscribeButton.setOnClickListener(subscribeClickListener);

            // Button state: the group is subscribed and the user holds a matching subscription, so
            // the button shows "edit"; the group is subscribed and the user has no match, so the
            // button is hidden; the group is not subscribed, so the button shows "subscribe plan".
            if (usergroup.subscribed) {
                if(subscribed) {
                    usergroupHolder.subscribeButton.setText(R.string.edit);
                    usergroupHolder.subscribeButton.setVisibility(View.VISIBLE);
                }
                else{
                    usergroupHolder.subscribeButton.setVisibility(View.GONE);
                }
            }
            else{
                usergroupHolder.subscribeButton.setText(R.string.subscribe_plan);
                usergroupHolder.subscribeButton.setVisibility(View.VISIBLE);
            }

            // Publisher, admin and custom users always see a visible, non-clickable "subscribed"
            // label, which overrides the state chosen above. user.userInfo and its permission must
            // be non-null here.
            if (user != null) {
                String permission = user.userInfo.permission;
                if (permission.equals("publisher") || permission.equals("admin") || permission.equals("custom")) {
                    usergroupHolder.subscribeButton.setText(context.getResources().getString(R.string.usergroup_subscribed));
                    // Must come after setOnClickListener above, which makes the view clickable
                    // again; that same call restores clickability when the row is rebound for an
                    // ordinary user.
                    usergroupHolder.subscribeButton.setClickable(false);
                    usergroupHolder.subscribeButton.setVisibility(View.VISIBLE);
                }
            }

            // Arrow setup assumes the pager starts on page 0: one plan hides both arrows, several
            // plans show only the forward arrow, and zero plans leaves the arrows as they were.
            int count = planAdapter.getCount();
            if(count==1) {
                usergroupHolder.arrowLeft.setVisibility(View.GONE);
                usergroupHolder.arrowRight.setVisibility(View.GONE);
            }
            else if(count>1){
                usergroupHolder.arrowLeft.setVisibility(View.GONE);
                usergroupHolder.arrowRight.setVisibility(View.VISIBLE);
                PrevArrowListener prevListener = new PrevArrowListener();
                prevListener.holder = usergroupHolder;
                usergroupHolder.arrowLeft.setOnClickListener(prevListener);
                NextArrowListener nextListener = new NextArrowListener();
                nextListener.holder = usergroupHolder;
                // Captures the page count at bind time; the forward arrow will not move past page
                // pageCount - 1.
                nextListener.pageCount = count;
                usergroupHolder.arrowRight.setOnClickListener(nextListener);
            }
        }

        if(bottomListener !=null){
            // Reaching the last loaded group asks the outer list's listener for the next page of
            // groups.
            if(position==items.size() -1){
                bottomListener.loadNextPage();
            }
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        UserGroupViewHolder usergroupHolder = (UserGroupViewHolder) holder;
        usergroupHolder.thumbView.setImageDrawable(null);
        usergroupHolder.arrowLeft.setImageDrawable(null);
        usergroupHolder.arrowRight.setImageDrawable(null);
        usergroupHolder.pagination = null;
        // Detaching the adapter from the strip as well lets the next bind or response create a
        // fresh one instead of appending to the old thumbnails.
        usergroupHolder.channelAdapter = null;
        usergroupHolder.channelsView.setAdapter(null);
        usergroupHolder.boundGroup = null;
        Call pendingCall = usergroupHolder.pendingCall;
        if(pendingCall!=null){
            pendingCall.cancel();
            usergroupHolder.pendingCall = null;
        }
    }

    /**
     * Reports a tap on the title or thumbnail with the group and the plan at its row's page, or
     * with a null plan when no plan adapter is set.
     */
    class PlanClickListener implements View.OnClickListener {
        ProgramInfoFragment adapter;
        UserGroupInfo group;
        ViewPager pager;

        @Override
        public void onClick(View v) {
            if (listener != null) {
                UserGroupInfo.PlanItem item = (adapter != null) ? adapter.getPlanItem(pager.getCurrentItem()) : null;
                listener.onPlanClick(group, item);
            }
        }
    }

    /**
     * Reports a subscribe-button tap with the group and the plan at the pager's current page, or
     * with a null plan when no plan adapter is set.
     */
    class SubscribeClickListener implements View.OnClickListener {
        ProgramInfoFragment adapter;
        UserGroupInfo group;
        ViewPager pager;

        @Override
        public void onClick(View v) {
            if (listener != null) {
                UserGroupInfo.PlanItem item = (adapter != null) ? adapter.getPlanItem(pager.getCurrentItem()) : null;
                listener.onSubscribeClick(group, item);
            }
        }
    }

    /**
     * Moves the plan pager back one page; a tap on page 0 does nothing.
     */
    class PrevArrowListener implements View.OnClickListener {
        UserGroupViewHolder holder;

        @Override
        public void onClick(View v) {
            int item = holder.plansPager.getCurrentItem() - 1;
            if (item >= 0) {
                holder.plansPager.setCurrentItem(item);
            }
        }
    }

    /**
     * Keeps the arrow visibility in step with the plan page shown, whether the page changed by
     * swipe or by arrow tap.
     */
    class PlanPageListener implements ViewPager.OnPageChangeListener {
        UserGroupViewHolder holder;

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        /**
         * Shows the back arrow except on the first page and the forward arrow except on the last
         * page. For example, with 3 plans, page 1 shows both arrows.
         */
        @Override
        public void onPageSelected(int position) {
            PagerAdapter adapter = holder.plansPager.getAdapter();
            if (adapter != null) {
                // Reads the count live from the pager's adapter, so it matches the adapter
                // installed by the latest bind.
                int count = adapter.getCount();
                if(count==1) {
                    holder.arrowLeft.setVisibility(View.GONE);
                    holder.arrowRight.setVisibility(View.GONE);
                }
                else if(count>1){
                    if(position==count-1){
                        holder.arrowLeft.setVisibility(View.VISIBLE);
                        holder.arrowRight.setVisibility(View.GONE);
                    }
                    else if(position==0){
                        holder.arrowLeft.setVisibility(View.GONE);
                        holder.arrowRight.setVisibility(View.VISIBLE);
                    }
                    else{
                        holder.arrowLeft.setVisibility(View.VISIBLE);
                        holder.arrowRight.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }
    }

    /**
     * Moves the plan pager forward one page. For example, with pageCount 3 and the pager on page
     * 2, item becomes 3, which is not below 3, so the pager stays put.
     */
    class NextArrowListener implements View.OnClickListener {
        UserGroupViewHolder holder;
        int pageCount;

        @Override
        public void onClick(View v) {
            int item = holder.plansPager.getCurrentItem() + 1;
            if (item < pageCount) {
                holder.plansPager.setCurrentItem(item);
            }
        }
    }
}
