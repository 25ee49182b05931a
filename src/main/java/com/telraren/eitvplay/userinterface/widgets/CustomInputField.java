/*
 * Puts a label, a single-line text input and a red error text in one vertical layout, and passes
 * text, hint, enabled state, filters, listeners and input type on to the input. The error text
 * stays hidden until setError gets a non-empty message, and getError reports null while it is
 * hidden.
 */
package com.telraren.eitvplay.userinterface.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text field with its label above and its error below; the label shows the hint.
 */
public class CustomInputField extends LinearLayout {

    private final AppCompatTextView label;
    private final AppCompatEditText input;
    private final AppCompatTextView error;

    public CustomInputField(Context context) {
        this(context, null);
    }

    public CustomInputField(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        label = new AppCompatTextView(context);
        input = new AppCompatEditText(context);
        input.setSingleLine();
        error = new AppCompatTextView(context);
        error.setTextColor(Color.RED);
        error.setVisibility(GONE);
        addView(label);
        addView(input);
        addView(error);
        // android:hint and android:inputType given in a layout go to the text field.
        TypedArray values = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.hint, android.R.attr.inputType});
        if (values.hasValue(0)) {
            setHint(values.getString(0));
        }
        if (values.hasValue(1)) {
            input.setInputType(values.getInt(1, InputType.TYPE_CLASS_TEXT));
        }
        // The TypedArray must be recycled once read, because the framework reuses these arrays.
        values.recycle();
    }

    public String getText() {
        // Returns "" rather than null, so callers can trim and measure the text directly.
        return input.getText() == null ? "" : input.getText().toString();
    }

    public void setText(String text) {
        input.setText(text);
    }

    public void setHint(String hint) {
        label.setText(hint);
        input.setHint(hint);
    }

    /**
     * Shows the message under the field; null hides it.
     */
    public void setError(CharSequence message) {
        error.setText(message);
        // An empty message hides the text just as null does.
        error.setVisibility(message == null || message.length() == 0 ? GONE : VISIBLE);
    }

    public CharSequence getError() {
        // A hidden error counts as none, whatever text the view still holds.
        return error.getVisibility() == VISIBLE ? error.getText() : null;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // View.setEnabled does not reach child views, so the input is set explicitly; the label
        // and the error text stay as they are.
        super.setEnabled(enabled);
        input.setEnabled(enabled);
    }

    public AppCompatEditText getTextInputField() {
        return input;
    }

    public AppCompatTextView getTextInputLabel() {
        return label;
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
        input.setOnEditorActionListener(listener);
    }

    public void setFilters(InputFilter[] filters) {
        input.setFilters(filters);
    }

    public void setTextColor(int color) {
        input.setTextColor(color);
    }

    public void addMaskWatcher(TextWatcher watcher) {
        input.addTextChangedListener(watcher);
    }

    public void showPassword() {
        // Each of these calls replaces the whole input type, including one set from the layout, so
        // a number field becomes a text field.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
    }

    public void hidePassword() {
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }

    /**
     * Puts the cursor back at the end, after the input type changed.
     */
    public void refresh() {
        // Places the cursor after the last character of the current text; for empty text that is
        // position 0.
        input.setSelection(getText().length());
    }
}
