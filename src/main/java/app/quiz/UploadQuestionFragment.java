package app.quiz;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;

import app.upload.UploadWidgetFragment;
import app.webview.WebViewFragment;

import com.telraren.eitvcloudapi.model.UploadData;
import com.telraren.eitvcloudapi.model.quizzes.Answer;
import com.telraren.eitvcloudapi.model.quizzes.Question;
import com.telraren.eitvcloudapi.model.quizzes.UploadFile;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.pekplay.R;

import java.util.LinkedList;

/**
 * Fragment for displaying a file upload question in a quiz.
 */
public class UploadQuestionFragment extends QuizQuestionFragment {

    /**
     * Built in onCreateView, so collectAnswer must not run before the view exists.
     */
    private UploadWidgetFragment answerFragment;
    private AppCompatTextView requiredText;

    public UploadQuestionFragment() {
    }

    /**
     * Returns null when no file was chosen, after flagging the field as required. Otherwise it
     * replaces the question's answers with a single file_upload answer holding the upload data.
     */
    @Override
    public Question collectAnswer() {
        Answer answer = new Answer();

        UploadData uploadData = answerFragment.getUploadData();
        if (uploadData == null) {
            answerFragment.setFileError(getString(R.string.quiz_must_answer_field));
            requiredText.setBackgroundResource(R.color.red);
            requiredText.setTextColor(Color.WHITE);
            requiredText.setVisibility(View.VISIBLE);
            return null;
        }
        requiredText.setVisibility(View.GONE);

        // Keeps the id of an earlier answer, if any, so that it is carried into the new answer
        // instead of being dropped.
        answer.id = this.answer != null ? this.answer.id : null;
        answer.type = "file_upload";
        answer.question_id = question.id;
        answer.uploadData = uploadData;

        // A fresh list, so answers from an earlier collect are never kept alongside the new one.
        question.answers = new LinkedList<>();
        question.answers.add(answer);

        return question;
    }
    /*---------------------------------------------------------------------------------------------------------------------------------------------------------
      * Methods overriden from base class
      ---------------------------------------------------------------------------------------------------------------------------------------------------------*/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View topView = super.onCreateView(inflater, container, savedInstanceState); // The root view of this fragment must be created using the superclass method

        final View view = inflater.inflate(R.layout.quiz_question_upload, container, false);
        final RelativeLayout uploadWebWidgetLayout = view.findViewById(R.id.upload_web_layout);
        final LinearLayout uploadWidgetLayout = view.findViewById(R.id.upload_widget_layout);
        requiredText = view.findViewById(R.id.required_radio_field);

        // A preview of the stored upload is only shown when a saved upload with an id and a result
        // id exist, and the upload id is not the "-upload-0" value.
        if (this.answer != null && this.answer.upload != null && this.result.id != null && this.answer.upload.id != null && !this.answer.upload.id.equalsIgnoreCase("-upload-0")) {
            uploadWebWidgetLayout.setVisibility(View.VISIBLE);
            final WebViewFragment webViewFragment = new WebViewFragment();
            webViewFragment.setUrl(HttpRequester.getDefaultQuizUploadedUrl(this.tag, this.result.id, this.answer.upload.id));
            getChildFragmentManager().beginTransaction().add(uploadWebWidgetLayout.getId(), webViewFragment).commit();
        } else {
            uploadWebWidgetLayout.setVisibility(View.GONE);
        }

        answerFragment = new UploadWidgetFragment();
        // Shows the earlier upload's id as the file name; null or empty ids leave the widget
        // blank.
        if (this.answer != null && this.answer.upload != null && this.answer.upload.id != null && !this.answer.upload.id.isEmpty()) {
            answerFragment.setFileName(this.answer.upload.id);
        }

        answerFragment.setConfig(getConfig());
        answerFragment.setLabelText("");

        answerFragment.setLayoutType(quizType);
        answerFragment.setHidden(showResults);
        answerFragment.setEnabledFlag(readOnlyFlag);
        // The locked state comes from canEdit as it stands.
        answerFragment.setLocked(canEdit);
        getChildFragmentManager().beginTransaction().add(uploadWidgetLayout.getId(), answerFragment).commit();

        answersLayout.addView(view); // The answers for this question must be added to the layout prepared in the superclass

        return topView; // The view that must be returned by this method is the root view created by the superclass, NOT the child one
    }
}
