package button;

import android.animation.Animator;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Show-animation state of a floating action button, updated by app.ui.input.AnimatorCallbacks
 * type 7 and default.
 */
public abstract class FloatingButtonAnimator {
    /**
     * Fields only: this class never reads or writes them itself.
     */
    public int animState;
    public Animator currentAnimator;
    public FloatingActionButton view;
}
