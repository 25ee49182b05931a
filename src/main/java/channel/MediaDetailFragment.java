/*
 * Builds its whole view in code from values stored by the setters: an optional section title, a
 * coloured header, and a horizontal list of the medias. The setters only store values, so they
 * take effect only if called before onCreateView; later calls don't change a view already built.
 * Both kinds of click go to the MediaActionListener, and with no listener they do nothing. On
 * onDestroyView the drawables of the built tree are released.
 */
package channel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.SubChannel;

import java.util.List;

import adapters.BaseChannelAdapter;
import app.listeners.MediaActionListener;
import base.BaseFragment;
import utils.ThemeUtils;

/**
 * One section of a channel's screen: a header naming a sub-channel and a strip of its medias. A
 * media tapped goes to the listener with the section's source; the header opens the sub-channel.
 */
public class MediaDetailFragment extends BaseFragment {

    private List<GeneralMediaInfo> items;
    private MediaActionListener listener;
    private SubChannel subChannel;
    /**
     * Handed back unchanged with each media click; this fragment never reads it itself.
     */
    private Object source;
    private String title;
    private String sectionTitle;
    private boolean showSectionTitle;
    private int headerColor;
    private boolean channelMode;
    private boolean restricted;
    private boolean channelRestricted;

    public void setItems(List<GeneralMediaInfo> items) {
        this.items = items;
    }

    public void setMediaActionListener(MediaActionListener listener) {
        this.listener = listener;
    }

    public void setSubChannel(SubChannel subChannel) {
        this.subChannel = subChannel;
    }

    public void setSource(Object source) {
        this.source = source;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSectionTitle(String sectionTitle) {
        this.sectionTitle = sectionTitle;
    }

    public void setShowSectionTitle(boolean showSectionTitle) {
        this.showSectionTitle = showSectionTitle;
    }

    public void setHeaderColor(int headerColor) {
        this.headerColor = headerColor;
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        // Kept in rootView so onDestroyView can release this exact tree.
        rootView = layout;
        // The section line appears only when it is asked for and a text is set; a null
        // sectionTitle leaves it out even with showSectionTitle true.
        if (showSectionTitle && sectionTitle != null) {
            TextView section = new TextView(getContext());
            section.setText(sectionTitle);
            // getInstance falls back to the application's current instance when none was set on
            // this fragment.
            ThemeUtils.styleText(section, getInstance());
            layout.addView(section);
        }
        TextView header = new TextView(getContext());
        header.setText(title);
        header.setBackgroundColor(headerColor);
        ThemeUtils.styleTitle(header, getInstance());
        // These values are in pixels, not dp.
        header.setPadding(16, 16, 16, 16);
        // The listener and subChannel are read when the click happens, so a listener set after the
        // view was built still gets it, and a null subChannel is passed on as it is.
        header.setOnClickListener(v -> {
            if (listener != null) {
                listener.onSubChannelSelected(subChannel);
            }
        });
        layout.addView(header);

        BaseChannelAdapter adapter = new BaseChannelAdapter(getInstance(), getUser(), false, false, null);
        adapter.setLayoutType(1);
        // A null list leaves the strip empty; otherwise the medias are added in the list's order.
        if (items != null) {
            for (GeneralMediaInfo media : items) {
                adapter.addItem(media);
            }
        }
        // Each click sends the tapped media together with the stored source.
        adapter.setComponentListener(media -> {
            if (listener != null) {
                listener.onMediaClick(media, source);
            }
        });
        RecyclerView list = new RecyclerView(getContext());
        list.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        list.setAdapter(adapter);
        layout.addView(list);
        return layout;
    }

    @Override
    public void onDestroyView() {
        // releaseViews returns at once when rootView is null, as it is if no view was ever built.
        super.onDestroyView();
        releaseViews(rootView);
    }
}
