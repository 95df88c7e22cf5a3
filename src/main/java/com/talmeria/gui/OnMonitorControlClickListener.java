package com.talmeria.gui;

import android.view.View;

/**
 * Any entity which wants to listen on clicking the monitor control has
 * to implement this listener.
 */
public interface OnMonitorControlClickListener 
{
	/**
	 * A part of the monitor control has been clicked.
	 */
	public void onMonitorClick(int monitorType, View parentView);
}
