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

/**
 * One listener class covers two actions, chosen by kind; the arg fields are cast differently in
 * each case.
 */
public final class DialogClickListener implements View.OnClickListener {
    public final Object arg0;
    public final Object arg1;
    public final Object arg2;
    public final Object arg3;
    public final int kind;

    public DialogClickListener(Object obj, Object obj2, Object obj3, Object obj4, int i) {
        this.kind = i;
        this.arg0 = obj;
        this.arg1 = obj2;
        this.arg2 = obj3;
        this.arg3 = obj4;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.kind;
        Object obj = this.arg3;
        Object obj2 = this.arg2;
        Object obj3 = this.arg1;
        Object obj4 = this.arg0;
        switch (i) {
            case 0:
                // Kind 0 closes the dialog, then starts BrowserAction only after storage
                // permission is handled.
                Dialog dialog = (Dialog) obj4;
                WA activity = (WA) obj3;
                HlsSnapshot hlsSnapshot = (HlsSnapshot) obj2;
                String str = (String) obj;
                int i2 = WA.DEFAULT_FLAGS;
                dialog.dismiss();
                activity.requestStoragePermission(new DeferredAction(activity, hlsSnapshot, str, 4));
                return;
            default:
                TrackMenu trackMenu = (TrackMenu) obj4;
                Player mediaPlayer = (Player) obj3;
                TrackGroup trackGroup = (TrackGroup) obj2;
                TrackOption trackOption = (TrackOption) obj;
                Player basePlayerEngine = mediaPlayer;
                // Command 29 must be available before the track selection parameters can be
                // changed; without it the click does nothing and the popup stays open.
                if (basePlayerEngine.isCommandAvailable(29)) {
                    Player playerEngine = basePlayerEngine;
                    TrackSelectionParameters parameters = playerEngine.getTrackSelectionParameters();
                    TrackSelectionParameters.Builder builder = parameters.buildUpon();
                    // Overrides the group with the chosen track indices, and re-enables the track
                    // type in case it was disabled, so the choice takes effect.
                    builder.addOverride(new TrackSelectionOverride(trackGroup, ImmutableList.copyOf(trackOption.trackIndices)));
                    builder.setTrackTypeDisabled(trackOption.track.group.type, false);
                    playerEngine.setTrackSelectionParameters(builder.build());
                    String label = trackOption.label;
                    switch (trackMenu.kind) {
                        // Only menu kind 0 stores the chosen label in slot 1 of the settings
                        // labels.
                        case 0:
                            ((String[]) trackMenu.owner.settings.labels)[1] = label;
                            break;
                        default:
                            break;
                    }
                    trackMenu.host.popup.dismiss();
                }
                return;
        }
    }
}
