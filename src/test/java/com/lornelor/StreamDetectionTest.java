/*
 * Checks how the app handles an HLS stream that the page navigates to: fetching the playlists, the
 * dialog it shows, and the download task and job it queues. Before each test a fresh SiteServer
 * and WA are started, and the test waits until the first WebView in the window has been given a
 * URL. It then sets a fixed user agent and a cookie and takes the WebView's client, so navigation
 * can be simulated by calling the client directly. Helpers search the dialog's view tree, read the
 * stored task JSON from shared preferences and read the pending job. Assertions also rely on the
 * server's record of request paths and headers, and on its failures map to make one playlist fail.
 */
package com.lornelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Spinner;

import app.download.BestSourceClickListener;
import app.download.DialogClickListener;
import app.download.DownloadUtilsKt;
import app.download.HlsAudioTrack;
import app.download.HlsSnapshot;
import app.download.HlsVideoTrack;

import com.lornelor.in.HDownloadJobService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.SiteServer;

/** A stream the WebView navigates to is loaded, offered to play or download, and queued as a download. */
@RunWith(RobolectricTestRunner.class)
public class StreamDetectionTest {
    /**
     * A user agent no default would carry, so the header check shows that the WebView's own agent
     * is forwarded.
     */
    private static final String UA = "PageAgent/1.0";
    private SiteServer site;
    private WA wa;
    private WebView web;
    private WebViewClient client;

    @Before
    public void start() throws Exception {
        // The server must be up before WA is built; stop() in @After releases its port lock, so
        // the next test's start can bind the port.
        site = SiteServer.start(SiteServer.DEFAULT_PORT);
        wa = Robolectric.buildActivity(WA.class).setup().get();
        // Depth-first, the first WebView found is used; get(0) throws if the window holds none.
        web = all(wa.getWindow().getDecorView(), WebView.class, new ArrayList<>()).get(0);
        // waitFor gives up silently after ten seconds, so a WebView that loads nothing fails only
        // at a later assertion.
        waitFor(() -> Shadows.shadowOf(web).getLastLoadedUrl() != null);
        web.getSettings().setUserAgentString(UA);
        // Every playlist request is later expected to carry exactly this cookie.
        CookieManager.getInstance().setCookie(site.base(), "sid=abc123");
        // Robolectric performs no navigation, so tests call this client's callbacks themselves.
        client = Shadows.shadowOf(web).getWebViewClient();
    }

    @After
    public void stop() {
        site.stop();
    }

    /**
     * Polls every 10 ms for up to 10 s, idling the main looper each round so posted dialogs and
     * toasts appear; the final idle runs anything posted after the last check. A timeout is not a
     * failure here.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
    }

    private static WebResourceRequest request(String url) {
        // A main-frame GET with a user gesture, no redirect and no headers, as a tap on a link
        // would give.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
    }

    /** The page navigates to the stream; returns the dialog the app shows once the playlists are loaded. */
    private Dialog navigate(String path) throws InterruptedException {
        // The client must take the stream URL over (return true) instead of letting the WebView
        // load it.
        assertTrue(client.shouldOverrideUrlLoading(web, request(site.base() + path)));
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no stream dialog", dialog);
        return dialog;
    }

    /**
     * Collects the root and every descendant of the given type in depth-first order, appending to
     * out and returning it.
     */
    private static <T extends View> List<T> all(View root, Class<T> type, List<T> out) {
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) all(((ViewGroup) root).getChildAt(i), type, out);
        }
        return out;
    }

    /** The dialog's button whose text is key, or whose click listener is of class key. */
    private static Button button(Dialog dialog, Object key) {
        // A String key matches the button text and a Class key matches the click listener's class;
        // the first match in tree order wins.
        for (Button b : all(dialog.getWindow().getDecorView(), Button.class, new ArrayList<>())) {
            View.OnClickListener l = Shadows.shadowOf(b).getOnClickListener();
            if (key.equals(b.getText().toString()) || key instanceof Class && ((Class<?>) key).isInstance(l)) return b;
        }
        throw new AssertionError("no button " + key);
    }

    /**
     * Null when the dialog has no Spinner, as for a master without audio renditions.
     */
    private static Spinner spinner(Dialog dialog) {
        List<Spinner> found = all(dialog.getWindow().getDecorView(), Spinner.class, new ArrayList<>());
        return found.isEmpty() ? null : found.get(0);
    }

    /** The snapshot the dialog offers, as its best-source button holds it. */
    private static HlsSnapshot snapshot(Dialog dialog) {
        return ((BestSourceClickListener) Shadows.shadowOf(button(dialog, BestSourceClickListener.class)).getOnClickListener()).snapshot;
    }

    private JSONObject storedTask() throws Exception {
        // Tasks are a JSON array under "tasks" in the "downloads" preferences, "[]" when absent;
        // exactly one is required, so a task queued twice fails.
        String raw = wa.getSharedPreferences("downloads", Context.MODE_PRIVATE).getString("tasks", "[]");
        JSONArray tasks = new JSONArray(raw);
        assertEquals(1, tasks.length());
        return tasks.getJSONObject(0);
    }

    private static String read(String path) throws Exception {
        // The task's playlist paths name files on disk; reading them shows the playlist text was
        // saved.
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    /** The scheduled download job for the stored task. */
    private void scheduledJob(String id) {
        // Exactly one pending job must exist, for HDownloadJobService, with the task's id as its
        // download_id extra.
        JobScheduler scheduler = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        List<JobInfo> jobs = scheduler.getAllPendingJobs();
        assertEquals(1, jobs.size());
        JobInfo job = jobs.get(0);
        assertEquals(HDownloadJobService.class.getName(), job.getService().getClassName());
        assertEquals(id, job.getExtras().getString("download_id"));
    }

    @Test
    public void streamNavigationLoadsEveryPlaylistWithThePagesHeaders() throws Exception {
        Dialog dialog = navigate("/hls/a/master.m3u8");
        for (String file : new String[]{"master", "video_360", "video_720", "audio_en", "audio_de"}) {
            // The server keeps only the latest request's headers per path, so each playlist is
            // checked as last fetched.
            Map<String, List<String>> h = site.headers.get("/hls/a/" + file + ".m3u8");
            assertNotNull(file + " not loaded", h);
            assertEquals(UA, h.get("User-agent").get(0));
            assertEquals("sid=abc123", h.get("Cookie").get(0));
            // The Referer is the site's base URL with a trailing slash.
            assertEquals(site.base() + "/", h.get("Referer").get(0));
        }
        // The master lists a subtitle playlist, but it must not be fetched.
        assertFalse(site.requests.contains("/hls/a/subs_en.m3u8"));
        HlsSnapshot snap = snapshot(dialog);
        assertTrue(snap.isMasterPlaylist);
        assertEquals(2, snap.videoTracks.size());
        // Index 1 is the 720p variant because the master lists 360p first; the test expects that
        // order kept.
        HlsVideoTrack hd = (HlsVideoTrack) snap.videoTracks.get(1);
        assertEquals(Long.valueOf(2400000), hd.bandwidth);
        assertEquals("1280x720", hd.resolution);
        assertEquals("avc1.4d401f,mp4a.40.2", hd.codecs);
        assertEquals("aud", hd.audioGroup);
        // The master's relative "video_720.m3u8" is resolved against the master's directory.
        assertEquals(site.base() + "/hls/a/video_720.m3u8", hd.resolvedUrl);
        assertTrue(hd.playlistText.contains("video_720_3.ts"));
        // Deutsch is the second audio rendition in the master, after English.
        HlsAudioTrack de = (HlsAudioTrack) snap.audioTracks.get(1);
        assertEquals("Deutsch", de.name);
        assertEquals("de", de.language);
        assertTrue(de.playlistText.contains("audio_de_0.ts"));
    }

    @Test
    public void dialogOffersPlayAndDownloadAndPlaysTheStreamNatively() throws Exception {
        // A page start on a stream URL must bring up the same dialog as an overridden navigation.
        client.onPageStarted(web, site.base() + "/hls/a/master.m3u8", null);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        Spinner audio = spinner(dialog);
        // The spinner lists both audio renditions in master order, English then Deutsch.
        assertEquals(2, audio.getAdapter().getCount());
        assertEquals("Deutsch", audio.getAdapter().getItem(1));
        assertEquals(0, ((DialogClickListener) Shadows.shadowOf(button(dialog, DialogClickListener.class)).getOnClickListener()).kind);
        // Play must close the dialog and start PA with the master URL as the "video_path" extra.
        button(dialog, "Play").performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        Intent play = Shadows.shadowOf(wa).getNextStartedActivity();
        assertEquals(PA.class.getName(), play.getComponent().getClassName());
        assertEquals(site.base() + "/hls/a/master.m3u8", play.getStringExtra("video_path"));

        // That player queues the stream on a still tap, resolved as the browser's download is; once queued,
        // the next tap toggles the controls and queues nothing more.
        PA pa = Robolectric.buildActivity(PA.class, play).setup().get();
        // Each tap is a down and an up at the same point (160, 300) with no time between them;
        // after the first tap queues the task, the second wait ends at once.
        boolean shown = pa.controlsVisible;
        for (int tap = 0; tap < 2; tap++) {
            pa.playerView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 160, 300, 0));
            pa.playerView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 160, 300, 0));
            waitFor(() -> !DownloadUtilsKt.loadTasks(pa).isEmpty());
        }
        pa.releasePlayer();
        JSONObject task = storedTask();
        // Queued from the player without an audio choice, the task takes the 720p variant (2400000
        // against 800000) and the English rendition, which the master marks DEFAULT=YES.
        assertEquals(site.base() + "/hls/a/video_720.m3u8", task.getString("videoUrl"));
        assertEquals(site.base() + "/hls/a/audio_en.m3u8", task.getString("audioUrl"));
        // Only the second tap toggled the controls, so they end opposite to how they started.
        assertEquals(!shown, pa.controlsVisible);
    }

    @Test
    public void onlyStreamUrlsAreTakenOver() throws Exception {
        // Neither a plain page nor a src holding a bare file name is taken over, and neither
        // triggers any /hls/ request.
        assertFalse(client.shouldOverrideUrlLoading(web, request(site.base() + "/movie/1")));
        assertFalse(client.shouldOverrideUrlLoading(web, request(site.base() + "/player?src=stream.m3u8")));
        assertFalse(site.requests.stream().anyMatch(r -> r.startsWith("/hls/")));
        String stream = site.base() + "/hls/q/master.m3u8";
        // With an encoded absolute stream URL as src, the navigation is taken over and the
        // snapshot's masterUrl is the decoded URL.
        Dialog dialog = navigate("/player?src=" + Uri.encode(stream));
        assertEquals(stream, snapshot(dialog).masterUrl);
    }

    @Test
    public void bestSourceQueuesTheHighestVideoWithTheChosenAudioAndSchedulesTheJob() throws Exception {
        Dialog dialog = navigate("/hls/a/master.m3u8");
        // Index 1 selects Deutsch, so the task must carry the de rendition and language "de".
        spinner(dialog).setSelection(1);
        button(dialog, BestSourceClickListener.class).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        JSONObject task = storedTask();
        assertEquals(site.base() + "/hls/a/video_720.m3u8", task.getString("videoUrl"));
        assertEquals(site.base() + "/hls/a/audio_de.m3u8", task.getString("audioUrl"));
        assertEquals("de", task.getString("language"));
        assertEquals("Queued", task.getString("status"));
        // Both saved playlists must be the full media playlists, starting from segment 0.
        assertTrue(read(task.getString("videoPlaylistPath")).contains("video_720_0.ts"));
        assertTrue(read(task.getString("audioPlaylistPath")).contains("audio_de_0.ts"));
        scheduledJob(task.getString("id"));
    }

    @Test
    public void masterWithoutAudioQueuesTheVideoAlone() throws Exception {
        // A noaudio master has no audio renditions, so the dialog shows no spinner and the task's
        // audio fields are stored as JSON null.
        Dialog dialog = navigate("/hls/noaudio1/master.m3u8");
        assertNull(spinner(dialog));
        button(dialog, DialogClickListener.class).performClick();
        ShadowLooper.idleMainLooper();
        JSONObject task = storedTask();
        assertEquals(site.base() + "/hls/noaudio1/video_720.m3u8", task.getString("videoUrl"));
        assertTrue(task.isNull("audioUrl"));
        assertTrue(task.isNull("audioPlaylistPath"));
        assertTrue(read(task.getString("videoPlaylistPath")).contains("video_720_3.ts"));
        scheduledJob(task.getString("id"));
    }

    @Test
    public void mediaPlaylistGivenAsTheStreamIsQueuedDirectly() throws Exception {
        Dialog dialog = navigate("/hls/a/video_720.m3u8");
        assertFalse(snapshot(dialog).isMasterPlaylist);
        // A media playlist has no children, so the one /hls/ request is the playlist itself.
        assertEquals(1, site.requests.stream().filter(r -> r.startsWith("/hls/")).count());
        button(dialog, BestSourceClickListener.class).performClick();
        ShadowLooper.idleMainLooper();
        JSONObject task = storedTask();
        assertEquals(site.base() + "/hls/a/video_720.m3u8", task.getString("videoUrl"));
        assertTrue(task.isNull("audioUrl"));
        // The stored playlist is the complete media playlist, ending tag included.
        assertTrue(read(task.getString("videoPlaylistPath")).contains("#EXT-X-ENDLIST"));
        scheduledJob(task.getString("id"));
    }

    @Test
    public void streamWhoseChildPlaylistFailsIsNotOffered() throws Exception {
        // The server answers this child playlist with status 500, so the stream must not be
        // offered.
        site.failures.put("/hls/b/audio_de.m3u8", 500);
        assertTrue(client.shouldOverrideUrlLoading(web, request(site.base() + "/hls/b/master.m3u8")));
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Unable to load this stream", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        // After the failure no dialog is shown, a toast reports it, and WA's loader view is GONE.
        assertEquals(View.GONE, wa.loader.getVisibility());
    }
}
