/*
 * Tests push notifications end to end under Robolectric. A push bundle is built by hand, given to
 * the messaging service and then to its job service, and the posted notification is read back
 * through the NotificationManager shadow. A tap replays the notification's saved PendingIntent
 * into NotificationManagerActivity; the tests then check the player intent it starts or the list
 * screen it hands off to. Server effects are checked by polling the test server's notifications
 * array until a note gains a received or opened field. Setup signs in and sets a device token, and
 * teardown closes the home screen and restores the server data.
 */
package com.telraren.eitvplay.notification.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.player.EitvPlayerActivity;
import com.telraren.eitvplay.userinterface.activities.NotificationManagerActivity;
import com.telraren.eitvplay.userinterface.activities.NotificationsListActivity;
import com.telraren.pekplay.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testutil.Home;
import testutil.SignedIn;
import testutil.TestServer;

/** Push messages: shown, confirmed to the server, opened, listed and deleted. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    @Before
    public void signIn() {
        SignedIn.start();
        // Set in setup, so every push handled in a test runs with a device token already present.
        HttpRequester.setFirebaseDeviceToken("device-token");
    }

    @After
    public void restoreData() {
        Home.close();
        // Tests change the shared server JSON (notes gain received and opened fields, messages are
        // deleted), so it is restored after each one.
        TestServer.restoreData();
    }

    /** Firebase hands the push to the app's messaging service; the system then runs the job it enqueued, with the message's intent. */
    private static EitvMessagingService receive(String id, String body, String videoId) {
        // RemoteMessage wraps the bundle, so its keys are read exactly as a delivered push's would
        // be.
        RemoteMessage message = new RemoteMessage(push(id, body, videoId));
        EitvMessagingService service = Robolectric.setupService(EitvMessagingService.class);
        service.onMessageReceived(message);
        // The enqueued work is run by hand and synchronously, with the same message turned into an
        // intent, so the notification is posted before receive returns.
        Robolectric.setupService(EitvJobIntentService.class).onHandleWork(message.toIntent());
        return service;
    }

    private static Notification shown(EitvMessagingService service) {
        // Takes the first posted notification; get(0) throws when nothing was posted, which fails
        // the test here.
        return shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
    }

    /** Taps the notification on show: the activity its PendingIntent starts. */
    private static AppCompatActivity tap(EitvMessagingService service) {
        // setup() drives the replayed activity through create, start and resume, so its routing of
        // the tapped message runs before the caller inspects it.
        return Robolectric.buildActivity(NotificationManagerActivity.class, shadowOf(shown(service).contentIntent).getSavedIntent()).setup().get();
    }

    @Test
    public void aPushIsShownConfirmedAndOpensItsMedia() {
        EitvMessagingService service = receive("n2", "New: Ocean Life", "v1");
        assertEquals("New: Ocean Life", shadowOf(shown(service)).getContentText());
        // Confirmation to the server is asynchronous, so the stored note is polled until it has a
        // received field.
        TestServer.waitFor(() -> serverNote("n2").has("received"));

        AppCompatActivity tapped = tap(service);
        // Opening is reported apart from receipt, so it gets its own wait.
        TestServer.waitFor(() -> serverNote("n2").has("opened"));
        // The push carried media_id v1, so the started player's media_info must have id v1.
        assertPlays(shadowOf(tapped).getNextStartedActivity(), "v1");
    }

    /** The menu's notifications row is never shown (NavigationMenuFragment); a tapped plain message opens the list. */
    @Test
    public void aTappedMessageOpensTheListThatOpensAChannelUpdateAndDeletesAMessage() {
        // The channel update is received first so that the list holds two messages; only the
        // later, plain message is tapped.
        receive("n2", "New: Ocean Life", "v1");
        EitvMessagingService service = receive("n1", "Welcome!", null);
        NotificationsListActivity list = Home.started(tap(service), NotificationsListActivity.class);
        // Rows bind asynchronously; this waits until the plain message's row is on screen.
        TestServer.waitFor(() -> row(list, "Welcome!") != null);

        row(list, "New: Ocean Life").performClick();
        // Opening a row is confirmed before its effect is checked.
        SignedIn.confirm();
        assertPlays(shadowOf(list).getNextStartedActivity(), "v1");
        TestServer.waitFor(() -> serverNote("n2").has("opened"));

        row(list, "Welcome!").performLongClick();
        SignedIn.confirm();
        // After a confirmed long click the row is gone from the bound rows.
        assertNull(row(list, "Welcome!"));
        // Deletion also clears the message stored locally under its notification id in the app's
        // private preferences.
        assertNull(list.getSharedPreferences("pekplay_shared_prefs", Context.MODE_PRIVATE).getString("n1", null));
    }

    /** A push as Firebase hands it; with a media id it tells of a new video. */
    private static Bundle push(String id, String body, String videoId) {
        Bundle push = new Bundle();
        // The id is the key under which the server note and the local copy are looked up, e.g. n1
        // in the deletion check.
        push.putString("notification_id", id);
        push.putString("gcm.notification.body", body);
        // Only with a video id does the bundle get type, media_id and sub_type; passing null gives
        // a plain text message such as n1.
        if (videoId != null) {
            push.putString("type", "channel_update");
            push.putString("media_id", videoId);
            push.putString("sub_type", "video");
        }
        return push;
    }

    private static void assertPlays(Intent intent, String mediaId) {
        assertEquals(EitvPlayerActivity.class.getName(), intent.getComponent().getClassName());
        // media_info is a serialized GeneralMediaInfo; its id must equal the push's media_id.
        assertEquals(mediaId, ((GeneralMediaInfo) intent.getSerializableExtra("media_info")).id);
    }

    private JsonObject serverNote(String id) {
        for (JsonElement note : TestServer.pekplay().getAsJsonArray("notifications")) {
            if (note.getAsJsonObject().get("id").getAsString().equals(id)) {
                return note.getAsJsonObject();
            }
        }
        // An unknown id gives an empty object, so has(...) inside waitFor stays false instead of
        // throwing.
        return new JsonObject();
    }

    private static View row(NotificationsListActivity list, String body) {
        RecyclerView rows = list.findViewById(R.id.general_media_list_recyclerview);
        // Only rows attached to the RecyclerView are searched; a null list (not inflated yet)
        // counts as no rows.
        for (int i = 0; rows != null && i < rows.getChildCount(); i++) {
            TextView text = rows.getChildAt(i).findViewById(R.id.notification_body);
            if (text != null && text.getText().toString().equals(body)) {
                // Returns the row's notification_layout, the view the tests click and long-click,
                // not the text view.
                return rows.getChildAt(i).findViewById(R.id.notification_layout);
            }
        }
        // null means no bound row shows that body, which the deletion check relies on.
        return null;
    }
}
