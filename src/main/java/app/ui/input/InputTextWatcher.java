/*
 * Forwards before- and after-change text events to EndIconLayout's delegate, looking it up on each
 * call so a replaced delegate receives later events.
 */
package app.ui.input;

import android.text.Editable;

import com.google.android.material.internal.TextWatcherAdapter;

public final class InputTextWatcher extends TextWatcherAdapter {

    public final EndIconLayout owner;

    public InputTextWatcher(EndIconLayout owner) {
        this.owner = owner;
    }



    @Override
    public final void afterTextChanged(Editable editable) {
        owner.delegate().afterTextChanged();
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        owner.delegate().beforeTextChanged();
    }

}
