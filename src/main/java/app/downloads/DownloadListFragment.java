/*
 * Lists the downloads held by DownloadManager and turns row taps and download callbacks into UI
 * updates. onCreateView or reload builds a fresh DownloadAdapter that reports back to this
 * fragment. If pendingMedia has no stored download, a download is started first, and the list
 * loads when onDownloadQueued or onDownloadFailed reports on it. loadDownloads asks
 * DownloadManager to refresh the stored list; while that reports busy, taps are ignored.
 * onDownloadsChanged, onResumeRefresh or any row update clears busy. Status callbacks replace the
 * matching row on the UI thread, keyed by media id.
 */
package app.downloads;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.downloads.DownloadInfo;
import com.telraren.pekplay.R;

import base.GeneralMediaListFragment;
import dialogs.DialogHelper;

import java.util.LinkedList;
import java.util.List;

public class DownloadListFragment extends GeneralMediaListFragment implements
        DownloadStatusListener, DownloadActionListener, DownloadsChangeListener {

    /**
     * Serialises the two click handlers around their busy check.
     */
    private final Object lock = new Object();
    private DownloadAdapter adapter;
    private DownloadActionListener actionListener;
    /**
     * Media to start downloading on the next setupAdapter. That call sets it back to null whether
     * or not a download already existed.
     */
    private GeneralMediaInfo pendingMedia;
    /**
     * Set when setupAdapter started a download and put off the list load; the first queued or
     * failed callback then loads the list and clears this flag.
     */
    private boolean pendingLoad;
    /**
     * True while DownloadManager is still refreshing the list; taps are ignored until a callback
     * clears it.
     */
    private boolean busy;

    @Override
    public void reload() {
        // Clears the base class's empty adapters before a new adapter replaces the old one.
        clearEmptyAdapters();
        setupAdapter();
    }

    private void setupAdapter() {
        // A new adapter is built on every call, so rows from an earlier load are dropped. This
        // fragment is set as both its listener and its observer before any row can bind.
        adapter = new DownloadAdapter(getContext(), getInstance(), getUser());
        adapter.setTitle(getString(R.string.my_downloads));
        adapter.clearItems();
        adapter.setActionListener(this);
        adapter.setObserver(this);
        // The loading state is shown before the adapter is attached, so the empty list is drawn
        // with it.
        setLoading(true);
        mediaRecyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // Without a context nothing loads and the empty adapter stays on screen.
        if (getContext() != null) {

            if (pendingMedia != null) {
                // A download is started only for media with no stored download. If one already
                // exists, the pending media is dropped and the list loads now.
                DownloadInfo downloadInfo = DownloadManager.getInstance().getDownload(pendingMedia.id);

                if (downloadInfo == null) {
                    pendingLoad = true;
                    DownloadManager.getInstance().startDownload(pendingMedia, this);
                    progressBar.setVisibility(View.VISIBLE);
                    noDataText.setVisibility(View.VISIBLE);
                    noDataText.setText(getString(R.string.download_updating));
                    pendingMedia = null;
                    // Returns without loading; onDownloadQueued or onDownloadFailed does the load
                    // later, because pendingLoad is set.
                    return;
                } else {
                    pendingMedia = null;
                }
            }

            loadDownloads();
        }
    }

    @Override
    public void onDownloadQueued(final DownloadInfo download) {
        // Replaces this download's row if it is already listed; a download that isn't in the
        // adapter yet is not added here.
        refreshItem(download);

        if (pendingLoad) {
            loadDownloads();
            pendingLoad = false;
        }
    }

    private void loadDownloads() {
        Activity activity = getActivity();

        if (activity != null) {
            // Posted to the UI thread because download callbacks also call this method.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    LinkedList<DownloadInfo> list = DownloadManager.getInstance().getDownloads();

                    // A null or empty list ends in the no-data message and leaves busy as it was.
                    if (list == null || list.size() == 0) {
                        progressBar.setVisibility(View.GONE);
                        noDataText.setText(R.string.no_data_available);
                        noDataText.setVisibility(View.VISIBLE);
                        return;
                    }

                    progressBar.setVisibility(View.VISIBLE);
                    noDataText.setVisibility(View.VISIBLE);
                    noDataText.setText(getString(R.string.download_updating));

                    // refreshDownloads gets this fragment as its DownloadsChangeListener. When it
                    // returns true, no rows are added here, and onDownloadsChanged later ends the
                    // busy state and hides the progress bar.
                    busy = DownloadManager.getInstance().refreshDownloads(list, DownloadListFragment.this);

                    if (!busy) {
                        progressBar.setVisibility(View.GONE);
                        noDataText.setVisibility(View.GONE);
                        addMediaItems(list);
                    }
                }
            });
        }
    }

    @Override
    public void addMediaItems(List<?> mediaList) {
        // Entries that are not DownloadInfo are skipped, and the rest are appended after whatever
        // the adapter already holds.
        for (Object obj : mediaList) {
            if (obj instanceof DownloadInfo) {
                adapter.addItem(obj);
            }
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResumeRefresh() {
        // Appends the manager's current list and ends any busy state, even when the list is null
        // or empty.
        LinkedList<DownloadInfo> list = DownloadManager.getInstance().getDownloads();

        if (list != null && list.size() > 0) {
            progressBar.setVisibility(View.GONE);
            noDataText.setVisibility(View.GONE);
            addMediaItems(list);
        }

        busy = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = super.onCreateView(inflater, container, savedInstanceState);

        // The adapter is built only once both a user and an instance are known; until then adapter
        // stays null until reload.
        if (getUser() != null && getInstance() != null) {
            setupAdapter();
        }

        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Removes this list's listeners on the shared manager; other screens keep theirs.
        DownloadManager.getInstance().clearListeners(this);
        // With the adapter null, replaceItem returns early for callbacks that arrive after the
        // view is gone.
        adapter = null;
    }

    @Override
    public void onDownloadAdded(DownloadInfo downloadInfo) {
        // Appended at the end, with no check for an existing row of the same media.
        adapter.addItem(downloadInfo);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDownloadClicked(final DownloadInfo download) {

        // Ignored while busy, so no action runs against a list that is still being refreshed.
        synchronized (lock) {
            if (busy) {
                return;
            }

            switch (download.status) {
                // Completed and expired downloads go to the outer listener. Failed and paused ones
                // ask for confirmation, then resume with this fragment receiving the callbacks.
                // Downloading and other states do nothing.
                case 3: // completed
                case 5: // expired
                    if (actionListener != null) {
                        actionListener.onDownloadClicked(download);
                    }
                    break;
                case 4: // failed
                case 2: // paused

                    Runnable resumeTask = new Runnable() {
                        @Override
                        public void run() {
                            DownloadManager.getInstance().resumeDownload(download, DownloadListFragment.this);
                        }
                    };

                    DialogHelper.showConfirmDialog(getContext(), getInstance(), "", getString(R.string.download_resume_confirmation), resumeTask);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onDownloadLongClicked(DownloadInfo download) {

        synchronized (lock) {
            if (busy) {
                return;
            }

            // Long clicks are forwarded whatever the download's status.
            if (actionListener != null) {
                actionListener.onDownloadLongClicked(download);
            }
        }
    }

    @Override
    public void onDownloadPaused(DownloadInfo download) {
        refreshItem(download);
    }

    @Override
    public void onDownloadCompleted(DownloadInfo download) {
        refreshItem(download);
    }

    @Override
    public void onDownloadProgress(DownloadInfo download) {
        refreshItem(download);
    }

    @Override
    public void onDownloadFailed(DownloadInfo download) {
        refreshItem(download);

        if (pendingLoad) {
            loadDownloads();
            pendingLoad = false;
        }
    }

    @Override
    public void onDownloadsChanged() {
        // The message depends on what the adapter already holds, not on the refreshed list.
        if (adapter.items.size() > 0) {
            noDataText.setVisibility(View.GONE);
        } else {
            noDataText.setText(getString(R.string.no_data_available));
            noDataText.setVisibility(View.VISIBLE);
        }

        progressBar.setVisibility(View.GONE);
        busy = false;
    }

    /**
     * Callbacks may come from any thread, so the replace is posted to the UI thread; if the
     * fragment has no activity, the update is dropped.
     */
    private void refreshItem(final DownloadInfo info) {
        Activity activity = getActivity();

        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    replaceItem(info);
                }
            });
        }
    }

    private void replaceItem(DownloadInfo info) {
        if (adapter == null) {
            return;
        }

        for (int i = 0; i < adapter.items.size(); i++) {
            Object obj = adapter.items.get(i);

            if (obj instanceof DownloadInfo) {
                DownloadInfo download = (DownloadInfo) obj;
                // Matches by media id and puts the new object in place of the old one. With no
                // match the list stays unchanged, for example for a download started after the
                // list loaded.
                if (download.mediaInfo.id.equals(info.mediaInfo.id)) {
                    adapter.items.set(i, info);
                    adapter.notifyDataSetChanged();
                    break;
                }
            }
        }

        // Any status update, matched or not, ends the busy state.
        busy = false;
    }

    public void setActionListener(DownloadActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Takes effect only if set before setupAdapter runs, from onCreateView or reload.
     */
    public void setPendingMedia(GeneralMediaInfo media) {
        this.pendingMedia = media;
    }
}
