/*
 * Defers a call to WA.startDownload with a chosen HLS snapshot, video track, audio track and
 * session path. The values are captured when the task is built and passed unchanged when invoke
 * runs, which returns Unit.
 */
package app.download;

import com.lornelor.WA;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class StartDownloadTask implements Function0<Object> {
    public final WA activity;
    public final HlsAudioTrack audioTrack;
    public final HlsSnapshot snapshot;
    public final String sessionPath;
    public final HlsVideoTrack videoTrack;

    public StartDownloadTask(WA activity, HlsSnapshot snapshot, HlsVideoTrack videoTrack, HlsAudioTrack audioTrack, String sessionPath) {
        this.activity = activity;
        this.snapshot = snapshot;
        this.videoTrack = videoTrack;
        this.audioTrack = audioTrack;
        this.sessionPath = sessionPath;
    }

    @Override
    public final Object invoke() {
        this.activity.startDownload(this.snapshot, this.videoTrack, this.audioTrack, this.sessionPath);
        return Unit.INSTANCE;
    }
}
