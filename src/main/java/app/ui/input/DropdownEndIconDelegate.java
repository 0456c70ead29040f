package app.ui.input;

import android.animation.Animator;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

/**
 * Dropdown end-icon delegate of a text input layout: the fields and callbacks that
 * TouchHandler (type 0), DropdownDismissListener, TouchExplorationListener, AnimatorCallbacks
 * (type 0), InputLayoutBinder and InputTextWatcher use.
 */
public abstract class DropdownEndIconDelegate {
    /**
     * The fields are public and mutable because the listener and watcher classes read and write
     * them directly.
     */
    public boolean pressed;
    public long lastTapTime;
    public Animator fadeAnimator;
    public AutoCompleteTextView inputView;
    public View container;

    public abstract void setOpen(boolean open);

    public abstract void release();

    public abstract void finishPress();

    public abstract OnFocusChangeListener focusListener();

    public abstract void setEditText(EditText editText);

    public abstract void afterTextChanged();

    public abstract void beforeTextChanged();
}
