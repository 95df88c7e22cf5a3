package com.talmeria.gui;

/**
 * A listener interface to have a dialog refer
 * its results back to its parent.
 */
public interface SingleChoiceListener {
    /**
     * Receives the tapped row position, counting from 0, with the request code.
     */
    void onSelectDialogClick(int requestCode, int position);
}
