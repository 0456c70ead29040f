/*
 * On click, combines the audio track selected in the spinner with the highest-bandwidth video
 * track of the same HlsSnapshot. It then closes the dialog and passes a StartDownloadTask built
 * from both to WA.requestStoragePermission together with the URL.
 */
package app.download;

import android.app.Dialog;
import android.view.View;
import android.widget.Spinner;

import com.lornelor.WA;

import java.util.ArrayList;
import java.util.Iterator;
import kotlin.collections.CollectionsKt;


public final class BestSourceClickListener implements View.OnClickListener {
    public final HlsSnapshot snapshot;
    public final Spinner audioSpinner;
    public final Dialog dialog;
    public final WA activity;
    public final String url;

    public BestSourceClickListener(HlsSnapshot snapshot, Spinner audioSpinner, Dialog dialog, WA activity, String url) {
        this.snapshot = snapshot;
        this.audioSpinner = audioSpinner;
        this.dialog = dialog;
        this.activity = activity;
        this.url = url;
    }

    @Override
    public final void onClick(View view) {
        ArrayList audioTracks = this.snapshot.audioTracks;
        Spinner audioSpinner = this.audioSpinner;
        // getOrNull gives null when the spinner position is out of range, such as no selection or
        // an empty audio list. That null is passed on as the audio track.
        HlsAudioTrack audioTrack = (HlsAudioTrack) CollectionsKt.getOrNull(audioTracks, audioSpinner.getSelectedItemPosition());
        // Pick the video track with the highest bandwidth.
        Iterator it = this.snapshot.videoTracks.iterator();
        // An empty video list leaves best null, and null is passed on. A single track is taken
        // without reading its bandwidth.
        Object best = null;
        if (it.hasNext()) {
            best = it.next();
            if (it.hasNext()) {
                Long firstBandwidth = ((HlsVideoTrack) best).bandwidth;
                // A missing bandwidth counts as 0, so a track without one loses to any track with
                // a positive value.
                long bestBandwidth = firstBandwidth != null ? firstBandwidth.longValue() : 0L;
                do {
                    Object candidate = it.next();
                    Long candidateValue = ((HlsVideoTrack) candidate).bandwidth;
                    long candidateBandwidth = candidateValue != null ? candidateValue.longValue() : 0L;
                    // The strict comparison keeps the earliest of equal bandwidths. For [null,
                    // 800000, 800000], the second track wins.
                    if (bestBandwidth < candidateBandwidth) {
                        best = candidate;
                        bestBandwidth = candidateBandwidth;
                    }
                } while (it.hasNext());
            }
        }
        // The dialog closes before the permission request, whatever that request's outcome.
        this.dialog.dismiss();
        WA activity = this.activity;
        activity.requestStoragePermission(new StartDownloadTask(activity, this.snapshot, (HlsVideoTrack) best, audioTrack, this.url));
    }
}
