/*
 * Shows one media item's download state as a text and an image button, and acts on taps.
 * onCreateView reads the stored download for media. For a rental it works out the expiry from the
 * subscription's period end, marks the download expired or completed, and shows the matching
 * state. With no stored download it offers the start button. A tap runs handleAction, which,
 * depending on status, opens the item, asks to resume, asks to cancel and delete, or queues a new
 * download with this fragment as listener. Status callbacks then redraw through showStatus.
 * setMedia must be called before onCreateView, and without a user from onUserChanged no state is
 * shown.
 */
package app.downloads;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;

import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.downloads.DownloadInfo;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.pekplay.R;

import base.BaseFragment2;
import dialogs.DialogHelper;
import utils.ThemeUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Download button and status for a single media item. It is driven by DownloadManager callbacks,
 * which may arrive off the UI thread and so are posted to it.
 */
public class MediaDownloadFragment extends BaseFragment2 implements DownloadStatusListener {

    private GeneralMediaInfo media;
    /**
     * Read once when the fragment object is created. It is used only as a null check before
     * offering the start button, and is cleared in onDestroy.
     */
    private Instance instance = EitvApplication.getInstance().getCurrentInstance();
    private LinearLayout mainLayout;
    private AppCompatTextView text;
    private AppCompatImageButton button;
    private DownloadActionListener actionListener;
    private View rootView;
    /**
     * Stays null until onUserChanged runs; while it is null, onCreateView shows no download state.
     */
    private User user;

    private void handleAction() {
        // An activity is needed for the dialogs and resources used below.
        if (getActivity() == null) {
            return;
        }

        // Looked up again on each tap, so the action follows the manager's current state rather
        // than what the screen shows.
        final DownloadInfo downloadInfo = DownloadManager.getInstance().getDownload(media.id);

        if (downloadInfo != null) {
            switch (downloadInfo.status) {

                case 3: // completed
                    if (actionListener != null) {
                        actionListener.onDownloadClicked(downloadInfo);
                    }
                    break;
                // Both failed and paused offer a resume after confirmation; progress then comes
                // back through this fragment's callbacks.
                case 4: // failed
                case 2: // paused

                    Runnable resumeTask = new Runnable() {
                        @Override
                        public void run() {
                            DownloadManager.getInstance().resumeDownload(downloadInfo, MediaDownloadFragment.this);
                        }
                    };

                    DialogHelper.showConfirmDialog(getContext(), getInstance(), "", getString(R.string.download_resume_confirmation), resumeTask);
                    break;
                case 1: // downloading
                    // Cancelling stops and then deletes the stored download, in that order. The
                    // screen then returns to the start button in the instance's body font colour.
                    Runnable cancelTask = new Runnable() {
                        @Override
                        public void run() {
                            DownloadManager.getInstance().stopDownload(downloadInfo);
                            DownloadManager.getInstance().deleteDownload(downloadInfo);
                            // color_body_font is parsed as a colour string; Color.parseColor
                            // throws IllegalArgumentException if it can't be parsed.
                            int color = Color.parseColor(EitvApplication.currentInstanceInfo.color_body_font);
                            showStatus(getString(R.string.download), color, R.drawable.download_start);
                        }
                    };

                    DialogHelper.showConfirmDialog(getContext(), getInstance(), "", getString(R.string.download_cancel_confirmation), cancelTask);
                    break;
            }
        } else {
            // No stored download yet: the queued label is shown at once, before DownloadManager
            // confirms through onDownloadQueued.
            showStatus(getString(R.string.download_queue), getResources().getColor(R.color.downloading_text_color), 0);
            DownloadManager.getInstance().startDownload(media, this);
        }
    }

    private void showStatus(String text, int color, int image) {
        // Checking text also covers button, since both are set in onCreateView and cleared
        // together in onDestroyView. Image 0 hides the button, which leaves the text as the only
        // tap target.
        if (this.text != null) {
            this.text.setText(text);
            this.text.setTextColor(color);

            if (image == 0) {
                button.setVisibility(View.GONE);
            } else {
                button.setVisibility(View.VISIBLE);
                button.setImageResource(image);
            }
        }
    }

    @Override
    public void onDownloadQueued(final DownloadInfo download) {
        // With no activity attached, the update is dropped.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    showStatus(getString(R.string.download_queue), getResources().getColor(R.color.downloading_text_color), 0);
                }
            });
        }
    }

    @Override
    public void onDownloadProgress(final DownloadInfo download) {

        // Progress for a download that is not in status 1 is ignored, so a late progress event
        // can't overwrite a paused or failed label.
        if (download.status != 1) {
            return;
        }

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // At 100 percent the completed label and icon show, even before
                    // onDownloadCompleted arrives. Below that, e.g. 37, the text reads the
                    // downloading label followed by "37%", with the button hidden.
                    if (download.downloadedPercentage < 100) {
                        showStatus(getString(R.string.downloading) + " " + download.downloadedPercentage + "%", getResources().getColor(R.color.downloading_text_color), 0);
                    } else {
                        showStatus(getString(R.string.download_ok), getResources().getColor(R.color.download_ok_text_color), R.drawable.download_ok);
                    }
                }
            });
        }
    }

    @Override
    public void onDownloadPaused(final DownloadInfo download) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    showStatus(getString(R.string.download_paused), getResources().getColor(R.color.downloading_text_color), R.drawable.download_paused);
                }
            });
        }
    }

    @Override
    public void onDownloadFailed(final DownloadInfo download) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showStatus(getString(R.string.download_fail), getResources().getColor(R.color.download_error_text_color), R.drawable.download_error);
                }
            });
        }
    }

    @Override
    public void onDownloadCompleted(final DownloadInfo download) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showStatus(getString(R.string.download_ok), getResources().getColor(R.color.download_ok_text_color), R.drawable.download_ok);
                }
            });
        }
    }

    public void setActionListener(DownloadActionListener actionListener) {
        this.actionListener = actionListener;
    }

    @Override
    public void onInstanceChanged(Instance instance) {
    }

    @Override
    public void onUserChanged(User user) {
        this.user = user;
    }

    /**
     * Must be set before onCreateView or a tap, since both read media.id.
     */
    public void setMedia(GeneralMediaInfo media) {
        this.media = media;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.media_download_frag_layout, container, false);
        mainLayout = rootView.findViewById(R.id.media_download_main_layout);
        text = rootView.findViewById(R.id.media_download_text);
        button = rootView.findViewById(R.id.media_download_btn);
        // The button is themed from the current instance each time the view is created.
        ThemeUtils.applyTheme(button, EitvApplication.getInstance().getCurrentInstance());

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleAction();
            }
        };

        button.setOnClickListener(clickListener);
        // Both the text and the button run handleAction, so a tap still works when the button is
        // hidden.
        text.setOnClickListener(clickListener);

        // Set the initial status of the download
        if (user != null) {
            final DownloadInfo download = DownloadManager.getInstance().getDownload(media.id);
            if (download != null) {

                // Only rental subscriptions get an expiry. current_period_end is parsed as
                // year-month-day in the device locale and stored on the download as epoch
                // milliseconds at local midnight.
                if (media.tvod_subscription != null && media.tvod_subscription.duration.equals("rental")) {

                    String expirationDateStr = media.tvod_subscription.current_period_end;
                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

                    try {
                        download.expirationDate = df.parse(expirationDateStr).getTime();
                    } catch (ParseException e) {
                        e.printStackTrace();
                        // An unparseable date is set two days in the past, so the check below
                        // marks the download expired.
                        download.expirationDate = (System.currentTimeMillis() - TimeUnit.MILLISECONDS.convert(2, TimeUnit.DAYS));
                    }

                    // An expired rental becomes status 5 without saving, and no case below handles
                    // 5, so the text and button keep their layout state. A rental that is still
                    // valid is set to completed and saved, whatever its earlier status was.
                    if (download.expirationDate < System.currentTimeMillis()) {
                        download.status = 5;
                    } else {
                        download.status = 3;
                        DownloadManager.getInstance().saveDownloads();
                    }
                }

                switch (download.status) {
                    case 3: // completed
                        showStatus(getString(R.string.download_ok), getResources().getColor(R.color.download_ok_text_color), R.drawable.download_ok);
                        break;
                    case 4: // failed
                        showStatus(getString(R.string.download_fail), getResources().getColor(R.color.download_error_text_color), R.drawable.download_error);
                        break;
                    case 1: // downloading
                        showStatus(getString(R.string.download_queue), getResources().getColor(R.color.downloading_text_color), 0);
                        // Only a download still in progress registers this fragment, so its
                        // progress reaches the callbacks. The label reads queued until the first
                        // progress event.
                        DownloadManager.getInstance().addListener(download, this);
                        break;
                    case 2: // paused
                        showStatus(getString(R.string.download_paused), getResources().getColor(R.color.downloading_text_color), R.drawable.download_paused);
                        break;
                }
            } else if (instance != null) {
                int color = Color.parseColor(EitvApplication.currentInstanceInfo.color_body_font);
                showStatus(getString(R.string.download), color, R.drawable.download_start);
            }
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        releaseViews(mainLayout);
        mainLayout = null;
        // The views are cleared so the fragment holds none after its view is destroyed; the
        // media stays for a view made again. A callback that arrives later hits the null check in
        // showStatus.
        text = null;
        button = null;
        rootView = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After this, onCreateView or a tap would fail on media.id unless setMedia is called
        // again.
        instance = null;
        media = null;
    }
}
