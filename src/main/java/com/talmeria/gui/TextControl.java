package com.talmeria.gui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.myfitnesscompanion.R;

import com.talmeria.util.AppConfig;

/**
 * A generic text control with a header text view and an input
 * text view. The layout used depends on the "add" tag.
 */
public class TextControl extends RelativeLayout implements View.OnClickListener, View.OnTouchListener
{
	private RelativeLayout rootLayout;
	private TextView headerTextView;
	private TextView inputTextView;
	private OnTextControlClickListener clickListener = null;
	/**
	 * 0 selects the text_control layout, 1 selects text_control_add. It must be set before
	 * initView, which reads it.
	 */
	private int mode;
	
	public TextControl(Context context)
	{
		super(context);
		initView(context);
	}

	public TextControl(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		// The android:tag attribute selects the layout of the text control.
		final String tag = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "tag");
		
		// Matched case-insensitively, so "Add" and "ADD" also select mode 1.
		if (tag != null && tag.equalsIgnoreCase("add"))
		{
			this.mode = 1;
		}

		// Must run after mode is set, because it picks the layout from mode.
		initView(context);	
	}

	/**
	 * Inflates view and stores references to views which 
	 * are needed later on.
	 */
	private void initView(Context context)
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Depending on mode set view based on layout described in xml file.		
		switch (this.mode)
		{
		case 1: inflater.inflate(R.layout.text_control_add, this);
			break;
		default: inflater.inflate(R.layout.text_control, this);
			break;
		}
		
		this.rootLayout = (RelativeLayout) findViewById(R.id.text_control_relativelayout);
		// Click and touch are wired at once, unlike SwitchControl; clicks with no listener set are
		// ignored in onClick.
		this.rootLayout.setOnClickListener(this);
		this.rootLayout.setOnTouchListener(this);
		
		this.headerTextView = (TextView) findViewById(R.id.text_control_header_textview);
		this.inputTextView = (TextView) findViewById(R.id.text_control_input_textview);
	}
	
	/**
	 * Retrieves the header text.
	 */
	public final String getHeader()
	{
		// Trimmed, so whitespace-only text comes back as "".
		return headerTextView.getText().toString().trim();
	}
	
	/**
	 * Entire layout listener.
	 */
	public final void setClickListener(OnTextControlClickListener clickListener)
	{
		this.clickListener = clickListener;
	}

	/**
	 * Sets the top text view content.
	 */
	public final void setHeader(String value)
	{		
		this.headerTextView.setText(value);
	}

	/**
	 * Retrieves the input text.
	 */
	public final String getInput()
	{
		// Trimmed, so whitespace-only input comes back as "".
		return this.inputTextView.getText().toString().trim();
	}
	
	/**
	 * Sets the input text view content.
	 */
	public final void setInput(String value)
	{
		this.inputTextView.setText(value);
	}
	
	@Override
	public void onClick(View v) 
	{
		if (clickListener != null)
		{
			clickListener.onTextControlClick(this);
		}
	}

	/**
	 * Handle tap action inside rootlayout.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) 
	{
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			rootLayout.setBackgroundColor(AppConfig.touchHighlightColor);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:						
		case MotionEvent.ACTION_OUTSIDE:
			rootLayout.setBackgroundColor(Color.TRANSPARENT);						
			break;
		}
		
		// Do not eat the event, otherwise click handler won't be called.
		return false;
	}
	
}
