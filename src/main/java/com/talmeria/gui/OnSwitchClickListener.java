package com.talmeria.gui;

import android.view.View;

/**
 * Interface definition for a callback to be invoked
 * when the switch control was clicked.
 */
public interface OnSwitchClickListener 
{
	/**
	 * Switch control has been clicked (value unimportant).
	 */
	public void onSwitchClick(View parentView);
}
