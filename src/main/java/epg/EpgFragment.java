/*
 * Shows one channel's programs for the day held in day. Moving the day or calling
 * refreshChannelInfo asks the server for that date's guide. The answer arrives in onResponse,
 * which stores it through setGuide and redraws. Drawing waits until the view exists and keeps only
 * the programs whose start falls on the shown day in the device's time zone. setChannelInfo must
 * come before any refresh.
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
import com.telraren.eitvcloudapi.model.ProgramInfo;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.pekplay.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import utils.ThemeUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The guide of one channel, a day at a time: the day's programs in order, each one picked to be
 * watched. The previous and next buttons move through the days.
 */
public class EpgFragment extends BaseFragment implements Callback {

    private ChannelInfo channelInfo;
    private ChannelGuide guide;
    private EpgListener listener;
    /**
     * Starts at the current time in the device's time zone; only its date part is used.
     */
    private final Calendar day = Calendar.getInstance();

    private AppCompatTextView dayText;
    private AppCompatTextView emptyText;
    private LinearLayout programsLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.epg_fragment_layout, container, false);
        dayText = rootView.findViewById(R.id.epg_day);
        emptyText = rootView.findViewById(R.id.epg_empty_text);
        programsLayout = rootView.findViewById(R.id.epg_programs);
        rootView.findViewById(R.id.epg_previous_day).setOnClickListener(v -> moveDay(-1));
        rootView.findViewById(R.id.epg_next_day).setOnClickListener(v -> moveDay(1));
        ThemeUtils.styleText(dayText, getInstance());
        ThemeUtils.styleText(emptyText, getInstance());
        // Draws any guide that was set before the view was created.
        showPrograms();
        return rootView;
    }

    private void moveDay(int days) {
        // Calendar carries over month and year ends, so January 31 plus one day is February 1.
        day.add(Calendar.DAY_OF_MONTH, days);
        // The day label and the list keep showing the old day until the server's answer arrives.
        refreshChannelInfo();
    }

    /**
     * Asks the server again for the programs of the day shown.
     */
    public void refreshChannelInfo() {
        // The date is the local date of day, written with US digits so that the request does not
        // depend on the device's language.
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime());
        HttpRequester.requestChannelGuide(this, channelInfo.id, date);
    }

    private void showPrograms() {
        // Before onCreateView the guide is only stored; onCreateView draws it later.
        if (programsLayout == null) {
            return;
        }
        dayText.setText(DateFormat.getDateInstance(DateFormat.FULL).format(day.getTime()));
        programsLayout.removeAllViews();
        if (guide != null && guide.programs != null) {
            for (ProgramInfo program : guide.programs) {
                Date start = parseDate(program.start);
                // A program at 2020-01-02T01:00:00.000Z starts at 22:00 on January 1 in a UTC-3
                // zone, so it is listed under January 1 there. Programs whose start can't be read
                // are left out.
                if (start != null && isSameDay(start)) {
                    addProgram(programsLayout, program, listener);
                }
            }
        }
        emptyText.setVisibility(programsLayout.getChildCount() == 0 ? View.VISIBLE : View.GONE);
    }

    private boolean isSameDay(Date date) {
        Calendar other = Calendar.getInstance();
        other.setTime(date);
        // Year and day of year, both in the device's zone, together pick one calendar date.
        return other.get(Calendar.YEAR) == day.get(Calendar.YEAR) && other.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * The server's times are UTC ("2020-01-01T10:00:00.000Z"); null when a time can't be read.
     */
    static Date parseDate(String text) {
        // A new format is made per call because SimpleDateFormat keeps state while parsing. The
        // pattern needs the milliseconds, so "2020-01-01T10:00:00Z" gives null.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return text == null ? null : format.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Adds a program's row (start time and name) to a list; a click hands the program to the
     * listener.
     */
    static void addProgram(LinearLayout list, final ProgramInfo program, final EpgListener listener) {
        AppCompatTextView row = (AppCompatTextView) LayoutInflater.from(list.getContext()).inflate(R.layout.epg_program_item, list, false);
        Date start = parseDate(program.start);
        // The time is shown in the device's zone. A row whose start can't be read has no time
        // before its name.
        String time = start != null ? new SimpleDateFormat("HH:mm", Locale.getDefault()).format(start) : "";
        row.setText(time + "  " + program.name);
        row.setOnClickListener(v -> {
            if (listener != null) {
                listener.onProgramSelected(program);
            }
        });
        list.addView(row);
    }

    public void setChannelInfo(ChannelInfo channelInfo) {
        this.channelInfo = channelInfo;
    }

    public void setGuide(ChannelGuide guide) {
        this.guide = guide;
        showPrograms();
    }

    public void setEpgListener(EpgListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResponse(Call call, Response response) {
        // Any other body, including a null one, is ignored and the current programs stay.
        if (response.body() instanceof ChannelGuide) {
            setGuide((ChannelGuide) response.body());
        }
    }

    @Override
    public void onFailure(Call call, Throwable t) {
        // A failure is only logged; the shown guide stays as it was while day keeps its new value.
        t.printStackTrace();
    }
}
