package app.downloads;

import com.telraren.eitvcloudapi.model.downloads.DownloadInfo;

/**
 * Told on the main thread when the list of downloads changes or has been refreshed.
 */
public interface DownloadsChangeListener {

    /** The rentals were checked with the server; the list can be shown. */
    void onResumeRefresh();

    /**
     * The download just started; it was appended at the end of the list.
     */
    void onDownloadAdded(DownloadInfo downloadInfo);

    /** A download was removed. */
    void onDownloadsChanged();
}
