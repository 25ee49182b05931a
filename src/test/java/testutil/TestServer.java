package testutil;

import com.google.gson.JsonObject;
import com.telraren.eitvcloudapi.network.HttpRequester;

import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import cloudserver.CloudServer;

/** Starts the stand-in cloud server once per run and points the API client at it. */
public final class TestServer {
    /**
     * Shared by every test in the run; what one test writes stays until restoreData puts the
     * shipped copy back.
     */
    private static CloudServer server;
    private static JsonObject shipped;

    private TestServer() {
    }

    public static synchronized CloudServer start() {
        if (server == null) {
            server = CloudServer.start(0);
            // Copied before any test can write into it, so restoreData has the data the server
            // started with.
            shipped = server.data().getAsJsonObject("instances").getAsJsonObject("pekplay").deepCopy();
            System.setProperty("eitvcloud.address", "http://localhost:" + server.getPort() + "/");
        }
        HttpRequester.setServerName("pekplay");
        return server;
    }

    /** The instance "pekplay" as the server holds it now: a test writes the state it needs into it. */
    public static JsonObject pekplay() {
        return start().data().getAsJsonObject("instances").getAsJsonObject("pekplay");
    }

    /** Ana, the first user of "pekplay". */
    public static JsonObject ana() {
        return pekplay().getAsJsonArray("users").get(0).getAsJsonObject();
    }

    /** Puts the instance "pekplay" back as shipped, undoing what a test wrote or changed in it. */
    public static synchronized void restoreData() {
        // A fresh copy each time, so later writes never reach shipped and every restore starts
        // from the same data.
        start().data().getAsJsonObject("instances").add("pekplay", shipped.deepCopy());
    }

    /** Points the app at a port where nothing listens, as when the network is down, or back at the server. */
    public static void networkDown(boolean down) {
        // Port 1 has nothing listening, so connections are refused at once rather than timing out.
        System.setProperty("eitvcloud.address", "http://localhost:" + (down ? 1 : start().getPort()) + "/");
        HttpRequester.setServerName("pekplay");
    }

    /** Runs the main looper until the condition holds (answers arrive from OkHttp's threads). */
    public static void waitFor(BooleanSupplier condition) {
        // Gives up 10 s of wall-clock time after the call; with 20 ms sleeps that is at most about
        // 500 polls.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in 10 s");
            }
            // Runs what OkHttp's threads have posted to the main looper before the condition is
            // checked again.
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last pass, so a condition that holds at once still runs the main looper once.
        ShadowLooper.idleMainLooper();
    }
}
