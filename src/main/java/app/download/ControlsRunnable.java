/*
 * Runs one of three actions on a WA instance, picked by the kind code given at construction. Kind
 * 1 fades the settings button out over 300 ms when it is visible, then hides the active-downloads
 * button at once. The fade's end action is a new instance with kind 2. Kind 2, like any code other
 * than 0 and 1, hides the settings button and restores its alpha. Kind 0 loads the saved download
 * tasks and scans them.
 */
package app.download;

import android.view.View;
import android.widget.ImageView;

import com.lornelor.WA;

import java.util.ArrayList;
import kotlin.jvm.internal.Intrinsics;


public final class ControlsRunnable implements Runnable {
    /**
     * Selects the branch in run: 0 and 1 have their own cases, and every other value takes the
     * default branch.
     */
    public final int kind;
    public final WA activity;

    public ControlsRunnable(WA activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        WA activity = this.activity;
        switch (kind) {
            case 0: {
                ArrayList tasks = DownloadUtilsKt.loadTasks(activity);
                if (!tasks.isEmpty()) {
                    int size = tasks.size();
                    int index = 0;
                    DownloadTaskState task;
                    // Scans for the first task that is still running
                    do {
                        // Running off the end of the list without finding a running task ends the
                        // method.
                        if (index >= size) {
                            return;
                        }
                        Object item = tasks.get(index);
                        index++;
                        task = (DownloadTaskState) item;
                    } while (task.isCompleted || task.isFailed || task.isCancelled);
                }
                return;
            }
            case 1: {
                View settings = activity.btnSettings;
                // Here a null btnSettings skips the fade instead of throwing; only the default
                // branch treats a null field as an error.
                if (settings != null && settings.getVisibility() == View.VISIBLE) {
                    View settingsButton = activity.btnSettings;
                    if (settingsButton != null) {
                        // The end action runs after the 300 ms fade, so the view becomes GONE only
                        // once it is fully transparent.
                        settingsButton.animate().alpha(0.0f).setDuration(300L).withEndAction(new ControlsRunnable(activity, 2));
                    } else {
                        // This is Kotlin's lateinit check: a field read as null throws
                        // UninitializedPropertyAccessException.
                        Intrinsics.throwUninitializedPropertyAccessException("btnSettings");
                        throw null;
                    }
                }
                ImageView imageView = activity.btnActiveDownloads;
                if (imageView != null) {
                    // Alpha is reset so the button is opaque when next shown.
                    imageView.setVisibility(View.GONE);
                    View activeDownloadsButton = activity.btnActiveDownloads;
                    if (activeDownloadsButton != null) {
                        activeDownloadsButton.setAlpha(1.0f);
                        return;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("btnActiveDownloads");
                        throw null;
                    }
                }
                return;
            }
            default: {
                View settingsButton = activity.btnSettings;
                if (settingsButton == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("btnSettings");
                    throw null;
                }
                settingsButton.setVisibility(View.GONE);
                View settingsView = activity.btnSettings;
                if (settingsView != null) {
                    settingsView.setAlpha(1.0f);
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("btnSettings");
                    throw null;
                }
            }
        }
    }
}
