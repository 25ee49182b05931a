package com.telraren.eitvplay.notification.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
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

import testutil.SignedIn;
import testutil.TestServer;

/** Push messages: shown, confirmed to the server, opened, listed and deleted. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private JsonObject instances;

    @Before
    public void signIn() {
        instances = TestServer.start().data().getAsJsonObject("instances");
        SignedIn.start();
        HttpRequester.setFirebaseDeviceToken("device-token");
    }

    @After
    public void restoreData() {
        TestServer.restoreData();
    }

    @Test
    public void aPushIsShownConfirmedAndOpensItsMedia() {
        EitvMessagingService service = Robolectric.setupService(EitvMessagingService.class);
        service.onMessageReceived(new RemoteMessage(push("n2", "New: Ocean Life", "v1")));

        Notification shown = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("New: Ocean Life", shadowOf(shown).getContentText());
        // The system runs the job the service enqueued, with the push's extras.
        assertNotNull(shadowOf(service.getSystemService(JobScheduler.class)).getPendingJob(999));
        Robolectric.setupService(EitvJobIntentService.class).onHandleWork(new Intent().putExtras(push("n2", "New: Ocean Life", "v1")));
        TestServer.waitFor(() -> serverNote("n2").has("received"));

        AppCompatActivity tapped = Robolectric.buildActivity(NotificationManagerActivity.class,
                shadowOf(shown.contentIntent).getSavedIntent()).setup().get();
        TestServer.waitFor(() -> serverNote("n2").has("opened"));
        assertPlays(shadowOf(tapped).getNextStartedActivity(), "v1");
    }

    @Test
    public void theListOpensAChannelUpdateAndDeletesAMessage() {
        EitvJobIntentService jobs = Robolectric.setupService(EitvJobIntentService.class);
        jobs.onHandleWork(new Intent().putExtras(push("n1", "Welcome!", null)));
        jobs.onHandleWork(new Intent().putExtras(push("n2", "New: Ocean Life", "v1")));
        NotificationsListActivity list = Robolectric.buildActivity(NotificationsListActivity.class).setup().get();
        TestServer.waitFor(() -> row(list, "Welcome!") != null);

        row(list, "New: Ocean Life").performClick();
        SignedIn.confirm();
        assertPlays(shadowOf(list).getNextStartedActivity(), "v1");
        TestServer.waitFor(() -> serverNote("n2").has("opened"));

        row(list, "Welcome!").performLongClick();
        SignedIn.confirm();
        assertNull(row(list, "Welcome!"));
        assertNull(list.getSharedPreferences("pekplay_shared_prefs", Context.MODE_PRIVATE).getString("n1", null));
    }

    /** A push as Firebase hands it; with a media id it tells of a new video. */
    private static Bundle push(String id, String body, String videoId) {
        Bundle push = new Bundle();
        push.putString("notification_id", id);
        push.putString("gcm.notification.body", body);
        if (videoId != null) {
            push.putString("type", "channel_update");
            push.putString("media_id", videoId);
            push.putString("sub_type", "video");
        }
        return push;
    }

    private static void assertPlays(Intent intent, String mediaId) {
        assertEquals(EitvPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(mediaId, ((GeneralMediaInfo) intent.getSerializableExtra("media_info")).id);
    }

    private JsonObject serverNote(String id) {
        for (JsonElement note : instances.getAsJsonObject("pekplay").getAsJsonArray("notifications")) {
            if (note.getAsJsonObject().get("id").getAsString().equals(id)) {
                return note.getAsJsonObject();
            }
        }
        return new JsonObject();
    }

    private static View row(NotificationsListActivity list, String body) {
        RecyclerView rows = list.findViewById(R.id.general_media_list_recyclerview);
        for (int i = 0; rows != null && i < rows.getChildCount(); i++) {
            TextView text = rows.getChildAt(i).findViewById(R.id.notification_body);
            if (text != null && text.getText().toString().equals(body)) {
                return rows.getChildAt(i).findViewById(R.id.notification_layout);
            }
        }
        return null;
    }
}
