package app.comment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.telraren.eitvcloudapi.model.GeneralMedia;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.pekplay.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import testutil.SignedIn;
import testutil.TestServer;

/** Reading, posting, replying to, rating and deleting a media's comments. */
@RunWith(RobolectricTestRunner.class)
@Config(application = EitvApplication.class)
public class CommentsTest {
    private AppCompatActivity activity;

    @Before
    public void signIn() {
        activity = SignedIn.start();
    }

    private static JsonArray serverComments() {
        return TestServer.start().data().getAsJsonObject("instances").getAsJsonObject("pekplay").getAsJsonArray("comments");
    }

    private MediaCommentsFragment showComments(String id) {
        MediaCommentsFragment comments = new MediaCommentsFragment();
        comments.setUser(EitvApplication.currentUser);
        comments.setMedia((GeneralMedia) SignedIn.get(cb -> HttpRequester.requestMedia(cb, "videos", id, 1, false, false)));
        return SignedIn.show(activity, comments);
    }

    private static void send(View sendLayout, String text) {
        ((EditText) sendLayout.findViewById(R.id.send_comment_edit_text)).setText(text);
        sendLayout.findViewById(R.id.send_comment_send_btn).performClick();
    }

    @Test
    public void postsAndPagesThroughCommentsRefusingAnEmptyOne() {
        MediaCommentsFragment comments = showComments("v4");
        View send = comments.getView().findViewById(R.id.send_comment_layout);
        int stored = serverComments().size();
        send(send, "");
        TestServer.waitFor(() -> true);
        assertEquals(stored, serverComments().size());
        for (int i = 1; i <= 5; i++) {
            send(send, "Comment " + i);
            int expected = stored + i;
            TestServer.waitFor(() -> serverComments().size() == expected);
        }
        View again = showComments("v4").getView();
        ViewGroup list = again.findViewById(R.id.media_comments_layout);
        assertEquals(4, list.getChildCount());
        again.findViewById(R.id.media_comments_load_more_btn).performClick();
        TestServer.waitFor(() -> list.getChildCount() == 5);
        assertEquals(View.GONE, again.findViewById(R.id.media_comments_load_more_btn).getVisibility());
    }

    @Test
    public void repliesToLikesAndDeletesAComment() {
        MediaCommentsFragment comments = showComments("v2");
        ViewGroup list = comments.getView().findViewById(R.id.media_comments_layout);
        View mine = comments.getChildFragmentManager().getFragments().get(0).getView();
        TextView likes = mine.findViewById(R.id.media_likes_up_count);
        mine.findViewById(R.id.media_likes_up).performClick();
        TestServer.waitFor(() -> likes.getText().toString().equals("1"));

        mine.findViewById(R.id.comment_reply_image).performClick();
        send(mine.findViewById(R.id.send_comment_layout), "Thanks!");
        ViewGroup posted = mine.findViewById(R.id.comment_current_replies_layout);
        TestServer.waitFor(() -> posted.getChildCount() == 1);
        assertTrue(serverComments().toString().contains("\"content\":\"Thanks!\",\"status\":\"approved\""));

        int stored = serverComments().size();
        mine.findViewById(R.id.comment_delete_btn).performClick();
        SignedIn.confirm();
        TestServer.waitFor(() -> list.getChildCount() == 0);
        assertEquals(stored - 2, serverComments().size());
    }
}
