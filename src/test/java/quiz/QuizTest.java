/*
 * Robolectric tests that sign in, open the quiz activity from the home's "Channel quiz" row and
 * drive quiz q1 against the test server's data. Before each test, openQuiz waits until the single
 * file question's choose button is laid out, and restoreData closes the home and restores the
 * server's data so stored answers don't leak into the next test. Question rows repeat the same
 * view ids, so views and collect walk the whole window to find every view with an id, and result
 * reads what the server stored for q1 under TestServer.ana(). pickDocument plays both ends of the
 * document picker and hands its result back to the quiz.
 */
package quiz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telraren.eitvcloudapi.model.UploadData;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.upload.ActionOpenDocumentActivity;
import com.telraren.eitvplay.userinterface.activities.MainActivity;
import com.telraren.eitvplay.userinterface.activities.QuizActivity;
import com.telraren.eitvplay.userinterface.widgets.CustomInputField;
import com.telraren.pekplay.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import testutil.Home;
import testutil.SignedIn;
import testutil.TestServer;

/** Answering quiz q1 of the home (radio, check box, text and file questions) and picking its file. */
@RunWith(RobolectricTestRunner.class)
public class QuizTest {
    /**
     * Content of the picked document; answersAreStoredAndScored downloads the uploaded file and
     * compares it byte for byte with this array, so any bytes work as long as both sides use it.
     */
    private static final byte[] PHOTO = {1, 2, 3, 4};
    /**
     * Set by openQuiz, and replaced in the finished-quiz test by a quiz started again after the
     * stored result is changed.
     */
    private QuizActivity quiz;

    @Before
    public void openQuiz() {
        // Order matters: sign-in comes first, then the home, then the quiz opened from its row, so
        // the quiz loads for a signed-in user.
        SignedIn.start();
        MainActivity main = Home.main();
        Home.clickRow(Home.text(main, "Channel quiz"));
        quiz = Home.started(main, QuizActivity.class);
        // Questions arrive asynchronously; no test may touch question views before this count
        // reaches exactly one.
        TestServer.waitFor(() -> views(R.id.upload_choose_btn).size() == 1);
    }

    @After
    public void restoreData() {
        // JUnit runs this after failed tests too, so an edited fixture or a stored result never
        // carries over.
        Home.close();
        TestServer.restoreData();
    }

    @Test
    public void answersAreStoredAndScored() throws Exception {
        ((CompoundButton) views(R.id.selection_radio).get(1)).setChecked(true);
        ((CompoundButton) views(R.id.selection_check).get(0)).setChecked(true);
        ((CompoundButton) views(R.id.selection_check).get(2)).setChecked(true);
        ((CustomInputField) views(R.id.text_field).get(0)).setText("More news");
        // Index 1 is the second radio option and indexes 0 and 2 the first and third check boxes,
        // counted over the whole window in layout order; the file answer is picked last.
        pickDocument();
        quiz.findViewById(R.id.quiz_submit_btn).performClick();
        // Submitting goes through the server on other threads; the dialog appearing marks the
        // answer as handled.
        TestServer.waitFor(() -> ShadowDialog.getLatestDialog() != null);

        // Text and file answers wait for review: the quiz, shown again, says so and counts the attempt.
        assertEquals("Thanks for answering!", dialogText());
        TestServer.waitFor(() -> quiz.findViewById(R.id.quiz_status) != null);
        assertEquals(quiz.getString(R.string.quiz_pending), ((TextView) quiz.findViewById(R.id.quiz_status)).getText().toString());
        assertEquals(quiz.getString(R.string.quiz_attempts) + " 2", ((TextView) quiz.findViewById(R.id.quiz_attempts)).getText().toString());
        // The fourth stored answer (index 3) is the file question's; its upload id, together with
        // the result's id, builds the download URL of the uploaded bytes.
        JsonObject file = result().getAsJsonArray("answers").get(3).getAsJsonObject().getAsJsonObject("upload");
        String url = HttpRequester.getDefaultQuizUploadedUrl("q1", result().get("id").getAsString(), file.get("id").getAsString());
        // try-with-resources closes the server stream even when the assertion fails.
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(PHOTO, in.readAllBytes());
        }
    }

    @Test
    public void anUnansweredQuestionIsRefused() {
        quiz.findViewById(R.id.quiz_submit_btn).performClick();
        TestServer.waitFor(() -> true);

        assertEquals(quiz.getString(R.string.quiz_post_failed_answers), dialogText());
        // Null here means no quiz_results at all or nothing under q1, so the refused submission
        // stored nothing.
        assertNull(result());
    }

    @Test
    public void aPhotoIsTakenForTheAnswer() {
        // Grants the camera permission and registers an activity answering ACTION_IMAGE_CAPTURE in
        // the default category, so the picker's camera intent resolves without a real camera app.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ComponentName camera = new ComponentName("camera", "camera.Capture");
        shadowOf(quiz.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(quiz.getPackageManager()).addIntentFilterForActivity(camera, capture);
        views(R.id.upload_choose_btn).get(0).performClick();
        // peek leaves the quiz's request queued; the picker is built from that same intent, as the
        // system would launch it.
        ActionOpenDocumentActivity picker = Robolectric.buildActivity(ActionOpenDocumentActivity.class,
                shadowOf(quiz).peekNextStartedActivityForResult().intent).setup().get();

        picker.findViewById(R.id.camera_icon).performClick();
        // Hands RESULT_OK with no data back to the camera request; the picker must then produce an
        // UploadData for the file it created.
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);

        // UploadData is read back as a Serializable extra under "UPLOAD_DATA"; the checks expect a
        // JPEG whose display name equals the file's own name and a picker that has finished.
        UploadData photo = (UploadData) shadowOf(picker).getResultIntent().getSerializableExtra("UPLOAD_DATA");
        assertEquals("image/jpeg", photo.type);
        assertEquals(new File(photo.filePath).getName(), photo.getFileFancyName());
        assertTrue(picker.isFinishing());
    }

    @Test
    public void theResultsOfAFinishedQuizShowWithoutAStatusAnAnswerOrAnUploadId() {
        // Stores a finished result for q1: scored 1 of 25 percent, attempts exhausted, and answers
        // without a status, the second carrying an upload with a name but no id.
        TestServer.ana().add("quiz_results", JsonParser.parseString("{\"q1\": {\"id\": \"rq1_u1\", \"score\": 1,"
                + " \"score_percent\": 25, \"num_attempts\": 3, \"max_attempts\": true, \"answers\": [{\"question_id\": \"qq1\","
                + " \"value\": \"1\", \"score\": 1}, {\"question_id\": \"qq4\", \"upload\": {\"name\": \"photo.jpg\"}}]}}"));
        MainActivity main = Home.main();
        Home.clickRow(Home.text(main, "Channel quiz"));
        // The quiz opened in openQuiz read the old result, so a new one is started from the home
        // to load this one.
        quiz = Home.started(main, QuizActivity.class);
        // Four score lines appear only once the finished result has been rendered.
        TestServer.waitFor(() -> views(R.id.question_score).size() == 4);

        String score = quiz.getString(R.string.quiz_question_score);
        // Scores are shown with two decimals: the scored answer's 1 gives "1.00/1.00" and the
        // second question, with no score, gives "0.00/1.00".
        assertEquals("(" + score + ": 1.00/1.00)", ((TextView) views(R.id.question_score).get(0)).getText().toString());
        assertEquals("(" + score + ": 0.00/1.00)", ((TextView) views(R.id.question_score).get(1)).getText().toString());
    }

    /** The document picker is the system's: the picked document comes from here. */
    private void pickDocument() {
        // getNextStartedActivityForResult removes the quiz's request from the queue, and the same
        // intent is later used to route the picker's result back.
        views(R.id.upload_choose_btn).get(0).performClick();
        ShadowActivity.IntentForResult widget = shadowOf(quiz).getNextStartedActivityForResult();
        ActionOpenDocumentActivity picker = Robolectric.buildActivity(ActionOpenDocumentActivity.class, widget.intent).setup().get();
        Uri document = Uri.parse("content://documents/photo");
        // The stream is registered before the result reaches the picker, because the picker reads
        // the document's bytes through its content resolver.
        shadowOf(picker.getContentResolver()).registerInputStream(document, new ByteArrayInputStream(PHOTO));

        picker.findViewById(R.id.archive_icon).performClick();
        // Answers the picker's own document request with RESULT_OK and the document's URI as if
        // the user had chosen it.
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(document));
        // Relays the picker's result code and intent to the quiz as the reply to its original
        // request.
        shadowOf(quiz).receiveResult(widget.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    private JsonObject result() {
        JsonObject ana = TestServer.ana();
        // Gson returns null for a missing member, so a result without q1 also gives null.
        return ana.has("quiz_results") ? ana.getAsJsonObject("quiz_results").getAsJsonObject("q1") : null;
    }

    private String dialogText() {
        // Reads the message TextView of the most recent dialog; a test calls this only after a
        // dialog has been shown.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private List<View> views(int id) {
        List<View> found = new ArrayList<>();
        // Searching starts at the decor view so views in every fragment and row are found.
        collect(quiz.getWindow().getDecorView(), id, found);
        return found;
    }

    /**
     * Depth-first and pre-order: a matching parent is added before its children, so list order
     * follows layout order.
     */
    private static void collect(View view, int id, List<View> found) {
        if (view.getId() == id) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }
}
