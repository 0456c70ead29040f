// Stand-in for the streaming site and its app configuration server, which cannot be reached here.
// A small HTTP server of this project's own (the JDK's com.sun.net.httpserver) on this machine: it serves
// the app configuration, the site's pages, the detail pages' API JSON and HLS streams (master and media
// playlists, MPEG-TS segments, an AES-128 key with the segments it encrypts, WebVTT subtitles).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class SiteServer {
    /** The port that the app's config_url setting names. */
    public static final int DEFAULT_PORT = 8765;
    static final int SEGMENTS = 4;
    static final double SEGMENT_SECONDS = 4.0;
    static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);

    private final HttpServer server;
    /** Every request path (with its query) in the order it came, for checks. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** Request headers by path, for checks of the headers the app sends. */
    public final Map<String, Map<String, List<String>>> headers = new ConcurrentHashMap<>();
    /** A path answered with this status instead of its content. */
    public final Map<String, Integer> failures = new ConcurrentHashMap<>();
    /** Extra fields of the configuration (the update prompt's), as JSON members, or null for none. */
    public volatile String updateFields = null;
    /** When set, the API hands out signed stream links /s/&lt;generation&gt;/hls/...; older generations answer 403. */
    public volatile boolean signedLinks = false;
    /** The generation of signed links now valid; expireLinks() makes every link handed out so far expire. */
    public volatile int linkGeneration = 1;
    /** Paths whose answer is held back (the stream never starts) until the server stops. */
    public final java.util.Set<String> held = ConcurrentHashMap.newKeySet();
    private final java.util.concurrent.CountDownLatch release = new java.util.concurrent.CountDownLatch(1);
    /** A path answered only after this many milliseconds (a slow link); other requests go on meanwhile. */
    public final Map<String, Long> delays = new ConcurrentHashMap<>();

    public SiteServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        // Requests are answered on a pool of daemon threads, so a slow answer holds up only its own request.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "site-server");
            t.setDaemon(true);
            return t;
        }));
    }

    public static SiteServer start(int port) throws IOException {
        // Test runs of several processes share the port: each waits for the port's lock file, then for the port.
        java.nio.channels.FileChannel lockFile = java.nio.channels.FileChannel.open(
                java.nio.file.Paths.get(System.getProperty("java.io.tmpdir"), "site-server-" + port + ".lock"),
                java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.WRITE);
        java.nio.channels.FileLock lock = lockFile.lock();
        long deadline = System.currentTimeMillis() + 120_000;
        while (true) {
            try {
                SiteServer s = new SiteServer(port);
                s.lock = lock;
                s.server.start();
                return s;
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > deadline) {
                    lockFile.close();
                    throw e;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException interrupted) {
                    lockFile.close();
                    throw e;
                }
            }
        }
    }

    private java.nio.channels.FileLock lock;

    public int port() {
        return server.getAddress().getPort();
    }

    public String base() {
        return "http://localhost:" + port();
    }

    public void expireLinks() {
        linkGeneration++;
    }

    public void stop() {
        release.countDown();
        server.stop(0);
        if (lock != null) {
            try {
                lock.channel().close();
            } catch (IOException ignored) {
            }
        }
    }

    public static void main(String[] args) throws IOException {
        SiteServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("stand-in site server on " + s.base());
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        requests.add(ex.getRequestURI().toString());
        headers.put(path, ex.getRequestHeaders());
        try {
            Integer failure = failures.get(path);
            if (failure == null && path.startsWith("/s/") && !path.startsWith("/s/" + linkGeneration + "/")) failure = 403;
            if (held.contains(path)) release.await();
            Long delay = delays.get(path);
            if (delay != null) Thread.sleep(delay);
            if (failure != null) {
                send(ex, failure, "text/plain", ("error " + failure).getBytes(StandardCharsets.UTF_8));
                return;
            }
            byte[] body = route(path);
            if (body == null) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, contentType(path), body);
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static String contentType(String path) {
        if (path.endsWith(".m3u8")) return "application/vnd.apple.mpegurl";
        if (path.endsWith(".ts")) return "video/mp2t";
        if (path.endsWith(".vtt")) return "text/vtt";
        if (path.endsWith(".json") || path.startsWith("/api/")) return "application/json";
        if (path.endsWith(".key")) return "application/octet-stream";
        return "text/html; charset=utf-8";
    }

    byte[] route(String path) throws Exception {
        if (path.equals("/config.json")) return utf8(config());
        if (path.startsWith("/hls/")) return hls(path.substring("/hls/".length()));
        if (path.startsWith("/s/") && path.indexOf('/', 3) > 0) return route(path.substring(path.indexOf('/', 3)));
        if (path.startsWith("/api/")) return api(path);
        return utf8("<html><head><title>Site</title></head><body><a href=\"/movie/1\">Movie</a></body></html>");
    }

    String config() {
        return "{\"url\":\"" + base() + "/\"" + (updateFields == null ? "" : "," + updateFields) + "}";
    }

    // ---- API JSON ----

    /**
     * /api/movies/public/&lt;id&gt;: a movie with two qualities; /api/series/public/&lt;id&gt;: a series with one
     * season of two episodes, each with two qualities. Each quality's url is an HLS stream of this server.
     */
    byte[] api(String path) {
        String[] parts = path.split("/");
        if (parts.length != 5 || !parts[3].equals("public")) return null;
        String id = parts[4];
        if (parts[2].equals("movies")) {
            return utf8("{\"id\":\"" + id + "\",\"title\":\"Movie " + id + "\",\"qualities\":" + qualities(id) + "}");
        }
        if (!parts[2].equals("series")) return null;
        StringBuilder episodes = new StringBuilder();
        for (int e = 1; e <= 2; e++) {
            if (e > 1) episodes.append(',');
            episodes.append("{\"id\":\"").append(id).append("-e").append(e).append("\",\"episode\":").append(e)
                    .append(",\"name\":\"Episode ").append(e).append("\",\"qualities\":").append(qualities(id + "e" + e)).append('}');
        }
        return utf8("{\"id\":\"" + id + "\",\"title\":\"Series " + id + "\",\"seasons\":[{\"season\":1,\"episodes\":["
                + episodes + "]}]}");
    }

    private String qualities(String stream) {
        String base = signedLinks ? base() + "/s/" + linkGeneration : base();
        return "[{\"quality\":\"1080p\",\"url\":\"" + base + "/hls/" + stream + "q1080/master.m3u8\",\"language\":\"en\"},"
                + "{\"quality\":\"720p\",\"url\":\"" + base + "/hls/" + stream + "q720/master.m3u8\",\"language\":\"en\"}]";
    }

    // ---- HLS ----

    /**
     * Streams: hls/&lt;name&gt;/master.m3u8 (two video variants, two audio renditions, one subtitle track),
     * hls/&lt;name&gt;/video_&lt;height&gt;.m3u8, audio_&lt;lang&gt;.m3u8, subs_en.m3u8, their segments, and
     * hls/&lt;name&gt;/enc.m3u8, whose segments are AES-128 encrypted with key.key. A name that starts
     * with "noaudio" has a master playlist without audio renditions.
     */
    byte[] hls(String rest) throws Exception {
        int slash = rest.indexOf('/');
        if (slash < 0) return null;
        String name = rest.substring(0, slash);
        String file = rest.substring(slash + 1);
        boolean noAudio = name.startsWith("noaudio");
        // The 1080p masters describe their audio renditions with a channel count, as some sites do.
        if (name.endsWith("q1080") && file.equals("master.m3u8")) {
            return utf8(master(noAudio).replace(",URI=\"audio_", ",CHANNELS=\"2\",URI=\"audio_"));
        }
        // A name that starts with "split" keeps its video playlists under m/ (m/video-360.m3u8) and its audio
        // ones under a/ (a/audio-en.m3u8); their segments (m/video_360_0.ts) sit beside them.
        if (name.startsWith("split") && file.equals("master.m3u8")) {
            return utf8(master(noAudio).replace("URI=\"audio_", "URI=\"a/audio-").replace("\nvideo_", "\nm/video-"));
        }
        if (name.startsWith("split") && file.matches("[ma]/.+")) file = file.substring(2).replaceFirst("^(video|audio)-", "$1_");
        switch (file) {
            case "master.m3u8":
                return utf8(master(noAudio));
            case "key.key":
                return KEY;
            case "enc.m3u8":
                return utf8(media("enc", true, ".ts", SEGMENTS));
            case "subs_en.m3u8":
                return utf8(media("subs_en", false, ".vtt", SEGMENTS));
            default:
                break;
        }
        if (file.matches("(video_\\d+|audio_[a-z]+)\\.m3u8")) {
            // A name that holds "long" has twelve segments, so that numbers reach two digits (video_720_10.ts).
            String playlist = media(file.substring(0, file.length() - 5), false, ".ts", name.contains("long") ? 12 : SEGMENTS);
            // A name that holds "pad" numbers its segments with three digits (video_720_002.ts).
            return utf8(name.contains("pad") ? playlist.replaceAll("_(\\d)\\.ts", "_00$1.ts") : playlist);
        }
        if (file.matches("subs_en_\\d+\\.vtt")) {
            int index = Integer.parseInt(file.replaceAll("\\D", ""));
            return utf8(vtt(index));
        }
        if (file.matches("[a-z0-9_]+_\\d+\\.ts")) {
            int index = Integer.parseInt(file.substring(file.lastIndexOf('_') + 1, file.length() - 3));
            // A name that starts with "avc" carries a coded picture in each segment (see avcSegment).
            byte[] ts = name.startsWith("avc") ? avcSegment(index) : tsSegment(index);
            return file.startsWith("enc_") ? encrypt(ts) : ts;
        }
        return null;
    }

    static String master(boolean noAudio) {
        StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:4\n");
        if (!noAudio) {
            sb.append("#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"English\",LANGUAGE=\"en\",DEFAULT=YES,AUTOSELECT=YES,URI=\"audio_en.m3u8\"\n");
            sb.append("#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"Deutsch\",LANGUAGE=\"de\",DEFAULT=NO,AUTOSELECT=YES,URI=\"audio_de.m3u8\"\n");
        }
        sb.append("#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",NAME=\"English\",LANGUAGE=\"en\",DEFAULT=NO,AUTOSELECT=YES,URI=\"subs_en.m3u8\"\n");
        int[][] variants = {{800000, 640, 360}, {2400000, 1280, 720}};
        for (int[] v : variants) {
            sb.append("#EXT-X-STREAM-INF:BANDWIDTH=").append(v[0]).append(",RESOLUTION=").append(v[1]).append('x').append(v[2])
                    .append(",CODECS=\"avc1.4d401f").append(noAudio ? "" : ",mp4a.40.2").append('"')
                    .append(noAudio ? "" : ",AUDIO=\"aud\"").append(",SUBTITLES=\"subs\"\n");
            sb.append("video_").append(v[2]).append(".m3u8\n");
        }
        return sb.toString();
    }

    static String media(String prefix, boolean encrypted, String ext, int segments) {
        StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:")
                .append((int) SEGMENT_SECONDS).append("\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n");
        if (encrypted) {
            sb.append("#EXT-X-KEY:METHOD=AES-128,URI=\"key.key\",IV=0x00000000000000000000000000000000\n");
        }
        for (int i = 0; i < segments; i++) {
            sb.append("#EXTINF:").append(SEGMENT_SECONDS).append(",\n").append(prefix).append('_').append(i).append(ext).append('\n');
        }
        return sb.append("#EXT-X-ENDLIST\n").toString();
    }

    static String vtt(int index) {
        long start = (long) (index * SEGMENT_SECONDS * 1000);
        return "WEBVTT\n\n" + vttTime(start) + " --> " + vttTime(start + 2000) + "\nLine " + (index + 1) + "\n";
    }

    private static String vttTime(long ms) {
        return String.format("%02d:%02d:%02d.%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
    }

    /**
     * An MPEG-TS segment: a PAT, a PMT naming one H.264 stream, then null packets whose payload
     * carries the segment index, so that each segment's bytes differ.
     */
    static byte[] tsSegment(int index) {
        int packets = 64;
        byte[] out = new byte[188 * packets];
        byte[] pat = {0x00, 0x00, 0x01, (byte) 0xC1, 0x00, 0x00, 0x00, 0x01, (byte) 0xF0, 0x00};
        writePsi(out, 0, 0x0000, pat);
        byte[] pmt = {0x02, 0x00, 0x01, (byte) 0xC1, 0x00, 0x00, (byte) 0xE1, 0x00, (byte) 0xF0, 0x00,
                0x1B, (byte) 0xE1, 0x00, (byte) 0xF0, 0x00};
        writePsi(out, 188, 0x1000, pmt);
        for (int p = 2; p < packets; p++) {
            int o = p * 188;
            out[o] = 0x47;
            out[o + 1] = 0x1F;
            out[o + 2] = (byte) 0xFF;
            out[o + 3] = 0x10;
            for (int i = 4; i < 188; i++) out[o + i] = (byte) (index + p);
        }
        return out;
    }

    /**
     * tsSegment with its first null packet replaced by a PES packet of the H.264 stream (PID 0x100): an
     * SPS (baseline, 128x96), a PPS, an access unit delimiter and the start of an IDR slice, with a PTS
     * 4 s after the previous segment's. A player reads the picture format from it, as from a real stream.
     */
    static byte[] avcSegment(int index) {
        byte[] out = tsSegment(index);
        // The PAT and PMT again with their fields in place (tsSegment's lack the two section-length bytes).
        writePsi(out, 0, 0x0000, new byte[] {0x00, 0, 0, 0x00, 0x01, (byte) 0xC1, 0x00, 0x00, 0x00, 0x01, (byte) 0xF0, 0x00});
        writePsi(out, 188, 0x1000, new byte[] {0x02, 0, 0, 0x00, 0x01, (byte) 0xC1, 0x00, 0x00, (byte) 0xE1, 0x00, (byte) 0xF0, 0x00,
                0x1B, (byte) 0xE1, 0x00, (byte) 0xF0, 0x00});
        long pts = 90000L * (10 + 4L * index);
        byte[] es = {0, 0, 0, 1, 0x67, 0x42, 0x00, 0x0a, (byte) 0xf8, 0x41, (byte) 0xa2, 0, 0, 0, 1, 0x68, (byte) 0xce, 0x38, (byte) 0x80,
                0, 0, 0, 1, 0x09, (byte) 0xf0, 0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0x00, 0x33, (byte) 0xff};
        byte[] pes = {0, 0, 1, (byte) 0xE0, 0, 0, (byte) 0x80, (byte) 0x80, 5,
                (byte) (0x21 | ((pts >> 29) & 0x0E)), (byte) (pts >> 22), (byte) (0x01 | ((pts >> 14) & 0xFE)),
                (byte) (pts >> 7), (byte) (0x01 | ((pts << 1) & 0xFE))};
        int o = 2 * 188, payload = pes.length + es.length, stuffing = 184 - payload;
        out[o + 1] = 0x41; // payload unit start, PID 0x100
        out[o + 2] = 0x00;
        out[o + 3] = 0x30; // adaptation field (stuffing) and payload
        out[o + 4] = (byte) (stuffing - 1);
        out[o + 5] = 0x00;
        for (int i = o + 6; i < o + 4 + stuffing; i++) out[i] = (byte) 0xFF;
        System.arraycopy(pes, 0, out, o + 4 + stuffing, pes.length);
        System.arraycopy(es, 0, out, o + 4 + stuffing + pes.length, es.length);
        return out;
    }

    /** One packet holding a PSI section: table id through the last field, then the CRC and stuffing. */
    private static void writePsi(byte[] out, int o, int pid, byte[] fields) {
        out[o] = 0x47;
        out[o + 1] = (byte) (0x40 | (pid >> 8));
        out[o + 2] = (byte) pid;
        out[o + 3] = 0x10;
        out[o + 4] = 0x00; // pointer field
        int sectionLength = fields.length - 3 + 4;
        byte[] section = fields.clone();
        section[1] = (byte) (0xB0 | (sectionLength >> 8));
        section[2] = (byte) sectionLength;
        System.arraycopy(section, 0, out, o + 5, section.length);
        long crc = crc32Mpeg(section);
        int c = o + 5 + section.length;
        out[c] = (byte) (crc >> 24);
        out[c + 1] = (byte) (crc >> 16);
        out[c + 2] = (byte) (crc >> 8);
        out[c + 3] = (byte) crc;
        for (int i = c + 4; i < o + 188; i++) out[i] = (byte) 0xFF;
    }

    static long crc32Mpeg(byte[] data) {
        long crc = 0xFFFFFFFFL;
        for (byte b : data) {
            crc ^= (b & 0xFFL) << 24;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x80000000L) != 0 ? ((crc << 1) ^ 0x04C11DB7L) : (crc << 1);
                crc &= 0xFFFFFFFFL;
            }
        }
        return crc;
    }

    static byte[] encrypt(byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(new byte[16]));
        return cipher.doFinal(data);
    }

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
