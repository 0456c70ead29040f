/*
 * Robolectric tests of WA, the web activity, loading a local SiteServer in its WebView and handing
 * titles to the native player PA. Hints arrive in several ways: named JavaScript bridges, the
 * HlsWebViewClient seeing API requests or /watch loads, and a hidden resolver. WA then writes a
 * session, evaluates JavaScript on the page with a PlayerLaunchCallback to ask the current time,
 * and the answer starts PA for a result with the session path. answerTime() plays the page's side
 * of that exchange, and playerStarted() and session() read the resulting intent and its session
 * file. The fields site, wa, web and client are set up in start() before every test.
 */
package com.lornelor;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.*;
import app.download.*;
import java.io.File;
import java.util.*;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import app.web.HlsWebViewClient;
import stubs.SiteServer;

/** Issue 7: a title of the site plays in the native player, through the page's bridges and the client. */
@RunWith(RobolectricTestRunner.class)
public class SitePlayTest {
    private SiteServer site;
    private WA wa;
    private WebView web;
    private HlsWebViewClient client;

    @Before
    public void start() throws Exception {
        site = SiteServer.start(SiteServer.DEFAULT_PORT);
        wa = Robolectric.buildActivity(WA.class).setup().get();
        web = wa.webView;
        // The client is read only after WA has loaded the site root, so every test starts on that
        // page.
        waitFor(() -> url("/").equals(shadowOf(web).getLastLoadedUrl()));
        client = (HlsWebViewClient) shadowOf(web).getWebViewClient();
    }

    @After
    public void stop() {
        site.stop();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The deadline is 10 s of wall-clock time; the main looper is idled after each 20 ms sleep
        // so background fetches can post back.
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean(); ShadowLooper.idleMainLooper()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private String url(String path) { return site.base() + path; }
    /**
     * Bridges are looked up by the JavaScript name they were registered under.
     */
    private FrontendHintBridge hint() { return (FrontendHintBridge) shadowOf(web).getJavascriptInterface("AndroidPlayer"); }
    private WatchBridge watch() { return (WatchBridge) shadowOf(web).getJavascriptInterface("NativeWatchBridge"); }
    private PlayerBridge tap() { return (PlayerBridge) shadowOf(web).getJavascriptInterface("NativeDirectPlayBridge"); }

    /** The user is on a page of the site: the WebView loaded it and the client saw it. */
    private String onPage(String path) {
        web.loadUrl(url(path));
        // The history callback is called directly, so the client learns of the page as it would
        // from a real navigation.
        client.doUpdateVisitedHistory(web, url(path), false);
        return url(path);
    }

    private static WebResourceRequest req(String url, String method) {
        // A minimal main-frame GET or POST with a gesture and no headers, enough for the client's
        // URL and method checks.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    private WebResourceResponse fetch(String url, String method) { return client.shouldInterceptRequest(web, req(url, method)); }
    /**
     * True means the client cancelled the /watch?v=9 load, and false means the WebView may
     * proceed.
     */
    private boolean toWatch() { return client.shouldOverrideUrlLoading(web, req(url("/watch?v=9"), "GET")); }

    /** The page answers the current-time question; returns the player intent started, or null. */
    private Intent answerTime(String seconds) throws Exception {
        // The string passed in is the raw JavaScript result, such as "\"42.5\"" (a JSON-quoted
        // string) or "0".
        waitFor(() -> shadowOf(web).getLastEvaluatedJavascriptCallback() instanceof PlayerLaunchCallback);
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(seconds);
        return playerStarted();
    }

    private Intent playerStarted() {
        // Drains every intent started for a result and returns the first one aimed at PA;
        // filterEquals compares only the target component, not the extras.
        for (ShadowActivity.IntentForResult i; (i = shadowOf(wa).getNextStartedActivityForResult()) != null; )
            if (i.intent.filterEquals(new Intent(wa, PA.class))) return i.intent;
        return null;
    }

    private static JSONObject session(Intent player) throws Exception {
        assertEquals("online", player.getStringExtra("player_mode"));
        // The session is read back from the file named in the intent, so tests check what PA will
        // actually open.
        return new JSONObject(kotlin.io.FilesKt.readText(new File(player.getStringExtra("streaming_session_path")), kotlin.text.Charsets.UTF_8));
    }

    private static String episode(Intent player) throws Exception { return session(player).getString("episodeId"); }

    @Test
    public void registersTheFourBridgesOnOneResolver() {
        assertTrue(hint() != null && watch() != null);
        assertTrue(shadowOf(web).getJavascriptInterface("NativeEpisodeBridge") instanceof WatchContextBridge);
        assertSame(wa.playerBridge, tap());
        // The helper's main URL is the server base.
        assertEquals(site.base(), wa.playbackHelper.getMainUrl());
    }

    @Test
    public void watchContextThenMoveToWatchPlaysTheChosenEpisodeAndQuality() throws Exception {
        String detail = onPage("/series/ser123");
        // Season 1, episode 2 at 1080p; the resulting episode id is ser123-e2.
        assertTrue(hint().setWatchContext("{\"type\":\"series\",\"id\":\"ser123\",\"season\":1,\"episode\":2,\"quality\":\"1080p\"}"));
        assertTrue(watch().beginWatch(detail, "null", "push"));
        Intent player = answerTime("\"42.5\"");
        // "42.5" seconds becomes 42500 ms.
        assertEquals(42500L, player.getLongExtra("online_start_position_ms", -1));
        JSONObject s = session(player);
        assertEquals(url("/api/series/public/ser123"), s.getString("apiUrl"));
        assertEquals("ser123-e2", s.getString("episodeId"));
        assertEquals("1080p", s.getString("quality"));
        // The detail page is remembered as the URL to return to.
        assertEquals(detail, wa.urlBeforePlayer);
    }

    @Test
    public void detailPageTapPlaysTheCapturedEpisode() throws Exception {
        String payload = "{\"episodeId\":\"ser123-e1\",\"season\":1,\"episode\":1}";
        ((WatchContextBridge) shadowOf(web).getJavascriptInterface("NativeEpisodeBridge")).capture(payload);
        tap().play(onPage("/series/ser123"), payload);
        JSONObject s = session(answerTime("0"));
        assertEquals("ser123-e1", s.getString("episodeId"));
        // With no quality given, the session uses 720p.
        assertEquals("720p", s.getString("quality"));
        assertTrue(site.requests.contains("/api/series/public/ser123"));
    }

    @Test
    public void pageApiRequestIsAnsweredAndKeptAsSnapshot() throws Exception {
        // A GET of the movie API is intercepted and answered with 200 and the title's JSON, and
        // the helper keeps it as a MOVIE snapshot.
        WebResourceResponse r = fetch(url("/api/movies/public/mov123"), "GET");
        assertEquals(200, r.getStatusCode());
        assertTrue(new String(r.getData().readAllBytes(), "UTF-8").startsWith("{\"id\":\"mov123\""));
        assertEquals(ContentKind.MOVIE, wa.playbackHelper.snapshot.kind);
        // A tap on that title uses the snapshot: no second fetch.
        tap().play(onPage("/movie/mov123"), "{}");
        assertEquals("mov123", episode(answerTime("0")));
        assertEquals(1, Collections.frequency(site.requests, "/api/movies/public/mov123"));
        // A null response leaves the load to the WebView; POSTs and other hosts are not
        // intercepted.
        assertNull(fetch(url("/api/movies/public/mov123"), "POST"));
        assertNull(fetch("http://example.org/api/movies/public/mov123", "GET"));
    }

    @Test
    public void watchLoadWithoutContextRunsHiddenResolverUntilTheApiAnswers() throws Exception {
        onPage("/");
        // The /watch load is not cancelled, because no context exists, and the hidden resolver
        // starts.
        assertFalse(toWatch());
        assertTrue(wa.hiddenWatchResolver.active);
        // While the resolver runs, master playlists get an empty 204; after it stops they pass
        // through again.
        assertEquals(204, fetch(url("/hls/x/master.m3u8"), "GET").getStatusCode());
        // The page loads the title's API: the resolver hands it to the player.
        fetch(url("/api/series/public/ser123"), "GET");
        assertEquals("ser123-e1", episode(answerTime("3")));
        assertFalse(wa.hiddenWatchResolver.active);
        assertNull(fetch(url("/hls/x/master.m3u8"), "GET"));
    }

    @Test
    public void spaWatchWithoutContextTimesOutWithAMessage() throws Exception {
        assertFalse(watch().beginWatch(onPage("/"), "null", "push"));
        assertTrue(wa.hiddenWatchResolver.active);
        long generation = wa.playbackHelper.generation.get();
        // Advancing 21 s of looper time passes the resolver's timeout.
        ShadowLooper.idleMainLooper(21, SECONDS);
        assertFalse(wa.hiddenWatchResolver.active);
        assertEquals("Unable to prepare stream. Please try again.", ShadowToast.getTextOfLatestToast());
        // The generation counter rises on timeout.
        assertTrue(wa.playbackHelper.generation.get() > generation);
        assertNull(playerStarted());
    }

    @Test
    public void closingThePlayerResetsTheLaunchAndLeavesAStaleWatchPage() throws Exception {
        String detail = onPage("/movie/mov123");
        tap().play(detail, "{}");
        Intent player = answerTime("0");
        // The launch flag stays set while the player is open.
        assertTrue(wa.launchInProgress.get());
        web.loadUrl(url("/watch"));
        // -1 is RESULT_OK.
        shadowOf(wa).receiveResult(player, -1, null);
        assertFalse(wa.launchInProgress.get());
        assertFalse(wa.playerBridge.active.get());
        // The page gets a "player-closed" event, the WebView is resumed, and the detail page is
        // reloaded even though /watch was loaded after it.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("\"player-closed\""));
        assertTrue(shadowOf(web).wasOnResumeCalled());
        assertEquals(detail, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void pendingWatchHistoryGoesToThePageAndIsClearedOnOk() throws Exception {
        SharedPreferences prefs = wa.getSharedPreferences("native_watch_sync", 0);
        // The pending list holds one entry with key watch_progress:mov123.
        String entry = new PlaybackProgress("watch_progress:mov123", new JSONObject(), 12, 100, 5L).toJson().toString();
        prefs.edit().putString("pending", "[" + entry + "]").commit();
        // Finishing a page of the site pushes the pending history to it through JavaScript.
        client.onPageFinished(web, onPage("/"));
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("watch_progress:mov123"));
        ValueCallback<String> cb = shadowOf(web).getLastEvaluatedJavascriptCallback();
        // An error answer keeps the pending list.
        cb.onReceiveValue("\"error:QuotaExceeded\"");
        assertNotNull(prefs.getString("pending", null));
        // A page of another site is not given the history.
        web.loadUrl("http://example.org/");
        client.onPageFinished(web, "http://example.org/");
        // For another host, no evaluation with a callback takes place.
        assertNull(shadowOf(web).getLastEvaluatedJavascriptCallback());
        // The earlier callback, answered with "ok:1", clears the pending list.
        cb.onReceiveValue("\"ok:1\"");
        assertNull(prefs.getString("pending", null));
    }

    @Test
    public void watchContextRulesAndItsTwentySecondLife() throws Exception {
        // Type "Movie " with a capital and a trailing space is accepted.
        assertTrue(hint().setWatchContext("{\"type\":\"Movie \",\"id\":\"mov123\",\"quality\":\"1080p\"}"));
        // All four are refused: a movie id of ab12, a series without season or episode, an unknown
        // type, and text that is not JSON.
        for (String bad : new String[]{"{\"type\":\"movie\",\"id\":\"ab12\"}", "{\"type\":\"series\",\"id\":\"ser123\"}", "{\"type\":\"show\",\"id\":\"mov123\"}", "no json"})
            assertFalse(bad, hint().setWatchContext(bad));
        // The client's /watch handling: the load is cancelled, the earlier valid context plays.
        String home = onPage("/");
        assertTrue(toWatch());
        JSONObject s = session(answerTime("0"));
        assertEquals("mov123", s.getString("episodeId"));
        assertEquals("1080p", s.getString("quality"));
        assertEquals(home, wa.urlBeforePlayer);
        // A context older than 20 s is dropped: the hidden resolver starts.
        assertTrue(hint().setWatchContext("{\"type\":\"movie\",\"id\":\"mov123\"}"));
        // 21 s is past the context's 20 s life.
        ShadowLooper.idleMainLooper(21, SECONDS);
        assertFalse(toWatch());
        assertTrue(wa.hiddenWatchResolver.active);
    }

    @Test
    public void aNewerContextForTheTitleBeingFetchedDecidesTheEpisode() throws Exception {
        // The 700 ms delay keeps the first fetch running while the second context arrives.
        site.delays.put("/api/series/public/ser123", 700L);
        String detail = onPage("/series/ser123");
        for (int e = 1; e <= 2; e++) {
            assertTrue(hint().setWatchContext("{\"type\":\"series\",\"id\":\"ser123\",\"episode\":" + e + "}"));
            assertTrue(watch().beginWatch(detail, "null", "push"));
            // Each round waits until a fetch job exists.
            waitFor(() -> wa.playbackHelper.fetchJob != null);
        }
        assertEquals("ser123-e2", episode(answerTime("0")));
        // Both contexts share one API request; the newer context, episode 2, wins.
        assertEquals(1, Collections.frequency(site.requests, "/api/series/public/ser123"));
    }

    @Test
    public void tapHintPicksTheEpisodeByIdThenNumbersThenText() throws Exception {
        fetch(url("/api/series/public/ser123"), "GET");
        String detail = onPage("/series/ser123");
        // The id wins over a conflicting number; an unknown id falls back to season and episode
        // numbers, then to text; when nothing matches, episode 1 plays.
        String[][] cases = {{"{\"episodeId\":\"ser123-e2\",\"episode\":1}", "ser123-e2"},
                {"{\"episodeId\":\"nope\",\"season\":1,\"episode\":2}", "ser123-e2"},
                {"{\"text\":\"Season 1 Ep 2\"}", "ser123-e2"}, {"{\"id\":\"nope\"}", "ser123-e1"}};
        for (String[] c : cases) {
            tap().play(detail, c[0]);
            Intent player = answerTime("0");
            assertEquals(c[0], c[1], episode(player));
            // Each player is closed before the next tap, since only one launch runs at a time.
            shadowOf(wa).receiveResult(player, -1, null);
        }
    }

    @Test
    public void oneLaunchAtATimeAndTheWatchdogFreesAStalledOne() throws Exception {
        onPage("/");
        // sessionSink is fed session paths directly; a second path while the first launch waits
        // does not ask the page again.
        wa.playbackHelper.sessionSink.invoke("/s1");
        ValueCallback<String> first = shadowOf(web).getLastEvaluatedJavascriptCallback();
        wa.playbackHelper.sessionSink.invoke("/s2");
        assertSame(first, shadowOf(web).getLastEvaluatedJavascriptCallback());
        // After 5 s the watchdog clears the launch flag.
        ShadowLooper.idleMainLooper(5, SECONDS);
        assertFalse(wa.launchInProgress.get());
        // A late answer to the stalled launch starts no player.
        first.onReceiveValue("0");
        assertNull(playerStarted());
        wa.playbackHelper.sessionSink.invoke("/s3");
        // A new launch after the watchdog runs normally and carries its own path.
        assertEquals("/s3", answerTime("1").getStringExtra("streaming_session_path"));
    }
}
