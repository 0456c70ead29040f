/*
 * Robolectric tests that fully set up WA and DA while a local SiteServer, started before each test
 * and stopped after it, answers requests and records their paths. The browser test polls the
 * WebView's shadow until a URL has been loaded, then checks the URL and that the configuration was
 * fetched. The downloads test checks the adapters and then idles the main looper before reading
 * the empty label.
 */
package com.lornelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.lornelor.in.DA;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import stubs.SiteServer;

/** The app starts: the browser opens on the site that the configuration names, and the downloads screen opens. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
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
     * Depth-first search that checks root itself first, then the children in index order, and
     * returns the first view of the type, or null if none matches.
     */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = find(g.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void browserOpensTheSiteThatTheConfigurationNames() throws Exception {
        WA wa = Robolectric.buildActivity(WA.class).setup().get();
        WebView web = find(wa.getWindow().getDecorView(), WebView.class);
        assertNotNull(web);
        // Polls at most 50 times with 100 ms sleeps, about five seconds, idling the main looper
        // each time so posted work can run; if nothing loads in that time, the assertion below
        // sees null.
        for (int i = 0; i < 50 && Shadows.shadowOf(web).getLastLoadedUrl() == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(site.base() + "/", Shadows.shadowOf(web).getLastLoadedUrl());
        assertTrue(site.requests.contains("/config.json"));
    }

    @Test
    public void downloadsScreenOpensWithItsTwoLists() {
        DA da = Robolectric.buildActivity(DA.class).setup().get();
        View root = da.getWindow().getDecorView();
        RecyclerView active = root.findViewById(R.id.activeDownloadsRecycler);
        RecyclerView done = root.findViewById(R.id.downloadsRecycler);
        assertNotNull(active.getAdapter());
        assertNotNull(done.getAdapter());
        // Runs tasks posted during setup, so the empty label's visibility reflects the lists once
        // they have been filled.
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, root.findViewById(R.id.txtEmpty).getVisibility());
    }
}
