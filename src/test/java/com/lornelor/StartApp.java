/*
 * Runs one Robolectric test from a plain main method, so the app can be started and inspected
 * without a test runner. The SiteServer is started first and stopped after JUnitCore returns, and
 * the exit status reports the result. The nested Launch test builds WA, lets queued main-thread
 * work run for about five seconds, then prints the window's view tree.
 */
package com.lornelor;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import stubs.SiteServer;

/**
 * Starts the app as a user does: the stand-in site server on the port that the config_url setting names,
 * then the launcher activity WA under Robolectric; prints what the screen holds.
 */
public class StartApp {
    public static void main(String[] args) throws Exception {
        // Started before the run and stopped after it, so the server listens for the whole test.
        SiteServer site = SiteServer.start(SiteServer.DEFAULT_PORT);
        Result result = new JUnitCore().run(Launch.class);
        site.stop();
        // JUnitCore.run prints nothing itself, so each failure's stack trace is written here; any
        // failure gives exit status 1.
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Launch {
        @Test
        public void launch() throws Exception {
            WA wa = Robolectric.buildActivity(WA.class).setup().get();
            // Fifty rounds of a 100 ms sleep give background work about five seconds; posted
            // main-looper tasks run only when the looper is idled.
            for (int i = 0; i < 50; i++) {
                Thread.sleep(100);
                ShadowLooper.idleMainLooper();
            }
            System.out.println("Screen of " + wa.getClass().getName() + ":");
            print(wa.getWindow().getDecorView(), "  ");
        }

        static void print(View v, String indent) {
            StringBuilder line = new StringBuilder(indent).append(v.getClass().getSimpleName());
            // A view without an id gets no name; an id missing from the resources, such as a
            // generated one, prints as its number.
            if (v.getId() != View.NO_ID) {
                try {
                    line.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
                } catch (Resources.NotFoundException e) {
                    line.append(" #").append(v.getId());
                }
            }
            // VISIBLE adds nothing, GONE adds " (gone)" and any other value adds " (invisible)".
            line.append(v.getVisibility() == View.VISIBLE ? "" : v.getVisibility() == View.GONE ? " (gone)" : " (invisible)");
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                line.append(" \"").append(((TextView) v).getText()).append('"');
            }
            if (v instanceof WebView) {
                // A Robolectric WebView renders nothing, so its shadow's last loaded URL (possibly
                // null) shows what it was asked to load.
                line.append(" loaded: ").append(Shadows.shadowOf((WebView) v).getLastLoadedUrl());
            }
            System.out.println(line);
            // Children print after their parent, two spaces deeper, in depth-first order.
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), indent + "  ");
            }
        }
    }
}
