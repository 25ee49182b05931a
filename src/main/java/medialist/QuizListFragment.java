/*
 * Lists a channel's quizzes, starting with those already in the Channel given to setChannel and
 * then fetching further pages as the base list asks for more. The channel's quiz_pagination is
 * replaced on each answer and decides which page comes next and when to stop.
 */
package medialist;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.media.list.BaseMediaListFragment;

import com.telraren.eitvcloudapi.model.Channel;
import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.quizzes.QuizMedia;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.pekplay.R;

import retrofit2.Call;
import retrofit2.Response;

import java.util.LinkedList;

/**
 * A channel's quizzes under the player; more pages load at the end of the list.
 */
public class QuizListFragment extends BaseMediaListFragment {

    private Channel channel;

    /**
     * Must be called before loadMore, which reads the channel's pagination and id.
     */
    public void setChannel(Channel channel) {
        this.channel = channel;
        LinkedList<GeneralMediaInfo> quizzes = new LinkedList<>();
        for (QuizMedia quiz : channel.quizzes) {
            quizzes.add(quiz.info);
        }
        setMediaList(quizzes);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHeaderText(getString(R.string.quiz));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onBeforeListBuilt() {
    }

    @Override
    public void loadMore() {
        // The loading flag keeps a second request from starting while one is pending; onResponse
        // clears it.
        if (!channel.quiz_pagination.last && !loading) {
            setProgressVisible(true);
            // Asks for the page after the current one, so a current page of 2 requests page 3.
            HttpRequester.requestChannel(this, channel.channelInfo.id, 1, channel.quiz_pagination.current + 1, false);
            loading = true;
        }
    }

    @Override
    public void onResponse(Call apiCall, Response response) {
        if (response.body() instanceof Channel) {
            // Taking the answer's pagination moves current forward, so the next loadMore asks for
            // the page after this one.
            channel.quiz_pagination = ((Channel) response.body()).quiz_pagination;
            for (QuizMedia quiz : ((Channel) response.body()).quizzes) {
                addMediaItem(quiz.info, true);
            }
            scrollForward();
        }
        loading = false;
        setProgressVisible(false);
        synchronized (lock) {
            lock.notify();
        }
    }
}
