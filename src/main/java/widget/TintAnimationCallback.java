package widget;

/**
 * Animation callback registered on graphics.AnimatedIconDrawable; it holds its button.
 */
public abstract class TintAnimationCallback {
    public TintedButton button;
}
