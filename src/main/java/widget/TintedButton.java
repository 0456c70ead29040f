package widget;

import android.content.res.ColorStateList;

/**
 * Button tint state read by app.ui.input.AnimatorCallbacks type 6.
 */
public abstract class TintedButton {
    public ColorStateList buttonIconTint;
    /**
     * The state set passed to ColorStateList.getColorForState to pick a color from buttonIconTint.
     */
    public int[] currentState;
}
