package app.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.telraren.eitvcloudapi.model.GeneralMedia;
import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.downloads.DownloadInfo;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.pekplay.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import testutil.SignedIn;
import testutil.TestServer;

/** Downloading a media into the app's storage and managing the downloads. */
@RunWith(RobolectricTestRunner.class)
@Config(application = EitvApplication.class)
public class DownloadsTest {
    private AppCompatActivity activity;
    private final DownloadManager2 manager = DownloadManager2.getInstance();

    @Before
    public void signIn() {
        activity = SignedIn.start();
    }

    @After
    public void restoreData() {
        TestServer.restoreData();
    }

    private GeneralMediaInfo media(String id) {
        return ((GeneralMedia) SignedIn.get(cb -> HttpRequester.requestMedia(cb, "videos", id, 1, true, false))).info;
    }

    private TextView showDownload(GeneralMediaInfo media) {
        MediaDownloadFragment fragment = new MediaDownloadFragment();
        fragment.onUserChanged(EitvApplication.currentUser);
        fragment.setMedia(media);
        return SignedIn.show(activity, fragment).getView().findViewById(R.id.media_download_text);
    }

    private void waitForText(TextView view, int text) {
        TestServer.waitFor(() -> view.getText().toString().equals(activity.getString(text)));
    }

    @Test
    public void downloadsAMediaWithItsSubtitles() {
        TextView status = showDownload(media("v1"));
        status.performClick();
        waitForText(status, R.string.download_ok);
        DownloadInfo download = manager.getDownload("v1");
        assertEquals(3, download.status);
        assertEquals(100, download.downloadedPercentage);
        assertEquals(2, manager.getSubtitleFiles("videos", "v1").size());
        assertTrue(new File(download.path, "playlist.m3u8").exists());
    }

    @Test
    public void pausesResumesAndDeletesADownload() {
        GeneralMediaInfo media = media("v2");
        manager.startDownload(media, null);
        DownloadInfo download = manager.getDownload("v2");
        manager.stopDownload(download);
        TextView status = showDownload(media);
        assertEquals(activity.getString(R.string.download_paused), status.getText().toString());
        status.performClick();
        SignedIn.confirm();
        waitForText(status, R.string.download_ok);
        assertTrue(new File(download.path, "playlist.m3u8").exists());

        manager.deleteDownload(download);
        assertNull(manager.getDownload("v2"));
        assertFalse(new File(download.path).exists());
    }

    @Test
    public void aDownloadTheServerRefusesFails() {
        GeneralMediaInfo missing = new GeneralMediaInfo();
        missing.id = "gone";
        missing.collection = "videos";
        TextView status = showDownload(missing);
        status.performClick();
        waitForText(status, R.string.download_fail);
        assertEquals(4, manager.getDownload("gone").status);
    }

    @Test
    public void aRentalWhosePeriodEndedShowsExpired() {
        JsonObject rentals = new JsonObject();
        rentals.addProperty("videos/v3", "2020-01-31");
        TestServer.start().data().getAsJsonObject("instances").getAsJsonObject("pekplay").getAsJsonArray("users").get(0)
                .getAsJsonObject().add("rentals", rentals);
        manager.startDownload(media("v3"), null);
        TestServer.waitFor(() -> manager.getDownload("v3").status == 3);
        SignedIn.show(activity, new DownloadListFragment());
        TestServer.waitFor(() -> activity.findViewById(R.id.download_status_text) != null);
        assertEquals(5, manager.getDownload("v3").status);
        TextView row = activity.findViewById(R.id.download_status_text);
        assertEquals(activity.getString(R.string.download_expired), row.getText().toString());
    }
}
