package com.talmeria.gui;

import android.graphics.drawable.Drawable;

/**
 * A list item with an id, a title, a subtitle and an icon.
 */
public final class ListItem implements Comparable 
{
	/**
	 * -1 until the constructor assigns the caller's id.
	 */
	private int id = -1;
	private Drawable icon;
	private String title = "";
	private String subtitle = "";
	private boolean highlighted = true;
	private boolean visible = true;
	private boolean bold;
	
	/**
	 * Creates an item that can later be sorted (the only
	 * sort criteria is the item title).
	 */
	public ListItem(int id, String title, String subtitle, Drawable icon)
	{
		this.id = id;
		this.icon = icon;
		this.title = title;
		this.subtitle = subtitle;
		this.visible = true;
		// Every item built here gets a bold subtitle.
		this.bold = true;
	}
	
	/**
	 * Returns id value which is used by the adapter.
	 */
	public final int getId()
	{
		return this.id;
	}
	
	/**
	 * Returns the title which will also be displayed.
	 */
	public final String getTitle()
	{
		return this.title;
	}
	
	/**
	 * Returns the subtitle which is displayed but not considered
	 * for sorting.
	 */
	public final String getSubtitle()
	{
		return this.subtitle;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final int compareTo(Object another) 
	{
		// Throws ClassCastException if the other object is not a ListItem. Ordering is
		// case-sensitive by character value, so "Zebra" sorts before "apple".
		ListItem anotherItem = (ListItem) another;
		
		if (this.title != null)
		{
			return this.title.compareTo(anotherItem.title);
		}
		else 
		{
			// A null title on this item cannot be ordered.
			throw new IllegalArgumentException();
		}
	}

	/** 
	 * Retrieves the icon image.
	 */
	public final Drawable getIcon() 
	{
		return this.icon;
	}
	
	/**
	 * Returns true if item is visible.
	 */
	public final boolean isVisible()
	{
		return this.visible;
	}
	
	/**
	 * Returns true if subtitle should be bold.
	 */
	public final boolean isBold()
	{
		return this.bold;
	}
}
