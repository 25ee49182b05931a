package testutil;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.player.EitvPlayerActivity;
import com.telraren.eitvplay.userinterface.activities.MainActivity;
import com.telraren.pekplay.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.home.HomeFragment;

/** Ana's main screen with its home, its menu rows, and the player a home media opens. */
public final class HomePlayer {
    private HomePlayer() {
    }

    /** Ana signed in and the main screen opened on its home, the instance loaded as the start screen loads it. */
    public static MainActivity main() {
        TestServer.start();
        SignedIn.get(cb -> HttpRequester.login(cb, "ana@example.com", "ana12345"));
        EitvApplication.getInstance().setCurrentInstance((Instance) SignedIn.get(HttpRequester::requestInstanceInfo));
        EitvApplication.getInstance().setUser((User) SignedIn.get(HttpRequester::requestUser));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof HomeFragment);
        return main;
    }

    /** Touches the home media with this name and builds the player the main screen started. */
    public static EitvPlayerActivity play(MainActivity main, String name) {
        View view = text(main.getWindow().getDecorView(), name);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        return started(main);
    }

    /** Builds the player the main screen started, from the Intent it started it with. */
    public static EitvPlayerActivity started(MainActivity main) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(EitvPlayerActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(EitvPlayerActivity.class, intent).setup().get();
    }

    /** Touches the side menu's row with this text, the menu opened with its button. */
    public static void menu(MainActivity main, String text) {
        DrawerLayout drawer = main.findViewById(R.id.main_drawer);
        main.findViewById(R.id.main_menu_button).performClick();
        await(() -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(GravityCompat.START);
        });
        ((View) text(main.findViewById(R.id.main_menu), text).getParent()).performClick();
    }

    /** The shown view under root with this text, waiting for it to come. */
    public static View text(View root, String text) {
        View[] found = {null};
        await(() -> (found[0] = find(root, text)) != null);
        return found[0];
    }

    private static View find(View view, String text) {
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

    /** Runs the screens, their clock going on, until the condition holds. */
    public static void await(BooleanSupplier condition) {
        TestServer.waitFor(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }
}
