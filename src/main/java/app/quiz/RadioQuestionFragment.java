/*
 * Renders a single-choice question as one radio button row per answer value, and records the
 * chosen row's 1-based position as the answer. onCreateView builds the header through the base
 * class and parses the stored value as one number. For each row it inflates, themes and restores
 * the selection, adds result icons, comments or poll percentages, and registers the button in
 * radioButtons with this fragment as listener. onCheckedChanged uses that list to keep at most one
 * button checked, and collectAnswer reads the rows back in layout order.
 */
package app.quiz;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.CompoundButtonCompat;

import com.telraren.eitvcloudapi.model.quizzes.Answer;
import com.telraren.eitvcloudapi.model.quizzes.AnswerValue;
import com.telraren.eitvcloudapi.model.quizzes.Question;
import com.telraren.pekplay.R;

import java.util.LinkedList;
import java.util.List;

import utils.CurrencyFormatter;
import utils.ThemeUtils;

public class RadioQuestionFragment extends QuizQuestionFragment implements CompoundButton.OnCheckedChangeListener {

    /**
     * Holds the selection buttons of the built rows in order; it is created when the first row is
     * added and stays null if no row is built.
     */
    private List<AppCompatRadioButton> radioButtons;
    /**
     * Overwritten for every row, so it ends up pointing at the last row's required field.
     */
    private AppCompatTextView requiredText;


    /**
     * Joins the 1-based positions of all checked rows with commas. The listener normally leaves
     * one checked, so choosing the third option gives "3", while two checked rows would give
     * "1,3".
     */
    @Override
    public Question collectAnswer() {

        StringBuilder value = new StringBuilder();
        AppCompatRadioButton child;
        for (int i = 0; i < answersLayout.getChildCount(); i++) {

            child = answersLayout.getChildAt(i).findViewById(R.id.selection_radio);
            if (child != null && child.isChecked()) {
                // Hiding the banner once a checked row is found clears an earlier error.
                requiredText.setVisibility(View.GONE);
                if (value.length() > 0) {
                    value.append(",");
                }
                value.append(i + 1);
            }
        }

        // When no row is checked and option rows exist, the banner is shown and null is returned.
        if (value.length() == 0) {
            if(radioButtons.size() > 0){
                requiredText.setBackgroundResource(R.color.red);
                requiredText.setTextColor(Color.WHITE);
                requiredText.setVisibility(View.VISIBLE);
                return null;
            }
        }

        Answer answer = new Answer();
        // Carries over the id of the answer given through setAnswer, or null when none was set.
        answer.id = this.answer != null ? this.answer.id : null;
        answer.type = "radio_button";
        answer.value = value.toString();
        answer.question_id = this.question.id;
        // Any answers already on the question are discarded, leaving only this one.
        question.answers = new LinkedList<>();
        question.answers.add(answer);
        return question;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        int selected = -1;
        if (answer != null && answer.value != null) {
            try {
                // The stored value is read as one 1-based number, so "2" selects index 1; text
                // that does not parse, such as "1,3", leaves -1 and no row is preselected.
                selected = Integer.parseInt(answer.value) - 1;
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
        }

        AppCompatRadioButton resultRadioButton, selectionRadioButton;
        AppCompatImageView resultQuestionImage;
        WebView valueText;
        LinearLayout resultRadioLayout;
        AnswerValue value;

        for (int i = 0; i < question.answers_values.size(); i++) {

            value = question.answers_values.get(i);

            // Container supplies only layout parameters; the row is attached by addView at the end
            // of the loop.
            View rootViewItem = inflater.inflate(R.layout.quiz_question_radio, container, false);
            resultRadioLayout = rootViewItem.findViewById(R.id.result_radio_layout);
            resultRadioButton = rootViewItem.findViewById(R.id.result_radio);
            selectionRadioButton = rootViewItem.findViewById(R.id.selection_radio);
            valueText = rootViewItem.findViewById(R.id.value_text);
            resultQuestionImage = rootViewItem.findViewById(R.id.result_icon);

            requiredText = rootViewItem.findViewById(R.id.required_radio_field);

            if(getInstance()!= null){
                if(ThemeUtils.hasCustomColors()){
                    resultRadioLayout.setBackgroundColor(ThemeUtils.adjustColor(Color.parseColor(this.getInstance().instanceInfo.color_body_font), 0.15f));
                }
                // The tint is set both on the view and through CompoundButtonCompat, which also
                // covers API levels without the platform setter.
                resultRadioButton.setButtonTintList(ColorStateList.valueOf(Color.parseColor(this.getInstance().instanceInfo.color_body_font)));
                selectionRadioButton.setButtonTintList(ColorStateList.valueOf(Color.parseColor(this.getInstance().instanceInfo.color_body_font)));
                CompoundButtonCompat.setButtonTintList(resultRadioButton, ColorStateList.valueOf(Color.parseColor(this.getInstance().instanceInfo.color_body_font)));
                CompoundButtonCompat.setButtonTintList(selectionRadioButton, ColorStateList.valueOf(Color.parseColor(this.getInstance().instanceInfo.color_body_font)));
            }
            ThemeUtils.styleBackground(valueText, this.getInstance());
            // The stored choice is restored before the listener is attached, so it does not
            // trigger onCheckedChanged.
            if (selected >= 0 && (selected == i)) {
                selectionRadioButton.setChecked(true);
            }

            boolean percent = false;
            // Both branches show only the option text with no comment and differ only in the
            // percent flag.
            if (quizType.equals("poll")){
                percent = true;
                CurrencyFormatter.showAnswerValue(valueText,
                        value.text, "", percent, "", question.answers_type, this.getInstance());
            }else{
                CurrencyFormatter.showAnswerValue(valueText,
                        value.text, "", percent, "", question.answers_type, this.getInstance());
            }

            resultQuestionImage.setVisibility(View.GONE);
            // The result radio button is hidden here and never shown again in this class.
            resultRadioButton.setVisibility(View.GONE);

            if (showResults) {

                boolean showComment = false;
                // showComment is true only for "correct_answers" and "all_answers".
                if (question.answers_comment_type.equals("correct_answers") || question.answers_comment_type.equals("all_answers")) {
                    showComment = true;
                }

                if (!quizType.equals("poll")) {
                    // With results shown, a graded quiz locks every option regardless of the
                    // read-only settings.
                    selectionRadioButton.setClickable(false);
                    if (selectionRadioButton.isChecked()) {
                        // A checked correct option gets the ok icon and its comment under either
                        // comment type.
                        if (value.correct) {
                            resultQuestionImage.setImageResource(R.drawable.ok_icon);
                            if (getContext() != null) {
                                resultQuestionImage.setColorFilter(ContextCompat.getColor(getContext(), R.color.status_paid_color), PorterDuff.Mode.SRC_IN);
                            }
                            if (showComment && question.answers_comment) {
                                if (question.answers_comment_type.equals("correct_answers") || question.answers_comment_type.equals("all_answers")) {
                                    CurrencyFormatter.showAnswerValue(valueText,
                                            value.text, value.comment, false, "", question.answers_type, getInstance());
                                }
                            }

                        } else {
                            // A checked wrong option gets the cancel icon and shows its comment
                            // only under "all_answers".
                            resultQuestionImage.setImageResource(R.drawable.cancel_icon);
                            if (getContext() != null) {
                                resultQuestionImage.setColorFilter(ContextCompat.getColor(getContext(), R.color.status_expired_color), PorterDuff.Mode.SRC_IN);
                            }

                            if (showComment && question.answers_comment) {
                                if (question.answers_comment_type.equals("all_answers")) {
                                    CurrencyFormatter.showAnswerValue(valueText,
                                            value.text, value.comment, false, "", question.answers_type, getInstance());
                                }
                            }
                        }
                        resultQuestionImage.setVisibility(View.VISIBLE);

                        // When comments are enabled but the type is neither known value, the
                        // chosen row shows its comment whatever its correctness.
                        if (!showComment && question.answers_comment) {
                            CurrencyFormatter.showAnswerValue(valueText,
                                    value.text, value.comment, false, "", question.answers_type, getInstance());
                        }
                    }
                    else {
                        // Unchecked rows never get the cancel icon; without showComment, only
                        // correct options get the ok icon, which marks the right answer the user
                        // missed.
                        if (!showComment) {
                            if (value.correct) {
                                resultQuestionImage.setImageResource(R.drawable.ok_icon);
                                if (getContext() != null) {
                                    resultQuestionImage.setColorFilter(ContextCompat.getColor(getContext(), R.color.status_paid_color), PorterDuff.Mode.SRC_IN);
                                }
                                resultQuestionImage.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // With showComment, a correct unchecked option gets the ok icon and
                            // its comment, while a wrong one gets no icon and shows its comment
                            // only under "all_answers".
                            if (value.correct) {
                                resultQuestionImage.setImageResource(R.drawable.ok_icon);
                                if (getContext() != null) {
                                    resultQuestionImage.setColorFilter(ContextCompat.getColor(getContext(), R.color.status_paid_color), PorterDuff.Mode.SRC_IN);
                                }
                                resultQuestionImage.setVisibility(View.VISIBLE);
                                if (question.answers_comment && (question.answers_comment_type.equals("correct_answers") || question.answers_comment_type.equals("all_answers"))) {
                                    CurrencyFormatter.showAnswerValue(valueText,
                                            value.text, value.comment, false, "", question.answers_type, getInstance());
                                }
                            } else {
                                if (question.answers_comment && question.answers_comment_type.equals("all_answers")) {
                                    CurrencyFormatter.showAnswerValue(valueText,
                                            value.text, value.comment, false, "", question.answers_type, getInstance());
                                }
                            }
                        }
                    }
                } else {
                    // Polls show each answer's share of votes
                    if (!showComment) {
                        // Both showComment branches end the same way: the comment is shown when
                        // answers_comment is true. The suffix is built from the integer percent,
                        // so 42 gives " (42,00%)".
                        if (question.answers_comment) {
                            CurrencyFormatter.showAnswerValue(valueText,
                                    value.text, value.comment, true, " (" + Integer.toString(value.percent) + ",00%)", question.answers_type, getInstance());
                        } else {
                            CurrencyFormatter.showAnswerValue(valueText,
                                    value.text, "", true, " (" + Integer.toString(value.percent) + ",00%)", question.answers_type, this.getInstance());
                        }
                    } else {
                        if (question.answers_comment) {
                            if (question.answers_comment_type.equals("correct_answers") || question.answers_comment_type.equals("all_answers")) {
                                CurrencyFormatter.showAnswerValue(valueText,
                                        value.text, value.comment, true, " (" + Integer.toString(value.percent) + ",00%)", question.answers_type, getInstance());
                            }
                        } else {
                            CurrencyFormatter.showAnswerValue(valueText,
                                    value.text, "", true, " (" + Integer.toString(value.percent) + ",00%)", question.answers_type, getInstance());
                        }
                    }
                }
            }

            // readOnlyFlag must be non-null here; only "true" together with canEdit false locks
            // the option.
            if (this.readOnlyFlag.equals("true") && !canEdit) {
                selectionRadioButton.setClickable(false);
            }

            if (radioButtons == null) {
                radioButtons = new LinkedList<>();
            }
            // The listener is attached only after the restored selection is applied.
            selectionRadioButton.setOnCheckedChangeListener(this);

            radioButtons.add(selectionRadioButton);
            answersLayout.addView(rootViewItem);
        }

        return rootView;
    }

    /**
     * When a button becomes checked, every other listed button is unchecked. Each of those
     * unchecks calls back with isChecked false, which only clears errors, so the cascade stops
     * there. Every call clears the error on all buttons, including the one that changed.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Keep only one option selected at a time
        for (AppCompatRadioButton button : radioButtons) {
            if (buttonView != button) {
                if (isChecked) {
                    button.setChecked(false);
                }
            }
            button.setError(null);
        }
    }

}
