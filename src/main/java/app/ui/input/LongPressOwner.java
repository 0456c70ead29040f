package app.ui.input;

import android.widget.EditText;

/**
 * End-icon layout of a text input layout: the fields and methods that InputLayoutBinder and
 * InputTextWatcher use.
 */
public abstract class LongPressOwner {
    public InputTextWatcher inputWatcher;
    public EditText inputView;

    public abstract LongPressItem delegate();

    public abstract void updateLayout(LongPressItem delegate);
}
