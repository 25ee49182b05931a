package quiz;

import com.telraren.eitvcloudapi.model.quizzes.Question;

import java.util.List;

/**
 * Gets the answered questions of a quiz when its submit button is tapped.
 */
public interface QuizSubmitListener {
    /**
     * questions carry the user's answers, and quizType tells which kind of quiz.
     */
    void onQuizSubmit(String quizType, List<Question> questions);
}
