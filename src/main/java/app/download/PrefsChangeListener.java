/*
 * Watches shared preferences and, whenever the "tasks" key changes, posts ControlsRunnable with
 * code 0 to WA's UI thread; changes to any other key are ignored.
 */
package app.download;

import android.content.SharedPreferences;

import com.lornelor.WA;

public final class PrefsChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    public final WA activity;

    public PrefsChangeListener(WA activity) {
        this.activity = activity;
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("tasks".equals(key)) {
            WA activity = this.activity;
            activity.runOnUiThread(new ControlsRunnable(activity, 0));
        }
    }
}
