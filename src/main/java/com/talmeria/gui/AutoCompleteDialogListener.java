/*
 * Callback through which a dialog hands its request code and text back.
 */
package com.talmeria.gui;

public interface AutoCompleteDialogListener {
    void onFinishAutoCompleteDialog(int requestCode, String text);
}
