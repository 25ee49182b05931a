package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.player.EitvPlayerActivity;
import com.telraren.eitvplay.userinterface.activities.AppMembersActivity;
import com.telraren.eitvplay.userinterface.activities.MainActivity;
import com.telraren.eitvplay.userinterface.activities.SplashActivity;
import com.telraren.pekplay.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.home.HomeFragment;
import app.ui.pages.PageFragment;
import base.GeneralMediaListFragment;
import testutil.SignedIn;
import testutil.TestServer;

/** The main screen: its side menu, the home and the pages it opens, and what they open. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
    private JsonObject instances;
    private JsonObject saved;
    private MainActivity main;

    @Before
    public void keepData() {
        instances = TestServer.start().data().getAsJsonObject("instances");
        saved = instances.getAsJsonObject("pekplay").deepCopy();
        EitvApplication.getInstance().setUser(null);
    }

    @After
    public void restoreData() {
        instances.add("pekplay", saved);
    }

    private MainActivity startMain() {
        EitvApplication.getInstance().setCurrentInstance((Instance) SignedIn.get(HttpRequester::requestInstanceInfo));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        return main;
    }

    private Object content() {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    /** The shown view with this text, waiting for it to come. */
    private View text(String text) {
        View[] found = {null};
        TestServer.waitFor(() -> (found[0] = find(main.getWindow().getDecorView(), text)) != null);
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

    /** Clicks the menu row showing this text. */
    private void clickMenu(String text) {
        ((View) text(text).getParent()).performClick();
        TestServer.waitFor(() -> true);
    }

    private GeneralMediaInfo playedMedia() {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(EitvPlayerActivity.class.getName(), intent.getComponent().getClassName());
        return (GeneralMediaInfo) intent.getSerializableExtra("media_info");
    }

    @Test
    public void showsTheHomeAndItsMenuAndTouchingAMediaPlaysIt() {
        startMain();
        TestServer.waitFor(() -> content() instanceof HomeFragment);
        text("PekPlay News");
        text(main.getString(R.string.categories));
        text("Movies");
        ((ViewGroup) main.findViewById(R.id.customized_view_pager)).getChildAt(0).performClick();
        assertEquals("v1", playedMedia().id);
    }

    @Test
    public void theCategoriesTreeOpensTheMediasOfACategory() {
        startMain();
        clickMenu("Music");
        TestServer.waitFor(() -> content() instanceof GeneralMediaListFragment);
        text("Music");
    }

    @Test
    public void theCustomMenuOpensAPageWhoseCardsPlayTheirMedia() {
        instances.getAsJsonObject("pekplay").getAsJsonObject("instanceInfo").addProperty("menu_customization", true);
        startMain();
        TestServer.waitFor(() -> content() instanceof HomeFragment);
        clickMenu("Specials");
        TestServer.waitFor(() -> content() instanceof PageFragment);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        RecyclerView cards = (RecyclerView) ((ViewGroup) text("Featured").getParent()).getChildAt(1);
        TestServer.waitFor(() -> cards.getChildCount() > 0);
        cards.getChildAt(0).findViewById(R.id.page_item_main_layout).performClick();
        assertEquals("v1", playedMedia().id);
    }

    @Test
    public void switchingTheLanguageReloadsTheTexts() {
        instances.getAsJsonObject("pekplay").getAsJsonObject("instanceInfo").addProperty("menu_customization", true);
        startMain();
        text("Specials");
        clickMenu(main.getString(R.string.choose_language));
        clickMenu(main.getString(R.string.language_portuguese));
        assertEquals("pt", HttpRequester.CURRENT_LANGUAGE);
        TestServer.waitFor(() -> true);
        main = (MainActivity) shadowOf(main).getActivity();
        assertTrue(find(main.getWindow().getDecorView(), "Especiais") != null || text("Especiais") != null);
    }

    @Test
    public void signingOutReturnsToTheStart() {
        SignedIn.get(cb -> HttpRequester.login(cb, "ana@example.com", "ana12345"));
        startMain();
        clickMenu(main.getString(R.string.exit));
        TestServer.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(SplashActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(false, HttpRequester.haveCookies());
    }

    @Test
    public void theMembersButtonLeavesForTheAppMembers() {
        startMain();
        main.findViewById(R.id.image_view_appmembers).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(AppMembersActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
