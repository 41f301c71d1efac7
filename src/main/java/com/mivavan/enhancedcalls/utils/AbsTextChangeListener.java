/*
 * Gives all three TextWatcher callbacks empty bodies; being abstract, it is used through a
 * subclass that overrides the callback it needs while the others stay no-ops.
 */
package com.mivavan.enhancedcalls.utils;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * A TextWatcher that does nothing, for callers to override only the method they need.
 */
public abstract class AbsTextChangeListener implements TextWatcher {

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
