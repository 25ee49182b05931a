/*
 * Toggles a view's visibility in a repeating cycle, driven by a handler on the main looper. start
 * schedules the first showing. The show runnable then schedules its own hide and its next run, and
 * stop cancels both and hides the view. Times are given in seconds and turned into milliseconds
 * when posted.
 */
package watermark;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import java.util.Random;

/**
 * The viewer's name over the video: it first shows after hideSeconds, stays showSeconds, and comes
 * back every cycleSeconds.
 */
public class Watermark {
    private final View view;
    private final int hideSeconds;
    private final int cycleSeconds;
    private final int showSeconds;
    private final Handler handler;
    private final Random random = new Random();

    private final Runnable hide = new Runnable() {
        @Override
        public void run() {
            view.setVisibility(View.GONE);
        }
    };

    private final Runnable show = new Runnable() {
        @Override
        public void run() {
            view.setVisibility(View.VISIBLE);
            handler.postDelayed(hide, showSeconds * 1000L);
            // Reposting itself keeps the cycle going: with cycleSeconds 60 and showSeconds 5, the
            // mark shows for 5 s of each minute.
            handler.postDelayed(this, cycleSeconds * 1000L);
        }
    };

    public Watermark(Activity activity, View view, int hideSeconds, int cycleSeconds, int showSeconds) {
        this.view = view;
        this.hideSeconds = hideSeconds;
        this.cycleSeconds = cycleSeconds;
        this.showSeconds = showSeconds;
        handler = new Handler(activity.getMainLooper());
    }

    public void start() {
        // Clearing first keeps a second start from running two cycles at once.
        stop();
        handler.postDelayed(show, hideSeconds * 1000L);
    }

    public void stop() {
        handler.removeCallbacks(show);
        handler.removeCallbacks(hide);
        view.setVisibility(View.GONE);
    }

    /**
     * Puts the mark at a random place inside the player.
     */
    public void updatePosition(View player) {
        // The bound is at least 1, so nextInt does not throw when the mark is as wide as the
        // player or wider; the mark then sits at the player's left edge.
        view.setX(player.getX() + random.nextInt(Math.max(1, player.getWidth() - view.getWidth())));
        view.setY(player.getY() + random.nextInt(Math.max(1, player.getHeight() - view.getHeight())));
    }
}
