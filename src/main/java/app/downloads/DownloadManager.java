/*
 * Keeps one download list per signed-in user and copies media to the device, one transfer after
 * another. startDownload adds an entry and hands it to resumeDownload, which marks it queued,
 * saves the list and submits transfer to the single worker thread. transfer fetches the thumbnail,
 * the subtitles and the HLS segments, then writes a local playlist. Before each segment it checks
 * that the entry is still downloading and still listed, so stopDownload and deleteDownload end it
 * by changing that state. finish then records completed or failed, unless the entry was paused or
 * removed meanwhile. Status listeners are kept by media id and called on the caller's or the
 * worker thread, while the change listener is posted to the main thread.
 */
package app.downloads;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telraren.eitvcloudapi.model.GeneralMedia;
import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.Subtitle;
import com.telraren.eitvcloudapi.model.SubtitleList;
import com.telraren.eitvcloudapi.model.downloads.DownloadInfo;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.EitvApplication;

import utils.PathUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The signed-in user's downloads. A download copies the media's HLS stream from the server into
 * files/<user>/downloads/<collection>/<media>/ (playlist.m3u8 with its segments, thumb.png and
 * subtitles/), one download at a time on a thread of its own; the list is kept in downloads.json.
 * Status: 1 downloading (or queued), 2 paused, 3 completed, 4 failed, 5 expired.
 */
public class DownloadManager {
    /**
     * Created lazily by getInstance under the class lock.
     */
    private static DownloadManager instance;

    /**
     * A single thread, so queued transfers run strictly one after another in the order submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Set<DownloadStatusListener>> listeners = new HashMap<>();
    private DownloadsChangeListener changeListener;
    private LinkedList<DownloadInfo> downloads;
    /**
     * The folder the list was read from; getDownloads compares it with folder() to notice that the
     * user changed.
     */
    private File loadedFolder;

    public static synchronized DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    /**
     * Built anew on each call from the current user, so after a switch of user every path points
     * into the other user's folder.
     */
    private File folder() {
        return new File(EitvApplication.getInstance().getFilesDir(), PathUtils.encode(EitvApplication.currentUser.userInfo.id) + "/downloads");
    }

    /** The current user's downloads, read again when the user changed. One cut off by the app's end is paused. */
    public synchronized LinkedList<DownloadInfo> getDownloads() {
        // Reloads on the first call and whenever folder() differs from the folder last read.
        if (downloads == null || !folder().equals(loadedFolder)) {
            loadedFolder = folder();
            // Starts empty, so a missing downloads.json leaves an empty list.
            downloads = new LinkedList<>();
            try (Reader in = new FileReader(new File(folder(), "downloads.json"))) {
                downloads = new Gson().fromJson(in, new TypeToken<LinkedList<DownloadInfo>>() { }.getType());
            } catch (IOException e) {
                // nothing downloaded yet
            }
            // A freshly read list has no transfer running, so an entry saved as downloading cannot
            // go on by itself and is shown as paused.
            for (DownloadInfo download : downloads) {
                if (download.status == 1) {
                    download.status = 2;
                }
            }
        }
        return downloads;
    }

    /**
     * Linear search by media id; returns the first match, or null.
     */
    public synchronized DownloadInfo getDownload(String mediaId) {
        for (DownloadInfo download : getDownloads()) {
            if (download.mediaInfo.id.equals(mediaId)) {
                return download;
            }
        }
        return null;
    }

    public synchronized void saveDownloads() {
        File file = new File(folder(), "downloads.json");
        // The folder may not exist yet for a user who never downloaded.
        file.getParentFile().mkdirs();
        // A write error is only printed; the list in memory stays as it is.
        try (Writer out = new FileWriter(file)) {
            new Gson().toJson(getDownloads(), out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void startDownload(GeneralMediaInfo media, DownloadStatusListener listener) {
        final DownloadInfo download = new DownloadInfo();
        download.mediaInfo = media;
        download.path = new File(folder(), media.collection + "/" + PathUtils.encode(media.id)).toString();
        download.tvod_enabled = media.tvod_enabled;
        download.donation_enabled = media.donation_enabled;
        // 0 when the media is not a rental.
        download.expirationDate = rentalEnd(media);
        // The list is shared with the worker thread, which reads it under the same lock.
        synchronized (this) {
            getDownloads().add(download);
        }
        if (changeListener != null) {
            // Captured now, so the post uses the listener that was set at this moment even if
            // clearListeners nulls the field first.
            final DownloadsChangeListener changed = changeListener;
            mainHandler.post(() -> changed.onDownloadAdded(download));
        }
        resumeDownload(download, listener);
    }

    /** Queues the transfer; the segments already copied are kept. */
    public void resumeDownload(final DownloadInfo download, DownloadStatusListener listener) {
        // A null listener is ignored, so a resume without a listener still notifies the listeners
        // already kept.
        addListener(download, listener);
        // Set before submitting, so the transfer's per-segment check lets it run.
        download.status = 1;
        saveDownloads();
        for (DownloadStatusListener l : listenersOf(download)) {
            l.onDownloadQueued(download);
        }
        executor.execute(() -> transfer(download));
    }

    /** Pauses the download: its transfer ends after the segment it is copying. */
    public void stopDownload(DownloadInfo download) {
        // Only a downloading or queued entry changes; the transfer sees status 2 at its next check
        // and returns, and finish skips it.
        if (download.status == 1) {
            download.status = 2;
            saveDownloads();
            for (DownloadStatusListener l : listenersOf(download)) {
                l.onDownloadPaused(download);
            }
        }
    }

    /** Removes the download and its files. */
    public void deleteDownload(DownloadInfo download) {
        synchronized (this) {
            // Once removed, the transfer's contains check fails and it stops; finish also ignores
            // it.
            getDownloads().remove(download);
            listeners.remove(download.mediaInfo.id);
            saveDownloads();
        }
        delete(new File(download.path));
        if (changeListener != null) {
            mainHandler.post(changeListener::onDownloadsChanged);
        }
    }

    /**
     * Keyed by media id rather than by entry, so listeners still match after getDownloads re-reads
     * the list into new objects.
     */
    public synchronized void addListener(DownloadInfo download, DownloadStatusListener listener) {
        if (listener != null) {
            listeners.computeIfAbsent(download.mediaInfo.id, id -> new LinkedHashSet<>()).add(listener);
        }
    }

    /** Stops telling this listener of the downloads; the other listeners stay. */
    public synchronized void clearListeners(Object listener) {
        // Takes Object so one screen acting as both status and change listener is dropped from
        // both.
        for (Set<DownloadStatusListener> set : listeners.values()) {
            set.remove(listener);
        }
        if (changeListener == listener) {
            changeListener = null;
        }
    }

    private synchronized List<DownloadStatusListener> listenersOf(DownloadInfo download) {
        // A copy, so callbacks run outside the lock and may add or remove listeners while it is
        // iterated.
        return new ArrayList<>(listeners.getOrDefault(download.mediaInfo.id, Collections.emptySet()));
    }

    /**
     * Asks the server about the rentals among the downloads, marking those whose period ended as
     * expired (with no answer, by the end stored). Returns false when there is none to ask about;
     * otherwise the listener hears onResumeRefresh once all are answered.
     */
    public boolean refreshDownloads(LinkedList<DownloadInfo> list, final DownloadsChangeListener listener) {
        changeListener = listener;
        // An array so the anonymous callbacks can decrement a shared counter.
        final int[] pending = {0};
        for (final DownloadInfo download : list) {
            // Only entries with tvod_enabled are asked about; the others never change here.
            if (!download.tvod_enabled) {
                continue;
            }
            pending[0]++;
            HttpRequester.requestMedia(new Callback() {
                @Override
                public void onResponse(Call call, Response response) {
                    // With any other body the stored subscription stays and rentalEnd uses it.
                    if (response.body() instanceof GeneralMedia) {
                        download.mediaInfo.tvod_subscription = ((GeneralMedia) response.body()).info.tvod_subscription;
                    }
                    answered();
                }

                @Override
                public void onFailure(Call call, Throwable t) {
                    answered();
                }

                private void answered() {
                    long end = rentalEnd(download.mediaInfo);
                    // An end of 0 (no rental) leaves the date and status alone; an end already
                    // past sets status 5.
                    if (end > 0) {
                        download.expirationDate = end;
                        if (end < System.currentTimeMillis()) {
                            download.status = 5;
                        }
                    }
                    // The last answer saves the list and tells the listener once; with nothing
                    // asked, no answer comes and false is returned.
                    if (--pending[0] == 0) {
                        saveDownloads();
                        listener.onResumeRefresh();
                    }
                }
            }, download.mediaInfo.collection, download.mediaInfo.id, 1, true, false);
        }
        return pending[0] > 0;
    }

    /** The downloaded subtitle files of a media. */
    public List<File> getSubtitleFiles(String collection, String mediaId) {
        File[] files = new File(folder(), collection + "/" + PathUtils.encode(mediaId) + "/subtitles").listFiles();
        // No subtitles folder gives an empty list.
        return files == null ? new ArrayList<>() : Arrays.asList(files);
    }

    /** The end of the media's rental (unreadable: two days ago), or 0 if it is not rented. */
    private static long rentalEnd(GeneralMediaInfo media) {
        // No subscription, or a duration other than rental, means 0.
        if (media.tvod_subscription == null || !"rental".equals(media.tvod_subscription.duration)) {
            return 0;
        }
        try {
            // The date is parsed as midnight of that day in the default time zone, so a rental
            // ending on a given day counts as expired from the start of that day.
            return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(media.tvod_subscription.current_period_end).getTime();
        } catch (ParseException e) {
            // Falls in the past, so refreshDownloads marks the entry expired.
            return System.currentTimeMillis() - TimeUnit.MILLISECONDS.convert(2, TimeUnit.DAYS);
        }
    }

    private void transfer(DownloadInfo download) {
        GeneralMediaInfo media = download.mediaInfo;
        File dir = new File(download.path);
        try {
            // mkdirs also creates the media folder itself.
            new File(dir, "subtitles").mkdirs();
            if (media.thumb_url != null) {
                fetch(HttpRequester.getThumbnailUrl(media.thumb_url), new File(dir, "thumb.png"));
            }
            String url = HttpRequester.SERVER_ADDR_HTTPS + media.collection + "/" + media.id + "/subtitles";
            // Any failure here, including one subtitle, fails the whole download.
            SubtitleList subtitles = new Gson().fromJson(new String(read(url), StandardCharsets.UTF_8), SubtitleList.class);
            for (Subtitle subtitle : subtitles.subtitles) {
                fetch(subtitle.url, new File(dir, "subtitles/" + subtitle.name));
            }
            url = HttpRequester.getDefaultHlsPlayUrl(media.collection, media.id);
            String playlist = new String(read(url), StandardCharsets.UTF_8);
            // A master playlist names the variant streams: the first is taken.
            if (playlist.contains("#EXT-X-STREAM-INF")) {
                // The variant URI may be relative and is resolved against the master URL; url then
                // holds the variant URL, against which the segments are resolved.
                url = new URL(new URL(url), uris(playlist).get(0)).toString();
                playlist = new String(read(url), StandardCharsets.UTF_8);
            }
            // Used only as the total for the percentage.
            List<String> segments = uris(playlist);
            StringBuilder local = new StringBuilder();
            int done = 0;
            // Builds a copy of the playlist keeping every tag line and replacing each URI with a
            // local file name.
            for (String line : playlist.split("\r?\n")) {
                if (line.isEmpty() || line.startsWith("#")) {
                    local.append(line).append('\n');
                    continue;
                }
                // Checked before every segment, so a pause or delete stops the copy between
                // segments.
                if (download.status != 1 || !getDownloads().contains(download)) {
                    return;
                }
                // Names follow the segment index, so a resumed download finds the same names and
                // skips the files it already has.
                String name = "s" + done + ".ts";
                File file = new File(dir, name);
                if (!file.exists()) {
                    fetch(new URL(new URL(url), line).toString(), file);
                }
                local.append(name).append('\n');
                // Integer division: 3 of 8 segments gives 300 / 8 = 37; the last segment gives
                // exactly 100.
                download.downloadedPercentage = ++done * 100 / segments.size();
                for (DownloadStatusListener l : listenersOf(download)) {
                    l.onDownloadProgress(download);
                }
            }
            // Written only after every segment is present, so a paused or failed download has no
            // local playlist.
            try (Writer out = new FileWriter(new File(dir, "playlist.m3u8"))) {
                out.write(local.toString());
            }
            finish(download, 3);
        } catch (IOException e) {
            e.printStackTrace();
            finish(download, 4);
        }
    }

    private void finish(DownloadInfo download, int status) {
        synchronized (this) {
            // A download paused or deleted during its transfer keeps its state, and no listener
            // hears completed or failed.
            if (download.status != 1 || !getDownloads().contains(download)) {
                return;
            }
            download.status = status;
            saveDownloads();
        }
        for (DownloadStatusListener l : listenersOf(download)) {
            if (status == 3) {
                l.onDownloadCompleted(download);
            } else {
                l.onDownloadFailed(download);
            }
        }
    }

    /**
     * Every non-empty line that is not a tag is taken as a URI, in playlist order.
     */
    private static List<String> uris(String playlist) {
        List<String> uris = new ArrayList<>();
        for (String line : playlist.split("\r?\n")) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                uris.add(line);
            }
        }
        return uris;
    }

    private static byte[] read(String url) throws IOException {
        try (InputStream in = open(url)) {
            // Reads the whole body into memory; used for the playlists and the subtitle list.
            return in.readAllBytes();
        }
    }

    /** Copies the address into the file, through a part file so a cut-off copy is not taken as done. */
    private static void fetch(String url, File file) throws IOException {
        File part = new File(file.getPath() + ".part");
        try (InputStream in = open(url); OutputStream out = new FileOutputStream(part)) {
            byte[] buffer = new byte[16384];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        // A failed rename is reported as an IOException, so the transfer fails.
        if (!part.renameTo(file)) {
            throw new IOException("cannot write " + file);
        }
    }

    private static InputStream open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Sends the session cookies with every request.
        connection.setRequestProperty("Cookie", HttpRequester.getCookies());
        // Any code other than 200 becomes an IOException naming the URL and the code.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException(url + ": " + connection.getResponseCode());
        }
        return connection.getInputStream();
    }

    private static void delete(File file) {
        // listFiles gives null for a plain or missing file; children are deleted first so each
        // folder is empty when it is deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
