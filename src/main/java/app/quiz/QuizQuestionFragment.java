/*
 * Base fragment for quiz questions that holds the question, the stored answer and the display
 * flags set through its setters. Those setters must be called before the view is built, because
 * onCreateView reads them. onCreateView inflates the shared layout, fills the text or HTML title,
 * shows the score line for graded results, and finally sets answersLayout. Subclasses call it
 * first and then add their own answer rows to answersLayout.
 */
package app.quiz;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.telraren.eitvcloudapi.model.quizzes.Answer;
import com.telraren.eitvcloudapi.model.quizzes.Question;
import com.telraren.eitvcloudapi.model.quizzes.QuizResult;
import com.telraren.pekplay.R;

import java.util.Locale;

import base.BaseFragment2;
import utils.ThemeUtils;
import app.webview.WebViewFragment;

public abstract class QuizQuestionFragment extends BaseFragment2 {


    protected LinearLayout answersLayout;


    /**
     * Previously stored answer, possibly null; subclasses prefill their inputs from it and reuse
     * its id.
     */
    protected Answer answer;


    protected boolean canEdit;


    /**
     * Compared by subclasses with the string "true", so it must be set before onCreateView.
     */
    protected String readOnlyFlag;


    protected Question question;


    /**
     * The value "poll" switches subclasses to percentage display and hides the score line; it must
     * be non-null.
     */
    protected String quizType;


    protected String tag;


    protected boolean showResults;


    protected QuizResult result;


    /**
     * In the subclasses here, this returns the question with its answers replaced by one new
     * Answer, or null after flagging a missing required input.
     */
    public abstract Question collectAnswer();


    public void setAnswer(Answer answer) {
        this.answer = answer;
    }


    public void setReadOnlyFlag(String value) {
        this.readOnlyFlag = value;
    }


    public void setQuestion(Question question) {
        this.question = question;
    }


    public void setTag(String tag) {
        this.tag = tag;
    }


    public void setResult(QuizResult result) {
        this.result = result;
    }


    public void setQuizType(String quizType) {
        this.quizType = quizType;
    }


    public void setShowResults(boolean showResults) {
        this.showResults = showResults;
    }


    public void setEditable(boolean editable) {
        this.canEdit = editable;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.quiz_question_layout, container, false);

        AppCompatTextView questionTitle = rootView.findViewById(R.id.question_title);
        WebView questionHtmlTitle = rootView.findViewById(R.id.question_title_html);
        AppCompatTextView questionScore = rootView.findViewById(R.id.question_score);
        AppCompatTextView questionComment = rootView.findViewById(R.id.question_comment);

        ThemeUtils.styleText(questionTitle, getInstance());
        ThemeUtils.styleText(questionScore, getInstance());
        ThemeUtils.styleText(questionComment, getInstance());

        // The plain title and the HTML title are handled independently, so either, both or neither
        // may be visible.
        if (question.question_text != null && !question.question_text.isEmpty()) {
            questionTitle.setText(question.question_text);
        } else {
            questionTitle.setVisibility(View.GONE);
        }
        if (question.question_html_text != null && !question.question_html_text.isEmpty()) {
            WebViewFragment.configureWebView(getActivity(), questionHtmlTitle, null, null);
            WebViewFragment.loadDescriptionHtml(getInstance(), questionHtmlTitle, question.question_html_text);
        } else {
            questionHtmlTitle.setVisibility(View.GONE);
        }

        // The score line appears only when results are shown, the result is not pending, and the
        // quiz is not a poll. result is dereferenced here, so it must be set in that case; a
        // question with no stored answer scores 0.
        if (showResults && !"pending".equals(result.status) && !quizType.equals("poll")) {

            // With an answer score of 1.5 and a question score of 2, the line reads "(label:
            // 1.50/2.00)", with the label taken from a string resource; the decimal separator
            // follows the default locale.
            String score = String.format(Locale.getDefault(), "%.2f", answer != null ? answer.score : 0.0);
            String question_score = String.format(Locale.getDefault(), "%.2f", question.question_score);
            questionScore.setText(String.format(Locale.getDefault(), "(%s: %s/%s)", getString(R.string.quiz_question_score),
                    score, question_score));

            // The comment view keeps its layout default unless a stored answer with a non-null
            // comment exists.
            if(answer != null){
                if(this.answer.comment != null){
                    questionComment.setText(this.answer.comment);
                }
            }

        } else {
            questionScore.setVisibility(View.GONE);
        }

        // Set last, after the header is built; subclasses rely on it being non-null once
        // super.onCreateView returns.
        answersLayout = rootView.findViewById(R.id.question_layout);

        return rootView;
    }

}
