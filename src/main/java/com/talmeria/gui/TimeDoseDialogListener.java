package com.talmeria.gui;

import java.util.Calendar;

/**
 * 
 * An interface used to get the results back after the user has input in the TimeDoseDialog object.
 * 
 */
public interface TimeDoseDialogListener
{
    // The implementing activity must define this method to handle the response
    void onTimeDoseDialogClick(int id, double dose, Calendar time);
}
