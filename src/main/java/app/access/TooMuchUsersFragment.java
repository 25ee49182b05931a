/*
 * Shows a themed status text and a button that revokes the login token and then asks the listener
 * to sign out. The fragment also implements PlaybackController, but every control method is empty
 * and every query returns a constant: not live, not playing, title null, time and duration 0.
 */
package app.access;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import base.BaseFragment;

import app.callback.PlaybackCallbacks;
import app.callback.PlaybackController;

import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.pekplay.R;

import utils.ThemeUtils;

public class TooMuchUsersFragment extends BaseFragment implements PlaybackController {
    private RelativeLayout mainLayout;
    private AppCompatTextView statusText;
    private AppCompatButton actionButton;
    private PlaybackCallbacks listener;

    /**
     * The colours are parsed only when an instance exists, and Color.parseColor throws
     * IllegalArgumentException on a malformed string. The button styling below runs even without
     * an instance, passing null to ThemeUtils.
     */
    private void applyStyle() {
        if (getInstance() != null) {
            int fontColor = Color.parseColor(getInstance().instanceInfo.color_primary_font);
            int bgColor = Color.parseColor(getInstance().instanceInfo.color_primary_bg);
            mainLayout.setBackgroundColor(bgColor);
            statusText.setTextColor(fontColor);
        }

        ThemeUtils.styleButton(actionButton, getInstance());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.too_much_users_fragment, container, false);

        mainLayout = rootView.findViewById(R.id.main_layout);
        statusText = rootView.findViewById(R.id.status_text);
        actionButton = rootView.findViewById(R.id.action_button);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The revoke request gets a null callback, so its result is ignored and the
                // listener is told at once rather than after the server answers. Without a
                // listener, a click only revokes the token.
                HttpRequester.logoutRevokeToken(null);
                if (listener != null) {
                    listener.onSignOutRequested();
                }
            }
        });

        // Must run after the findViewById calls above, since it colours those views.
        applyStyle();

        return rootView;
    }

    @Override
    public void onPrepared() {

    }

    /**
     * Constant answers so that callers treating this as a player see it as idle.
     */
    @Override
    public boolean isLive() {
        return false;
    }

    @Override
    public void pause() {

    }

    @Override
    public boolean isPlaying() {
        return false;
    }

    @Override
    public void onBufferingChanged(boolean isBuffering) {

    }

    @Override
    public void onMuteChanged(boolean isMute) {

    }

    public String getTitle() {
        return null;
    }

    @Override
    public long getCurrentTime() {
        return 0;
    }

    @Override
    public long getDuration() {
        return 0;
    }

    @Override
    public void seek(long position) {

    }

    @Override
    public void setRepeat(boolean repeat) {

    }

    @Override
    public void onError(boolean hasError, String message) {

    }

    @Override
    public void onVideoSizeChanged(int width, int height) {

    }

    /**
     * The listener is read at click time, so it may be set any time before the button is pressed.
     */
    public void setListener(PlaybackCallbacks listener) {
        this.listener = listener;
    }

    @Override
    public void onStarted() {

    }

    @Override
    public void onEnded() {

    }

    @Override
    public void stop() {

    }
}
