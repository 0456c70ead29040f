/*
 * Robolectric tests that drive WA through its WebViewClient and WebChromeClient callbacks, its
 * back dispatcher and its dialog buttons, while a local SiteServer serves the configuration and
 * pages and can inject failures or update fields. Most steps follow one pattern: act, then idle
 * the main looper, or poll with await, until the asynchronous result appears. Dialogs are read
 * through ShadowDialog's latest dialog, so each check concerns the newest one shown. Connectivity
 * is switched through the ConnectivityManager shadow, and permission answers are replayed through
 * the activity-result path the platform uses.
 */
package com.lornelor;

import static org.junit.Assert.*;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.view.*;
import android.webkit.*;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.lornelor.in.DA;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;
import app.web.HlsWebViewClient;
import stubs.SiteServer;

/** The browser activity WA and its WebView client, against the stand-in site server. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    private SiteServer site;

    @Before
    public void startSite() throws Exception {
        site = SiteServer.start(SiteServer.DEFAULT_PORT);
    }

    @After
    public void stopSite() {
        site.stop();
    }

    /**
     * Checks the condition first, so a condition that is already true returns at once. Otherwise
     * it sleeps 20 ms and idles the main looper on each turn, and fails with "timed out" once 10
     * seconds have passed.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean(); ShadowLooper.idleMainLooper()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * Last URL given to the WebView's load call, as the shadow records it; null until the activity
     * has loaded anything.
     */
    static String loaded(WA wa) {
        return Shadows.shadowOf(wa.webView).getLastLoadedUrl();
    }

    /**
     * Builds WA through create, start and resume with the intent, which may be null, then waits
     * for its first load.
     */
    static WA open(Intent intent) throws InterruptedException {
        WA wa = Robolectric.buildActivity(WA.class, intent).setup().get();
        await(() -> loaded(wa) != null);
        return wa;
    }

    /**
     * The cast holds only while WA installs an HlsWebViewClient on its WebView.
     */
    static HlsWebViewClient client(WA wa) {
        return (HlsWebViewClient) Shadows.shadowOf(wa.webView).getWebViewClient();
    }

    /**
     * Minimal GET request with a user gesture and no headers; the mainFrame flag lets the client
     * tell top-level navigations from subresource loads.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); } };
    }

    /**
     * Depth-first search for a TextView whose text has exactly these characters; contentEquals
     * compares the characters only, so any styling spans are ignored. Returns the first match or
     * null.
     */
    static TextView text(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return (TextView) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = text(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Up resets the shadow to its default connected state; down removes every network, so the
     * activity's connectivity check sees none.
     */
    static void setNetwork(boolean up) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        if (up) ShadowConnectivityManager.reset();
        else Shadows.shadowOf(cm).clearAllNetworks();
    }

    /**
     * Returns the newest dialog only if it is a showing AlertDialog; a dismissed dialog or a
     * bottom sheet gives null, so await(() -> alert() != null) waits for a visible alert.
     */
    static AlertDialog alert() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    static String title(AlertDialog d) {
        // Reads the title from appcompat's alertTitle view, the view in which AlertDialog places
        // its title.
        return String.valueOf(((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText());
    }

    static void click(AlertDialog d, int which) {
        // Idling after the click lets any work the button handler posts run before the test
        // asserts.
        d.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Android's answer to the last permission request, delivered the way the system does. */
    static void answer(WA wa, int result) {
        // The names and a one-entry result array go in the extras that the permission result
        // carries. They are dispatched under the "@android:requestPermissions:" key with the
        // original request code, so the activity's permission callback runs. The single result
        // fits only one-permission requests.
        ShadowActivity.PermissionsRequest asked = Shadows.shadowOf(wa).getLastRequestedPermission();
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
        Shadows.shadowOf(wa).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK, data);
    }

    @Test
    public void opensTheConfiguredSiteOrTheUrlExtraAndSavesTheLastAndRecentPages() throws Exception {
        WA wa = open(null);
        String home = site.base() + "/";
        assertEquals(home, loaded(wa));
        assertEquals(home, wa.resolvedServerUrl);
        // Page start shows the loader and page finish hides it again.
        client(wa).onPageStarted(wa.webView, home, null);
        assertEquals(View.VISIBLE, wa.loader.getVisibility());
        client(wa).onPageFinished(wa.webView, home);
        assertEquals(View.GONE, wa.loader.getVisibility());
        // The last finished page is saved even on another host; the later null finish is ignored,
        // so lastWebViewUrl still holds the other page.
        client(wa).onPageFinished(wa.webView, "https://other.example/page");
        client(wa).onPageFinished(wa.webView, null);
        SharedPreferences prefs = wa.getSharedPreferences("browser", Context.MODE_PRIVATE);
        assertEquals("https://other.example/page", prefs.getString("lastWebViewUrl", null));
        // recentUrls is a JSON array with the newest page first: after home and then the other
        // page, it holds [other, home]. org.json writes each '/' as '\/', hence the replace on
        // home.
        assertEquals("[\"https:\\/\\/other.example\\/page\",\"" + home.replace("/", "\\/") + "\"]", prefs.getString("recentUrls", null));

        String page = home + "movie/1";                               // the url extra (DA's back)
        // A url extra takes the place of the configured home as the first page loaded.
        assertEquals(page, loaded(open(new Intent(RuntimeEnvironment.getApplication(), WA.class).putExtra("url", page))));
    }

    @Test
    public void aFailedConfigurationShowsTheBadLinkDialogWhoseReloadFetchesItAgain() throws Exception {
        // The configuration request answers HTTP 500 until the entry is cleared, so the first
        // fetch fails.
        site.failures.put("/config.json", 500);
        WA wa = Robolectric.buildActivity(WA.class).setup().get();
        await(() -> alert() != null);
        assertEquals("Unable to open the site", title(alert()));
        // Clearing the failure before the click lets Reload's second fetch succeed, and the dialog
        // flag then resets.
        site.failures.clear();
        click(alert(), AlertDialog.BUTTON_POSITIVE);                 // Reload
        await(() -> loaded(wa) != null);
        assertFalse(wa.dialogShowing);
    }

    @Test
    public void withNoNetworkTheDialogRetriesOpensDownloadsOrExits() throws Exception {
        // Offline before setup, so the no-internet dialog is already showing when setup returns
        // and needs no await.
        setNetwork(false);
        WA wa = Robolectric.buildActivity(WA.class).setup().get();
        assertEquals("No internet connection", title(alert()));
        AlertDialog first = alert();
        click(first, AlertDialog.BUTTON_POSITIVE);                   // Retry, still offline
        // Retry while still offline shows a fresh dialog instead of keeping the first one, and the
        // flag stays set.
        assertNotSame(first, alert());
        assertTrue(wa.dialogShowing);

        click(alert(), AlertDialog.BUTTON_NEUTRAL);                  // Downloads
        // The Downloads button starts an activity whose intent carries opened_offline set to true.
        assertTrue(Shadows.shadowOf(wa).getNextStartedActivity().getBooleanExtra("opened_offline", false));
        assertFalse(wa.dialogShowing);

        setNetwork(true);
        // Called directly to get the dialog while online, so Retry can be seen to lead to a load.
        wa.showNoInternetDialog();
        click(alert(), AlertDialog.BUTTON_POSITIVE);                 // Retry, back online
        await(() -> loaded(wa) != null);
        setNetwork(false);
        wa.showNoInternetDialog();
        click(alert(), AlertDialog.BUTTON_NEGATIVE);                 // Exit
        assertTrue(wa.isFinishing());
    }

    @Test
    public void aMainPageLoadErrorChecksTheLinkAndShowsOneDialogAtATime() throws Exception {
        WA wa = open(null);
        WebResourceError lookup = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "lookup"; }
        };
        int before = ShadowDialog.getShownDialogs().size();
        // The subresource error (mainFrame false) is ignored. The two main-frame errors that
        // follow still show only one dialog, as the shown-dialog count rising by exactly one
        // proves.
        client(wa).onReceivedError(wa.webView, request(site.base() + "/x.png", false), lookup);
        client(wa).onReceivedError(wa.webView, request(site.base() + "/", true), lookup);
        client(wa).onReceivedError(wa.webView, request(site.base() + "/", true), lookup);
        await(() -> alert() != null);
        // A further sleep and idle give any late second dialog time to appear before the count is
        // taken.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertEquals(before + 1, ShadowDialog.getShownDialogs().size());
        assertEquals("Unable to open the site", title(alert()));

        click(alert(), AlertDialog.BUTTON_POSITIVE);                 // Reload
        // Reload on this dialog calls the WebView's reload exactly once.
        assertEquals(1, Shadows.shadowOf(wa.webView).getReloadInvocations());
        assertFalse(wa.dialogShowing);

        // With the network down, the same main-frame error shows the no-internet dialog instead of
        // the bad-link one.
        setNetwork(false);
        client(wa).onReceivedError(wa.webView, request(site.base() + "/", true), lookup);
        await(() -> alert() != null);
        assertEquals("No internet connection", title(alert()));
    }

    @Test
    public void sameSiteLinksStayAndOtherLinksOpenOutside() throws Exception {
        WA wa = open(null);
        HlsWebViewClient c = client(wa);
        ShadowActivity shadow = Shadows.shadowOf(wa);
        shadow.clearNextStartedActivities();
        // false means the WebView loads a same-site URL itself, and no activity is started.
        assertFalse(c.shouldOverrideUrlLoading(wa.webView, request(site.base() + "/movie/1", true)));
        assertNull(shadow.getNextStartedActivity());

        // Other hosts and non-http schemes both return true and start an ACTION_VIEW intent with
        // the URL unchanged.
        for (String url : new String[]{"https://other.example/a", "mailto:me@example.com"}) {
            assertTrue(c.shouldOverrideUrlLoading(wa.webView, request(url, true)));
            Intent out = shadow.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, out.getAction());
            assertEquals(url, out.getDataString());
        }
        String link = "intent://scan/#Intent;scheme=zxing;component=com.evil/.Steal;end";
        assertTrue(c.shouldOverrideUrlLoading(wa.webView, request(link, true)));
        Intent out = shadow.getNextStartedActivity();
        assertEquals("zxing://scan/", out.getDataString());
        assertTrue(out.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(out.getComponent());
    }

    @Test
    public void backGoesBackInTheWebViewThenAsksBeforeExiting() throws Exception {
        WA wa = open(null);
        // With history available, back calls goBack on the WebView and shows no dialog.
        Shadows.shadowOf(wa.webView).setCanGoBack(true);
        wa.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, Shadows.shadowOf(wa.webView).getGoBackInvocations());

        Shadows.shadowOf(wa.webView).setCanGoBack(false);
        wa.getOnBackPressedDispatcher().onBackPressed();
        AlertDialog exit = alert();
        assertEquals("Exit App", title(exit));
        // A second back while the exit dialog is showing keeps that same dialog instead of
        // stacking a new one.
        wa.getOnBackPressedDispatcher().onBackPressed();
        assertSame(exit, alert());
        click(exit, AlertDialog.BUTTON_NEGATIVE);                    // Cancel
        assertFalse(wa.isFinishing());
        assertFalse(wa.dialogShowing);

        // A fresh back press opens the exit dialog again, and its positive button finishes the
        // activity.
        wa.getOnBackPressedDispatcher().onBackPressed();
        click(alert(), AlertDialog.BUTTON_POSITIVE);                 // Exit
        assertTrue(wa.isFinishing());
    }

    @Test
    public void theUpdateSheetOpensTheLinkComesBackAndLaterOpensTheSiteOrForcedExits() throws Exception {
        String link = site.base() + "/app.apk";
        // Extra fields that the site adds to its configuration answer: an update with a link and a
        // message.
        site.updateFields = "\"update_available\":true,\"update_url\":\"" + link + "\",\"update_message\":\"Version 2\"";
        String page = site.base() + "/movie/1";                       // the page asked for stays Later's target
        // The url extra is the page that Later must load once the update sheet is dismissed.
        ActivityController<WA> controller = Robolectric.buildActivity(WA.class,
                new Intent(RuntimeEnvironment.getApplication(), WA.class).putExtra("url", page)).setup();
        WA wa = controller.get();
        await(() -> ShadowDialog.getLatestDialog() instanceof BottomSheetDialog);
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        assertNotNull(text(sheet.getWindow().getDecorView(), "Version 2"));

        // Update dismisses the sheet and starts an activity whose data is update_url.
        text(sheet.getWindow().getDecorView(), "Update").performClick();
        assertFalse(sheet.isShowing());
        assertEquals(link, Shadows.shadowOf(wa).getNextStartedActivity().getDataString());

        controller.pause().resume();                                 // back without updating
        // Coming back after leaving for the update shows the prompt again as a new dialog, not the
        // first sheet.
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again.isShowing() && again != sheet);
        // Later loads the page from the url extra, not the configured home.
        text(again.getWindow().getDecorView(), "Later").performClick();
        assertEquals(page, loaded(wa));
        // After Later, a further pause and resume shows no new prompt.
        controller.pause().resume();
        assertSame(again, ShadowDialog.getLatestDialog());

        // With force_update the prompt offers no Later; Exit finishes the activity, and no page is
        // ever loaded.
        site.updateFields = "\"update_available\":true,\"update_url\":\"example.com/app\",\"force_update\":true";
        WA forced = Robolectric.buildActivity(WA.class).setup().get();
        // Waits until a dialog other than the previous prompt is the latest one, which is the new
        // activity's prompt.
        await(() -> ShadowDialog.getLatestDialog() != again);
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNull(text(root, "Later"));
        text(root, "Exit").performClick();
        assertTrue(forced.isFinishing());
        assertNull(loaded(forced));
    }

    @Test
    public void aPageFullscreenViewCoversTheWebViewAndIsRestored() throws Exception {
        WA wa = open(null);
        WebChromeClient chrome = Shadows.shadowOf(wa.webView).getWebChromeClient();
        View video = new View(wa);
        AtomicInteger hidden = new AtomicInteger(), refused = new AtomicInteger();
        // The callback counts the calls that ask for the shown view to be hidden; the view goes
        // onto the decor view, the WebView is hidden and sensor landscape is requested.
        chrome.onShowCustomView(video, hidden::incrementAndGet);
        assertSame(wa.getWindow().getDecorView(), video.getParent());
        assertEquals(View.GONE, wa.webView.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, wa.getRequestedOrientation());

        // A second custom view while one is showing is refused: its callback is called at once,
        // and the first view stays as wa.customView.
        chrome.onShowCustomView(new View(wa), refused::incrementAndGet);
        assertEquals(1, refused.get());
        assertSame(video, wa.customView);

        // Hiding removes the view from its parent, shows the WebView again and calls the first
        // view's callback once.
        chrome.onHideCustomView();
        assertNull(video.getParent());
        assertEquals(View.VISIBLE, wa.webView.getVisibility());
        assertEquals(1, hidden.get());
    }

    @Test
    public void aTouchShowsTheSettingsButtonForThreeSecondsAndTheDownloadsButtonOpensDA() throws Exception {
        WA wa = open(null);
        // ACTION_DOWN at (10,10), with its down time and event time both 0, sent straight to the
        // WebView.
        wa.webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.VISIBLE, wa.btnSettings.getVisibility());
        // At 2.9 s the button still shows; another second, 3.9 s in all, passes the three-second
        // hide.
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, wa.btnSettings.getVisibility());
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, wa.btnSettings.getVisibility());

        // The downloads button starts DA by its class name.
        wa.btnActiveDownloads.performClick();
        assertEquals(DA.class.getName(), Shadows.shadowOf(wa).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void notificationsAreAskedOnceAndStorageActionsRunAtOnceOrAfterTheGrant() throws Exception {
        WA wa = open(null);
        // The first open asks for POST_NOTIFICATIONS. A denial shows the toast, and a later open
        // asks for nothing, so the answer is remembered across activities.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, Shadows.shadowOf(wa).getLastRequestedPermission().requestedPermissions[0]);
        answer(wa, PackageManager.PERMISSION_DENIED);
        assertEquals("Enable notifications to see download progress", ShadowToast.getTextOfLatestToast());
        assertNull(Shadows.shadowOf(open(null)).getLastRequestedPermission());

        AtomicInteger runs = new AtomicInteger();
        // At the test's default SDK level the storage action runs at once, with no request.
        wa.requestStoragePermission(runs::incrementAndGet);
        assertEquals(1, runs.get());
        int sdk = Build.VERSION.SDK_INT;
        // Level 28 is the highest level at which the manifest still declares
        // WRITE_EXTERNAL_STORAGE (maxSdkVersion 28).
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            // Android refuses a permission that the app's manifest does not declare for this API level.
            java.util.Properties config = new java.util.Properties();
            // The unit-test config on the classpath gives the path of the merged manifest under
            // android_merged_manifest.
            config.load(getClass().getResourceAsStream("/com/android/tools/test_config.properties"));
            String manifest = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(config.getProperty("android_merged_manifest"))));
            assertTrue(manifest.contains("<uses-permission android:name=\"" + Manifest.permission.WRITE_EXTERNAL_STORAGE + "\" android:maxSdkVersion=\"28\" />"));
            // At level 28 the action waits for the grant: runs stays 1 until answer reports
            // GRANTED, and then the action runs once.
            wa.requestStoragePermission(runs::incrementAndGet);
            assertEquals(1, runs.get());
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, Shadows.shadowOf(wa).getLastRequestedPermission().requestedPermissions[0]);
            answer(wa, PackageManager.PERMISSION_GRANTED);
            assertEquals(2, runs.get());

            // A denial drops the action, so runs stays 2, and shows the toast.
            wa.requestStoragePermission(runs::incrementAndGet);
            answer(wa, PackageManager.PERMISSION_DENIED);
            assertEquals(2, runs.get());
            assertEquals("Storage permission is required to save videos", ShadowToast.getTextOfLatestToast());
        } finally {
            // Restores the real SDK_INT so that later tests are not affected by the change.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
