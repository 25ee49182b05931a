/*
 * Renders a multiple-choice question as one check box row per answer value, and turns the checked
 * rows back into a pipe-delimited answer. onCreateView lets the base class build the title and
 * score, then reads the stored answer's value into 1-based positions. It inflates and themes each
 * row, restores its checked state and, when results are shown, adds correctness icons, comments or
 * poll percentages. collectAnswer later reads the same rows in layout order, so row i always maps
 * to answers_values index i and is written as i + 1.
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

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.CompoundButtonCompat;

import com.telraren.eitvcloudapi.model.quizzes.Answer;
import com.telraren.eitvcloudapi.model.quizzes.AnswerValue;
import com.telraren.eitvcloudapi.model.quizzes.Question;
import com.telraren.pekplay.R;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import utils.CurrencyFormatter;
import utils.ThemeUtils;

public class CheckBoxQuestionFragment extends QuizQuestionFragment {

    /**
     * Reassigned for every row built in onCreateView, so afterwards it points at the last row's
     * required field; collectAnswer shows or hides only that one view.
     */
    private AppCompatTextView requiredText;


    /**
     * Returns the same question object with its answers replaced by one new Answer, or null after
     * showing the required banner when no box is checked.
     */
    @Override
    public Question collectAnswer() {

        // Selected positions are stored 1-based, each wrapped in pipes, e.g. "|1||3|"
        StringBuilder value = new StringBuilder();
        CompoundButton child;
        for (int i = 0; i < answersLayout.getChildCount(); i++) {
            // Rows whose layout has no selection_check view give null and are skipped by the check
            // below.
            child = (AppCompatCheckBox) answersLayout.getChildAt(i).findViewById(R.id.selection_check);
            if (child != null && child.isChecked()) {
                // Hiding the banner as soon as any box is checked clears an error left by an
                // earlier failed attempt.
                requiredText.setVisibility(View.GONE);
                value.append("|");
                value.append(i + 1);
                value.append("|");
            }
        }

        // An empty builder means no row was checked, which blocks submission.
        if (value.length() == 0) {
            requiredText.setBackgroundResource(R.color.red);
            requiredText.setTextColor(Color.WHITE);
            requiredText.setVisibility(View.VISIBLE);
            return null;
        }

        Answer answer = new Answer();
        // Carries over the id of the answer given through setAnswer, or null when none was set.
        answer.id = this.answer != null ? this.answer.id : null;
        answer.type = "check_box";
        answer.value = value.toString();
        answer.question_id = this.question.id;
        // Any answers already on the question are discarded, so the list holds exactly this one
        // entry.
        question.answers = new LinkedList<>();
        question.answers.add(answer);
        return question;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The base class inflates the shared layout and sets answersLayout, which the loop below
        // fills; it must run first.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        List<Integer> selected = new LinkedList<>();
        StringTokenizer tokenize;
        if (answer != null && answer.value != null) {
            try {
                // StringTokenizer treats each "|" as a delimiter and skips empty tokens, so
                // "|1||3|" yields 1 and 3. A non-numeric token throws and ends parsing, but
                // numbers read before it stay in selected.
                tokenize = new StringTokenizer(answer.value, "|");

                while (tokenize.hasMoreTokens()) {
                    selected.add(Integer.valueOf(tokenize.nextToken()));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

        AppCompatCheckBox resultCheckBox, selectionCheckBox;
        AppCompatImageView resultQuestionImage;
        WebView valueText;
        LinearLayout resultCheckLayout;
        AnswerValue value;

        for (int i = 0; i < question.answers_values.size(); ++i) {

            value = question.answers_values.get(i);

            // Container supplies only layout parameters here; the row is attached later by
            // addView.
            View rootViewItem = inflater.inflate(R.layout.quiz_question_check, container, false);
            resultCheckLayout = rootViewItem.findViewById(R.id.result_check_layout);
            resultCheckBox = rootViewItem.findViewById(R.id.result_check);
            selectionCheckBox = rootViewItem.findViewById(R.id.selection_check);
            valueText = rootViewItem.findViewById(R.id.value_text);
            resultQuestionImage = rootViewItem.findViewById(R.id.result_icon);
            requiredText = rootViewItem.findViewById(R.id.required_radio_field);

            // The tinted background and the check box tints are applied only when an instance is
            // available.
            if(getInstance()!= null){
                if(ThemeUtils.hasCustomColors()){
                    resultCheckLayout.setBackgroundColor(ThemeUtils.adjustColor(Color.parseColor(this.getInstance().instanceInfo.color_body_font), 0.15f));
                }
                // The tint is set both through the view and through CompoundButtonCompat, which
                // also covers API levels where the platform setter is unavailable.
                resultCheckBox.setButtonTintList(ColorStateList.valueOf(Color.parseColor(this.getInstance().instanceInfo.color_body_font)));
                selectionCheckBox.setButtonTintList(ColorStateList.valueOf(Color.parseColor(this.getInstance().instanceInfo.color_body_font)));
                CompoundButtonCompat.setButtonTintList(resultCheckBox, ColorStateList.valueOf(Color.parseColor(this.getInstance().instanceInfo.color_body_font)));
                CompoundButtonCompat.setButtonTintList(selectionCheckBox, ColorStateList.valueOf(Color.parseColor(this.getInstance().instanceInfo.color_body_font)));
            }
            ThemeUtils.styleBackground(valueText, this.getInstance());

            // Each row starts unchecked and is checked if its 1-based position is in selected; a
            // stored "|3|" checks the row at i = 2.
            selectionCheckBox.setChecked(false);
            Iterator<Integer> iter = selected.iterator();
            while (iter.hasNext()) {
                if ((iter.next() - 1) == i) {
                    selectionCheckBox.setChecked(true);
                    break;
                }
            }
            boolean percent = false;
            // Both branches show only the option text with no comment and differ only in the
            // percent flag.
            if (quizType.equals("poll")) {
                percent = true;
                CurrencyFormatter.showAnswerValue(valueText,
                        value.text, "", percent, "", question.answers_type, getInstance());
            } else {
                CurrencyFormatter.showAnswerValue(valueText,
                        value.text, "", percent, "", question.answers_type, getInstance());
            }

            // Icon and result box start hidden; the result check box is never made visible in this
            // class.
            resultQuestionImage.setVisibility(View.GONE);
            resultCheckBox.setVisibility(View.GONE);


            if (showResults) {

                // showComment is true only for the types "correct_answers" and "all_answers"; any
                // other type leaves it false.
                boolean showComment = false;
                if (question.answers_comment_type.equals("correct_answers") || question.answers_comment_type.equals("all_answers")) {
                    showComment = true;
                }

                if (!quizType.equals("poll")) {
                    // With results shown, a graded quiz locks every box whatever the read-only
                    // settings.
                    selectionCheckBox.setClickable(false);
                    if (selectionCheckBox.isChecked()) {
                        // A checked correct option gets the ok icon, tinted status_paid_color when
                        // a context is attached, and its comment under either comment type.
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
                        // When comments are enabled but the type is neither known value, checked
                        // rows show their comment whether right or wrong.
                        if (!showComment && question.answers_comment) {
                            CurrencyFormatter.showAnswerValue(valueText,
                                    value.text, value.comment, false, "", question.answers_type, getInstance());
                        }
                    } else {
                        // Unchecked rows are marked inversely: a correct option left unchecked
                        // gets the cancel icon, a wrong option left unchecked gets the ok icon.
                        if (value.correct) {
                            resultQuestionImage.setImageResource(R.drawable.cancel_icon);
                            if (getContext() != null) {
                                resultQuestionImage.setColorFilter(ContextCompat.getColor(getContext(), R.color.status_expired_color), PorterDuff.Mode.SRC_IN);
                            }
                        } else {
                            resultQuestionImage.setImageResource(R.drawable.ok_icon);
                            if (getContext() != null) {
                                resultQuestionImage.setColorFilter(ContextCompat.getColor(getContext(), R.color.status_paid_color), PorterDuff.Mode.SRC_IN);
                            }
                        }
                        resultQuestionImage.setVisibility(View.VISIBLE);

                        // Comments here follow the same rule as checked rows, but with no fallback
                        // for unknown comment types.
                        if (showComment) {
                            if (value.correct) {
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
                        // answers_comment is true, else only the text. The suffix is built from
                        // the integer percent, so 42 gives " (42,00%)".
                        if (question.answers_comment) {
                            CurrencyFormatter.showAnswerValue(valueText,
                                    value.text, value.comment, true, " (" + Integer.toString(value.percent) + ",00%)", question.answers_type, getInstance());
                        } else {
                            CurrencyFormatter.showAnswerValue(valueText,
                                    value.text, "", true, " (" + Integer.toString(value.percent) + ",00%)", question.answers_type, getInstance());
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

            // readOnlyFlag must be non-null here; only the exact string "true" combined with
            // canEdit false locks the box.
            if (this.readOnlyFlag.equals("true") && !canEdit) {
                selectionCheckBox.setClickable(false);
            }

            answersLayout.addView(rootViewItem);
        }

        return rootView;
    }

}
