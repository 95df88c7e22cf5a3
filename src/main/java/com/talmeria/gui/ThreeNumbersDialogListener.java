package com.talmeria.gui;

/**
 * 
 * An interface used to get the results back after the user has input in the ThreeNumberPickerDialog object.
 * 
 */
public interface ThreeNumbersDialogListener
{
    // The implementing activity must define this method to handle the response
    void onThreeNumbersDialogClick(int id, String precision1, String precision2, String precision3, long totalSeconds);
}
