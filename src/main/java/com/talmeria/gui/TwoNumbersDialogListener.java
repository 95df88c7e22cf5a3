package com.talmeria.gui;

/**
 * Callback for the two numbers dialog.
 */
public interface TwoNumbersDialogListener 
{
	/**
	 * Called with the chosen action, both entered texts as strings, and a numeric value.
	 */
	void onTwoNumbersDialogClick(int action, String text1, String text2, double value);	
}
