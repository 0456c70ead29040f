package app.download;

import android.app.Dialog;
import android.view.View;

import com.lornelor.WA;

public final class DismissClickListener implements View.OnClickListener {
    public final Dialog dialog;
    public final int kind;

    public DismissClickListener(Dialog dialog, int i) {
        this.kind = i;
        this.dialog = dialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Both kinds only dismiss the dialog.
        switch (this.kind) {
            case 0:
                int i = WA.DEFAULT_FLAGS;
                this.dialog.dismiss();
                return;
            default:
                int i2 = WA.DEFAULT_FLAGS;
                this.dialog.dismiss();
                return;
        }
    }
}
