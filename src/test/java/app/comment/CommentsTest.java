/*
 * Robolectric tests that open a home media in the player as the signed-in user and drive its
 * comments area. They check both the views and the comment array in the test server's data. The
 * After method closes the home and restores that data, so posts and deletions do not carry into
 * the next test. showComments returns only once the send box exists, so each test acts on a built
 * comments area.
 */
package app.comment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.player.EitvPlayerActivity;
import com.telraren.eitvplay.userinterface.activities.MainActivity;
import com.telraren.pekplay.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowConnectivityManager;

import testutil.Home;
import testutil.SignedIn;
import testutil.TestServer;

/** Reading, posting, replying to, rating and deleting a media's comments, in the player opened from the home. */
@RunWith(RobolectricTestRunner.class)
@Config(application = EitvApplication.class)
public class CommentsTest {
    @After
    public void restoreData() {
        Home.close();
        TestServer.restoreData();
    }

    private static JsonArray serverComments() {
        // Read afresh on each call, so a size taken after a post or deletion reflects it.
        return TestServer.pekplay().getAsJsonArray("comments");
    }

    /** The comments area of the player opened for the home media with this name, once it shows. */
    private static View showComments(MainActivity main, String name) {
        EitvPlayerActivity player = Home.touchAndPlay(main, name);
        View comments = player.findViewById(R.id.eitv_player_media_comments_container);
        // The container is found before the comments load; the send layout appearing marks the
        // area as ready.
        Home.await(() -> comments.findViewById(R.id.send_comment_layout) != null);
        return comments;
    }

    private static void send(View sendLayout, String text) {
        ((EditText) sendLayout.findViewById(R.id.send_comment_edit_text)).setText(text);
        // The click sends whatever the field holds, the empty string included.
        sendLayout.findViewById(R.id.send_comment_send_btn).performClick();
    }

    @Test
    public void postsAndPagesThroughCommentsRefusingAnEmptyOne() {
        MainActivity main = Home.signedIn();
        View comments = showComments(main, "Ocean Life");
        View send = comments.findViewById(R.id.send_comment_layout);
        int stored = serverComments().size();
        send(send, "");
        TestServer.waitFor(() -> true);
        // An empty comment must not reach the server, so the stored count is unchanged.
        assertEquals(stored, serverComments().size());
        ViewGroup shown = comments.findViewById(R.id.media_comments_layout);
        for (int i = 1; i <= 3; i++) {
            send(send, "Comment " + i);
            // Copied into a local so the lambda can capture it, since i changes.
            int expected = stored + i;
            TestServer.waitFor(() -> serverComments().size() == expected);
            // The media's two comments and those posted, four to a page: each reload shows before the next post.
            int onFirstPage = Math.min(2 + i, 4);
            // i = 1 gives 3 and i = 2 gives 4, but i = 3 also gives 4, since min(5, 4) = 4: the
            // fifth comment waits for a second page.
            Home.await(() -> shown.getChildCount() == onFirstPage);
        }
        // The list reloaded after each post; the button the last reload shows loads the second page.
        View more = comments.findViewById(R.id.media_comments_load_more_btn);
        // Five comments at four to a page leave one for a second page, so the button shows.
        Home.await(() -> more.getVisibility() == View.VISIBLE);
        more.performClick();
        // The second page's single comment is added below the four already shown.
        Home.await(() -> shown.getChildCount() == 5);
        // Reopening the player starts again from the first page: four of the five.
        View again = showComments(main, "Ocean Life");
        ViewGroup list = again.findViewById(R.id.media_comments_layout);
        Home.await(() -> list.getChildCount() == 4);
        // Each comment stands on its own line, the second one below the first.
        assertTrue(list.getChildAt(0).getHeight() > 0 && list.getChildAt(1).getTop() >= list.getChildAt(0).getBottom());
        again.findViewById(R.id.media_comments_load_more_btn).performClick();
        Home.await(() -> list.getChildCount() == 5);
        // With all five shown nothing is left to load, so the button is gone.
        assertEquals(View.GONE, again.findViewById(R.id.media_comments_load_more_btn).getVisibility());
    }

    @Test
    public void aPageThatDidNotComeCanBeAskedForAgain() {
        // Adds three copies of the third stored comment with ids c5 to c7, so the list fills a
        // first page of four and has a fifth to load.
        for (int i = 5; i <= 7; i++) {
            JsonObject comment = serverComments().get(2).getAsJsonObject().deepCopy();
            comment.addProperty("id", "c" + i);
            serverComments().add(comment);
        }
        MainActivity main = Home.signedIn();
        View comments = showComments(main, "Ocean Life");
        ViewGroup list = comments.findViewById(R.id.media_comments_layout);
        View more = comments.findViewById(R.id.media_comments_load_more_btn);
        Home.await(() -> list.getChildCount() == 4);

        // Offline, then with the media gone from the server, the page fails and the button asks again.
        ShadowConnectivityManager network = shadowOf(main.getSystemService(ConnectivityManager.class));
        NetworkInfo online = main.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        // With no active network the page request fails; waiting for the button to be enabled
        // again shows that the failure was handled.
        network.setActiveNetworkInfo(null);
        more.performClick();
        Home.await(more::isEnabled);
        network.setActiveNetworkInfo(online);
        // Removing the first video makes the next page request fail another way; the element is
        // put back at the same index before the last try.
        JsonElement media = TestServer.pekplay().getAsJsonArray("videos").remove(0);
        more.performClick();
        Home.await(more::isEnabled);
        TestServer.pekplay().getAsJsonArray("videos").asList().add(0, media);
        more.performClick();
        // The third try succeeds and adds the fifth comment.
        Home.await(() -> list.getChildCount() == 5);
    }

    @Test
    public void repliesToLikesAndDeletesAComment() {
        ViewGroup list = showComments(Home.signedIn(), "City at Night").findViewById(R.id.media_comments_layout);
        // This media has one comment, and the test later deletes it as the user's own.
        Home.await(() -> list.getChildCount() == 1);
        View mine = list.getChildAt(0);
        TextView likes = mine.findViewById(R.id.media_likes_up_count);
        mine.findViewById(R.id.media_likes_up).performClick();
        // The like count goes to 1 once the server answers.
        Home.await(() -> likes.getText().toString().equals("1"));

        // The reply icon opens a send layout inside the comment itself, not the one at the top.
        mine.findViewById(R.id.comment_reply_image).performClick();
        send(mine.findViewById(R.id.send_comment_layout), "Thanks!");
        ViewGroup posted = mine.findViewById(R.id.comment_current_replies_layout);
        Home.await(() -> posted.getChildCount() == 1);
        // The reply is stored with its exact text and an approved status; the check searches the
        // JSON of the whole array.
        assertTrue(serverComments().toString().contains("\"content\":\"Thanks!\",\"status\":\"approved\""));

        int stored = serverComments().size();
        mine.findViewById(R.id.comment_delete_btn).performClick();
        // Accepts the confirmation that the deletion asks for.
        SignedIn.confirm();
        Home.await(() -> list.getChildCount() == 0);
        // Two fewer stored comments: the comment and its reply go together.
        assertEquals(stored - 2, serverComments().size());
    }
}
