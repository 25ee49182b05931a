/*
 * Drives the download control in the info area of a player opened from the signed-in home and
 * checks what it leaves behind. Each test clicks the control, waits for its text to show a result
 * string, then checks the record and files kept by the DownloadManager singleton. Two tests change
 * the fixture data of TestServer before or between clicks to force a refusal or an expiry. That
 * data is restored after every test.
 */
package app.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telraren.eitvcloudapi.model.downloads.DownloadInfo;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.player.EitvPlayerActivity;
import com.telraren.eitvplay.userinterface.activities.MainActivity;
import com.telraren.pekplay.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import testutil.Home;
import testutil.SignedIn;
import testutil.TestServer;

/** Downloading a media from its info in the player opened from the home, and the downloads list of the menu. */
@RunWith(RobolectricTestRunner.class)
@Config(application = EitvApplication.class)
public class DownloadsTest {
    /**
     * One shared instance serves every test, so records from earlier tests can remain. Lookups use
     * the media id, as in "v1".
     */
    private final DownloadManager manager = DownloadManager.getInstance();

    @After
    public void restoreData() {
        Home.close();
        TestServer.restoreData();
    }

    /** The download control in the info of the player opened for the home media with this name. */
    private static TextView downloadControl(MainActivity main, String name) {
        EitvPlayerActivity player = Home.touchAndPlay(main, name);
        // The control is not assumed to exist as soon as the player opens. The test polls until
        // the view is found and then looks it up again to return it.
        Home.await(() -> player.findViewById(R.id.media_download_text) != null);
        return player.findViewById(R.id.media_download_text);
    }

    private static void waitForText(TextView view, int text) {
        // The status is read from the text the control shows, compared with the resource string
        // for the given id, not from any download field.
        Home.await(() -> view.getText().toString().equals(view.getContext().getString(text)));
    }

    @Test
    public void downloadsAMediaWithItsSubtitles() {
        TextView status = downloadControl(Home.signedIn(), "Ocean Life");
        status.performClick();
        waitForText(status, R.string.download_ok);
        DownloadInfo download = manager.getDownload("v1");
        // Once the control shows download_ok, this record is expected to hold status 3 at 100
        // percent, with two subtitle files and a playlist file in its path.
        assertEquals(3, download.status);
        assertEquals(100, download.downloadedPercentage);
        assertEquals(2, manager.getSubtitleFiles("videos", "v1").size());
        assertTrue(new File(download.path, "playlist.m3u8").exists());
    }

    @Test
    public void aDownloadTheServerRefusesFailsAndResumesOnceConfirmed() {
        TextView status = downloadControl(Home.signedIn(), "City at Night");
        JsonArray videos = TestServer.pekplay().getAsJsonArray("videos");
        // Taking the second video out of the server's array makes the first click fail. The
        // removed element is kept so it can be put back.
        JsonElement media = videos.remove(1);
        status.performClick();
        waitForText(status, R.string.download_fail);
        // A refused download is expected to leave status 4 on the record.
        assertEquals(4, manager.getDownload("v2").status);

        // The video goes back at the end of the array, not at its old index, and the test only
        // needs it to be present again.
        videos.add(media);
        status.performClick();
        // The retry asks for a confirmation, and SignedIn.confirm accepts it before the wait.
        SignedIn.confirm();
        waitForText(status, R.string.download_ok);
        assertTrue(new File(manager.getDownload("v2").path, "playlist.m3u8").exists());
    }

    @Test
    public void aRentalWhosePeriodEndedShowsExpiredInTheDownloads() {
        // The rental is added to the user's record before signing in, with an end date far in the
        // future, so the download is allowed.
        JsonObject rentals = new JsonObject();
        rentals.addProperty("videos/v3", "2099-01-31");
        TestServer.ana().add("rentals", rentals);
        MainActivity main = Home.signedIn();
        TextView status = downloadControl(main, "The Long Road");
        status.performClick();
        waitForText(status, R.string.download_ok);

        // Gson's add keeps a reference to this same object, so changing it here moves the end date
        // into the past on the server without adding anything again.
        rentals.addProperty("videos/v3", "2020-01-31");
        Home.menu(main, main.getString(R.string.my_downloads));
        Home.text(main.getWindow().getDecorView(), main.getString(R.string.download_expired));
        // An expired rental is expected to leave status 5 on the record.
        assertEquals(5, manager.getDownload("v3").status);
    }
}
