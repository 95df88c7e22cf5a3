package com.talmeria.gui;

/**
 * A listener interface to have a dialog refer
 * its results back to its parent.
 *
 */
public interface ThreeIntegersListener {
    /**
     * Receives the three trimmed field texts and their parsed numbers, in field order.
     */
    public void onThreeIntegersDialogClick(int requestCode, String text1, String text2,
        String text3, double Value1, double Value2, double Value3);
}
