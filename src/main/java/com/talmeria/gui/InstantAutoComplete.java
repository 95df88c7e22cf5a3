/*
 * Overrides one filter check of AutoCompleteTextView so that completion is offered for text of any
 * length.
 */
package com.talmeria.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * The completion field of AutoCompleteDialog (layout fragment_edit_autocomplete): its suggestions
 * are offered at once, even before anything is typed.
 */
public class InstantAutoComplete extends AutoCompleteTextView
{
	public InstantAutoComplete(Context context)
	{
		super(context);
	}

	public InstantAutoComplete(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Returning true for any text, including none, lets the dropdown filter and show without the
	 * usual threshold of typed characters.
	 */
	@Override
	public boolean enoughToFilter()
	{
		return true;
	}
}
