package com.talmeria.gui;

import android.view.View;

/**
 * Any entity which wants to listen on clicking the text control has
 * to implement this listener.
 */
public interface OnTextControlClickListener 
{
	/**
	 * Text control has been clicked.
	 */
	public void onTextControlClick(View parentView);
}
