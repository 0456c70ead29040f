/*
 * Media3 DataSource that wraps an upstream source and can put the previous media segment's bytes
 * in front of the requested one. open allows this only for "online" sources, only before the PA
 * instance's seekPrerollDeadline, for paths containing /m/ or /a/ whose segment number is above 0,
 * and once per media type under seekPrerollLock. It then fetches the previous segment through a
 * separate source from the same factory, caps it at 8 MiB and opens upstream. read serves the
 * buffered bytes first and then upstream data, and close resets all per-open state.
 */
package app.download;

import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import com.lornelor.PA;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class SeekPrerollDataSource implements DataSource {
    /**
     * Set on each open and returned by getUri whenever upstream reports no URI.
     */
    public Uri lastUri;
    /**
     * Previous-segment bytes for the current open, or null when none apply. readPosition counts
     * how many of them read has already returned.
     */
    public byte[] prerollBytes;
    public int readPosition;
    public final PA player;
    /**
     * The factory is kept so the preroll fetch uses its own source and leaves upstream free for
     * the requested segment.
     */
    public final DataSource.Factory factory;
    public final DataSource upstream;

    public SeekPrerollDataSource(PA playerActivity, DataSource.Factory dataSourceFactory) {
        this.player = playerActivity;
        this.factory = dataSourceFactory;
        this.upstream = dataSourceFactory.createDataSource();
    }

    @Override
    public final void close() throws IOException {
        // Preroll state is cleared before upstream.close, so even if that close throws, the next
        // open starts without stale bytes.
        this.prerollBytes = null;
        this.readPosition = 0;
        this.lastUri = null;
        this.upstream.close();
    }

    @Override
    public final Map getResponseHeaders() {
        // Headers come from upstream only, so they describe the requested segment and never the
        // preroll fetch.
        Map headers = this.upstream.getResponseHeaders();
        Intrinsics.checkNotNullExpressionValue(headers, "getResponseHeaders(...)");
        return headers;
    }

    @Override
    public final void addTransferListener(TransferListener transferListener) {
        Intrinsics.checkNotNullParameter(transferListener, "transferListener");
        // Listeners are added only to upstream, not to the separate source that fetches the
        // preroll.
        this.upstream.addTransferListener(transferListener);
    }

    @Override
    public final long open(DataSpec dataSpec) throws IOException {
        Intrinsics.checkNotNullParameter(dataSpec, "dataSpec");
        Uri requestUri = dataSpec.uri;
        this.lastUri = requestUri;
        PA playerActivity = this.player;
        Intrinsics.checkNotNullExpressionValue(requestUri, "uri");
        Uri prerollUri = null;
        // Any other sourceType skips the preroll entirely, and open then simply passes the request
        // through.
        boolean isOnline = Intrinsics.areEqual(playerActivity.sourceType, "online");
        // The deadline is checked here without the lock and again inside it, so a request that
        // passes this check but reaches the lock after the deadline cannot claim a preroll.
        if (isOnline && SystemClock.elapsedRealtime() <= playerActivity.seekPrerollDeadline) {
            String path = requestUri.getPath();
            if (path != null) {
                // These are case-sensitive substring tests. A path containing both /m/ and /a/
                // counts as both types and needs both flags unused.
                boolean mediaIsVideo = StringsKt.contains(path, "/m/", false);
                boolean mediaIsAudio = StringsKt.contains(path, "/a/", false);
                if (mediaIsVideo || mediaIsAudio) {
                    int segmentStart = path.lastIndexOf("/");
                    String segmentFileName;
                    if (segmentStart == -1) {
                        segmentFileName = path;
                    } else {
                        segmentFileName = path.substring(segmentStart + 1, path.length());
                        Intrinsics.checkNotNullExpressionValue(segmentFileName, "substring(...)");
                    }
                    // Group 1 runs up to the last underscore before the digits, group 2 is the
                    // digits and group 3 the extension: seg_010.ts gives "seg_", "010" and ".ts".
                    // A name without an underscore or an extension does not match and gets no
                    // preroll.
                    Pattern segmentNamePattern = Pattern.compile("^(.*_)(\\d+)(\\.[^./]+)$");
                    Intrinsics.checkNotNullExpressionValue(segmentNamePattern, "compile(...)");
                    Matcher matcher = segmentNamePattern.matcher(segmentFileName);
                    Intrinsics.checkNotNullExpressionValue(matcher, "matcher(...)");
                    Matcher match = null;
                    if (matcher.matches()) {
                        match = matcher;
                    }
                    if (match != null) {
                        // Digit runs too long for a long make toLongOrNull return null, which
                        // skips the preroll.
                        Long segmentIndex = StringsKt.toLongOrNull(match.group(2));
                        if (segmentIndex != null) {
                            long segmentNumber = segmentIndex.longValue();
                            // Segment 0 has no predecessor, so only numbers of 1 or more qualify.
                            if (segmentNumber > 0) {
                                // Each media type gets at most one preroll until the deadline passes
                                boolean claimed = false;
                                synchronized (playerActivity.seekPrerollLock) {
                                    if (SystemClock.elapsedRealtime() <= playerActivity.seekPrerollDeadline) {
                                        if (!mediaIsVideo || !playerActivity.videoPrerollUsed) {
                                            if (!mediaIsAudio || !playerActivity.audioPrerollUsed) {
                                                if (mediaIsVideo) {
                                                    playerActivity.videoPrerollUsed = true;
                                                }
                                                if (mediaIsAudio) {
                                                    playerActivity.audioPrerollUsed = true;
                                                }
                                                claimed = true;
                                            }
                                        }
                                    }
                                }
                                if (claimed) {
                                    Object prefix = match.group(1);
                                    Object extension = match.group(3);
                                    // A zero-padded number keeps its width (seg_010.ts leads to seg_009.ts);
                                    // a plain one is written plainly (seg_10.ts leads to seg_9.ts).
                                    String previousSegment = "" + prefix + String.format(java.util.Locale.ROOT, "%0" + (match.group(2).startsWith("0") ? match.group(2).length() : 1) + "d", segmentNumber - 1) + extension;
                                    String parentPath = "";
                                    int lastSlash = path.lastIndexOf("/");
                                    if (lastSlash != -1) {
                                        parentPath = path.substring(0, lastSlash);
                                        Intrinsics.checkNotNullExpressionValue(parentPath, "substring(...)");
                                    }
                                    // A blank parent turns /seg_5.ts into /seg_4.ts. Otherwise the
                                    // previous segment stays in the same directory, so
                                    // /v/m/seg_5.ts becomes /v/m/seg_4.ts.
                                    String previousPath = StringsKt.isBlank(parentPath) ? "/".concat(previousSegment) : parentPath + "/" + previousSegment;
                                    // buildUpon keeps the scheme, authority and query; only the
                                    // path is replaced.
                                    Uri.Builder uriBuilder = requestUri.buildUpon();
                                    uriBuilder.path(previousPath);
                                    prerollUri = uriBuilder.build();
                                    PA.urlForLog(requestUri.toString());
                                    PA.urlForLog(prerollUri.toString());
                                }
                            }
                        }
                    }
                }
            }
        }
        // Bytes of the previous segment, served ahead of the upstream data
        byte[] preroll = null;
        if (prerollUri != null) {
            DataSource source = this.factory.createDataSource();
            try {
                try {
                    // The preroll request copies the original spec but reads the whole resource
                    // from position 0, with unknown length and no cache key, because the original
                    // range and key describe the requested segment.
                    DataSpec.Builder specBuilder = dataSpec.buildUpon();
                    specBuilder.setUri(prerollUri);
                    specBuilder.setPosition(0L);
                    specBuilder.setLength(-1L);
                    specBuilder.setKey(null);
                    DataSource prerollSource = source;
                    long length = prerollSource.open(specBuilder.build());
                    // 8388608 bytes is 8 MiB. A declared length above it abandons the preroll,
                    // leaving preroll null.
                    if (length > 8388608) {
                        PA.urlForLog(prerollUri.toString());
                        try {
                            prerollSource.close();
                        } catch (Throwable closeError) {
                        }
                    } else {
                        // The starting capacity is the declared length when it is positive and
                        // fits an int; an unknown (-1) or zero length uses 262144.
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream((length <= 0 || length >= 2147483647L) ? 262144 : (int) length);
                        byte[] chunk = new byte[65536];
                        int total = 0;
                        while (true) {
                            // Reading stops at end of stream, at a zero-length read, or at the 8
                            // MiB cap, whichever comes first. A segment cut at the cap (its length
                            // unknown or not yet read) is dropped rather than served truncated.
                            if (total < 8388608) {
                                int remaining = 8388608 - total;
                                int read = prerollSource.read(chunk, 0, Math.min(65536, remaining));
                                if (read != -1 && read > 0) {
                                    outputStream.write(chunk, 0, read);
                                    total += read;
                                    continue;
                                }
                            } else if (length != total) {
                                // A declared length of exactly 8388608 keeps the full buffer. With
                                // -1 the buffer is emptied, and the empty check below turns it
                                // into null.
                                outputStream.reset();
                            }
                            break;
                        }
                        preroll = outputStream.toByteArray();
                        Intrinsics.checkNotNull(preroll);
                        // An empty result, whether from an empty resource or a capped read that
                        // was dropped, is stored as null so read goes straight to upstream.
                        if (preroll.length == 0) {
                            preroll = null;
                        } else {
                            String prerollUrl = prerollUri.toString();
                            PA.urlForLog(prerollUrl);
                        }
                        try {
                            prerollSource.close();
                        } catch (Throwable closeError) {
                        }
                    }
                } catch (Exception e) {
                    preroll = null;
                    Log.w("PLAYER_DIAG", "SEEK_PREROLL failed url=" + PA.urlForLog(prerollUri.toString()) + ": " + e.getClass().getSimpleName() + ": " + e.getMessage());
                    try {
                        source.close();
                    } catch (Throwable closeError) {
                    }
                }
            } catch (Throwable error) {
                try {
                    source.close();
                } catch (Throwable closeError) {
                }
                throw error;
            }
        }
        // Preroll state is stored before upstream.open, so if that open throws, the buffered bytes
        // stay until close.
        this.prerollBytes = preroll;
        this.readPosition = 0;
        long upstreamLength = this.upstream.open(dataSpec);
        byte[] storedPreroll = this.prerollBytes;
        long prerollLength = storedPreroll != null ? storedPreroll.length : 0L;
        // When both lengths are known the reported length is their sum: 500000 upstream bytes plus
        // a 300000-byte preroll gives 800000. An unknown upstream length (-1) stays -1.
        if (prerollLength > 0 && upstreamLength != -1) {
            return upstreamLength + prerollLength;
        }
        return upstreamLength;
    }

    @Override
    public final int read(byte[] buffer, int offset, int length) throws IOException {
        Intrinsics.checkNotNullParameter(buffer, "buffer");
        // A zero-length request returns 0 without touching either source, as the DataSource
        // contract requires.
        if (length == 0) {
            return 0;
        }
        byte[] preroll = this.prerollBytes;
        if (preroll != null) {
            int position = this.readPosition;
            // Each call returns only preroll bytes until they run out, never mixing them with
            // upstream data. With 100 preroll bytes and requests of 64, the calls return 64, then
            // 36, then upstream bytes.
            if (position < preroll.length) {
                int count = Math.min(length, preroll.length - position);
                System.arraycopy(preroll, this.readPosition, buffer, offset, count);
                this.readPosition += count;
                return count;
            }
        }
        return this.upstream.read(buffer, offset, length);
    }

    @Override
    public final Uri getUri() {
        Uri uri = this.upstream.getUri();
        return uri == null ? this.lastUri : uri;
    }
}
