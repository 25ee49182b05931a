/*
 * Shows quizzes as a media row by reducing each QuizMedia to its info and handing the list to the
 * pager base class. Clicks reach the MediaActionListener passed to setListener. The channel id,
 * pagination and restriction flags are kept as their setters give them.
 */
package quiz;

import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.Pagination;
import com.telraren.eitvcloudapi.model.quizzes.QuizMedia;

import java.util.ArrayList;
import java.util.List;

import app.listeners.MediaActionListener;
import base.MediaPagerFragment;

/**
 * A row of quizzes, of the home or of a channel; a click hands the quiz to the listener.
 */
public class QuizRowFragment extends MediaPagerFragment {

    private String channelId;
    private Pagination pagination;
    private boolean restricted;
    private boolean channelRestricted;

    public void setQuizzes(List<QuizMedia> quizzes) {
        // The quiz order is kept, with one media per quiz.
        List<GeneralMediaInfo> medias = new ArrayList<>();
        for (QuizMedia quiz : quizzes) {
            medias.add(quiz.info);
        }
        addMediaItems(medias);
    }

    public void setItems(List<QuizMedia> quizzes) {
        setQuizzes(quizzes);
    }

    public void setMediaActionListener(MediaActionListener listener) {
        setListener(listener);
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public void setPagination(Pagination pagination) {
        this.pagination = pagination;
    }

    public void setRestricted(boolean restricted) {
        this.restricted = restricted;
    }

    public void setChannelRestricted(boolean channelRestricted) {
        this.channelRestricted = channelRestricted;
    }
}
