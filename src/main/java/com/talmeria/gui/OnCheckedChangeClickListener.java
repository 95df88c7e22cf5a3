package com.talmeria.gui;

import android.view.View;

/**
 * Any entity which wants to listen on switch changes of the switch control has
 * to implement this listener.
 */
public interface OnCheckedChangeClickListener 
{
	/**
	 * Switch value has changed.
	 */
	public void onCheckedChangeClicked(View parentView);
}
