/*
 * Shows the detail panel for either one media item or one program: name, collapsible plain and
 * HTML description, age, view count, parental rating, custom fields, and child fragments for
 * rating and downloads. The setters must run before the view is built, because onCreateView binds
 * only once: it calls bindMedia when media is set, otherwise bindProgram when a program is set.
 * Server answers return through this class's own Callback methods (custom fields), the anonymous
 * callback in onRefresh, and the watch-later inner callbacks. MediaActionManager reports live
 * viewer counts for events through the listener methods. onDestroy nulls views and state, and the
 * late callbacks check for that before touching the UI.
 */
package app.mediainfo;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentTransaction;

import com.telraren.eitvcloudapi.model.GeneralMedia;
import com.telraren.eitvcloudapi.model.Program;
import com.telraren.eitvcloudapi.model.Property;
import com.telraren.eitvcloudapi.model.customfields.CustomField;
import com.telraren.eitvcloudapi.model.customfields.CustomFieldsList;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvcloudapi.network.requests.posts.WatchLaterData;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.pekplay.R;

import app.callback.StringConsumer;
import app.downloads.DownloadActionListener;
import app.downloads.MediaDownloadFragment;
import app.mediaaction.MediaActionManager;
import app.mediaaction.MediaActionResult;
import utils.ThemeUtils;
import app.webview.CertificateCallback;
import app.webview.WebViewFragment;
import base.BaseFragment2;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the Retrofit Callback for the custom-fields request and as the MediaActionManager
 * listener for events. It is also the CertificateCallback passed to the HTML description's
 * WebViewFragment, and it forwards link clicks to htmlListener.
 */
public class MediaInfoFragment extends BaseFragment2 implements Callback, MediaActionManager.MediaActionListener, CertificateCallback {
    /**
     * When true, bindMedia leaves the watch-later and BSL buttons at their layout visibility
     * instead of showing or hiding them.
     */
    private boolean hideExtras;
    private User user;
    /**
     * One of three conditions for the watch-later button, with a "video" media type and the
     * instance's app_display_watch_later setting.
     */
    private boolean likeEnabled;
    /**
     * If both media and program are set, onCreateView binds the media, but showRatingFragment
     * still builds the program variant because it checks program first.
     */
    private GeneralMedia media;
    private Program program;

    /**
     * Created on the first showHtmlDescription call and reused after that, so later calls only
     * swap its fallback HTML and reload it.
     */
    private WebViewFragment htmlFragment;

    private DownloadActionListener downloadListener;
    private CertificateCallback htmlListener;
    /**
     * Receives the media's bsl_video_id when the BSL icon is tapped. Without it, the tap does
     * nothing.
     */
    private StringConsumer bslListener;

    /**
     * Captured from the application when the fragment is constructed. onInstanceChanged ignores
     * updates, so this value stays until onDestroy clears it.
     */
    private Instance instance = EitvApplication.getInstance().getCurrentInstance();

    private View rootView;

    private View mainLayout;
    private AppCompatTextView nameText;
    private AppCompatTextView timeAgoText;
    private AppCompatImageView viewIcon;
    private AppCompatTextView viewCountText;
    private AppCompatImageView descButton;
    private AppCompatTextView descriptionText;
    private LinearLayout webViewLayout;
    private LinearLayout customFieldsLayout;
    private LinearLayout parentalRatingLayout;
    private ImageView parentalRatingIcon;
    private TextView contentDescriptorText;
    private LinearLayout watchLaterButton;
    private AppCompatImageView watchLaterIcon;
    private AppCompatTextView watchLaterText;
    private LinearLayout bslButton;
    private AppCompatImageView bslIcon;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.media_info_frag_layout, container, false);
        mainLayout = rootView.findViewById(R.id.media_info_main_layout);
        nameText = rootView.findViewById(R.id.media_info_name);
        parentalRatingLayout = rootView.findViewById(R.id.media_info_parental_rating_layout);
        parentalRatingIcon = rootView.findViewById(R.id.media_info_parental_rating);
        contentDescriptorText = rootView.findViewById(R.id.media_info_content_descriptor);
        timeAgoText = rootView.findViewById(R.id.media_info_time_ago);
        viewIcon = rootView.findViewById(R.id.media_info_view_icon);
        viewCountText = rootView.findViewById(R.id.media_info_view_count);
        descButton = rootView.findViewById(R.id.media_info_desc_btn);
        watchLaterButton = rootView.findViewById(R.id.media_info_watch_later_btn);
        watchLaterText = rootView.findViewById(R.id.media_info_watch_later_btn_text);
        watchLaterIcon = rootView.findViewById(R.id.media_info_watch_later_btn_icon);
        bslButton = rootView.findViewById(R.id.media_info_bsl_btn);
        bslIcon = rootView.findViewById(R.id.media_info_bsl_btn_icon);
        descriptionText = rootView.findViewById(R.id.media_info_desc);
        webViewLayout = rootView.findViewById(R.id.media_info_webview_layout);
        customFieldsLayout = rootView.findViewById(R.id.media_info_custom_fields_layout);
        // The panel opens collapsed. expandDescription shows these three views together, and the
        // tap listener reads descriptionText's visibility as the open or closed state.
        descriptionText.setVisibility(View.GONE);
        webViewLayout.setVisibility(View.GONE);
        customFieldsLayout.setVisibility(View.GONE);

        // Media takes precedence. With neither set, only the bare inflated layout is returned.
        if (media != null) {
            bindMedia();
        } else if (program != null) {
            bindProgram();
        }

        return rootView;
    }

    private void bindMedia() {
        Log.d("MEDIA_INFO", "CONFIGURE MEDIA INFO");
        // All binding is skipped when media or its info is missing, which leaves the layout as
        // inflated.
        if (media != null && media.info != null) {

            nameText.setText(media.info.name);
            descriptionText.setText(media.info.description);
            timeAgoText.setText(media.info.time_ago_in_words);

            // The per-instance player_date setting decides whether the "time ago" line is shown.
            if (!instance.instanceInfo.player_date) {
                timeAgoText.setVisibility(View.GONE);
            }

            // The toggle is enabled if either the plain or the HTML description has text. Both
            // null or empty hides the arrow and removes the tap handling.
            if ((media.info.description != null && !media.info.description.isEmpty()) ||
                    (media.info.html_description != null && !media.info.html_description.isEmpty())) {
                // Uses descriptionText's current visibility as the only state, so the name and the
                // arrow act as one toggle.
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (descriptionText.getVisibility() == View.VISIBLE) {
                            collapseDescription();
                        } else {
                            expandDescription();
                        }
                    }
                };

                nameText.setOnClickListener(listener);
                descButton.setOnClickListener(listener);
            } else {
                descButton.setVisibility(View.GONE);
                nameText.setOnClickListener(null);
                descButton.setOnClickListener(null);
            }

            if (!hideExtras) {
                // All three must hold. An "event" type, for example, never gets the button, even
                // when likes are enabled.
                if (likeEnabled && media.info.type.equals("video") && instance.instanceInfo.app_display_watch_later) {
                    watchLaterButton.setVisibility(View.VISIBLE);
                    // Starts from the media's stored watch_later flag. toggleWatchLater later
                    // changes the icon on each tap.
                    ThemeUtils.setWatchLaterIcon(watchLaterIcon, media.watch_later);
                    watchLaterButton.setOnClickListener(view -> toggleWatchLater(view));
                } else {
                    watchLaterButton.setVisibility(View.GONE);
                }

                if (media.info.bsl_video_id != null) {
                    bslButton.setVisibility(View.VISIBLE);
                    // The click is attached to the icon, not to the surrounding bslButton layout.
                    bslIcon.setOnClickListener(view -> openBsl(view));
                } else {
                    bslButton.setVisibility(View.GONE);
                }
            }

            // Reads the application-wide currentInstanceInfo rather than this fragment's instance.
            // The rating string must parse as an int, e.g. "14" picks the case 14 drawable.
            if (!EitvApplication.currentInstanceInfo.parental_rating_display_position.equals("hidden") &&
                    media.info.parental_rating != null) {
                parentalRatingLayout.setVisibility(View.VISIBLE);
                bindParentalRating(Integer.parseInt(media.info.parental_rating), media.info.parental_rating_autoclassification, media.info.content_descriptor);
            } else {
                parentalRatingLayout.setVisibility(View.GONE);
            }

            if (media.info.rating_perm) {
                showRatingFragment();
            }
            // The rating and download fragments are both added to media_info_like_frag_layout, so
            // both can appear in that container.
            showDownloadFragment();

            // Custom field definitions are fetched only when the item has properties. The answer
            // arrives in onResponse, which fills customFieldsLayout.
            if (media.info.properties != null && !media.info.properties.isEmpty()) {
                HttpRequester.requestCustomFields(this, media.info.collection);
            }
            // Besides theming, this also loads the HTML description when the media has one.
            applyColors();

            // Events ask MediaActionManager for viewers, status and actions, with this fragment as
            // listener. The static view count is hidden, but onWatchingCountChanged can show
            // viewCountText again with a live count. The description opens expanded.
            if (media.info.type.equals("event")) {
                MediaActionManager manager = MediaActionManager.getInstance();
                manager.requestViewers(media.info.id, this, user);
                manager.requestStatus(media.info.id, this, user);
                manager.requestActions(media.info.id, this, user);
                viewIcon.setVisibility(View.GONE);
                viewCountText.setVisibility(View.GONE);
                expandDescription();
            } else if (!instance.instanceInfo.player_views) {
                viewIcon.setVisibility(View.GONE);
                viewCountText.setVisibility(View.GONE);
            } else {
                viewIcon.setVisibility(View.VISIBLE);
                // %d with the default locale adds no grouping, so 1234 views shows as "1234".
                viewCountText.setText(String.format(Locale.getDefault(), "%d", media.info.views));
            }
        }
    }

    /**
     * A reduced binding compared with bindMedia. There is no parental rating, watch-later, BSL,
     * download or HTML description, the age line is always hidden, and the name is upper-cased.
     */
    private void bindProgram() {
        nameText.setText(program.info.name.toUpperCase());
        descriptionText.setText(program.info.description);
        // Only the plain description enables the toggle here. The arrow is hidden when the
        // description is null or empty.
        if ((program.info.description != null && !program.info.description.isEmpty())) {

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (descriptionText.getVisibility() == View.VISIBLE) {
                        collapseDescription();
                    } else {
                        expandDescription();
                    }
                }
            };

            nameText.setOnClickListener(listener);
            descButton.setOnClickListener(listener);
        } else {
            descButton.setVisibility(View.GONE);
        }
        timeAgoText.setVisibility(View.GONE);
        if (program.info.rating_perm) {
            showRatingFragment();
        }
        // As in bindMedia, the server answer is handled by onResponse, which takes the properties
        // from program when media is null.
        if (program.info.properties != null && !program.info.properties.isEmpty()) {
            HttpRequester.requestCustomFields(this, program.info.collection);
        }

        if (!instance.instanceInfo.player_views) {
            viewIcon.setVisibility(View.GONE);
            viewCountText.setVisibility(View.GONE);
        } else {
            viewIcon.setVisibility(View.VISIBLE);
            viewCountText.setText(String.format(Locale.getDefault(), "%d", program.info.views));
        }

        applyColors();
    }

    /**
     * Needs media with its info set. The child is given instance, user, media info and the
     * download listener before it is added.
     */
    private void addDownloadFragment() {
        MediaDownloadFragment mediaDownloadFragment = new MediaDownloadFragment();
        mediaDownloadFragment.onInstanceChanged(instance);
        mediaDownloadFragment.onUserChanged(user);
        mediaDownloadFragment.setMedia(media.info);
        mediaDownloadFragment.setActionListener(downloadListener);
        getChildFragmentManager().beginTransaction()
                .add(R.id.media_info_like_frag_layout, mediaDownloadFragment)
                .commit();
    }

    /**
     * Chooses the program variant whenever a program is set, otherwise the media variant. Both
     * receive the current instance and user before being added.
     */
    private void showRatingFragment() {
        LikesFragment fragment;

        if (program != null) {
            fragment = new ProgramInfoFragment();
            ((ProgramInfoFragment) fragment).setProgram(program);
        } else {
            fragment = new MediaDetailFragment();
            ((MediaDetailFragment) fragment).setMedia(media);
        }

        fragment.onInstanceChanged(instance);
        fragment.onUserChanged(user);
        getChildFragmentManager().beginTransaction()
                .add(R.id.media_info_like_frag_layout, fragment)
                .commit();
    }

    /**
     * Download needs a user, the app-level app_download setting, and either the media's app or
     * archive download flag. For example, tvod_enabled true with tvod_user false adds nothing,
     * while tvod_enabled false adds the fragment at once.
     */
    private void showDownloadFragment() {
        if (user == null)
            return;

        if (EitvApplication.currentInstanceInfo.app_download &&
                (media.info.app_download || media.info.archive_download)) {

            if (media.info.tvod_enabled) {
                if (media.info.tvod_user) {
                    addDownloadFragment();
                }
            } else {
                addDownloadFragment();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseViews(mainLayout);
        // The MediaActionManager singleton is released here, pairing with the event requests made
        // in bindMedia.
        MediaActionManager.getInstance().release();
        instance = null;
        user = null;
        // Clearing views and state lets late callbacks detect a destroyed fragment. onRefresh
        // tests nameText and onWatchingCountChanged tests viewCountText.
        media = null;
        program = null;

        htmlFragment = null;

        mainLayout = null;
        nameText = null;
        timeAgoText = null;
        viewIcon = null;
        viewCountText = null;
        descButton = null;
        descriptionText = null;
        webViewLayout = null;
        customFieldsLayout = null;

        htmlListener = null;

        rootView = null;
    }

    @Override
    public void onInstanceChanged(Instance instance) {
    }

    @Override
    public void setUser(User user) {
        this.user = user;
    }

    public void setDownloadListener(DownloadActionListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    public void setBslListener(StringConsumer bslListener){this.bslListener = bslListener;}

    public void setLikeEnabled(boolean likeEnabled) {
        this.likeEnabled = likeEnabled;
    }

    public void setHtmlListener(CertificateCallback htmlListener) {
        this.htmlListener = htmlListener;
    }

    public void setMediaInfo(GeneralMedia media) {
        Log.d("MEDIA_INFO", "SET MEDIA INFO");
        this.media = media;
    }

    public void setHideExtras(boolean hideExtras) {
        this.hideExtras = hideExtras;
    }

    /**
     * Maps the rating to a drawable: 10, 12, 14, 16 and 18 each have a plain and an
     * auto-classified image. For example, 12 with autoClassification true gives
     * parental_rating_a12. contentDescriptor must not be null.
     */
    public void bindParentalRating(int parentalRating, boolean autoClassification, LinkedList<String> contentDescriptor) {
        int ratingImage = 0;

        switch (parentalRating) {
            // any rating not listed below is shown as "L"
            default:
                ratingImage = autoClassification ? R.drawable.parental_rating_al : R.drawable.parental_rating_l;
                break;
            case 10:
                ratingImage = autoClassification ? R.drawable.parental_rating_a10 : R.drawable.parental_rating_10;
                break;
            case 12:
                ratingImage = autoClassification ? R.drawable.parental_rating_a12 : R.drawable.parental_rating_12;
                break;
            case 14:
                ratingImage = autoClassification ? R.drawable.parental_rating_a14 : R.drawable.parental_rating_14;
                break;
            case 16:
                ratingImage = autoClassification ? R.drawable.parental_rating_a16 : R.drawable.parental_rating_16;
                break;
            case 18:
                ratingImage = autoClassification ? R.drawable.parental_rating_a18 : R.drawable.parental_rating_18;
                break;
            // -1 hides the whole rating layout. Resource 0 passed to setImageResource clears the
            // icon.
            case -1:
                ratingImage = 0;
                parentalRatingLayout.setVisibility(View.GONE);
                break;
        }

        parentalRatingIcon.setImageResource(ratingImage);

        // Descriptors are joined with ", " after any text already in the view, e.g. ["violence",
        // "drugs"] into an empty view gives "violence, drugs".
        if (contentDescriptor.size() > 0) {
            for (String descriptor : contentDescriptor) {
                if (contentDescriptorText.length() > 0) {
                    contentDescriptorText.append(", " + descriptor);
                } else {
                    contentDescriptorText.setText(descriptor);
                }
            }
        }
    }

    public void setProgram(Program program) {
        this.program = program;
    }

    @Override
    public void onPageStarted(String html) {

    }

    @Override
    public void onLinkClicked(String html) {
        if (htmlListener != null) {
            htmlListener.onLinkClicked(html);
        }
    }

    @Override
    public void onPageFinished() {

    }

    @Override
    public void onFailure(Call apiCall, Throwable throwable) {
        throwable.printStackTrace();
    }

    @Override
    public void onResponse(Call apiCall, Response apiResponse) {

        // Only successful answers whose body is a CustomFieldsList are handled. Nothing is built
        // when the list is empty.
        if (apiResponse.isSuccessful() && apiResponse.body() instanceof CustomFieldsList) {
            CustomFieldsList customFieldsList = (CustomFieldsList) apiResponse.body();
            if (customFieldsList.customFieldsList.size() > 0) {
                List<Property> properties = null;
                int color = 0;
                String lang = "";

                // Custom theme colors use the instance's body font color. Otherwise the app's
                // general text color is used, and the color stays 0 when no activity is attached.
                if (ThemeUtils.hasCustomColors()) {
                    color = Color.parseColor(EitvApplication.currentInstanceInfo.color_body_font);
                } else {
                    if (getActivity() != null) {
                        color = getActivity().getResources().getColor(R.color.general_text_color);
                    }
                }

                // Properties come from media first, then program, which matches the item bound in
                // onCreateView.
                if (this.media != null) {
                    properties = this.media.info.properties;
                } else if (this.program != null) {
                    properties = this.program.info.properties;
                }
                // The language stays "" when the instance was cleared in onDestroy.
                if (instance != null) {
                    lang = EitvApplication.currentInstanceInfo.language;
                }

                CustomField.buildCustomFields(getContext(), properties, customFieldsList, customFieldsLayout, lang, color);
            }

        }
    }

    /**
     * The first call creates the WebViewFragment, gives it the HTML as fallback and this fragment
     * as progress listener, then puts it into webViewLayout through a back-stack transaction.
     * Later calls reuse the same fragment.
     */
    private void showHtmlDescription(String html) {
        if (htmlFragment == null) {
            htmlFragment = new WebViewFragment();
            htmlFragment.onInstanceChanged(instance);
            htmlFragment.setFallbackHtml(html);
            htmlFragment.setProgressListener(this);
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(webViewLayout.getId(), htmlFragment);
            transaction.addToBackStack(null);
            transaction.commit();
        } else {
            htmlFragment.setFallbackHtml(html);
            htmlFragment.reload();
        }
    }

    /**
     * Must stay the mirror of expandDescription, since the toggle decides by descriptionText's
     * visibility alone.
     */
    private void collapseDescription() {
        descriptionText.setVisibility(View.GONE);
        descButton.setImageResource(R.drawable.down_arrow);
        webViewLayout.setVisibility(View.GONE);
        customFieldsLayout.setVisibility(View.GONE);
    }

    /**
     * Chooses add or remove from media.watch_later. That flag changes only when WatchLaterAdd or
     * WatchLaterRemove gets a successful answer, while the icon switches at once.
     */
    private void toggleWatchLater(View v) {
        if (!media.watch_later) {
            WatchLaterAdd callback = new WatchLaterAdd(this);
            HttpRequester.submitWatchLaterMedia(callback, media.info.type, media.info.id, WatchLaterData.WATCH_LATER_ACTION_TYPE_ADD);
            ThemeUtils.setWatchLaterIcon(watchLaterIcon, true);
        } else {
            WatchLaterRemove callback = new WatchLaterRemove(this);
            HttpRequester.submitWatchLaterMedia(callback, media.info.type, media.info.id, WatchLaterData.WATCH_LATER_ACTION_TYPE_REMOVE);
            ThemeUtils.setWatchLaterIcon(watchLaterIcon, false);
        }
        // The watch-later flag is set whether or not the request later succeeds.
        EitvApplication.getInstance().setWatchLaterChanged(true);
    }

    private void openBsl(View v) {
        if(bslListener != null){
            // Hands the media's BSL video id to the listener. The listener decides what happens
            // next.
            bslListener.accept(media.info.bsl_video_id);
        }
    }

    private void expandDescription() {
        descriptionText.setVisibility(View.VISIBLE);
        descButton.setImageResource(R.drawable.up_arrow);
        webViewLayout.setVisibility(View.VISIBLE);
        customFieldsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Custom colors apply only when the instance is still set and ThemeUtils reports custom
     * colors. parseColor expects color strings such as "#RRGGBB" in the instance info.
     */
    private void applyColors() {
        if (instance != null && ThemeUtils.hasCustomColors()) {
            int mainTextColor = Color.parseColor(EitvApplication.currentInstanceInfo.color_body_font);
            int mainBkgColor = Color.parseColor(EitvApplication.currentInstanceInfo.color_body_bg);

            mainLayout.setBackgroundColor(mainBkgColor);
            nameText.setTextColor(mainTextColor);
            contentDescriptorText.setTextColor(mainTextColor);
            descriptionText.setTextColor(mainTextColor);
            timeAgoText.setTextColor(mainTextColor);
            viewCountText.setTextColor(mainTextColor);
            viewIcon.setColorFilter(mainTextColor, PorterDuff.Mode.SRC_ATOP);
            descButton.setColorFilter(mainTextColor, PorterDuff.Mode.SRC_ATOP);

            ThemeUtils.styleText(watchLaterText, instance);
        }

        // Runs on both bind paths, but only media can carry an HTML description.
        if (media != null && media.info.html_description != null && !media.info.html_description.isEmpty()) {
            showHtmlDescription(media.info.html_description);
        }
    }

    /**
     * Updates only the texts and the HTML description. Buttons, rating and view count keep their
     * earlier state, and the name is upper-cased here, unlike in bindMedia.
     */
    private void refreshMediaText() {
        nameText.setText(media.info.name.toUpperCase());
        descriptionText.setText(media.info.description);
        timeAgoText.setText(media.info.time_ago_in_words);

        if (media.info.html_description != null && !media.info.html_description.isEmpty()) {
            showHtmlDescription(media.info.html_description);
        }
    }

    // Reloads the media from the server and refreshes the shown texts
    @Override
    public void onRefresh() {
        // A GeneralMedia body replaces media wholesale. Failures, error answers and answers after
        // the views were released are silently ignored and keep the old media.
        Callback apiCallback = new Callback() {
            @Override
            public void onFailure(Call apiCall, Throwable throwable) {

            }

            @Override
            public void onResponse(Call apiCall, Response apiResponse) {
                if (apiResponse.body() instanceof GeneralMedia && nameText != null) {
                    media = (GeneralMedia) apiResponse.body();
                    refreshMediaText();
                }
            }
        };
        // Requests the same item again by collection and id. The answer replaces media through the
        // callback above.
        HttpRequester.requestMedia(apiCallback, media.info.collection, media.info.id, 1, false, false);

        // The description opens at once, before the refreshed media arrives.
        expandDescription();
    }

    @Override
    public void onEventFinished() {

    }

    @Override
    public void onActionResult(MediaActionResult mediaActionResult) {

    }

    @Override
    public void onEventStarted() {

    }

    /**
     * This may be called off the main thread, so the update is posted to the UI thread. The null
     * check covers views cleared in onDestroy. The text is the count followed by the watching_now string.
     */
    @Override
    public void onWatchingCountChanged(int watchingCount) {
        Activity activity = getActivity();

        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The live count is shown only when the instance's player_views setting is on.
                    // For example, 42 gives "42" followed by the watching_now string.
                    if (viewCountText != null && instance.instanceInfo.player_views) {
                        viewCountText.setVisibility(View.VISIBLE);
                        viewCountText.setText(String.format(Locale.getDefault(), "%d %s", watchingCount, getString(R.string.watching_now)));
                    }
                }
            });

        }
    }

    /**
     * This holds the fragment so the result can update media.watch_later and show a toast. That
     * happens only when the response succeeds and fragment.isAdded() holds.
     */
    class WatchLaterAdd implements Callback {
        final MediaInfoFragment fragment;

        WatchLaterAdd(MediaInfoFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onFailure(Call apiCall, Throwable throwable) {
            throwable.printStackTrace();
        }

        @Override
        public void onResponse(Call apiCall, Response apiResponse) {
            if (apiResponse.isSuccessful()) {
                if (fragment.isAdded()) {
                    // Once stored, the next tap in toggleWatchLater sends a remove.
                    fragment.media.watch_later = true;
                    Toast.makeText(fragment.getContext(), fragment.getString(R.string.watch_later_msg), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Mirrors WatchLaterAdd: a successful answer while the fragment is added clears
     * media.watch_later and shows the removal toast, and a failure is only logged.
     */
    class WatchLaterRemove implements Callback {
        final MediaInfoFragment fragment;

        WatchLaterRemove(MediaInfoFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onFailure(Call apiCall, Throwable throwable) {
            throwable.printStackTrace();
        }

        @Override
        public void onResponse(Call apiCall, Response apiResponse) {
            if (apiResponse.isSuccessful()) {
                if (fragment.isAdded()) {
                    // Once cleared, the next tap in toggleWatchLater sends an add.
                    fragment.media.watch_later = false;
                    Toast.makeText(fragment.getContext(), fragment.getString(R.string.removed_watch_later_msg), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
