package graphics;

import android.content.res.ColorStateList;

import java.util.ArrayList;

/**
 * Animated icon drawable whose tint app.ui.input.AnimatorCallbacks type 6 updates.
 */
public abstract class AnimatedIconDrawable {
    /**
     * Registered animation callbacks, such as widget.TintAnimationCallback. The list is public and
     * mutable.
     */
    public ArrayList<Object> callbacks;

    /**
     * Tints with one color. setTintList tints with a state-dependent list.
     */
    public abstract void setTint(int tint);

    public abstract void setTintList(ColorStateList tint);
}
