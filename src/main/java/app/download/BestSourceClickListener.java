package app.download;

import android.app.Dialog;
import android.view.View;
import android.widget.Spinner;

import com.lornelor.WA;

import java.util.ArrayList;
import java.util.Iterator;
import kotlin.collections.CollectionsKt;


public final class BestSourceClickListener implements View.OnClickListener {
    public final HlsSnapshot downloads;
    public final Spinner sourceSpinner;
    public final Dialog dialog;
    public final WA activity;
    public final String url;

    public BestSourceClickListener(HlsSnapshot hlsSnapshot, Spinner spinner, Dialog dialog, WA activity, String str) {
        this.downloads = hlsSnapshot;
        this.sourceSpinner = spinner;
        this.dialog = dialog;
        this.activity = activity;
        this.url = str;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = WA.DEFAULT_FLAGS;
        ArrayList arrayList = this.downloads.audioTracks;
        Spinner spinner = this.sourceSpinner;
        // Returns null when no audio item is selected or the position is out of range.
        HlsAudioTrack hlsAudioTrack = (HlsAudioTrack) CollectionsKt.getOrNull(arrayList, spinner.getSelectedItemPosition());
        // Pick the video track with the highest bandwidth.
        Iterator it = this.downloads.videoTracks.iterator();
        Object obj = null;
        if (it.hasNext()) {
            obj = it.next();
            if (it.hasNext()) {
                Long l = ((HlsVideoTrack) obj).bandwidth;
                long longValue = l != null ? l.longValue() : 0L;
                do {
                    Object next = it.next();
                    Long l2 = ((HlsVideoTrack) next).bandwidth;
                    long longValue2 = l2 != null ? l2.longValue() : 0L;
                    if (longValue < longValue2) {
                        obj = next;
                        longValue = longValue2;
                    }
                } while (it.hasNext());
            }
        }
        // Dismisses before the download is queued behind the storage permission request.
        this.dialog.dismiss();
        WA activity = this.activity;
        activity.requestStoragePermission(new StreamLauncher(activity, this.downloads, (HlsVideoTrack) obj, hlsAudioTrack, this.url));
    }
}
