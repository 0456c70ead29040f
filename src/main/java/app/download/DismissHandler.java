/*
 * Serves as one dismiss listener for three kinds of dialog, with variant choosing the cleanup once
 * the dialog closes. Variants 0 and 1 require the activity to be a PA and any other variant a WA;
 * a mismatch throws ClassCastException on dismiss.
 */
package app.download;

import android.content.DialogInterface;

import com.lornelor.PA;
import com.lornelor.WA;
import androidx.appcompat.app.AppCompatActivity;

public final class DismissHandler implements DialogInterface.OnDismissListener {
    public final int variant;
    public final AppCompatActivity activity;

    public DismissHandler(AppCompatActivity activity, int variant) {
        this.variant = variant;
        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        int variant = this.variant;
        AppCompatActivity activity = this.activity;
        switch (variant) {
            case 0: {
                PA playerActivity = (PA) activity;
                playerActivity.onDialogDismissed();
                return;
            }
            case 1:
                ((PA) activity).qualityDialogShown = false;
                return;
            default:
                ((WA) activity).dialogShowing = false;
                return;
        }
    }
}
