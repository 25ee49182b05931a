package inputs;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.telraren.eitvplay.userinterface.widgets.CustomInputField;

/**
 * Writes the digits typed into a field in the shape of a mask, where '#' stands for a digit and
 * any other character is written as it is (e.g. "###.###.###-##" turns 12345678901 into
 * 123.456.789-01). The text before position start is kept as typed; once the mask is full the
 * focus moves on to next, when there is one.
 */
public class MaskWatcher implements TextWatcher {

    private final String mask;
    private final int start;
    private final View next;
    private final CustomInputField field;
    private boolean formatting;

    public MaskWatcher(String mask, int start, View next, CustomInputField field) {
        this.mask = mask;
        this.start = start;
        this.next = next;
        this.field = field;
    }

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable text) {
        // formatting keeps the replace below from running this again. Text shorter than start has
        // nothing to mask yet.
        if (formatting || text.length() < start) {
            return;
        }
        // Only the digits after start count, so separators left from an earlier pass are dropped
        // and rebuilt.
        String digits = text.subSequence(start, text.length()).toString().replaceAll("\\D", "");
        StringBuilder masked = new StringBuilder();
        // Stops at the last digit, so a literal is written only once a digit follows it. With
        // "###.###", the input 123 stays "123", not "123.". Digits beyond the mask are dropped.
        for (int i = 0, d = 0; i < mask.length() && d < digits.length(); i++) {
            masked.append(mask.charAt(i) == '#' ? digits.charAt(d++) : mask.charAt(i));
        }
        formatting = true;
        text.replace(start, text.length(), masked);
        formatting = false;
        field.refresh();
        // The length is full only when every mask character was written.
        if (next != null && text.length() == start + mask.length()) {
            next.requestFocus();
        }
    }
}
