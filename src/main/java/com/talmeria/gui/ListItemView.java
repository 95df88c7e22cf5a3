/*
 * Lays out one list row with the icon on the left and a column to its right holding the title
 * above the subtitle. The constructor fills the row from a ListItem, and the setters let an
 * adapter refill the same row for another item.
 */
package com.talmeria.gui;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A custom view for a table row item in a list view.
 */
public final class ListItemView extends LinearLayout 
{
	private ImageView icon;
	private TextView titleView;
	private TextView subtitleView;
	
	public ListItemView(Context context, ListItem item) 
	{
		super(context);

		this.setOrientation(HORIZONTAL);

		icon = new ImageView(context);
		icon.setImageDrawable(item.getIcon());
		icon.setAdjustViewBounds(true); 
		// With adjustViewBounds on, these 128-pixel limits scale large icons down while keeping
		// their aspect ratio.
		icon.setMaxHeight(128);
		icon.setMaxWidth(128);
		icon.setPadding(5, 5, 5, 5);

		titleView = new TextView(context);
		titleView.setText(item.getTitle());
		titleView.setPadding(5, 10, 5, 5);

		subtitleView = new TextView(context);
		subtitleView.setText(item.getSubtitle());
		// A null typeface means the default font, drawn here in bold or normal style according to
		// the item.
		subtitleView.setTypeface(null, item.isBold() ? Typeface.BOLD : Typeface.NORMAL);
		subtitleView.setPadding(5, 5, 5, 5);

		LinearLayout textLayout = new LinearLayout(context); 
		textLayout.setOrientation(VERTICAL);
		textLayout.addView(titleView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		textLayout.addView(subtitleView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		addView(icon, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(textLayout, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		// Hide items that are marked as not visible.
		if (item.isVisible() == false)
		{ 
			// GONE rather than INVISIBLE, so a hidden item takes up no height in the list.
			this.setVisibility(View.GONE);
		}
	}

	/**
	 * Reset the image view.
	 */
	public final void setIcon(Drawable icon) 
	{
		this.icon.setImageDrawable(icon);
	}
	
	/**
	 * The given string is used. 
	 */
	public final void setTitle(String title) 
	{
		titleView.setText(title);
	}
	
	/**
	 * The given string is used. 
	 */
	public final void setSubtitle(String subtitle, boolean isBold) 
	{
		subtitleView.setText(subtitle);
		// The style is set on every call, so a recycled row does not keep the bold subtitle of its
		// previous item.
		subtitleView.setTypeface(null, isBold ? Typeface.BOLD : Typeface.NORMAL);
	}
}
