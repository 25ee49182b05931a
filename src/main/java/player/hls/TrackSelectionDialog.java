/*
 * A dialog offering the player's supported audio track groups as a single-choice list.
 * createForPlayer gives it the player and a dismiss listener, and both must be set before it is
 * shown. hasTracks lets a caller skip the dialog when there is no such group. Picking an entry
 * overrides the audio selection with that group's first track and closes the dialog, and the
 * dismissal is passed on to the listener.
 */
package player.hls;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the audio tracks of the player's stream; the one picked is played.
 */
public class TrackSelectionDialog extends DialogFragment {
    private Player player;
    private DialogInterface.OnDismissListener onDismissListener;

    public static boolean hasTracks(Player player) {
        return !audioGroups(player).isEmpty();
    }

    public static TrackSelectionDialog createForPlayer(Player player, DialogInterface.OnDismissListener onDismissListener) {
        TrackSelectionDialog dialog = new TrackSelectionDialog();
        dialog.player = player;
        dialog.onDismissListener = onDismissListener;
        return dialog;
    }

    private static List<Tracks.Group> audioGroups(Player player) {
        List<Tracks.Group> groups = new ArrayList<>();
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            // Unsupported groups are left out, so the indexes here line up with the names shown
            // and with the overrides applied.
            if (group.getType() == C.TRACK_TYPE_AUDIO && group.isSupported()) {
                groups.add(group);
            }
        }
        return groups;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        List<Tracks.Group> groups = audioGroups(player);
        String[] names = new String[groups.size()];
        // Stays -1 when no audio group is selected, which shows the list with nothing checked.
        int selected = -1;
        for (int i = 0; i < names.length; i++) {
            Format format = groups.get(i).getTrackFormat(0);
            // The name comes from the group's first track: its label, else its language, else its
            // 1-based position, such as "2" for the second group.
            names[i] = format.label != null ? format.label : format.language != null ? format.language : String.valueOf(i + 1);
            if (groups.get(i).isSelected()) {
                selected = i;
            }
        }
        return new AlertDialog.Builder(requireContext())
                .setSingleChoiceItems(names, selected, (dialog, which) -> {
                    player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                            .setOverrideForType(new TrackSelectionOverride(groups.get(which).getMediaTrackGroup(), 0)).build());
                    dialog.dismiss();
                })
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        onDismissListener.onDismiss(dialog);
    }
}
