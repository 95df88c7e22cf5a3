/*
 * Moves focus from a ThreeNumberDialog's second field to its third once the second holds two
 * characters and the first is below 160.
 */
package com.talmeria.gui;

import android.text.Editable;
import android.text.TextWatcher;

import com.talmeria.util.AppUtil;

final class SecondFieldWatcher implements TextWatcher {

    final ThreeNumberDialog parent;

    SecondFieldWatcher(ThreeNumberDialog dialog) {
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
        // Two characters move on only while field one is below 160: 150 and 12 jumps, but 170 and
        // 12 stays, leaving room for a third digit.
        if (parent.field2.getText().toString().length() == 2) {
            // move on only while the first field holds less than 160
            if (AppUtil.stringToDouble(parent.field1.getText().toString().trim()) < 160.0) {
                parent.field3.requestFocus();
            }
        }
    }
}
