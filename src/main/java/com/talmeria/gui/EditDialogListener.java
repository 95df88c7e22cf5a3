/*
 * EditTextDialog calls this on its host activity with the typed text.
 */
package com.talmeria.gui;

public interface EditDialogListener {
    void onFinishEditDialog(int requestCode, String fragmentData);
}
