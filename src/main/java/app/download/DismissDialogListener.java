/*
 * Dialog button handler that clears the PA instance's dialogVisible flag. Kind 0 only clears the
 * flag, while any other kind also calls handleDialogConfirm afterwards.
 */
package app.download;

import android.content.DialogInterface;

import com.lornelor.PA;

public final class DismissDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final PA owner;

    public DismissDialogListener(PA playerActivity, int kind) {
        this.kind = kind;
        this.owner = playerActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.kind) {
            case 0:
                this.owner.dialogVisible = false;
                return;
            default:
                PA playerActivity = this.owner;
                // The flag is cleared before the confirm handler runs, so that handler already
                // sees the dialog as closed.
                playerActivity.dialogVisible = false;
                playerActivity.handleDialogConfirm();
                return;
        }
    }
}
