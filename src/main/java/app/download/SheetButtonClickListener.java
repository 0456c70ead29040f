package app.download;

import android.view.View;

import com.lornelor.WA;

import dialogs.SheetDialog;
import functions.ResultAction;

/**
 * Click listener that dismisses the sheet and then runs the action. kind 0 requires a non-null
 * action; other kinds allow null.
 */
public final class SheetButtonClickListener implements View.OnClickListener {
    public final ResultAction action;
    public final SheetDialog dialog;
    public final int kind;

    public SheetButtonClickListener(SheetDialog sheetDialog, ResultAction resultAction, int kind) {
        this.kind = kind;
        this.dialog = sheetDialog;
        this.action = resultAction;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int kind = this.kind;
        ResultAction resultAction = this.action;
        SheetDialog sheetDialog = this.dialog;
        switch (kind) {
            case 0: {
                // Ensures WA's static initializer has run
                int clinit = WA.clinitTrigger;
                // Dismissal comes before the action, so the action runs with the sheet already
                // closing.
                sheetDialog.dismiss();
                resultAction.run();
                return;
            }
            default: {
                // Ensures WA's static initializer has run
                int clinit = WA.clinitTrigger;
                sheetDialog.dismiss();
                if (resultAction != null) {
                    resultAction.run();
                    return;
                }
                return;
            }
        }
    }
}
