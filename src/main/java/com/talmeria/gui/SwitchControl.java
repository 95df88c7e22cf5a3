package com.talmeria.gui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.myfitnesscompanion.R;

import com.talmeria.util.AppConfig;

import org.jraf.android.backport.switchwidget.Switch;

/**
 * A row control with a header text, an input text and a switch.
 */
public class SwitchControl extends RelativeLayout implements View.OnClickListener, View.OnTouchListener,
	CompoundButton.OnCheckedChangeListener
{
    private RelativeLayout rootLayout;
	private TextView headerTextView;
	private TextView inputTextView;
	private Switch switchView;
	/**
	 * Stays null until setClickListener; before that the row has no click or touch handling at
	 * all.
	 */
	private OnSwitchClickListener clickListener = null;
	private OnCheckedChangeClickListener checkedChangeListener;
	
	public SwitchControl(Context context)
	{
		super(context);
		initView(context);
	}

	public SwitchControl(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView(context);	
	}

	/**
	 * Inflates view and stores references to views which 
	 * are needed later on.
	 */
	private void initView(Context context)
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		inflater.inflate(R.layout.switch_control, this);		
		
		rootLayout = (RelativeLayout) findViewById(R.id.switch_control_relativelayout);		
		headerTextView = (TextView) findViewById(R.id.switch_control_header_textview);
		inputTextView = (TextView) findViewById(R.id.switch_control_input_textview);
		switchView = (Switch) findViewById(R.id.switch_control_switch);
		// The listener is attached here, so changes made by setChecked and setSwitchEnabled reach
		// checkedChangeListener just like user taps.
		switchView.setOnCheckedChangeListener(this);
	}
	
	/**
	 * Switch click listener. 
	 */
	public final void setCheckedChangeListener(OnCheckedChangeClickListener clickListener)
	{
		this.checkedChangeListener = clickListener;
	}
	
	/**
	 * Top layout click listener. 
	 */
	public final void setClickListener(OnSwitchClickListener clickListener)
	{
		// Also wires the row for clicks and touch highlight, so the highlight appears only once a
		// listener has been set.
		this.clickListener = clickListener;
		
		if (this.rootLayout != null)
		{
			this.rootLayout.setOnClickListener(this);
			this.rootLayout.setOnTouchListener(this);
		}
	}
	
	/**
	 * Sets the top text view content.
	 */
	public final void setHeader(String value)
	{
		this.headerTextView.setText(value);
	}

	/**
	 * Sets the entire row visibility.
	 */
	public final void setRootVisible(boolean visible)
	{
		this.rootLayout.setVisibility(visible ? VISIBLE : GONE);
	}
	
	/**
	 * Returns true if switch is on.
	 */
	public final boolean isSwitchOn()
	{
		return this.switchView.isChecked();
	}

	/**
	 * Sets the input text view content.
	 */
	public final void setInput(String value)
	{
		this.inputTextView.setText(value);
	}
	
	/**
	 * Sets the switch state.
	 */
	public final void setChecked(boolean value)
	{
		this.switchView.setChecked(value);
	}
	
	/**
	 * Enables/disables switch; disabling also turns it off.
	 */
	public final void setSwitchEnabled(boolean value)
	{
		if (!value)
		{
			// Turned off before being disabled, so a disabled switch always reads off; if it was
			// on, the checked-change listener fires.
			this.switchView.setChecked(false);
		}
		
		this.switchView.setEnabled(value);
	}

	/**
	 * Listener for switch value change.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
	{		
		if (this.checkedChangeListener != null)
		{
			// Passes the whole control, not the switch; listeners read the state through
			// isSwitchOn.
			this.checkedChangeListener.onCheckedChangeClicked(this);
		}
	}

	/**
	 * Listener for entire view click action.
	 */
	@Override
	public void onClick(View v) 
	{		
		if (this.clickListener != null)
		{
			this.clickListener.onSwitchClick(this);
		}
	}

	/**
	 * Listener for entire view content when tapping is detected.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) 
	{
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			// Highlight stays while pressed and is cleared on up, cancel or outside.
			this.rootLayout.setBackgroundColor(AppConfig.touchHighlightColor);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:						
		case MotionEvent.ACTION_OUTSIDE:
			this.rootLayout.setBackgroundColor(Color.TRANSPARENT);						
			break;
		}
		
		// Do not eat the event, otherwise click handler won't be called.
		return false;
	}
}
