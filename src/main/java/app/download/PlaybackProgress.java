/*
 * Immutable record of playback progress for one key: position and duration in seconds, an
 * updatedAt value and a history JSON object. toJson writes these to a new JSONObject under
 * progressKey, history, time, duration and updatedAt, so two JSON keys differ from the field
 * names. Equality covers all five fields.
 */
package app.download;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

public final class PlaybackProgress {
    public final double durationSeconds;
    public final JSONObject history;
    public final String progressKey;
    public final double timeSeconds;
    public final long updatedAt;

    public PlaybackProgress(String progressKey, JSONObject history, double timeSeconds, double durationSeconds, long updatedAt) {
        // Only progressKey is checked for null; history may still be passed as null, but hashCode
        // then throws.
        Intrinsics.checkNotNullParameter(progressKey, "progressKey");
        this.progressKey = progressKey;
        this.history = history;
        this.timeSeconds = timeSeconds;
        this.durationSeconds = durationSeconds;
        this.updatedAt = updatedAt;
    }

    public final JSONObject toJson() throws JSONException {
        // put returns the same object, so the chain fills one JSONObject. org.json throws
        // JSONException for NaN or infinite doubles and drops the key when history is null.
        JSONObject json = new JSONObject().put("progressKey", this.progressKey).put("history", this.history).put("time", this.timeSeconds).put("duration", this.durationSeconds).put("updatedAt", this.updatedAt);
        Intrinsics.checkNotNullExpressionValue(json, "put(...)");
        return json;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PlaybackProgress)) {
            return false;
        }
        PlaybackProgress playbackProgress = (PlaybackProgress) obj;
        // Doubles are compared with Double.compare, so NaN equals NaN and 0.0 differs from -0.0,
        // in line with Double.hashCode.
        return Intrinsics.areEqual(this.progressKey, playbackProgress.progressKey) && Intrinsics.areEqual(this.history, playbackProgress.history) && Double.compare(this.timeSeconds, playbackProgress.timeSeconds) == 0 && Double.compare(this.durationSeconds, playbackProgress.durationSeconds) == 0 && this.updatedAt == playbackProgress.updatedAt;
    }

    public final int hashCode() {
        int result = (this.history.hashCode() + (this.progressKey.hashCode() * 31)) * 31;
        return Long.hashCode(this.updatedAt) + ((Double.hashCode(this.durationSeconds) + ((Double.hashCode(this.timeSeconds) + result) * 31)) * 31);
    }

    public final String toString() {
        // toString starts with Payload rather than the class name.
        StringBuilder sb = new StringBuilder("Payload(progressKey=");
        sb.append(this.progressKey);
        sb.append(", history=");
        sb.append(this.history);
        sb.append(", timeSeconds=");
        sb.append(this.timeSeconds);
        sb.append(", durationSeconds=");
        sb.append(this.durationSeconds);
        sb.append(", updatedAt=");
        return sb.append(this.updatedAt).append(")").toString();
    }
}
