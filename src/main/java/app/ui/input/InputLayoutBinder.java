/*
 * Moves the shared text watcher and the delegate's focus listener from the previously bound field
 * to the EditText of the given TextInputLayout. It then hands the new field to the delegate and
 * refreshes the layout.
 */
package app.ui.input;

import com.google.android.material.textfield.TextInputLayout;

public final class InputLayoutBinder {

    public final EndIconLayout owner;

    public InputLayoutBinder(EndIconLayout owner) {
        this.owner = owner;
    }

    public final void bindEditText(TextInputLayout etLayout) {
        final EndIconLayout owner = this.owner;

        final InputTextWatcher watcher = owner.inputWatcher;
        // Returning early when the field is unchanged keeps the watcher from being added twice.
        if (owner.inputView == etLayout.getEditText()) return;
        if (owner.inputView != null) {
            owner.inputView.removeTextChangedListener(watcher);
            // Clears the focus listener only if it is still the delegate's own, so listeners set
            // by other code are kept.
            if (owner.inputView.getOnFocusChangeListener() == owner.delegate().focusListener())
                owner.inputView.setOnFocusChangeListener(null);
        }
        owner.inputView = etLayout.getEditText();
        // getEditText may return null; the delegate is then given null and no watcher is attached.
        if (owner.inputView != null) owner.inputView.addTextChangedListener(watcher);
        owner.delegate().setEditText(owner.inputView);
        owner.updateLayout(owner.delegate());
    }
}
