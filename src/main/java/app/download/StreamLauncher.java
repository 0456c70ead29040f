package app.download;

import com.lornelor.WA;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Deferred start of a download with the chosen tracks, run when invoked, such as after a
 * confirmation.
 */
public final class StreamLauncher implements Function0<Object> {
    public final WA activity;
    public final HlsAudioTrack extras;
    public final HlsSnapshot snapshot;
    public final String sessionPath;
    public final HlsVideoTrack track;

    public StreamLauncher(WA activity, HlsSnapshot snapshot, HlsVideoTrack track, HlsAudioTrack extras, String sessionPath) {
        this.activity = activity;
        this.snapshot = snapshot;
        this.track = track;
        this.extras = extras;
        this.sessionPath = sessionPath;
    }

    @Override // functions.ResultAction
    public final Object invoke() {
        this.activity.startDownload(this.snapshot, this.track, this.extras, this.sessionPath);
        return Unit.INSTANCE;
    }
}
