package com.talmeria.gui;

/**
 * A listener interface to have a dialog refer
 * its results back to its parent.
 */
public interface NumberSpinnerListener {
    /**
     * Receives the entered number and the chosen dropdown row index.
     */
    public void onOneNumberOneSelectDialogClick(int requestCode, double value,
    int selectedIndex);
}
