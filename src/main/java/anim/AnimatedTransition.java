package anim;

/**
 * Transition whose end listener is app.ui.input.AnimatorCallbacks type 5.
 */
public abstract class AnimatedTransition {

    /**
     * Ends the transition; each subclass supplies its own ending.
     */
    public abstract void finish();
}
