/*
 * Shows one user group: its picture, name, description, a summary of plan prices, an optional HTML
 * description, a subscribe button and a paged list of channels. Callers set the user, group,
 * handlers and listeners before the view is created. onCreateView then reads the user's permission
 * and either binds at once or first fetches every page of the user's subscriptions, binding when
 * the last page arrives. bindGroupDetails fills the header, sets up the button and requests the
 * first channel page, and onBottomReached asks for later pages. Both kinds of request return
 * through onResponse, which tells them apart by the type of the response body.
 */
package usergroup;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.images.ThumbnailLoader;
import app.listeners.BottomReachedListener;
import app.webview.CertificateCallback;
import app.webview.WebViewFragment;

import base.BaseFragment3;

import channel.ChannelActionListener;

import com.telraren.eitvcloudapi.model.Pagination;
import com.telraren.eitvcloudapi.model.PaymentGateway;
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

import java.util.Locale;

import utils.CurrencyFormatter;
import utils.ThemeUtils;

/**
 * Serves as its own Retrofit callback for subscription and user-group requests, so one onResponse
 * handles both.
 */
public class UserGroupFragment extends BaseFragment3 implements Callback, BottomReachedListener, CertificateCallback {
    private Instance instance;
    private User user;
    /**
     * Must be set through setGroupInfo before the view is created; bindGroupDetails does nothing
     * while it is null.
     */
    private UserGroupInfo groupInfo;
    /**
     * Collects every page of the user's subscriptions. It stays null for anonymous and manageable
     * users, because onCreateView never requests subscriptions for them.
     */
    private Subscriptions subscriptions;
    /**
     * Tracks channel pages only; subscription pages are followed through a local variable in
     * onResponse.
     */
    private Pagination pagination;
    private NestedScrollView mainLayout;
    private LinearLayout infoLayout;
    private ProgressBar progressBar;
    private AppCompatImageView iconView;
    private AppCompatTextView titleView;
    private AppCompatTextView durationView;
    private AppCompatTextView descView;
    private AppCompatButton subscribeButton;
    private LinearLayout htmlLayout;
    private RecyclerView channelsView;

    private ChannelAdapter channelAdapter;
    /**
     * Copied into the adapter in onCreateView, so it must be set before the view is created to
     * reach the channel rows.
     */
    private ChannelActionListener channelListener;

    private SubscribeHandler subscribeHandler;
    private CertificateCallback contentListener;

    private String permission;
    /**
     * True for the publisher, admin and custom roles. These users get a non-clickable "subscribed"
     * button instead of the subscribe or edit actions.
     */
    private boolean manageable;

    public UserGroupFragment() {
        instance = EitvApplication.getInstance().getCurrentInstance();
        // Starts as an empty string so the role checks in onCreateView work when no user is set.
        permission = "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.user_group_fragment_layout, container, false);
        rootView = v;
        mainLayout = v.findViewById(R.id.user_group_main_layout);
        infoLayout = v.findViewById(R.id.user_group_fragment_info_layout);
        progressBar = v.findViewById(R.id.user_group_fragment_progress);
        iconView = v.findViewById(R.id.user_group_fragment_icon);
        titleView = v.findViewById(R.id.user_group_fragment_name);
        durationView = v.findViewById(R.id.user_group_fragment_duration);
        descView = v.findViewById(R.id.user_group_fragment_desc);
        subscribeButton = v.findViewById(R.id.user_group_fragment_subscribe);
        htmlLayout = v.findViewById(R.id.user_group_fragment_html);
        channelsView = v.findViewById(R.id.user_group_fragment_channels);
        channelsView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Turns off the list's own nested scrolling, so the list moves with the enclosing
        // NestedScrollView.
        channelsView.setNestedScrollingEnabled(false);

        subscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (subscribeHandler != null) {
                    // Hands over the whole group with null as the second argument; nothing happens
                    // when no handler is set.
                    subscribeHandler.onSubscribeClick(groupInfo, null);
                }
            }
        });

        // Kept hidden until bindGroupDetails decides what the button should show.
        subscribeButton.setVisibility(View.GONE);

        // Receives the user set through setUser up to this point; a user set later does not reach
        // the adapter.
        channelAdapter = new ChannelAdapter(instance, user);
        channelAdapter.setChannelListener(channelListener);
        channelAdapter.setBottomReachedListener(this);
        channelsView.setAdapter(channelAdapter);

        if (user != null) {
            permission = user.userInfo.permission;
        }
        // For example, permission "admin" gives true, while "" (no user) or any other role gives
        // false. equals is called on permission, so a user whose permission is null would throw
        // here.
        manageable = permission.equals("publisher") || permission.equals("admin") || permission.equals("custom");

        // Privileged roles skip the subscription lookup
        if (user == null) {
            bindGroupDetails();
        } else if (manageable) {
            bindGroupDetails();
        } else {
            // Starts at page 1. onResponse asks for each next page until the last one arrives, and
            // only then binds the group.
            HttpRequester.requestUserSubscriptions(this, user.userInfo.id, 1, false);
        }

        applyInstance(instance);

        return v;
    }

    /**
     * Applies the instance theme to the header views and the button; channel rows are styled by
     * the adapter.
     */
    public void applyInstance(Instance instance) {
        ThemeUtils.styleBackground(mainLayout, instance);
        ThemeUtils.styleBackground(infoLayout, instance);
        ThemeUtils.styleProgressBar(progressBar, instance);
        ThemeUtils.styleText(titleView, instance);
        ThemeUtils.styleText(durationView, instance);
        ThemeUtils.styleText(descView, instance);
        ThemeUtils.styleButton(subscribeButton, instance);
    }

    @Override
    public void refresh() {
    }

    @Override
    public void setInstance(Instance instance) { }

    @Override
    public void setUser(User user) {
        this.user = user;
    }

    @Override
    public void onDestroy() {
        // After this method the view fields are null. Responses are applied only when isAdded() passes.
        releaseViews(mainLayout);
        // Detaches the adapter from the list before the fields below drop their references.
        channelsView.setAdapter(null);

        groupInfo = null;
        instance = null;
        user = null;
        subscriptions = null;
        pagination = null;
        mainLayout = null;
        progressBar = null;
        iconView = null;
        titleView = null;
        durationView = null;
        descView = null;
        subscribeButton = null;
        htmlLayout = null;
        channelAdapter = null;
        channelListener = null;
        contentListener = null;

        super.onDestroy();
    }

    public void setSubscribeHandler(SubscribeHandler subscribeHandler) {
        this.subscribeHandler = subscribeHandler;
    }

    public void setChannelListener(ChannelActionListener listener) {
        channelListener = listener;
    }

    public void setContentListener(CertificateCallback listener) {
        contentListener = listener;
    }

    /**
     * Must be called before onCreateView, because binding and every channel request read the id
     * and plans from this object.
     */
    public void setGroupInfo(UserGroupInfo info) {
        groupInfo = info;
    }

    @Override
    public void onBottomReached() {
        // The progress bar shows only while a next page is asked for; a UserGroup response hides
        // it. This needs a first page, because pagination stays null until one arrives.
        if (!pagination.last) {
            progressBar.setVisibility(View.VISIBLE);
            // Asks for the page after the last one received; for example, current 2 requests page
            // 3.
            HttpRequester.requestUserGroup(this, groupInfo.id, pagination.current + 1);
        }
    }

    @Override
    public void onOpenUrl(String url) {
        if (contentListener != null) {
            contentListener.onOpenUrl(url);
        }
    }

    @Override
    public void onDurationChanged(String duration) {
    }

    private void bindGroupDetails() {
        // A null context means the fragment is not attached, so nothing is bound and no channel
        // request is made.
        Context context = getContext();
        if (context != null && groupInfo != null) {
            ThumbnailLoader.loadThumbnail(context, groupInfo.thumb_url, iconView);
            titleView.setText(groupInfo.name);
            descView.setText(groupInfo.description);
            // Fills the duration line with the plan and price summary from formatPlans.
            durationView.setText(formatPlans());

            loadNextPage();

            String description = groupInfo.html_description;
            if (description != null && !description.isEmpty()) {
                // Adds the HTML description in a child fragment inside htmlLayout, with this
                // fragment as its progress listener; this happens only when the text is non-empty.
                final WebViewFragment htmlFragment = new WebViewFragment();
                htmlFragment.setFullWidth(true);
                htmlFragment.setInstance(instance);
                htmlFragment.setFallbackHtml(description);
                htmlFragment.setProgressListener(this);
                getChildFragmentManager().beginTransaction()
                        .add(htmlLayout.getId(), htmlFragment)
                        .commitAllowingStateLoss();
            }

            // When the instance turns subscriptions off, the button stays hidden whatever the
            // group's state.
            if (!EitvApplication.currentInstanceInfo.subscription_enabled) {
                subscribeButton.setVisibility(View.GONE);
            } else if (groupInfo.subscribed) {
                if (groupInfo.recurrent) {
                    if (manageable) {
                        subscribeButton.setText(getString(R.string.usergroup_subscribed));
                        subscribeButton.setClickable(false);
                    } else {
                        // A non-manageable subscriber to a recurrent group sees the edit action,
                        // unless the check below finds no matching subscription.
                        subscribeButton.setText(getString(R.string.edit_signature));
                    }
                    subscribeButton.setVisibility(View.VISIBLE);
                    boolean isOnSubscriptions = false;

                    // Looks for the group's id among the fetched subscriptions. For manageable
                    // users the list was never fetched, so the flag stays false.
                    if (subscriptions != null) {
                        for (SubscriptionInfo subscription : subscriptions.subscriptions) {
                            if (subscription.user_group_id.equals(groupInfo.id)) {
                                isOnSubscriptions = true;
                                break;
                            }
                        }
                    }

                    // Without a matching subscription, manageable users keep the non-clickable
                    // "subscribed" button, and all other users lose the button.
                    if (!isOnSubscriptions) {
                        if (manageable) {
                            subscribeButton.setText(getString(R.string.usergroup_subscribed));
                            subscribeButton.setClickable(false);
                            subscribeButton.setVisibility(View.VISIBLE);
                        } else {
                            subscribeButton.setVisibility(View.GONE);
                        }
                    }
                } else {
                    // A non-recurrent subscribed group shows "subscribed", but only manageable
                    // users get a non-clickable button.
                    subscribeButton.setText(getString(R.string.usergroup_subscribed));
                    if (manageable) {
                        subscribeButton.setClickable(false);
                    }
                    subscribeButton.setVisibility(View.VISIBLE);
                }
            } else {
                if (manageable) {
                    subscribeButton.setText(getString(R.string.usergroup_subscribed));
                    subscribeButton.setClickable(false);
                    subscribeButton.setVisibility(View.VISIBLE);
                } else {
                    subscribeButton.setText(getString(R.string.subscribe_plan));
                    boolean show = true;

                    if (subscriptions != null) {
                        // subscriptions is null only when there is no user, so the button then
                        // defaults to shown. Otherwise canSubscribe decides, given whether the
                        // instance allows multiple subscriptions.
                        show = subscriptions.canSubscribe(EitvApplication.currentInstanceInfo.subscription_multiple);
                    }

                    subscribeButton.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            }

            // Requests the first channel page; its response fills the adapter and sets pagination,
            // which onBottomReached needs.
            HttpRequester.requestUserGroup(this, groupInfo.id, 1);
        }
    }

    /**
     * Builds one line from the plans that are set, in fixed order from monthly to perpetual.
     * Without a payment gateway it uses the free or recurrent labels. With a gateway, priced
     * entries are joined by " | " once the line is non-empty; for example, monthly 1990 and annual
     * 19900 give "<monthly label>: <symbol>19,90 | <annual label>: <symbol>199,00".
     */
    private String formatPlans() {
        UserGroupInfo.Plans plans = groupInfo.plans;
        boolean recurrent = groupInfo.recurrent;
        PaymentGateway payment = groupInfo.payment_gateway;
        boolean hasPayment = payment != null;
        String message = "";
        // The symbol comes from the gateway's currency; without a gateway no prices are shown, so
        // the label stays empty.
        String currencyLabel = hasPayment ?  CurrencyFormatter.getSymbol(payment.currency) : "";

        if (plans.monthly != null) {
            // These label-only entries add no divider, so free labels are appended directly to
            // each other.
            if (!hasPayment) {
                if (!recurrent) {
                    message = message + getResources().getString(R.string.subscription_duration_monthly_free);
                } else {
                    message = message + getResources().getString(R.string.monthly);
                }
            } else {
                // full_price is in hundredths, so 1990 becomes 19.9, formats as "19.90" and
                // becomes "19,90" once the point is replaced by a comma.
                String price = String.format(Locale.getDefault(), "%.2f", (plans.monthly.full_price / 100.0)).replace(".", ",");
                if (!recurrent) {
                    message = message + getResources().getString(R.string.subscription_duration_monthly)
                            + ": " + currencyLabel + price;
                } else {
                    message = message + getResources().getString(R.string.monthly)
                            + ": " + currencyLabel + price;
                }
            }
        }

        if (plans.quarterly != null) {
            if (!hasPayment) {
                if (!recurrent) {
                    message = message + getResources().getString(R.string.subscription_duration_quarterly_free);
                } else {
                    message = message + getResources().getString(R.string.quarterly);
                }
            } else {
                String price = String.format(Locale.getDefault(), "%.2f", (plans.quarterly.full_price / 100.0)).replace(".", ",");
                // Adds a divider only when an earlier plan has already written text.
                String divider = message.isEmpty() ? "" : " | ";
                if (!recurrent) {
                    message = message + divider + getResources().getString(R.string.subscription_duration_quarterly)
                            + ": " + currencyLabel + price;
                } else {
                    message = message + divider + getResources().getString(R.string.quarterly)
                            + ": " + currencyLabel + price;
                }
            }
        }

        if (plans.triannually != null) {
            if (!hasPayment) {
                if (!recurrent) {
                    message = message + getResources().getString(R.string.subscription_duration_triannually_free);
                } else {
                    message = message + getResources().getString(R.string.triannually);
                }
            } else {
                String price = String.format(Locale.getDefault(), "%.2f", (plans.triannually.full_price / 100.0)).replace(".", ",");
                String divider = message.isEmpty() ? "" : " | ";
                if (!recurrent) {
                    message = message + divider + getResources().getString(R.string.subscription_duration_triannually)
                            + ": " + currencyLabel + price;
                } else {
                    message = message + divider + getResources().getString(R.string.triannually)
                            + ": " + currencyLabel + price;
                }
            }
        }

        if (plans.semiannual != null) {
            if (!hasPayment) {
                if (!recurrent) {
                    message = message + getResources().getString(R.string.subscription_duration_semiannual_free);
                } else {
                    message = message + getResources().getString(R.string.semiannual);
                }
            } else {
                String price = String.format(Locale.getDefault(), "%.2f", (plans.semiannual.full_price / 100.0)).replace(".", ",");
                String divider = message.isEmpty() ? "" : " | ";
                if (!recurrent) {
                    message = message + divider + getResources().getString(R.string.subscription_duration_semiannual)
                            + ": " + currencyLabel + price;
                } else {
                    message = message + divider + getResources().getString(R.string.semiannual)
                            + ": " + currencyLabel + price;
                }
            }
        }

        if (plans.annual != null) {
            if (!hasPayment) {
                if (!recurrent) {
                    message = message + getResources().getString(R.string.subscription_duration_annual_free);
                } else {
                    message = message + getResources().getString(R.string.annual);
                }
            } else {
                String price = String.format(Locale.getDefault(), "%.2f", (plans.annual.full_price / 100.0)).replace(".", ",");
                String divider = message.isEmpty() ? "" : " | ";
                if (!recurrent) {
                    message = message + divider + getResources().getString(R.string.subscription_duration_annual)
                            + ": " + currencyLabel + price;
                } else {
                    message = message + divider + getResources().getString(R.string.annual)
                            + ": " + currencyLabel + price;
                }
            }
        }

        if (plans.biennial != null) {
            if (!hasPayment) {
                if (!recurrent) {
                    message = message + getResources().getString(R.string.subscription_duration_biennial_free);
                } else {
                    message = message + getResources().getString(R.string.biennial);
                }
            } else {
                String price = String.format(Locale.getDefault(), "%.2f", (plans.biennial.full_price / 100.0)).replace(".", ",");
                String divider = message.isEmpty() ? "" : " | ";
                if (!recurrent) {
                    message = message + divider + getResources().getString(R.string.subscription_duration_biennial)
                            + ": " + currencyLabel + price;
                } else {
                    message = message + divider + getResources().getString(R.string.biennial)
                            + ": " + currencyLabel + price;
                }
            }
        }

        // Perpetual plans are handled whether or not the group is recurrent, and they get a
        // divider even when there is no gateway.
        if (plans.perpetual != null) {
            String price = String.format(Locale.getDefault(), "%.2f", (plans.perpetual.full_price / 100.0)).replace(".", ",");
            String divider = message.isEmpty() ? "" : " | ";
            if (!hasPayment) {
                message = message + divider + getResources().getString(R.string.subscription_duration_perpetual);
            } else {
                message = message + divider + getResources().getString(R.string.subscription_duration_perpetual)
                        + ": " + currencyLabel + price;
            }
        }

        return message;
    }

    @Override
    public void onFailure(Call call, Throwable t) {
        // Failures are only logged, so a progress bar shown by onBottomReached stays visible if
        // that page request fails.
        Log.d("FAILURE_USERGROUP", "failure");
    }

    @Override
    public void onResponse(Call call, Response response) {
        // Responses that arrive after the fragment fails isAdded() are ignored.
        if (isAdded()) {
            if (response.body() instanceof Subscriptions) {
                Subscriptions data = (Subscriptions) response.body();
                // The first page becomes the stored object, and later pages are appended to its
                // list.
                if (subscriptions == null) {
                    subscriptions = data;
                } else {
                    subscriptions.subscriptions.addAll(data.subscriptions);
                }
                Pagination pagination = data.pagination;
                // The group is bound only after the last subscription page, so the subscription
                // check and canSubscribe see the full list.
                if (pagination.last) {
                    bindGroupDetails();
                } else {
                    // Here user is non-null, because subscription requests are made only in the
                    // user branch of onCreateView.
                    HttpRequester.requestUserSubscriptions(this, user.userInfo.id, pagination.current + 1, false);
                }
            }

            if (response.body() instanceof UserGroup) {
                UserGroup data = (UserGroup) response.body();
                // Appends the channels rather than replacing them, so each page extends the list
                // below the rows already shown.
                channelAdapter.addItems(data.channelsInfo);
                channelAdapter.notifyDataSetChanged();
                // Stores this page's position, so the next onBottomReached asks for the page after
                // it or stops on the last one.
                pagination = data.pagination;
                progressBar.setVisibility(View.GONE);
            }
        }
    }
}
