/*
 * Bound to one TrackChoice and the dialog that lists it; invoking it records the choice on the PA
 * activity, applies it, and dismisses the dialog. Variant 0 handles an audio track, and any other
 * variant a subtitle (text) track.
 */
package app.download;

import android.app.Dialog;

import com.lornelor.PA;

import androidx.media3.common.C;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class DialogAction implements Function0<Object> {
    public final int variant;
    public final PA activity;
    public final TrackChoice trackChoice;
    public final Dialog dialog;

    public DialogAction(PA activity, TrackChoice trackChoice, Dialog dialog, int variant) {
        this.variant = variant;
        this.activity = activity;
        this.trackChoice = trackChoice;
        this.dialog = dialog;
    }

    @Override
    public final Object invoke() {
        switch (this.variant) {
            case 0: {
                PA playerActivity = activity;
                // The flags and selected identity are set before applyTrackChoice so it sees the
                // new selection.
                playerActivity.audioTrackChosen = true;
                TrackChoice choice = trackChoice;
                playerActivity.selectedAudioTrackId = choice.identity;
                playerActivity.applyTrackChoice(C.TRACK_TYPE_AUDIO, choice);
                // Dismissal comes after applyTrackChoice, so the dialog stays open if applying
                // throws.
                dialog.dismiss();
                break;
            }
            default: {
                PA playerActivity = activity;
                // Choosing a subtitle track turns subtitles back on before its identity is
                // recorded and applied as C.TRACK_TYPE_TEXT.
                playerActivity.subtitlesDisabled = false;
                TrackChoice choice = trackChoice;
                playerActivity.selectedSubtitleTrackId = choice.identity;
                playerActivity.applyTrackChoice(C.TRACK_TYPE_TEXT, choice);
                dialog.dismiss();
                break;
            }
        }
        return Unit.INSTANCE;
    }
}
