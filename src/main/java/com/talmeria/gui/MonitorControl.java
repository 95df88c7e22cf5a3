package com.talmeria.gui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.myfitnesscompanion.R;

import com.talmeria.data.DataStore;
import com.talmeria.util.AppConfig;

/**
 * A view displaying monitor information and its action buttons.
 */
public final class MonitorControl extends LinearLayout implements View.OnClickListener, View.OnTouchListener
{
	// Root layout is used as the listener for click and tap actions.
	private RelativeLayout rootLayout;
	
	// Measurement text.
	private TextView measurementView;
	
	// Date text.
	private TextView dateView;
	
	// Optional color assessment.
	private TextView assessmentView;
	
	// Optional category.
	private TextView categoryView;
	
	// Status line.
	private TextView statusView;
	
	/**
	 * Null until setListener; clicks before that are ignored.
	 */
	private OnMonitorControlClickListener listener = null;
	
	// Icon used by the monitor. 
	private ImageView monitorImage;
	
	// Buttons for additional data flows.
	private ImageButton recordingButton;
	private ImageButton reminderButton;
	private ImageButton exerciseButton;
	private ImageButton manualButton;

	// Monitor icon and battery animation resources.
	private int iconRes;
	/**
	 * Set by bindType and updateBatteryIcon and read by startBatteryAnimation, so one of those
	 * must run first.
	 */
	private int animRes;
	
	// Controlling animation. 
	private AnimationDrawable batteryAnimation;
	private AnimationDrawable sensorAnimation;
	
	// Monitor type tied to this control.
	private int monitorType;
	
	// Toggled by toggleTextColor().
	private boolean colorNormal;
	
	/**
	 * Constructs the monitor control for the given monitor type.
	 */
	public MonitorControl(Context context, int type)
	{
		super(context);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.monitor_control, this);
		
		measurementView = (TextView) findViewById(R.id.monitor_control_measurement_textview);
		dateView = (TextView) findViewById(R.id.monitor_control_date_textview);
		assessmentView = (TextView) findViewById(R.id.monitor_control_assessment_textview);
		categoryView = (TextView) findViewById(R.id.monitor_control_category_textview);
		statusView = (TextView) findViewById(R.id.monitor_control_status_textview);
		
		rootLayout = (RelativeLayout) findViewById(R.id.monitor_control_root_relativelayout);
		// Long presses on the row are turned off; only plain clicks reach onClick.
		rootLayout.setLongClickable(false);
		rootLayout.setOnClickListener(this);
		rootLayout.setOnTouchListener(this);
		
		monitorImage = (ImageView) findViewById(R.id.monitor_control_monitor_imageview);
		// The image gets a click listener but no touch listener, so it is never highlighted.
		monitorImage.setOnClickListener(this);
		
		recordingButton = (ImageButton) findViewById(R.id.monitor_control_measurement_recording_imagebutton);
		recordingButton.setOnClickListener(this);
		recordingButton.setOnTouchListener(this);
		
		reminderButton = (ImageButton) findViewById(R.id.monitor_control_measurement_reminder_imagebutton);
		reminderButton.setOnClickListener(this);
		reminderButton.setOnTouchListener(this);
		
		exerciseButton = (ImageButton) findViewById(R.id.monitor_control_measurement_exercise_imagebutton);
		exerciseButton.setOnClickListener(this);
		exerciseButton.setOnTouchListener(this);
		
		manualButton = (ImageButton) findViewById(R.id.monitor_control_measurement_manual_imagebutton);
		manualButton.setOnClickListener(this);
		manualButton.setOnTouchListener(this);
		
		// bindType does not update this field, so clicks keep reporting the type given to the
		// constructor.
		monitorType = type;

		colorNormal = true;
		
		bindType(context, type);
	}


	/**
	 * Sets the monitor image. 
	 */
	private void setMonitorImage(int resource)
	{
		monitorImage.setImageResource(resource);		
	}
	
	/**
	 * Resets the monitor icon and battery animation for types 4 to 6.
	 */
	public final void updateBatteryIcon() 
	{
		// Other types leave iconRes and animRes unchanged, so the current icon is applied again.
		switch (this.monitorType)
		{
		case 4: 
			iconRes = AppConfig.monitorIcon4;
			animRes = R.anim.battery_cardio;
			break;		
		case 5: 
			iconRes = AppConfig.monitorIcon5;
			animRes = R.anim.battery_temperature;
			break;		
		case 6: 
			iconRes = AppConfig.monitorIcon6;
			animRes = R.anim.battery_respiration;
			break;		
		}		
		
		setMonitorImage(iconRes);		
	}
	
	/**
	 * Sets the appropriate color for the assessment category.
	 */
	public final void setAssessmentColor(int category)
	{
		// 0, 1, 2 and 5 show plain black, 3 shows bold red and 4 shows bold orange. Other values
		// leave the current style unchanged.
		switch (category)
		{
		case 0:
		case 1:
		case 2:
		case 5:
			assessmentView.setTextColor(Color.BLACK);
			assessmentView.setTypeface(null, Typeface.NORMAL);
			break;
		case 3:
			assessmentView.setTextColor(Color.RED);
			assessmentView.setTypeface(null, Typeface.BOLD);
			break;
		case 4:
			assessmentView.setTextColor(Color.argb(255, 255, 147, 53));
			assessmentView.setTypeface(null, Typeface.BOLD);
			break;
		}							
	}
	
	/**
	 * Sets the monitor icon, animation and button visibility
	 * for the given monitor type.
	 */
	public final void bindType(Context context, int monitorType)
	{		
		// Check if reminder button should be displayed.
		DataStore dataStore = DataStore.getInstance(context);
		
		// For type -1 the reminder lookup is skipped, so the reminder button keeps its current
		// visibility.
		boolean hasNoReminder = true;
		
		if (monitorType != -1)
		{
			hasNoReminder = dataStore.getRemindersForMonitor(DataStore.getPersonId(), monitorType).isEmpty();
			this.reminderButton.setVisibility(hasNoReminder ? View.GONE : View.VISIBLE);
		}
				
		switch (monitorType)
		{
		case 0:
			iconRes = AppConfig.monitorIcon0;
			animRes = AppConfig.monitorAnim0;
			break;			
		case 1:
			iconRes = AppConfig.monitorIcon1;
			animRes = AppConfig.monitorAnim1;
			break;			
		case 2:
			iconRes = AppConfig.monitorIcon2;
			animRes = AppConfig.monitorAnim2;
			// Type 2 also shows the reminder button when the monitor requires a reminder, even if
			// none is stored.
			this.reminderButton.setVisibility(hasNoReminder == false || DataStore.getMonitor2(monitorType).isReminderActive() ? View.VISIBLE : View.GONE);
			break;			
		case 3:
			iconRes = AppConfig.monitorIcon3;
			animRes = AppConfig.monitorAnim3;
			break;		
		case 4:
			iconRes = AppConfig.monitorIcon4;
			animRes = AppConfig.monitorAnim4;
			break;		
		case 5:
			iconRes = AppConfig.monitorIcon5;
			animRes = AppConfig.monitorAnim5;
			break;		
		case 6:
			iconRes = AppConfig.monitorIcon6;
			animRes = AppConfig.monitorAnim6;
			break;		
		case 7:
			iconRes = AppConfig.monitorIcon7;
			animRes = AppConfig.monitorAnim7;
			break;			
		case 8:
			iconRes = AppConfig.monitorIcon8;
			animRes = AppConfig.monitorAnim8;
			break;			
		case 9:
			iconRes = AppConfig.monitorIcon9;
			animRes = AppConfig.monitorAnim9;
			// Only type 9 makes the exercise button visible; nothing in bindType hides it again.
			this.exerciseButton.setVisibility(View.VISIBLE);
			break;
		case 10:
			iconRes = AppConfig.monitorIcon10;
			animRes = AppConfig.monitorAnim10;
			break;			
		case 11:
		// 11 and 13 keep whatever iconRes and animRes held before; on a fresh control both are 0.
		case 13:
			break;		
		case 12:
			iconRes = AppConfig.monitorIcon12;
			animRes = AppConfig.monitorAnim12;
			break;		
		case 14:
			iconRes = AppConfig.monitorIcon14;
			animRes = AppConfig.monitorAnim14;
			break;		
		case 15:
			iconRes = AppConfig.monitorIcon15;
			animRes = AppConfig.monitorAnim15;
			break;
		case 17:
			iconRes = AppConfig.monitorIcon17;
			animRes = AppConfig.monitorAnim17;
			break;		
		case 18:
			iconRes = AppConfig.monitorIcon18;
			animRes = AppConfig.monitorAnim18;
			break;				
		case 19:
			iconRes = AppConfig.monitorIcon19;
			animRes = AppConfig.monitorAnim19;
			break;				
		default:
			// Types without a case, including -1, hide the manual button and keep the previous
			// resources.
			manualButton.setVisibility(View.GONE);
			break;
		}
		
		setMonitorImage(iconRes);
	}
	
	public final void setListener(OnMonitorControlClickListener listener)
	{
		this.listener = listener;
	}
	
	/**
	 * Update measurement view.
	 */
	public final void setMeasurement(String text)
	{
		measurementView.setText(text);
	}
	
	/**
	 * Sets visibility of recording button.
	 */
	public final void setRecordingVisible(boolean visible)
	{
		recordingButton.setVisibility(visible ? View.VISIBLE : View.GONE);
		// The icon is reset to the sensor image even when the button is hidden.
		recordingButton.setImageResource(R.drawable.screen_reading_sensor);
	}
	
	/**
	 * Stops the recording animation and resets the recording icon.
	 */
	public final void stopRecordingAnimation()
	{
		// Null until a recording or sync animation has been started.
		if (sensorAnimation != null)
		{
			sensorAnimation.stop();
		}
		
		recordingButton.setImageResource(R.drawable.screen_reading_sensor);		
	}
	
	/**
	 * Starts the battery animation set in bindType(..).
	 */
	public final void startBatteryAnimation()
	{
		// Free the previous bitmap before loading the animation.
		monitorImage.setImageBitmap(null);
		
		monitorImage.setImageResource(animRes);		
		// animRes must name an animation drawable, or this cast throws.
		batteryAnimation = (AnimationDrawable) monitorImage.getDrawable();
		batteryAnimation.start();
	}
	
	/**
	 * Toggles the measurement text color between black and the alternate color.
	 */
	public final void toggleTextColor()
	{
		// The first call sets black; each later call alternates between the two colors.
		measurementView.setTextColor(colorNormal ? Color.BLACK : AppConfig.alternateTextColor);
		colorNormal = !colorNormal;
	}

	/**
	 * Displays assessment line; hidden when empty.
	 */
	public final void setAssessment(String value)
	{		
		// A null or empty value hides the line.
		assessmentView.setVisibility(value == null || value.length() == 0 ? View.GONE : View.VISIBLE);
		assessmentView.setText(value);		
	}	
	
	/**
	 * Displays the category; hidden when empty.
	 */
	public final void setCategory(String value)
	{
		categoryView.setVisibility(value == null || value.length() == 0 ? View.GONE : View.VISIBLE);
		// The category is always shown in normal weight.
		categoryView.setTypeface(null, Typeface.NORMAL);
		categoryView.setText(value);		
	}
	
	/**
	 * Sets visibility status of recording button. 
	 */
	public final void setRecordingVisibility(boolean visible)
	{
		recordingButton.setImageResource(R.drawable.screen_reading_sensor);
		recordingButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Starts rotating image on recording button.
	 */
	public final void startRecordingAnimation()
	{
		recordingButton.setVisibility(View.VISIBLE);		
		recordingButton.setImageResource(AppConfig.recordingAnimation);

		// Recording and sync share this field, so stopRecordingAnimation stops whichever was
		// started last.
		sensorAnimation = (AnimationDrawable) recordingButton.getDrawable();
		sensorAnimation.start();		
	}

	/**
	 * Displays the date text.
	 */
	public final void setDate(String value)
	{
		dateView.setText(value);		
	}
	
	/**
	 * Starts the sync animation on the recording button.
	 */
	public final void startSyncAnimation()
	{
		recordingButton.setVisibility(View.VISIBLE);		
		recordingButton.setImageResource(AppConfig.syncAnimation);

		sensorAnimation = (AnimationDrawable) recordingButton.getDrawable();
		sensorAnimation.start();		
	}
	
	/**
	 * Displays status line.
	 */
	public final void setStatus(String value)
	{
		// Once set, the status line stays visible, even for empty text.
		statusView.setVisibility(View.VISIBLE);
		statusView.setText(value);		
	}
	
	/**
	 * Shows the bluetooth disabled icon.
	 */
	public final void showBluetoothDisabled()
	{
		recordingButton.setVisibility(View.VISIBLE);
		recordingButton.setImageResource(R.drawable.screen_bluetooth_disabled);		
	}

	/**
	 * Listener handler for button icons.
	 */
	@Override
	public final void onClick(View v)
	{
		if (listener != null)
		{
			switch (v.getId())
			{
			// Every case reports the type from the constructor together with the view that was
			// clicked.
			case R.id.monitor_control_root_relativelayout:
				listener.onMonitorClick(monitorType, rootLayout);
				break;
			case R.id.monitor_control_monitor_imageview:
				listener.onMonitorClick(monitorType, monitorImage);
				break;
			case R.id.monitor_control_measurement_reminder_imagebutton:
				listener.onMonitorClick(monitorType, reminderButton);
				break;
			case R.id.monitor_control_measurement_exercise_imagebutton:
				listener.onMonitorClick(monitorType, exerciseButton);
				break;
			case R.id.monitor_control_measurement_recording_imagebutton:
				listener.onMonitorClick(monitorType, recordingButton);
				break;
			case R.id.monitor_control_measurement_manual_imagebutton:
				listener.onMonitorClick(monitorType, manualButton);
				break;
			}			
		}
	}

	/**
	 * Listener for tapping. This highlights the monitor.
	 */
	@Override
	public final boolean onTouch(View v, MotionEvent event) 
	{
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			// v is the touched view, so the row and each button highlight themselves.
			v.setBackgroundColor(AppConfig.touchHighlightColor);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:						
		case MotionEvent.ACTION_OUTSIDE:
			v.setBackgroundColor(Color.TRANSPARENT);						
			break;
		}
		
		// Do not eat the event, otherwise click handler won't be called.
		return false;
	}
}
