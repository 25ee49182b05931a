package testutil;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.gson.JsonPrimitive;
import com.telraren.eitvplay.player.EitvPlayerActivity;
import com.telraren.eitvplay.userinterface.activities.MainActivity;
import com.telraren.pekplay.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.home.HomeFragment;
import player.hls.HlsPlayerFragment;

/** The main screen as the splash opens it, and the screens its home and menu start, built from the Intents they start. */
public final class Home {
    /**
     * Static and shared across tests: every controller built here stays listed until close() tears
     * it down.
     */
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    private Home() {
    }

    /** The main screen, opened with no extras as the splash opens it. */
    public static MainActivity main() {
        // setup() takes the activity through create, start and resume and makes it visible.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        opened.add(main);
        return main.get();
    }

    /** Ana signed in and the main screen opened on its home. */
    public static MainActivity signedIn() {
        SignedIn.start();
        MainActivity main = main();
        await(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof HomeFragment);
        return main;
    }

    /** Touches the home media with this name and builds the player the main screen started. */
    public static EitvPlayerActivity touchAndPlay(MainActivity main, String name) {
        clickRow(text(main, name));
        return started(main, EitvPlayerActivity.class);
    }

    /** Puts the media first on the home, opens the main screen, touches the media there and opens the player it starts. */
    public static EitvPlayerActivity play(String ref) {
        TestServer.pekplay().getAsJsonObject("home")
                .getAsJsonArray("medias").asList().add(0, new JsonPrimitive(ref));
        MainActivity main = main();
        await(() -> main.findViewById(R.id.customized_view_pager) != null
                && ((ViewGroup) main.findViewById(R.id.customized_view_pager)).getChildCount() > 0);
        ((ViewGroup) main.findViewById(R.id.customized_view_pager)).getChildAt(0).performClick();
        return started(main, EitvPlayerActivity.class);
    }

    /** The player's ExoPlayer, once the HLS player fragment it shows has one. */
    public static Player exoPlayer(EitvPlayerActivity player) {
        await(() -> player.getSupportFragmentManager().findFragmentById(R.id.eitv_player_media_default_container) instanceof HlsPlayerFragment);
        HlsPlayerFragment hls = (HlsPlayerFragment) player.getSupportFragmentManager().findFragmentById(R.id.eitv_player_media_default_container);
        await(() -> hls.getView() != null && ((PlayerView) hls.getView().findViewById(R.id.media_player_video_view)).getPlayer() != null);
        return ((PlayerView) hls.getView().findViewById(R.id.media_player_video_view)).getPlayer();
    }

    /** Clicks the side menu's row with this text, the menu opened with its button (its slide run by hand, as nothing draws here). */
    public static void menu(MainActivity main, String text) {
        DrawerLayout drawer = main.findViewById(R.id.main_drawer);
        main.findViewById(R.id.main_menu_button).performClick();
        await(() -> {
            // Nothing is drawn, so the drawer's slide advances only when computeScroll is called.
            // Without it, isDrawerOpen never turns true.
            drawer.computeScroll();
            return drawer.isDrawerOpen(GravityCompat.START);
        });
        clickRow(text(main.findViewById(R.id.main_menu), text));
    }

    /** The shown view of the activity with this text, waiting for it to come. */
    public static View text(Activity activity, String text) {
        return text(activity.getWindow().getDecorView(), text);
    }

    public static View text(View root, String text) {
        View[] found = {null};
        // The lambda cannot assign a local, so the match is passed out through a one-element
        // array.
        await(() -> (found[0] = find(root, text)) != null);
        return found[0];
    }

    /** Clicks the row holding the view: the nearest of its parents that takes clicks. */
    public static void clickRow(View view) {
        // Climbs to the nearest view with a click listener, which is the view itself if it has
        // one.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** The shown view with this text under the given one, or null. */
    public static View find(View view, String text) {
        // Depth-first in child order, returning the first match; only shown views match.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View child = find(((ViewGroup) view).getChildAt(i), text);
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /** Builds the activity the screen started, from the Intent it started, as Android would. */
    public static <T extends Activity> T started(Activity from, Class<T> type) {
        // getNextStartedActivity takes the Intent off the queue, so the next call sees the
        // following start.
        await(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** Runs the screens, their clock going on about as fast as the wall clock, until the condition holds. */
    public static void await(BooleanSupplier condition) {
        TestServer.waitFor(() -> {
            // Each pass moves the main looper on by 30 ms of its clock before checking the
            // condition.
            ShadowLooper.idleMainLooper(30, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }

    /** Closes the screens opened here, the last first. */
    public static void close() {
        // Answers still on their way reach the screens while they are open.
        long end = System.currentTimeMillis() + 300;
        // Gives pending answers 300 ms of wall time to arrive first.
        await(() -> System.currentTimeMillis() > end);
        // Reversed so the last screen opened is destroyed first.
        Collections.reverse(opened);
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
        // Cleared so the next test starts with no screens listed.
        opened.clear();
    }
}
