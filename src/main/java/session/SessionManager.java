package session;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastState;
import com.telraren.eitvcloudapi.model.ChannelInfo;
import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.ProgramInfo;
import com.telraren.eitvplay.EitvApplication;

import org.json.JSONException;
import org.json.JSONObject;

import app.callback.PlaybackController;

/**
 * The Cast session: the media or channel the players hand to the cast device, and the player
 * that gives way to it while it plays there.
 */
public class SessionManager {
    /**
     * One shared instance for the whole app, created when the class loads.
     */
    private static final SessionManager instance = new SessionManager();
    private GeneralMediaInfo media;
    private ChannelInfo channel;
    private ProgramInfo program;
    private boolean embedStream;
    private boolean live;
    private PlaybackController player;
    /**
     * What the device plays, while a session runs.
     */
    private JSONObject mediaData;

    public static SessionManager getInstance() {
        return instance;
    }

    /**
     * A cast device is connected and can take a session.
     */
    public boolean isSessionReady() {
        // Reads the shared CastContext, which Cast requires on the main thread.
        return CastContext.getSharedInstance(EitvApplication.getInstance()).getCastState() == CastState.CONNECTED;
    }

    public boolean isConnected() {
        // True once a session was started here, not merely when a device is reachable (that is
        // isSessionReady).
        return mediaData != null;
    }

    public JSONObject getMediaData() {
        return mediaData;
    }

    /**
     * The cast framework here names no device.
     */
    public String getDeviceName() {
        return "";
    }

    /**
     * Hands the media (or the channel) to the device, and the player shows that it casts.
     */
    public void startSession() {
        try {
            // A media wins over a channel. One of them must be set, or channel.id throws. With no
            // program, put(null) leaves the "program" key out.
            mediaData = new JSONObject()
                    .put("id", media != null ? media.id : channel.id)
                    .put("title", media != null ? media.name : channel.name)
                    .put("program", program != null ? program.id : null)
                    .put("live", live)
                    .put("embed", embedStream);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (player != null) {
            // Without a player the session still starts. Only the player's casting state is
            // skipped.
            player.setCasting(true, getDeviceName());
        }
    }

    public void stopSession() {
        // Cleared first, so isConnected is already false when the player is told.
        mediaData = null;
        if (player != null) {
            player.setCasting(false, null);
        }
    }

    public void setMedia(GeneralMediaInfo media) {
        // Setting a media clears the channel, and setChannel does the reverse, so startSession
        // sends only the latest one.
        this.media = media;
        this.channel = null;
    }

    public void setChannel(ChannelInfo channel) {
        this.channel = channel;
        this.media = null;
    }

    public void setProgram(ProgramInfo program) {
        this.program = program;
    }

    public void setEmbedStream(boolean embedStream) {
        this.embedStream = embedStream;
    }

    public void setLive(boolean live) {
        this.live = live;
    }

    public void setPlayer(PlaybackController player) {
        this.player = player;
    }
}
