package app.downloads;

import com.telraren.eitvcloudapi.model.downloads.DownloadInfo;

/**
 * Told how a download goes. DownloadManager calls these from its transfer thread.
 */
public interface DownloadStatusListener {

    /**
     * Queued and paused are told on the caller's thread, not the transfer thread.
     */
    void onDownloadQueued(DownloadInfo download);

    void onDownloadProgress(DownloadInfo download);

    void onDownloadPaused(DownloadInfo download);

    void onDownloadFailed(DownloadInfo download);

    void onDownloadCompleted(DownloadInfo download);
}
