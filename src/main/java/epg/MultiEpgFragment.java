/*
 * Builds the multi-channel guide from the Guide given to setGuide. Each entry of guide.list gets
 * one row, added at once in list order. The row's program strip fills in later, when that
 * channel's guide request answers. The guide and the listener must both be set before
 * onCreateView, since the rows and their click handlers read them. A row whose request fails or
 * returns no program list keeps only its channel name.
 */
package epg;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;

import base.BaseFragment;

import com.telraren.eitvcloudapi.model.ChannelGuide;
import com.telraren.eitvcloudapi.model.ChannelInfo;
import com.telraren.eitvcloudapi.model.Guide;
import com.telraren.eitvcloudapi.model.ProgramInfo;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.pekplay.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import utils.ThemeUtils;

/**
 * The guide of every live channel: one row per channel with today's programs. The channel's name
 * picks the channel; a program picks that program.
 */
public class MultiEpgFragment extends BaseFragment {

    private Guide guide;
    private EpgListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.multi_epg_fragment_layout, container, false);
        LinearLayout channels = rootView.findViewById(R.id.multi_epg_channels);
        // The index is the channel's position in guide.list, so the third row reports position 2
        // to onChannelSelected.
        for (int i = 0; i < guide.list.size(); i++) {
            final ChannelInfo channelInfo = guide.list.get(i);
            final int position = i;
            View row = inflater.inflate(R.layout.multi_epg_channel_item, channels, false);
            AppCompatTextView name = row.findViewById(R.id.multi_epg_channel_name);
            name.setText(channelInfo.name);
            ThemeUtils.styleText(name, getInstance());
            name.setOnClickListener(v -> listener.onChannelSelected(channelInfo, position));
            // The callback below captures this container, so each answer fills only its own row,
            // even when answers arrive out of order.
            final LinearLayout programs = row.findViewById(R.id.multi_epg_channel_programs);
            HttpRequester.requestChannelGuide(new Callback() {
                @Override
                public void onResponse(Call call, Response response) {
                    // Any other body, or a ChannelGuide without programs, leaves the row's program
                    // strip empty.
                    if (response.body() instanceof ChannelGuide && ((ChannelGuide) response.body()).programs != null) {
                        for (ProgramInfo program : ((ChannelGuide) response.body()).programs) {
                            EpgFragment.addProgram(programs, program, listener);
                        }
                    }
                }

                @Override
                public void onFailure(Call call, Throwable t) {
                    // A failed request is only logged, and the row keeps just its channel name.
                    t.printStackTrace();
                }
            }, channelInfo.id, "");
            channels.addView(row);
        }
        return rootView;
    }

    public void setGuide(Guide guide) {
        this.guide = guide;
    }

    public void setEpgListener(EpgListener listener) {
        this.listener = listener;
    }
}
