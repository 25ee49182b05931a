/*
 * Answers the notification's questions from a fixed title and artwork path. The artwork is loaded
 * asynchronously and handed back through the library's bitmap callback.
 */
package app.access;

import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;

import app.images.ThumbnailLoader;
import image.ThumbnailCallback;
import transition.ImageTransition;

/**
 * What the playback notification shows: the media's title and, once loaded, its artwork.
 */
public class NotificationDescriptionAdapter implements PlayerNotificationManager.MediaDescriptionAdapter {
    private final Context context;
    private final String title;
    private final String artworkPath;

    public NotificationDescriptionAdapter(Context context, String title, String artworkPath) {
        this.context = context;
        this.title = title;
        this.artworkPath = artworkPath;
    }

    @Override
    public CharSequence getCurrentContentTitle(Player player) {
        return title;
    }

    @Override
    public PendingIntent createCurrentContentIntent(Player player) {
        // No content intent is set, so tapping the notification body launches nothing from here.
        return null;
    }

    @Override
    public CharSequence getCurrentContentText(Player player) {
        // Null leaves the notification without a text line under the title.
        return null;
    }

    @Override
    public Bitmap getCurrentLargeIcon(Player player, PlayerNotificationManager.BitmapCallback callback) {
        // The artwork is loaded again on each call, since nothing is cached here.
        ThumbnailLoader.loadIntoTarget(context, artworkPath, new ThumbnailCallback() {
            @Override
            public void onResourceReady(Object resource, ImageTransition transition) {
                // Only Bitmap results can go to the notification; anything else is dropped and no
                // icon is shown.
                if (resource instanceof Bitmap) {
                    callback.onBitmap((Bitmap) resource);
                }
            }
        });
        // Null means no icon for now. PlayerNotificationManager redraws the notification when
        // callback.onBitmap delivers one.
        return null;
    }
}
