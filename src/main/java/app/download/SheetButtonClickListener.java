/*
 * Click handler for a bottom-sheet button that dismisses the sheet and then runs the given action.
 * Kind 0 invokes the action without a check, so a null action throws NullPointerException. Any
 * other kind skips a null action.
 */
package app.download;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import kotlin.jvm.functions.Function0;


public final class SheetButtonClickListener implements View.OnClickListener {
    public final Function0<?> action;
    public final BottomSheetDialog dialog;
    public final int kind;

    public SheetButtonClickListener(BottomSheetDialog sheetDialog, Function0<?> resultAction, int kind) {
        this.kind = kind;
        this.dialog = sheetDialog;
        this.action = resultAction;
    }

    @Override
    public final void onClick(View view) {
        int kind = this.kind;
        Function0<?> resultAction = this.action;
        BottomSheetDialog sheetDialog = this.dialog;
        switch (kind) {
            case 0: {
                // The sheet is dismissed before the action runs, so it stays dismissed even if the
                // action throws.
                sheetDialog.dismiss();
                resultAction.invoke();
                return;
            }
            default: {
                sheetDialog.dismiss();
                if (resultAction != null) {
                    resultAction.invoke();
                    return;
                }
                return;
            }
        }
    }
}
