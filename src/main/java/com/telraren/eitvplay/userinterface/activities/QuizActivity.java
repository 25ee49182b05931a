/*
 * Shows one quiz and posts its answers. The quiz comes from the static pendingQuiz and is used as
 * is, or it comes from a requestQuiz call whose QuizMedia reply is shown in a QuizFragment. The
 * fragment reports answers to onQuizSubmit, which posts them. The QuizResponse to the post gets a
 * success or failure dialog, and then the same quiz is requested again. Each request's Call is
 * kept in pendingCall so that leaving can cancel it. The result sent to the caller starts as 5200,
 * becomes 5100 after a successful post, and is always replaced by 5000 on back.
 */
package com.telraren.eitvplay.userinterface.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.quizzes.Question;
import com.telraren.eitvcloudapi.model.quizzes.QuizMedia;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvcloudapi.network.responses.QuizResponse;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.pekplay.R;

import base.BaseActivity;
import dialogs.DialogHelper;
import quiz.QuizFragment;
import quiz.QuizSubmitListener;
import retrofit2.Call;
import retrofit2.Response;
import utils.ThemeUtils;

import java.io.Serializable;
import java.util.List;

public class QuizActivity extends BaseActivity
        implements Callback, QuizSubmitListener {

    /**
     * Static handoff: when it is set before this screen starts, onCreate shows it without a
     * network request. Only onBackPressed clears it.
     */
    public static QuizMedia pendingQuiz;

    private Toolbar toolbar;
    private AppCompatImageView actionBarImage;
    private AppCompatTextView actionBarTitle;
    private AppCompatImageButton backButton;

    private LinearLayout mainLayout;
    private ProgressBar progressBar;

    private String quizId;
    private Instance instance;
    private User user;
    /**
     * Taken from the "userObj" extra and handed back unchanged in the 5200 and 5100 results.
     */
    private Serializable userObject;
    /**
     * Comes from the "closeAfterAnswer" extra and defaults to false. After a successful post it
     * picks showFinishDialog over a plain message dialog.
     */
    private boolean closeAfterAnswer;
    /**
     * The message of the last quiz shown, stored by showQuizFragment. It is used as the success
     * text when it is not null and not empty.
     */
    private String quizMessage;

    /**
     * Becomes true after a successful post and goes back to the caller in the 5000 result on back.
     */
    private boolean externalActivityFinished;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quiz_activity);

        instance = EitvApplication.getInstance().getCurrentInstance();
        user = EitvApplication.getInstance().getCurrentUser();

        mainLayout = findViewById(R.id.quiz_main_layout);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setCustomView(R.layout.actionbar);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);

            actionBarImage = actionBar.getCustomView()
                    .findViewById(R.id.action_bar_image);

            actionBarTitle = actionBar.getCustomView()
                    .findViewById(R.id.title_app_member);

            actionBarImage.setVisibility(View.GONE);
            actionBarTitle.setText(HttpRequester.APP_NAME_ACTION_BAR);
            actionBarTitle.setOnClickListener(this::returnToMainPortal);

            ThemeUtils.styleTitle(actionBarTitle, instance);
            actionBarTitle.setVisibility(View.VISIBLE);
        }

        backButton = findViewById(R.id.back_bt);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        progressBar = findViewById(R.id.quiz_progress_bar);

        // May be null when the extra is absent. With a pending quiz it is replaced by that quiz's
        // id, so the re-request after a post fetches the same quiz.
        quizId = getIntent().getStringExtra("quiz_id");
        userObject = getIntent().getSerializableExtra("userObj");
        closeAfterAnswer = getIntent().getBooleanExtra("closeAfterAnswer", false);

        applyInstanceStyle(instance);

        // With a pending quiz the progress bar is hidden at once. Otherwise it stays as laid out
        // until onResponse receives the QuizMedia.
        if (pendingQuiz != null) {
            quizId = pendingQuiz.quiz.id;
            showQuizFragment(pendingQuiz);
            progressBar.setVisibility(View.GONE);
        } else {
            pendingCall = HttpRequester.requestQuiz(this, quizId);
        }

        // A default result is set up front, so a finish by any path other than back or a
        // successful post still returns userObj, under 5200.
        Intent intent = new Intent();
        intent.putExtra("userObj", userObject);
        setResult(5200, intent);
    }

    @Override
    public void onBackPressed() {
        // pendingCall is cancelled and the result set before the superclass handles back, whose
        // finish sends the result. onFailure skips its dialog for a cancelled call, so no error
        // appears while leaving.
        if (pendingCall != null) {
            pendingCall.cancel();
        }

        Intent intent = new Intent();
        intent.putExtra("externalActivityFinished", externalActivityFinished);
        setResult(5000, intent);

        pendingQuiz = null;
        super.onBackPressed();
        finish();
    }

    private void showQuizFragment(final QuizMedia media) {
        QuizFragment fragment = new QuizFragment();
        fragment.setInstance(instance);
        fragment.setUser(user);
        fragment.setMedia(media);
        fragment.setSubmitListener(this);

        // replace rather than add, so the quiz fetched again after a post takes the place of
        // whatever sits in quiz_main_layout. commitAllowingStateLoss lets this run from a network
        // reply even after state is saved.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.quiz_main_layout, fragment);
        transaction.setPrimaryNavigationFragment(fragment);
        transaction.commitAllowingStateLoss();

        quizMessage = media.quiz.message;
    }

    @Override
    public void onResponse(Call call, Response response) {
        // Two body types share this callback: QuizMedia from requestQuiz and QuizResponse from
        // postQuiz.
        if (response.isSuccessful()) {
            if (response.body() instanceof QuizMedia) {
                QuizMedia media = (QuizMedia) response.body();
                showQuizFragment(media);
                progressBar.setVisibility(View.GONE);
            }

            if (response.body() instanceof QuizResponse) {
                QuizResponse quizResponse = (QuizResponse) response.body();

                // The dialog title falls back to an empty string when the instance info has no
                // quiz info, so toUpperCase below never gets null.
                String quizTitle = EitvApplication.currentInstanceInfo.quizInfo != null
                        ? EitvApplication.currentInstanceInfo.quizInfo.title
                        : "";

                if (quizResponse.status) {
                    Intent intent = new Intent();
                    intent.putExtra("userObj", userObject);
                    // 5100 replaces the 5200 set in onCreate.
                    setResult(5100, intent);

                    clearFragments();

                    String message = (quizMessage != null && !quizMessage.isEmpty())
                            ? quizMessage
                            : getString(R.string.quiz_post_success);

                    if (closeAfterAnswer) {
                        showFinishDialog(instance, quizTitle.toUpperCase(), message);
                    } else {
                        DialogHelper.showMessage(this, instance, quizTitle.toUpperCase(), message);
                    }

                    externalActivityFinished = true;
                } else {
                    DialogHelper.showErrorDialog(this, instance, getString(R.string.quiz_post_fail));
                }

                // This runs whether or not the post succeeded, and even after the finish dialog:
                // the bar is shown and the same quizId is fetched, refilling the screen.
                progressBar.setVisibility(View.VISIBLE);
                pendingCall = HttpRequester.requestQuiz(this, quizId);
            }
        } else {
            // A non-2xx reply to either request only shows the general failure dialog and leaves
            // the progress bar as it is.
            DialogHelper.showErrorDialog(this, instance, getString(R.string.general_fail_message));
        }
    }

    @Override
    public void onQuizSubmit(String quizType, List<Question> questions) {
        // The fragment is removed so the answered quiz is gone while the post runs. pendingCall
        // now holds the post, so back cancels it.
        clearFragments();
        progressBar.setVisibility(View.VISIBLE);
        // Needs the current user read in onCreate. The reply comes back to onResponse as a
        // QuizResponse.
        pendingCall = HttpRequester.postQuiz(this, user.userInfo.id, quizType, questions);
    }

    @Override
    public void onFailure(Call call, Throwable t) {
        if (!call.isCanceled()) {
            // Any failure of a call that was not cancelled, whether the fetch or the post, ends in
            // showCloseDialog with the general failure message.
            showCloseDialog(instance, getString(R.string.general_fail_message));
        }
    }

    @Override
    public void setLoading(boolean isLoading) {
    }

    @Override
    public void reloadLanguage() {
    }

    public void applyInstanceStyle(Instance instance) {
        ThemeUtils.styleBackground(mainLayout, instance);
        ThemeUtils.applyHeaderColor(toolbar, instance);
        ThemeUtils.styleIcon(backButton, instance);
        ThemeUtils.styleProgressBar(progressBar, instance);
    }

    @Override
    public void addFragment(Fragment fragment) {
        // Não utilizado
    }

    @Override
    public void onCookiesCleanup() {
        // Logs out the user read in onCreate, with "signout" as the target.
        logout(user, false, "signout");
    }
}
