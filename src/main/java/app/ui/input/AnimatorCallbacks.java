/*
 * Routes Animator lifecycle callbacks to one of several owners, chosen by an integer tag fixed at
 * construction. The owner is cast again on every callback, so a tag paired with the wrong owner
 * type throws ClassCastException only when that callback fires. End callbacks finish a dropdown
 * press and start its fade, finish a transition, apply button tints, or reset floating-button
 * state. Start callbacks push a resolved tint or mark the floating button as showing. Type 7 works
 * as a pair: start records the animator with state 2, and end clears both through the default
 * branch.
 */
package app.ui.input;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.res.ColorStateList;
import android.view.View;

import androidx.appcompat.widget.ActionBarOverlayLayout;

import com.google.android.material.behavior.HideBottomViewOnScrollBehavior;
import com.google.android.material.transformation.ExpandableTransformationBehavior;

import anim.AnimatedTransition;
import button.FloatingButtonAnimator;
import graphics.AnimatedIconDrawable;
import widget.TintAnimationCallback;
import widget.TintedButton;

import java.util.ArrayList;

/**
 * Shared Animator listener.
 * The "type" field selects which owner the callbacks act on.
 * Remaining methods (onAnimationRepeat, onAnimationPause, etc.)
 * are inherited unchanged from AnimatorListenerAdapter.
 */
public final class AnimatorCallbacks extends AnimatorListenerAdapter {

    /**
     * type picks the owner: 0 is DropdownEndIconDelegate, 1 to 4 are behaviour or layout owners, 5 is
     * AnimatedTransition, 6 is AnimatedIconDrawable. 7 and any other value is
     * FloatingButtonAnimator, which type 7 reaches at start via case 7 and at end via the default.
     */
    public final int type;
    public final Object owner;

    public AnimatorCallbacks(int type, Object owner) {
        this.type = type;
        this.owner = owner;
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        switch (type) {
            case 0: {
                // When this animation ends, the delegate's fadeAnimator starts, so the fade always
                // follows the press animation rather than overlapping it.
                final DropdownEndIconDelegate self = (DropdownEndIconDelegate) owner;
                self.finishPress();
                self.fadeAnimator.start();
                break;
            }
            case 1: { // HideBottomViewOnScrollBehavior: nothing to do
                final HideBottomViewOnScrollBehavior self = (HideBottomViewOnScrollBehavior) owner;
                break;
            }
            case 2: { // HideViewOnScrollBehavior: nothing to do
                break;
            }
            case 3: { // ActionBarOverlayLayout animation finished
                final ActionBarOverlayLayout self = (ActionBarOverlayLayout) owner;
                break;
            }
            case 4: { // ExpandableTransformationBehavior: nothing to do
                final ExpandableTransformationBehavior self = (ExpandableTransformationBehavior) owner;
                break;
            }
            case 5: {
                final AnimatedTransition self = (AnimatedTransition) owner;
                // The transition is finished before this listener is removed, so a later run of
                // the same animator no longer calls finish.
                self.finish();
                // One-shot: unregister this listener
                animator.removeListener(this);

                break;
            }
            case 6: { // drawable tint animation finished
                final AnimatedIconDrawable self = (AnimatedIconDrawable) owner;
                // Loops over a copy, so changes to self.callbacks made while tints are applied do
                // not shift the indices or the fixed count.
                final ArrayList<Object> callbacks = new ArrayList<Object>(self.callbacks);
                int i = 0;
                int count = callbacks.size();
                while (i < count) {
                    final ColorStateList tint = ((TintAnimationCallback) callbacks.get(i)).button.buttonIconTint;
                    // Each callback with a non-null tint replaces the drawable's list, so with
                    // several callbacks the last non-null tint wins.
                    if (tint != null) self.setTintList(tint);
                    i++;
                }
                break;
            }

            default: {
                final FloatingButtonAnimator fab = (FloatingButtonAnimator) owner;
                // Undoes what type 7 set at start (state 2 and the running animator). Any tag
                // outside 0 to 6 ends up here, not only 7.
                fab.animState = 0;
                fab.currentAnimator = null;
                break;
            }
        }
    }

    @Override
    public void onAnimationStart(Animator animator) {
        switch (type) {
            case 6: { // drawable tint animation started
                final AnimatedIconDrawable self = (AnimatedIconDrawable) owner;
                final ArrayList<Object> callbacks = new ArrayList<Object>(self.callbacks);
                int i = 0;
                int count = callbacks.size();
                while (i < count) {
                    final TintedButton button = ((TintAnimationCallback) callbacks.get(i)).button;
                    final ColorStateList tint = button.buttonIconTint;
                    // At start only one colour is applied, resolved for the button's current state
                    // and falling back to the default colour. On end, case 6 of onAnimationEnd
                    // applies the full state list instead.
                    if (tint != null) self.setTint(tint.getColorForState(button.currentState, tint.getDefaultColor()));
                    i++;
                }
                break;
            }
            case 7: {
                final FloatingButtonAnimator self = (FloatingButtonAnimator) owner;
                // The view is made visible before the animation runs, then state 2 and the
                // animator are recorded until onAnimationEnd resets them.
                self.view.internalSetVisibility(View.VISIBLE, false);
                self.animState = 2;
                self.currentAnimator = animator;
                break;
            }

            default:
                // Other tags keep the adapter's empty behaviour.
                super.onAnimationStart(animator);
        }
    }

    @Override
    public void onAnimationCancel(Animator animator) {
        switch (type) {
            case 3: { // ActionBarOverlayLayout animation cancelled
                final ActionBarOverlayLayout self = (ActionBarOverlayLayout) owner;
                break;
            }

            default:
                super.onAnimationCancel(animator);
        }
    }


}
