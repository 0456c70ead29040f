package app.ui.input;

import android.widget.EditText;

/**
 * End-icon layout of a text input layout: the fields and methods that InputLayoutBinder and
 * InputTextWatcher use.
 */
public abstract class EndIconLayout {
    public InputTextWatcher inputWatcher;
    public EditText inputView;

    public abstract DropdownEndIconDelegate delegate();

    /**
     * The layout is updated against the delegate passed in, not necessarily the one delegate()
     * returns.
     */
    public abstract void updateLayout(DropdownEndIconDelegate delegate);
}
