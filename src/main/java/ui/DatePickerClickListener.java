package ui;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import utils.CurrencyFormatter;

/**
 * Opens a date picker at the date the field shows (today when it shows none) and writes the chosen
 * date into the field in the locale's date pattern.
 */
public class DatePickerClickListener implements View.OnClickListener {

    private final Context context;
    private final TextView field;

    public DatePickerClickListener(Context context, TextView field) {
        this.context = context;
        this.field = field;
    }

    @Override
    public void onClick(View view) {
        // The same pattern reads the field and writes the chosen date, so a date written here
        // reads back next time.
        SimpleDateFormat format = new SimpleDateFormat(CurrencyFormatter.getDatePattern(Locale.getDefault()), Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        try {
            // An empty or unreadable field throws and leaves the calendar at the current date.
            calendar.setTime(format.parse(field.getText().toString()));
        } catch (Exception e) {
            // no date yet: starts at today
        }
        new DatePickerDialog(context, (picker, year, month, day) -> {
            // The picker's month is 0-based like Calendar's, so it is set as given.
            calendar.set(year, month, day);
            field.setText(format.format(calendar.getTime()));
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }
}
