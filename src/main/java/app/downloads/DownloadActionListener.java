package app.downloads;

import com.telraren.eitvcloudapi.model.downloads.DownloadInfo;

/**
 * Told when the user opens a downloaded media (click) or removes it (long click, once confirmed).
 */
public interface DownloadActionListener {

    void onDownloadClicked(DownloadInfo download);

    /**
     * Called for removal only once the user has confirmed it.
     */
    void onDownloadLongClicked(DownloadInfo download);
}
