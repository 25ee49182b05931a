package testutil;

import android.app.Dialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.EitvApplication;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.Consumer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** Signs Ana in against the stand-in server and hosts the screen parts under test. */
public final class SignedIn {
    private SignedIn() {
    }

    /** Ana signed in, the instance loaded, and an activity to show screen parts in. */
    public static AppCompatActivity start() {
        // Must run before any request: it starts the server once and sets the address property and
        // server name the requests go to.
        TestServer.start();
        get(cb -> HttpRequester.login(cb, "ana@example.com", "ana12345"));
        // A failed request yields its Response or Throwable, so these casts then throw
        // ClassCastException.
        EitvApplication.getInstance().setCurrentInstance((Instance) get(HttpRequester::requestInstanceInfo));
        EitvApplication.getInstance().setUser((User) get(HttpRequester::requestUser));
        return Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /** The body of a request's answer (its Response when not successful). */
    public static Object get(Consumer<Callback> request) {
        // An array, as the anonymous callback cannot assign a local. Null means no answer yet, so
        // a success with a null body is never seen and the wait fails after 10 s.
        Object[] answer = {null};
        request.accept(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                answer[0] = response.isSuccessful() ? response.body() : response;
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                answer[0] = t;
            }
        });
        // waitFor keeps running the main looper, where Retrofit delivers these callbacks on
        // Android.
        TestServer.waitFor(() -> answer[0] != null);
        return answer[0];
    }

    public static <T extends Fragment> T show(AppCompatActivity activity, T fragment) {
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // A condition that already holds runs the main looper once, so work the commit posted runs
        // without waiting for any server answer.
        TestServer.waitFor(() -> true);
        return fragment;
    }

    /** Presses OK on the dialog on screen. */
    public static void confirm() {
        // Null when no dialog was shown, and a ClassCastException when it is not an AlertDialog; a
        // dismissed dialog still counts if it was the last one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.waitFor(() -> true);
    }
}
