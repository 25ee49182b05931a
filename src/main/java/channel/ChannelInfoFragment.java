/*
 * Shows one channel's header: its name, a description that expands and collapses, a follow button,
 * custom fields, and an optional HTML description hosted in a child fragment. setChannelInfo and
 * setDescListener must be called before onCreateView, because that is where the views are filled
 * and the requests start. The fragment is the single Retrofit callback for both its custom-fields
 * request and its subscribe request, and onResponse tells the two apart by the type of the reply
 * body. The subscription state lives in channelInfo.subscribed and is flipped locally only when
 * the server answers the subscribe call with HTTP 200.
 */
package channel;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentTransaction;

import app.webview.CertificateCallback;
import app.webview.WebViewFragment;

import base.BaseFragment3;

import com.telraren.eitvcloudapi.model.ChannelInfo;
import com.telraren.eitvcloudapi.model.customfields.CustomField;
import com.telraren.eitvcloudapi.model.customfields.CustomFieldsList;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvcloudapi.network.responses.DefaultPostResponse;
import com.telraren.pekplay.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import utils.ThemeUtils;

/**
 * A fragment that contains the descriptions and some additional data of the selected channel.
 */
public class ChannelInfoFragment extends BaseFragment3 implements Callback{
    private LinearLayout mainLayout;
    private ChannelInfo channelInfo;
    private AppCompatTextView nameText;
    private AppCompatTextView descText;
    private LinearLayout descContainer;
    private AppCompatButton followButton;
    private AppCompatImageView openDescButton;
    private LinearLayout customFieldsContainer;
    /**
     * Passed to the HTML description fragment as its progress listener; a value set after
     * onCreateView never reaches that fragment.
     */
    private CertificateCallback descListener;

    /**
     * Left empty: this header has nothing to reload on its own.
     */
    @Override
    public void refresh() {
    }

    /**
     * Applies the instance theme to the header views and styles the follow button for the current subscription state.
     */
    public void updateFollowState(Instance instance){
        ThemeUtils.styleBackground(mainLayout, instance);
        ThemeUtils.styleText(nameText, instance);
        ThemeUtils.styleText(descText, instance);
        // With no channel, only the theming above is applied and the button keeps the text from
        // its layout.
        if (channelInfo != null) {
            if (channelInfo.subscribed) {
                followButton.setText(getString(R.string.cancel_subscription));
                Drawable unsubscribeButtonDrawable = getResources().getDrawable(R.drawable.round_negative_red_button_background);
                followButton.setBackground(unsubscribeButtonDrawable);
                ThemeUtils.styleNegativeButton(followButton, instance);
            } else {
                followButton.setText(getString(R.string.subscribe));
                Drawable subscribeButtonDrawable = getResources().getDrawable(R.drawable.round_confirm_button_background);
                followButton.setBackground(subscribeButtonDrawable);
                ThemeUtils.styleButton(followButton, instance);
            }
        }
    }

    /**
     * Stores the channel information so that the view can be rendered accordingly when the fragment is inflated.
     */
    public void setChannelInfo(ChannelInfo channelInfo) {
        this.channelInfo = channelInfo;
    }

    /**
     * Provides the callback handed on to the HTML description fragment.
     */
    public void setDescListener(CertificateCallback l) {
        descListener = l;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is inflated before the context check, so the field is set even when the method
        // then returns null.
        rootView = inflater.inflate(R.layout.channel_top_info_fagment, container, false);
        Context localContext = getContext();
        if (localContext == null) {
            return null;
        }
        nameText = rootView.findViewById(R.id.channel_top_info_name);

        descText = rootView.findViewById(R.id.channel_top_info_desc_text);

        mainLayout = rootView.findViewById(R.id.channel_top_info_main_layout);

        descContainer = rootView.findViewById(R.id.channel_top_info_desc);

        followButton = rootView.findViewById(R.id.channel_top_info_desc_follow);

        openDescButton = rootView.findViewById(R.id.channel_top_info_open_desc);

        customFieldsContainer = rootView.findViewById(R.id.channel_top_info_custom_fields);
        // Called before the null check below, so the theme is applied even when no channel was
        // provided.
        updateFollowState(getInstance());
        // Without a channel the header stays collapsed, no click handlers are attached and no
        // request is sent.
        if (channelInfo == null) {
            descContainer.setVisibility(View.GONE);
            openDescButton.setSelected(false);
            return rootView;
        }

        nameText.setText(channelInfo.name);

        descText.setText(channelInfo.description);
        // The description starts collapsed; the header click handler below opens it.
        descContainer.setVisibility(View.GONE);

        // The follow button is only offered to a logged-in user; it is hidden otherwise.
        if (getUser() != null) {
            followButton.setTag(channelInfo);
            followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Asks for the opposite of the current state, so a subscribed channel sends
                    // false; the reply arrives in onResponse as a DefaultPostResponse.
                    HttpRequester.subscribeChannel(ChannelInfoFragment.this, channelInfo.id, !channelInfo.subscribed);
                    // Disabled so repeated taps cannot send overlapping requests; onResponse or
                    // onFailure enables it again.
                    followButton.setEnabled(false);
                }
            });
            followButton.setVisibility(View.VISIBLE);
        } else {
            followButton.setVisibility(View.GONE);
        }

        // The whole header acts as the toggle, and openDescButton's selected state follows the
        // description's visibility.
        mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (descContainer.getVisibility() == View.VISIBLE) {
                    descContainer.setVisibility(View.GONE);
                    openDescButton.setSelected(false);
                } else {
                    descContainer.setVisibility(View.VISIBLE);
                    openDescButton.setSelected(true);
                }
            }
        });

        // Hidden until a custom-fields reply with at least one field arrives.
        customFieldsContainer.setVisibility(View.GONE);
        // Custom fields are requested only when the channel has a non-null, non-empty properties
        // collection.
        if (channelInfo.properties != null) {
            if (!channelInfo.properties.isEmpty()) {
                HttpRequester.requestCustomFields(this, channelInfo.collection);
            }
        }

        LinearLayout htmlContainer = rootView.findViewById(R.id.channel_top_info_html_desc);
        // html desc
        if (channelInfo.html_description == null || channelInfo.html_description.isEmpty()) {
            htmlContainer.setVisibility(View.GONE);
        } else {
            // The HTML is handed over as fallback content, and the child fragment is added to the
            // HTML container inside this header.
            WebViewFragment htmlDesc = new WebViewFragment();
            htmlDesc.setInstance(getInstance());
            htmlDesc.setFallbackHtml(channelInfo.html_description);
            htmlDesc.setProgressListener(descListener);
            htmlDesc.setFullWidth(true);
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.add(htmlContainer.getId(), htmlDesc);
            fragmentTransaction.commit();
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        // The views and the channel are cleared so that a late reply finds channelInfo or
        // followButton null and does nothing.
        releaseViews(mainLayout);
        channelInfo = null;
        descContainer = null;
        followButton = null;
        openDescButton = null;
        customFieldsContainer = null;
        descListener = null;
        super.onDestroy();
    }

    @Override
    public void onFailure(Call call, Throwable t) {
        // A failed request leaves the subscription as it was and the follow button usable again.
        if (followButton != null) {
            followButton.setEnabled(true);
        }
    }

    @Override
    public void onResponse(Call call, Response response) {
        if (response.isSuccessful()) {
            // A reply that arrives after onDestroy finds channelInfo null and is dropped.
            if (channelInfo == null) {
                return;
            }
            if (response.body() instanceof CustomFieldsList) {
                CustomFieldsList customFieldsList = (CustomFieldsList) response.body();
                // An empty field list leaves the container hidden.
                if (customFieldsList.customFieldsList.size() > 0) {
                    // Builds one view per field into the container, from the channel's properties
                    // matched against the returned list, in the instance's language.
                    CustomField.buildCustomFields(getContext(), channelInfo.properties, customFieldsList, customFieldsContainer, getInstance().instanceInfo.language, R.color.channel_top_info_text);
                    customFieldsContainer.setVisibility(View.VISIBLE);
                }
            }
            if (response.body() instanceof DefaultPostResponse) {
                // Only HTTP 200 flips the state; any other successful code keeps the old state but
                // still restyles the button and enables it again.
                if (response.code() == 200) {
                    channelInfo.subscribed = !channelInfo.subscribed;
                }
                // The button is restyled only while the fragment has a context; it is enabled
                // again in either case.
                Context context = getContext();
                if (context != null) {
                    if (channelInfo.subscribed) {
                        followButton.setText(getString(R.string.cancel_subscription));
                        Drawable unsubscribeButtonDrawable = context.getResources().getDrawable(R.drawable.general_red_button_background);
                        followButton.setBackground(unsubscribeButtonDrawable);
                        ThemeUtils.styleNegativeButton(followButton, getInstance());
                    } else {
                        followButton.setText(getString(R.string.subscribe));
                        Drawable subscribeButtonDrawable = context.getResources().getDrawable(R.drawable.general_confirm_button_background);
                        followButton.setBackground(subscribeButtonDrawable);
                        ThemeUtils.styleButton(followButton, getInstance());
                    }
                }
                followButton.setEnabled(true);

            }
        } else {
            // An unsuccessful reply is handled like a failure, which enables the follow button
            // again with the state unchanged.
            onFailure(call, null);
        }
    }
}
