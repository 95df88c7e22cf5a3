/*
 * Builds a combined date and time chooser. The constructor inflates a switcher layout and two
 * separate picker layouts, seeds both pickers from the current moment, and adds them to the
 * switcher with the date panel at index 0 and the time panel at index 1. The pickers' change
 * callbacks write into one shared Calendar, which getTimeInMillis reads. setDate writes only to
 * the pickers, so the calendar picks up new values only through those callbacks. The two buttons
 * flip between the panels.
 */
package com.talmeria.gui;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TimePicker;
import android.widget.ViewSwitcher;

import com.myfitnesscompanion.R;

import java.util.Calendar;

/** 
 * A picker combining a date picker and a time picker in a view switcher.
 */
public class DateTimePicker extends RelativeLayout implements View.OnClickListener, DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener 
{
	private DatePicker datePicker;
	private TimePicker timePicker;	
	private Calendar calendar;
	private Button switchToTimeButton;
	private Button switchToDateButton;
	private ViewSwitcher viewSwitcher;

	public DateTimePicker(Context context)
	{
	    this(context, null);
	}

	public DateTimePicker(Context context, AttributeSet attrs)
	{
	    this(context, attrs, 0);
	}
	
 	public DateTimePicker(Context context, AttributeSet attrs, int defStyle)
	{
	    super(context, attrs, defStyle);
	    
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaching to this layout lets the following findViewById calls on this find the switcher
		// and both buttons.
		inflater.inflate(R.layout.datetimepicker, this, true);

		// These two layouts are inflated without a parent, so their pickers must be looked up on
		// the layouts themselves until the layouts are added to the switcher below.
		LinearLayout datePickerLayout = (LinearLayout) inflater.inflate(R.layout.datepicker, null);
		LinearLayout timePickerLayout = (LinearLayout) inflater.inflate(R.layout.timepicker, null);
		
		// Seconds and milliseconds keep their value from construction, because both change
		// callbacks set only year to minute. A picker built at 10:15:42 that is set to 11:00
		// reports 11:00:42.
		this.calendar = Calendar.getInstance();
		
		viewSwitcher = (ViewSwitcher) findViewById(R.id.datetimepicker_viewswitcher);
		datePicker = (DatePicker) datePickerLayout.findViewById(R.id.datepicker_datepicker);
		// Months are zero-based here, as in Calendar, so January is 0.
		datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), this);
		

		timePicker = (TimePicker) timePickerLayout.findViewById(R.id.timepicker_timepicker);
		// Follows the device's 12 or 24 hour setting. Either way, onTimeChanged receives the hour
		// as 0 to 23.
		timePicker.setIs24HourView(DateFormat.is24HourFormat(context));
		
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
		
		// The listener is registered only after the initial hour and minute are set, so those two
		// calls fire no callback.
		timePicker.setOnTimeChangedListener(this);

		switchToTimeButton = (Button) findViewById(R.id.datetimepicker_switchtotime_button);
		switchToTimeButton.setOnClickListener(this);
		
		switchToDateButton = (Button) findViewById(R.id.datetimepicker_switchtodate_button);
		switchToDateButton.setOnClickListener(this);

		// The date panel sits at index 0 and is shown first. showNext moves to the time panel, and
		// showPrevious moves back.
		viewSwitcher.addView(datePickerLayout, 0);
		viewSwitcher.addView(timePickerLayout, 1);
	}
	
	public final long getTimeInMillis()
	{
		return calendar.getTimeInMillis();
	}
	
	/**
	 * Resets date picker/time picker to specified new date. 
	 */
	public final void setDate(Calendar newDate)
	{
		int year = newDate.get(Calendar.YEAR);
		int month = newDate.get(Calendar.MONTH);
		int day = newDate.get(Calendar.DAY_OF_MONTH);
		
		datePicker.updateDate(year, month, day);

		int hour = newDate.get(Calendar.HOUR_OF_DAY);
		int minute = newDate.get(Calendar.MINUTE);

		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(minute);		
	}
	
	/**
	 * If true, shows the time panel and hides both switch buttons;
	 * otherwise both switch buttons are shown.
	 */
	public final void setTimeVisible(boolean visible)
	{
		// Passing true hides both buttons and moves one panel forward. A second call with true
		// wraps the switcher back to the date panel.
		switchToDateButton.setVisibility(visible ? View.GONE : View.VISIBLE);
		switchToTimeButton.setVisibility(!visible ? View.VISIBLE : View.GONE);

		if (visible)
		{
			viewSwitcher.showNext();
		}
	}
	
	/**
	 * Button handling.
	 */
	@Override
	public void onClick(View v) 
	{
		switch (v.getId())
		{
		case R.id.datetimepicker_switchtodate_button:
			// Disabling the pressed button stops a second press from moving past the other panel.
			// The opposite button is enabled again so the user can return.
			v.setEnabled(false);
			this.switchToTimeButton.setEnabled(true);
			this.viewSwitcher.showPrevious();			
			break;
		case R.id.datetimepicker_switchtotime_button:
			v.setEnabled(false);
			this.switchToDateButton.setEnabled(true);
			this.viewSwitcher.showNext();
			break;		
		}
	}

	/**
	 * Save date selection.
	 */
	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) 
	{
		// Keeps the hour and minute already chosen. Picking March passes monthOfYear 2 and leaves
		// the time unchanged.
		calendar.set(year, monthOfYear, dayOfMonth, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
	}

	/**
	 * Save time selection.
	 */
	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) 
	{
		// Keeps the chosen date. Picking 2:30 PM in a 12-hour view arrives here as hourOfDay 14
		// and minute 30.
		calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), hourOfDay, minute);
	}
}
