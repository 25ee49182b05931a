/*
 * Builds the screen for one quiz or poll from a QuizMedia set by setMedia before the view is
 * created: name, descriptions, score, pass status, remaining attempts, one child fragment per
 * supported question, and a submit button. Polls hide the score, status and attempts. Questions
 * are added only while a retry is possible or the quiz shows results. The button is shown when
 * there are questions, the attempts are not used up and the result is not passed with full marks;
 * with duration "true" the valid interval must also be open. submitQuiz gathers answers from the
 * child question fragments and passes them to the submit listener, or shows an error dialog when
 * any answer is missing.
 */
package quiz;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.quiz.CheckBoxQuestionFragment;
import app.quiz.QuizQuestionFragment;
import app.quiz.RadioQuestionFragment;
import app.quiz.TextQuestionFragment;
import app.quiz.UploadQuestionFragment;
import app.webview.WebViewFragment;

import base.BaseFragment2;

import com.telraren.eitvcloudapi.model.quizzes.Answer;
import com.telraren.eitvcloudapi.model.quizzes.Question;
import com.telraren.eitvcloudapi.model.quizzes.QuizMedia;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.pekplay.R;

import dialogs.DialogHelper;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import utils.ThemeUtils;

public class QuizFragment extends BaseFragment2 {

	private QuizMedia media;


	/*		INTERNAL LISTENERS		*/

	private QuizSubmitListener submitListener;
	public void setSubmitListener(QuizSubmitListener l){submitListener = l;}


	/*		INTERFACE SETTERS		*/

	public void setMedia(QuizMedia m){
		this.media = m;
	}


	/*		VIEW CREATED	*/

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Initial Layout Views
		v = inflater.inflate(R.layout.quiz_fragment_layout, container, false);
		// media must already be set, since this line reads media.quiz; onCreateView fails if
		// setMedia was not called.
		EitvApplication.logMessage(getClass().getSimpleName(), "onCreateView - Type: " + media.quiz.quiz_type + " - ID: " + media.quiz.id);
		AppCompatTextView quizName = v.findViewById(R.id.quiz_name);
		AppCompatTextView quizDescription = v.findViewById(R.id.quiz_desc);
		WebView quizHtmlDescription = v.findViewById(R.id.quiz_html_desc);
		AppCompatTextView quizScore = v.findViewById(R.id.quiz_score);
		AppCompatTextView quizStatus = v.findViewById(R.id.quiz_status);
		AppCompatTextView quizAttempts = v.findViewById(R.id.quiz_attempts);
		LinearLayout quizQuestionContainer = v.findViewById(R.id.quiz_questions);
		AppCompatButton quizSendButton = v.findViewById(R.id.quiz_submit_btn);
		AppCompatTextView messageTextView = v.findViewById(R.id.message_text_view);


		// Set theme to TextViews
		ThemeUtils.styleText(quizName, getInstance());
		ThemeUtils.styleText(quizDescription, getInstance());
		ThemeUtils.styleText(quizScore, getInstance());
		ThemeUtils.styleText(quizStatus, getInstance());
		ThemeUtils.styleText(quizAttempts, getInstance());
		ThemeUtils.styleButton(quizSendButton, getInstance());

		// Initial setup
		quizName.setText(media.quiz.name);
		if(media.quiz.description != null && !media.quiz.description.isEmpty())
			quizDescription.setText(media.quiz.description);
		else
			quizDescription.setVisibility(View.GONE);
		
		// A non-empty HTML description is rendered in the WebView after it is configured;
		// otherwise the WebView is hidden.
		if (media.quiz.html_description != null && !media.quiz.html_description.isEmpty()) {
			WebViewFragment.configureWebView(getActivity(), quizHtmlDescription, null, null);
			WebViewFragment.loadDescriptionHtml(getInstance(), quizHtmlDescription, media.quiz.html_description);
		} else {
			// Hide WebView if there's no HTML description
			quizHtmlDescription.setVisibility(View.GONE);
		}



		// Handle quiz score
		String percentage;
		boolean isPoll = media.quiz.quiz_type.equals("poll");
		if(!isPoll)
		{
			// Example with two questions worth 2 and 3.5 and a score of 4: the total is 5.50 and
			// the line shows 4.00/5.50, followed by the result's own score_percent in brackets,
			// which is not computed from these numbers; the default locale may use a comma as the
			// decimal separator.
			String score = String.format(Locale.getDefault(), "%.2f", media.quiz_result.score);
			 percentage = String.format(Locale.getDefault(), "%.2f", media.quiz_result.score_percent);

			double totalScore = 0;

			for (int i = 0; i < media.quiz.questions.size(); i++){
				totalScore += media.quiz.questions.get(i).question_score;
			}
			String formattedTotalScore = String.format(Locale.getDefault(), "%.2f", totalScore);

			quizScore.setText(String.format(Locale.getDefault(), "%s %s/%s (%s%%)", getString(R.string.quiz_your_score), score, formattedTotalScore, percentage));
		}
		else{
			quizScore.setVisibility(View.GONE);
		}

		// Handle quiz status
		boolean isPassed = false;

		// A status string that matches no case leaves the status view visible and unchanged.
		if(media.quiz_result.status != null && !isPoll)
		{
			switch (media.quiz_result.status)
			{
				case "passed":
					isPassed = true;
					quizStatus.setText(getString(R.string.quiz_passed));
					quizStatus.setBackgroundColor(getResources().getColor(R.color.status_paid_color));
					break;
				case "failed":
					isPassed = false;
					quizStatus.setText(getString(R.string.quiz_failed));
					quizStatus.setBackgroundColor(getResources().getColor(R.color.status_expired_color));
					break;
				case "pending":
					isPassed = false;
					quizStatus.setText(getString(R.string.quiz_pending));
					quizStatus.setBackgroundColor(getResources().getColor(R.color.status_pending_color));
					// A pending result replaces the score line with the bare label, so the numbers
					// are not shown.
					quizScore.setText(getString(R.string.quiz_your_score));
					break;
			}
		}
		else{
			quizStatus.setVisibility(View.GONE);
		}

		// Handle quiz attempts
		int remainingAttempts = media.quiz.max_attempts - media.quiz_result.num_attempts;

		if(media.quiz.quiz_type.equals("poll")){
			quizAttempts.setVisibility(View.GONE);
		}
		else {
			// The count is shown only when the result's max_attempts flag is false, the quiz sets
			// a positive limit, and score_percent is not 100.
			if (!media.quiz_result.max_attempts && (media.quiz.max_attempts > 0)) {
				if (media.quiz_result.score_percent != 100) {
					quizAttempts.setText(String.format(Locale.getDefault(), "%s %d", getString(R.string.quiz_attempts), remainingAttempts));
					quizAttempts.setVisibility(View.VISIBLE);
				} else {
					quizAttempts.setVisibility(View.GONE);
				}
			} else {
				quizAttempts.setVisibility(View.GONE);
			}
		}


		// Create question fragments
		FragmentTransaction t = getChildFragmentManager().beginTransaction();
		// Question fragments are built only while a retry is possible or the quiz shows results;
		// otherwise only the submit button is hidden.
		if(canRetry() || media.quiz.show_result) {

			for (Question q : media.quiz.questions) {
				QuizQuestionFragment question = null;
				// A question type other than these four leaves question null, and that question is
				// skipped.
				switch (q.question_type) {
					case "check_box":
						question = new CheckBoxQuestionFragment();
						break;
					case "radio_button":
						question = new RadioQuestionFragment();
						break;
					case "text_box":
						question = new TextQuestionFragment();
						break;
					case "file_upload":
						question = new UploadQuestionFragment();
						break;
				}

				if (question != null) {
					question.setInstance(getInstance());
					question.setQuestion(q);
					question.setAnswer(findAnswer(q.id));
					question.setTag(media.quiz.id);
					question.setResult(media.quiz_result);
					question.setQuizType(media.quiz.quiz_type);
					question.setReadOnlyFlag(media.quiz.duration);
					question.setEditable(media.quiz.valid_interval);

					if (media.quiz.quiz_type != null)
					{

						if (media.quiz.quiz_type.equals("poll"))
						{
							// Polls show results only when show_result is set and the poll was passed
							if(media.quiz_result.status != null)
							{
								boolean pollResults = media.quiz.show_result && media.quiz_result.status.equals("passed");
								question.setShowResults(pollResults);
							}

						}
						else {
							// With a full score only show_result decides

							if(media.quiz_result.score_percent == 100){
								question.setShowResults(media.quiz.show_result);
							}
							else{
								// Otherwise the attempts must be used up and the result must not be pending
								boolean quizResults = media.quiz.show_result && media.quiz_result.max_attempts && !"pending".equals(media.quiz_result.status);
								// For example, with show_result on and the attempts used up, a
								// failed result shows the answers but a pending one does not.
								question.setShowResults(quizResults);
							}
						 }
					}
					// Every question goes into the same container, in the order of
					// media.quiz.questions.
					t.add(quizQuestionContainer.getId(), question);
				}


			}
			// Commit schedules the adds, so the child fragments are not available at once; it runs
			// only in this branch.
			t.commit();


			// Set the quiz message if its poll
			if(media.quiz.quiz_type.equals("poll"))
			{
				// The poll message needs a saved result, shown by a non-empty result id, and a
				// non-empty message.
				if(media.quiz_result != null && media.quiz_result.id != null && !media.quiz_result.id.isEmpty())
				{
					if(media.quiz.message != null && !media.quiz.message.isEmpty())
					{
						messageTextView.setText(media.quiz.message);
						ThemeUtils.styleText(messageTextView, getInstance());
						messageTextView.setVisibility(View.VISIBLE);
					}
				}
			}


			// handle the submit button visibility
			// with a duration the quiz must also be inside its valid interval
			if(media.quiz.duration.equals("true"))
			{
				// With duration "true", a closed valid interval hides the button whatever the
				// result is.
				if(media.quiz.valid_interval)
				{
					if(media.quiz.questions.size() > 0)
					{
						if(!media.quiz_result.max_attempts)
						{
							// Only a passed result with a full score hides the button; any other
							// status, including failed, pending or none, keeps it visible with
							// submitQuiz attached.
							if(isPassed && media.quiz_result.score_percent == 100)
							{
								quizSendButton.setVisibility(View.GONE);
							}
							else if(isPassed && media.quiz_result.score_percent != 100)
							{
								quizSendButton.setVisibility(View.VISIBLE);
								quizSendButton.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										submitQuiz();
									}
								});
							}
							else
							{
								quizSendButton.setVisibility(View.VISIBLE);
								quizSendButton.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										submitQuiz();
									}
								});
							}
						}
						else {
							// A true max_attempts flag on the result hides the button.
							quizSendButton.setVisibility(View.GONE);
						}
					}
					else{
						quizSendButton.setVisibility(View.GONE);
					}
				}
				else{
					quizSendButton.setVisibility(View.GONE);
				}
			}

			// without a duration the valid interval is not checked
			if(media.quiz.duration.equals("false"))
			{
				// This block ignores valid_interval; a duration string other than "true" or
				// "false" reaches neither block and leaves the button with its layout visibility
				// and no click listener.
				if(media.quiz.questions.size() > 0)
				{
					if(!media.quiz_result.max_attempts)
					{
						if(isPassed && media.quiz_result.score_percent == 100)
						{
							quizSendButton.setVisibility(View.GONE);
						}
						else if(isPassed && media.quiz_result.score_percent != 100)
						{
							quizSendButton.setVisibility(View.VISIBLE);
							quizSendButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									submitQuiz();
								}
							});
						}
						else
						{
							quizSendButton.setVisibility(View.VISIBLE);
							quizSendButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									submitQuiz();
								}
							});
						}
					}
					else{
						quizSendButton.setVisibility(View.GONE);
					}
				}
				else{
					quizSendButton.setVisibility(View.GONE);
				}
			}
		}
		else {
			quizSendButton.setVisibility(View.GONE);
		}


		 return v;
	}


	/*		UTILS		*/

	private boolean canRetry(){
		// A retry needs attempts left according to the result flag, an open valid interval, and a
		// score other than 100 percent, so a full score always ends retries.
		return !media.quiz_result.max_attempts
				&& media.quiz.valid_interval 
				&& media.quiz_result.score_percent != 100.0;
	}

	private Answer findAnswer(String question_id){
		// Question ids are compared case-insensitively and the first match wins; null means the
		// question gets no stored answer.
		for(Answer a : media.answers){
			if(a.question_id.equalsIgnoreCase(question_id))
				return a;
		}
		return null;
	}


	/*		QUIZ SUBMISSION		*/

	private void submitQuiz(){
		EitvApplication.logMessage(getClass().getSimpleName(), "submitQuiz");
		boolean hasEmpty = false;
		List<Question> answers = new LinkedList<Question>();
		// Only QuizQuestionFragment children count, in the order the fragment manager returns
		// them.
		for(Fragment f: getChildFragmentManager().getFragments()){
			if(f instanceof QuizQuestionFragment){
				Question answer = ((QuizQuestionFragment)f).collectAnswer();
				if(answer != null)
					answers.add(answer);
				else
					hasEmpty = true;
			}
		}
		// One missing answer, no listener, or no collected answers at all blocks the submission
		// and shows the failed-answers message instead.
		if(hasEmpty || submitListener == null || answers.size() <= 0)
			DialogHelper.showMessage(getContext(), getInstance(), getString(R.string.quiz_post_failed_answers));
		else submitListener.onQuizSubmit(media.quiz.id, answers);
	}
}
