package com.talmeria.gui;

import java.util.Calendar;

/**
 * A listener interface to have a dialog refer
 * its results back to its parent.
 */
public interface DateTimeDialogListener {
    /**
     * Receives the same Calendar instance the dialog was given, already updated.
     */
    public void onDateTimeDialogClick(int requestCode, Calendar calendar);
}
