/*
 * Wraps ArrayAdapter so that both the closed spinner and its drop-down take the colours of the
 * given instance through ThemeUtils.
 */
package inputs;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;

import com.telraren.eitvcloudapi.model.instance.Instance;

import java.util.List;

import utils.ThemeUtils;

/**
 * Spinner options written in the instance's colours.
 */
public class ThemedSpinnerAdapter extends ArrayAdapter<String> {

    private final Instance instance;

    public ThemedSpinnerAdapter(Context context, int resource, List<String> items, Instance instance) {
        super(context, resource, items);
        this.instance = instance;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // Styling runs on every call because the superclass may hand back a recycled convertView.
        View view = super.getView(position, convertView, parent);
        ThemeUtils.styleText(view, instance);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        View view = super.getDropDownView(position, convertView, parent);
        // Only the drop-down rows get the instance background; the closed spinner gets the text
        // styling alone.
        ThemeUtils.styleBackground(view, instance);
        ThemeUtils.styleText(view, instance);
        return view;
    }
}
