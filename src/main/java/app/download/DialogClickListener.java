/*
 * One click handler with two roles chosen by kind. Its four untyped arguments change meaning with
 * that kind. Kind 0 expects a Dialog, a WA, an HlsSnapshot and a URL string. Any other kind
 * expects a TrackMenu, a Player, a TrackGroup and a TrackOption, and applies that option as a
 * track-selection override. Arguments of the wrong type fail with ClassCastException at click
 * time, not at construction.
 */
package app.download;

import android.app.Dialog;
import android.view.View;

import com.lornelor.WA;

import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import com.google.common.collect.ImmutableList;

import app.ui.TrackMenu;
import app.ui.TrackOption;

public final class DialogClickListener implements View.OnClickListener {
    public final Object arg0;
    public final Object arg1;
    public final Object arg2;
    public final Object arg3;
    public final int kind;

    public DialogClickListener(Object arg0, Object arg1, Object arg2, Object arg3, int kind) {
        this.kind = kind;
        this.arg0 = arg0;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.arg3 = arg3;
    }

    @Override
    public final void onClick(View view) {
        int kind = this.kind;
        Object arg3 = this.arg3;
        Object arg2 = this.arg2;
        Object arg1 = this.arg1;
        Object arg0 = this.arg0;
        switch (kind) {
            case 0:
                // Kind 0 closes the dialog, then starts the download only after storage
                // permission is handled.
                Dialog dialog = (Dialog) arg0;
                WA activity = (WA) arg1;
                HlsSnapshot hlsSnapshot = (HlsSnapshot) arg2;
                String url = (String) arg3;
                dialog.dismiss();
                activity.requestStoragePermission(new DeferredAction(activity, hlsSnapshot, url, 4));
                return;
            default:
                TrackMenu trackMenu = (TrackMenu) arg0;
                Player player = (Player) arg1;
                TrackGroup trackGroup = (TrackGroup) arg2;
                TrackOption trackOption = (TrackOption) arg3;
                // The command must be available before the track selection parameters can be
                // changed; without it the click does nothing and the popup stays open.
                if (player.isCommandAvailable(Player.COMMAND_SET_TRACK_SELECTION_PARAMETERS)) {
                    TrackSelectionParameters parameters = player.getTrackSelectionParameters();
                    TrackSelectionParameters.Builder builder = parameters.buildUpon();
                    // Sets this group's selection to exactly the option's track indices. It
                    // replaces any earlier override for the same group.
                    builder.addOverride(new TrackSelectionOverride(trackGroup, ImmutableList.copyOf(trackOption.trackIndices)));
                    // Re-enables the option's track type so the choice takes effect even if that
                    // type, such as text, had been switched off.
                    builder.setTrackTypeDisabled(trackOption.track.group.type, false);
                    player.setTrackSelectionParameters(builder.build());
                    String label = trackOption.label;
                    // Only a menu of kind 0 records the chosen label, in slot 1 of its owner's
                    // settings labels. Other kinds leave the labels untouched.
                    switch (trackMenu.kind) {
                        case 0:
                            ((String[]) trackMenu.owner.settings.labels)[1] = label;
                            break;
                        default:
                            break;
                    }
                    // The popup closes only after the new parameters are set.
                    trackMenu.host.popup.dismiss();
                }
                return;
        }
    }
}
