/*
 * Supplies the Google Cast framework with its configuration: the receiver app id, the media
 * notification buttons and the expanded controller screen.
 */
package com.telraren.eitvplay.player.cast;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;

import android.content.Context;

import com.telraren.eitvplay.EitvApplication;
import com.telraren.pekplay.R;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.NotificationOptions;

import java.util.ArrayList;
import java.util.List;

public class CastOptionsProvider implements OptionsProvider {

    @Override
    public CastOptions getCastOptions(Context context) {

        List<String> buttonActions = new ArrayList<>();
        buttonActions.add("com.google.android.gms.cast.framework.action.REWIND");
        buttonActions.add("com.google.android.gms.cast.framework.action.TOGGLE_PLAYBACK");
        buttonActions.add("com.google.android.gms.cast.framework.action.FORWARD");
        buttonActions.add("com.google.android.gms.cast.framework.action.STOP_CASTING");

        // Indices into buttonActions for the compact notification view: 1 is TOGGLE_PLAYBACK and 3
        // is STOP_CASTING.
        int[] compatButtonActionsIndices = new int[]{1, 3};
        // Rewind and forward jump 30000 ms, that is 30 seconds; tapping the notification opens
        // EitvExpandedControllerActivity, the same class used as the expanded controller below.
        NotificationOptions notificationOptions =
                new NotificationOptions.Builder()
                        .setActions(buttonActions, compatButtonActionsIndices)
                        .setSkipStepMs(30000)
                        .setTargetActivityClassName(EitvExpandedControllerActivity.class.getName())
                        .build();
        CastMediaOptions mediaOptions =
                new CastMediaOptions.Builder()
                        .setNotificationOptions(notificationOptions)
                        .setExpandedControllerActivityClassName(EitvExpandedControllerActivity.class.getName())
                        .build();

        // The receiver id comes from the current instance when there is one, which
        // getCurrentInstance() may load from the offline configuration, and otherwise from the
        // chromecast_app_id string resource; ending a session also stops the receiver app.
        return new CastOptions.Builder()
                .setReceiverApplicationId(EitvApplication.getInstance().getCurrentInstance() != null ? EitvApplication.getInstance().getCurrentInstance().instanceInfo.chromecast_app_id : context.getString(R.string.chromecast_app_id))
                .setStopReceiverApplicationWhenEndingSession(true)
                .setCastMediaOptions(mediaOptions)
                .build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // Returning null means no session types beyond Cast are offered.
        return null;
    }
}
