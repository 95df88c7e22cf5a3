/*
 * Moves focus from a ThreeNumberDialog's first field to its second once the first holds three
 * characters.
 */
package com.talmeria.gui;

import android.text.Editable;
import android.text.TextWatcher;

final class FirstFieldWatcher implements TextWatcher {

    final ThreeNumberDialog parent;

    FirstFieldWatcher(ThreeNumberDialog dialog) {
        parent = dialog;
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Reads the field itself, not s; the field's three-character filter makes the third digit
        // the trigger.
        if (parent.field1.getText().toString().length() == 3) {
            parent.field2.requestFocus();
        }
    }
}
