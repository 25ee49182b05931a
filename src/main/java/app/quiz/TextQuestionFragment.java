/*
 * Renders a free-text question as a single input row and returns its text as the answer.
 * onCreateView builds the header through the base class, prefills the stored value, and disables
 * the field for graded results or read-only access. collectAnswer rejects null or empty text by
 * showing an error on the field and the required banner.
 */
package app.quiz;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;

import com.telraren.eitvcloudapi.model.quizzes.Answer;
import com.telraren.eitvcloudapi.model.quizzes.Question;
import com.telraren.eitvplay.userinterface.widgets.CustomInputField;
import com.telraren.pekplay.R;

import java.util.LinkedList;

import utils.ThemeUtils;

public class TextQuestionFragment extends QuizQuestionFragment {

    private CustomInputField textField;
    private AppCompatTextView requiredText;


    @Override
    public Question collectAnswer() {

        // Only null or zero-length text is rejected, so whitespace alone counts as an answer.
        String value = textField.getText();

        if (value == null || value.isEmpty()) {
            textField.setError(getString(R.string.quiz_must_answer_field));
            textField.setHint(getString(R.string.quiz_must_answer_field));
            requiredText.setBackgroundResource(R.color.red);
            requiredText.setTextColor(Color.WHITE);
            requiredText.setVisibility(View.VISIBLE);
            return null;
        } else {
            requiredText.setVisibility(View.GONE);
        }

        Answer answer = new Answer();
        // Carries over the stored answer's id, or null, and keeps the text exactly as typed.
        answer.id = this.answer != null ? this.answer.id : null;
        answer.type = "text_box";
        answer.value = value;
        answer.question_id = this.question.id;
        // Any answers already on the question are replaced by this one.
        question.answers = new LinkedList<>();
        question.answers.add(answer);
        return question;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        View rootViewItem = inflater.inflate(R.layout.quiz_question_text, container, false);

        this.textField = rootViewItem.findViewById(R.id.text_field);
        // The input grows to at most 20 lines.
        this.textField.getTextInputField().setMaxLines(20);

        // This single row owns the banner that collectAnswer shows or hides.
        this.requiredText = rootViewItem.findViewById(R.id.required_radio_field_text);
        ThemeUtils.styleText(textField, getInstance());

        if (answer != null) {
            if (answer.value != null) {
                this.textField.setText(answer.value);
            }
        }

        // Graded results lock the field; a poll stays editable unless the read-only rule below
        // applies.
        if (this.showResults) {
            if (!quizType.equals("poll")) {
                this.textField.setEnabled(false);
            }
        }

        if (this.readOnlyFlag.equals("true") && !canEdit) {
            this.textField.setEnabled(false);
        }

        answersLayout.addView(rootViewItem);
        return rootView;
    }

}
