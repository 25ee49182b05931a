package com.telraren.eitvplay.userinterface.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.telraren.eitvcloudapi.model.Guide;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.pekplay.R;

import app.access.EpgNavigationListener;

import utils.ThemeUtils;

/**
 * The guide's bar over the player: the current channel's name, which opens the channel list, and
 * buttons to the previous and next channels of the guide.
 */
public class EpgNavigationWidget extends LinearLayout {

    /**
     * Must be called after setEpgGuide, with an index inside the guide's list.
     */
    private final AppCompatTextView channelName;
    private final View previousButton;
    private final View nextButton;
    private EpgNavigationListener listener;
    private Guide guide;

    public EpgNavigationWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.epg_navigation_widget, this, true);
        channelName = findViewById(R.id.epg_navigation_channel);
        previousButton = findViewById(R.id.epg_navigation_previous);
        nextButton = findViewById(R.id.epg_navigation_next);
        // The listener gets 0 for the channel name, 1 for previous and 2 for next; changing these
        // codes breaks the listener.
        channelName.setOnClickListener(v -> onButton(0));
        previousButton.setOnClickListener(v -> onButton(1));
        nextButton.setOnClickListener(v -> onButton(2));
    }

    private void onButton(int button) {
        // Clicks before a listener is set are dropped.
        if (listener != null) {
            listener.onEpgButtonClicked(button);
        }
    }

    public void setInstance(Instance instance) {
        ThemeUtils.styleText(channelName, instance);
    }

    /**
     * The previous and next buttons step through the guide's channels, so they show only with the
     * multi-channel guide.
     */
    public void setIsMultiEpgEnabled(boolean enabled) {
        previousButton.setVisibility(enabled ? VISIBLE : GONE);
        nextButton.setVisibility(enabled ? VISIBLE : GONE);
    }

    public void setEpgNavigationClickListener(EpgNavigationListener listener) {
        this.listener = listener;
    }

    public void setEpgGuide(Guide guide) {
        this.guide = guide;
    }

    /**
     * setEpgGuide must come first, and the index must be inside the guide's list.
     */
    public void setCurrentIndex(int index) {
        channelName.setText(guide.list.get(index).name);
    }
}
