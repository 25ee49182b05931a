/*
 * Shows a header block for a TopInfo: its name, a media count and a description that expands on
 * tap. When expanded, it adds optional HTML content in a lazily added web view and custom fields
 * fetched from the server. onCreateView fills the views from info, which must be set beforehand,
 * and requests the custom fields when info has properties; onResponse then builds them into
 * customFieldsLayout. Web view URL events are passed on to the listener given to
 * setWebViewListener.
 */
package app.mediainfo;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentTransaction;

import com.telraren.eitvcloudapi.model.customfields.CustomField;
import com.telraren.eitvcloudapi.model.customfields.CustomFieldsList;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.pekplay.R;

import utils.ThemeUtils;
import app.webview.CertificateCallback;
import app.webview.WebViewFragment;
import base.BaseFragment2;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.Locale;

public class TopInfoFragment extends BaseFragment2 implements Callback, CertificateCallback
{
    private TopInfo info;
    private CertificateCallback webViewListener;

    private WebViewFragment webFragment;
    private LinearLayout mainLayout;
    private AppCompatTextView nameView;
    private AppCompatTextView countView;
    private AppCompatTextView descView;
    private LinearLayout webViewLayout;
    private LinearLayout customFieldsLayout;
    private AppCompatImageView descButton;

    private View rootView;

    /**
     * Read from the application's current instance when the fragment is created; setInstance
     * ignores what callers pass, so this stays until onDestroy clears it.
     */
    private Instance instance = EitvApplication.getInstance().getCurrentInstance();

    /**
     * Acts only with custom colors: the body font and background colors from the current instance
     * info are parsed and applied, and the web view layout is hidden. Color.parseColor throws on a
     * malformed value.
     */
    private void applyColors()
    {
        if(instance == null) return;

        if(ThemeUtils.hasCustomColors())
        {
            int bodyTextColor = Color.parseColor(EitvApplication.currentInstanceInfo.color_body_font);
            int bodyBackgroundColor = Color.parseColor(EitvApplication.currentInstanceInfo.color_body_bg);

            mainLayout.setBackgroundColor(bodyBackgroundColor);

            nameView.setTextColor(bodyTextColor);
            countView.setTextColor(bodyTextColor);
            descView.setTextColor(bodyTextColor);
            descButton.setColorFilter(bodyTextColor, PorterDuff.Mode.SRC_IN);

            webViewLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Created only once, so later expansions reuse it; the HTML is passed as fallback content and
     * the transaction is added to the child back stack.
     */
    private void loadWebView(String content)
    {
        if(webFragment == null)
        {
            webFragment = new WebViewFragment();
            webFragment.setInstance(instance);
            webFragment.setFallbackHtml(content);
            webFragment.setProgressListener(this);

            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(webViewLayout.getId(), webFragment);
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    private void hideDescription()
    {
        descView.setVisibility(View.GONE);
        descButton.setImageResource(R.drawable.down_arrow);
        webViewLayout.setVisibility(View.GONE);
        customFieldsLayout.setVisibility(View.GONE);
    }

    /**
     * The toggle keys off descView's visibility. Expanding also shows the web and custom-field
     * layouts, and loads the HTML into a new web view the first time, but only when info has
     * non-empty htmlContent.
     */
    private void showDescription()
    {
        descView.setVisibility(View.VISIBLE);
        descButton.setImageResource(R.drawable.up_arrow);
        webViewLayout.setVisibility(View.VISIBLE);
        customFieldsLayout.setVisibility(View.VISIBLE);

        if(info != null)
            if(info.htmlContent != null && !info.htmlContent.isEmpty())
                loadWebView(info.htmlContent);
    }

    public void setWebViewListener(CertificateCallback certificateCallback)
    {
        this.webViewListener = certificateCallback;
    }

    public void setInfo(TopInfo info)
    {
        this.info = info;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.top_info_frag_layout, container, false);

        mainLayout = rootView.findViewById(R.id.top_info_main_layout);
        nameView = rootView.findViewById(R.id.top_info_name);
        countView = rootView.findViewById(R.id.top_info_count);
        descView = rootView.findViewById(R.id.top_info_desc);
        webViewLayout = rootView.findViewById(R.id.top_info_webview_layout);
        customFieldsLayout = rootView.findViewById(R.id.top_info_custom_fields_layout);
        descButton = rootView.findViewById(R.id.top_info_desc_btn);

        if(info == null)
        {
            rootView.setVisibility(View.GONE);
            return rootView;
        }

        nameView.setText(info.name);

        // Count label: above one uses the plural string, a negative count hides the view, and 0 or
        // 1 use the singular string; for example, 5 gives "5 " followed by the plural string.
        if(info.mediaCount > 1)
        {
            countView.setText(String.format(Locale.getDefault(),
                    "%d %s", info.mediaCount, getString(R.string.media_s)));
        }
        else if(info.mediaCount < 0)
        {
            countView.setVisibility(View.GONE);
        }
        else
        {
            countView.setText(String.format(Locale.getDefault(),
                    "%d %s", info.mediaCount, getString(R.string.media)));
        }

        nameView.setText(info.name);
        nameView.requestFocusFromTouch();

        descView.setText(info.description);
        descView.setVisibility(View.GONE);

        // The name and the arrow button share one listener, so tapping either toggles the
        // description.
        View.OnClickListener clickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(descView.getVisibility() == View.VISIBLE)
                    hideDescription();
                else showDescription();
            }
        };

        nameView.setOnClickListener(clickListener);
        descButton.setOnClickListener(clickListener);

        // Custom fields stay hidden until the description is expanded.
        customFieldsLayout.setVisibility(View.GONE);

        // Custom fields are requested only when info lists properties; the result arrives in
        // onResponse.
        if(info.properties != null)
        {
            if(!info.properties.isEmpty())
                HttpRequester.requestCustomFields(this, info.id);
        }

        applyColors();

        return rootView;
    }

    /**
     * Ignores the given instance; the field keeps the one read at construction.
     */
    @Override
    public void setInstance(Instance instance) { }

    @Override
    public void onDestroy()
    {
        // super.onDestroy runs before the views are released and the fields are nulled.
        super.onDestroy();

        releaseViews(mainLayout);

        instance = null;

        info = null;

        webFragment = null;
        mainLayout = null;
        nameView = null;
        countView = null;
        descView = null;
        webViewLayout = null;
        customFieldsLayout = null;
        descButton = null;

        webViewListener = null;
        rootView = null;
    }

    /**
     * Passes web view URL callbacks on to the listener, if one is set.
     */
    @Override
    public void onWebUrl(String url)
    {
        if(webViewListener != null)
            webViewListener.onWebUrl(url);
    }

    @Override
    public void onWebError(String error) { }

    @Override
    public void onFailure(Call call, Throwable t) { }

    @Override
    public void onResponse(Call call, Response response)
    {
        // Builds the fields only for a successful CustomFieldsList body with at least one entry,
        // using info.properties together with the received list.
        if(response.isSuccessful() && response.body() instanceof CustomFieldsList)
        {
            final CustomFieldsList customFieldsList = (CustomFieldsList) response.body();

            Context context = getActivity();

            // getActivity() may be null once the fragment is detached, so the layout is only built while a
            // context exists.
            if(customFieldsList.customFieldsList.size() > 0 && context != null)
            {
                // The language stays an empty string when the instance was cleared in onDestroy.
                String language = "";

                if(instance != null)
                    language = EitvApplication.currentInstanceInfo.language;

                int headerColor = Color.parseColor(EitvApplication.currentInstanceInfo.color_header_font);
                // The application context and the current instance's header font color are handed
                // to the builder, which fills customFieldsLayout.
                CustomField.buildCustomFields(context.getApplicationContext(), info.properties,
                        customFieldsList, customFieldsLayout, language, headerColor);
            }
        }
    }
}
