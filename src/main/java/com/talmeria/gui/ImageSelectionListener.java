/*
 * SelectionDialogFragment calls this on its host activity with the tapped row index.
 */
package com.talmeria.gui;

public interface ImageSelectionListener {
    void onSelectImageDialogClick(int requestCode, int position);
}
