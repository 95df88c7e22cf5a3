package com.talmeria.gui;

/**
 * A listener interface to have a dialog refer
 * its results back to its parent.
 */
public interface OneNumberDialogListener {
    /**
     * NumberPickerDialog calls this only for values within its inclusive range.
     */
    public void onOneNumberDialogClick(int requestCode, String text, double value);
}
