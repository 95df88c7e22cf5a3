/*
 * Shows a reminder dialog for one monitor, built from the launch intent's extras. onCreate picks
 * the texts to show: for monitor 19 from the prescription's stored reminders, otherwise from the
 * extras. Unless the frequency extra is 5, it also schedules a follow-up one minute ahead. It
 * stores the texts in preferences keyed by monitor id and wires four button listeners that receive
 * this activity and the dialog. setManualReading turns the prescription into a manual Reading. A
 * preference flag marks the popup as open from onCreate until onDestroy.
 */
package com.talmeria.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talmeria.data.DataStore;
import com.talmeria.data.MonitorEvent;
import com.talmeria.data.MeasurementType;
import com.talmeria.data.PersonProfile;
import com.talmeria.data.SessionSettings;
import com.talmeria.data.Reading;
import com.talmeria.service.HealthCenterService;
import com.talmeria.service.MFCService;
import com.talmeria.service.MonitorService;
import com.talmeria.service.SensorService;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

import java.util.Calendar;

@SuppressLint("UseSparseArrays")
 public class ReminderPopup extends Activity {
	/**
	 * 99999000 plus the monitor id; also the id given to the follow-up reminder.
	 */
	int notificationId;
	int personId;
	int prescriptionId;
	/**
	 * Decides whether setManualReading broadcasts or stores the reading, and whether services are
	 * stopped on return.
	 */
	boolean restarted;
	DataStore database;

	private int monitor;

	// builds a manual reading for the prescription; when save is set it is
	// broadcast (after a restart) or stored directly
	Reading setManualReading(int monitorId, String details, boolean save)
	{
		// Prescription looked up by person and prescription id; its description, dose, dose code,
		// ids and route fill the reading.
		SessionSettings prescription = DataStore.getListItem(personId, prescriptionId);
		Reading reading = new Reading();
		reading.setPersonId(personId);
		reading.setMonitorId(monitorId);
		reading.setDateTime(Calendar.getInstance());
		reading.setAnswer2(getApplicationContext().getString(R.string.measurement_is_manual));
		reading.setAssessment(getApplicationContext().getString(R.string.medication_assessment));
		reading.setAnswer1(getString(R.string.server_mfc));
		reading.setManual(true);
		// the value is taken from the second line of the details
		String[] lines = details.split("\n");
		// For details "Dose\n2.5", lines[1] is "2.5", which is parsed and passed to roundDecimals
		// with 2 places. A details string with a single line falls back to "-1".
		reading.setReading1(Double.toString(AppUtil.roundDecimals(AppUtil.stringToDouble(lines.length > 1 ? lines[1] : "-1"), 2)));
		reading.setReading18(prescription.getDescription());
		reading.setAnswer10(Double.toString(AppUtil.roundDecimals(prescription.getDose(), 2)));
		reading.setUnit1(prescription.getDoseCode());
		reading.setAnswer8(AppUtil.safeIntToString(prescription.getId()));
		reading.setAnswer7(AppUtil.safeIntToString(prescription.getPrescriptionCode()));
		reading.setRemark(prescription.getMedicationRouteCode());
		// With save set, a restarted app passes the reading on by broadcast; otherwise it is
		// written here and monitor 19's setting gets status 6. With save unset nothing is written,
		// and the caller only gets the object back.
		if (restarted && save)
		{
			Intent intent = new Intent("com.talmeria.action.reading.manual");
			intent.putExtra("com.talmeria.action.reading", reading);
			sendBroadcast(intent);
		}
		else if (save)
		{
			database.putReading(reading, true);
			MeasurementType setting = DataStore.getMonitor2(19);
			setting.setStatus(6);
			database.putMonitor(setting, true);
		}
		return reading;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Without a restart the four services are stopped 5000 ms later, posted so the UI thread
		// is not blocked. finish() runs at once either way.
		if (!restarted)
		{
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					//if not restarted, stop all services
					stopService(new Intent(ReminderPopup.this, SensorService.class));
					stopService(new Intent(ReminderPopup.this, MonitorService.class));
					stopService(new Intent(ReminderPopup.this, HealthCenterService.class));
					stopService(new Intent(ReminderPopup.this, MFCService.class));
				}
			}, 5000);
		}
		finish();
	}
	@SuppressLint("InlinedApi") 
	@Override
	  public void onCreate(Bundle savedInstanceState) 
	  {
	    super.onCreate(savedInstanceState);

	    database = DataStore.getInstance(getApplicationContext());
	    // Loads the current user first when DataStore holds no profile.
	    if (DataStore.getProfile2() == null)
	    	AppUtil.reloadUser(getApplicationContext(), database);
	    AppUtil.updateLocale2(getApplicationContext());
	    // Int extras that are missing read as 0 and a missing restart flag as false, but the
	    // extras bundle itself must exist.
	    monitor = 
	    		getIntent().getExtras().getInt("com.talmeria.activity.monitor");
	    personId =
	    		getIntent().getExtras().getInt("com.talmeria.personid");
	    prescriptionId = 
	    		getIntent().getExtras().getInt("com.talmeria.prescription.id");
	    restarted = 
	    		getIntent().getExtras().getBoolean(Intent.ACTION_PACKAGE_RESTARTED);
	    int freqCode = 
	    		getIntent().getExtras().getInt("com.talmeria.reminder.frequency");
	    String description =
	    		getIntent().getExtras().getString("com.talmeria.reminder.description");
	    String details = 
	    		getIntent().getExtras().getString("com.talmeria.reminder.details");
	    String scheduleText = 
	    		getIntent().getExtras().getString("com.talmeria.reminder.schedule");
	    PersonProfile person =  
	    		database.loadProfile(personId);
	    // The monitor id is also the index into the monitors string array and the monitor_images
	    // array.
	    String monitorName = 
	    		 getApplicationContext().getResources().
 					getStringArray(R.array.monitors)[monitor];
	    notificationId = 99999000 + monitor;
	    
	    TypedArray icons = getResources().obtainTypedArray(R.array.monitor_images);
		// -1 stands for no icon when that entry is not a resource.
		int iconId = icons.getResourceId(monitor, -1);
		icons.recycle();
		
	    switch (monitor) //Default values are fetched from extras
	    {
	    
	    case 19: 
	    	iconId = AppConfig.reminderIcon;
	    	// if the current iteration is within the next minute
	    	//then show it as a reminder otherwise not
	    	//regardless of whether this is a single or repeating reminder
	    	for (MonitorEvent r:database.getRemindersByPrescription(personId, monitor, prescriptionId))
	    	{
	    		// The first matching reminder wins; if none matches, the texts from the extras
	    		// remain.
	    		if (AppUtil.secondsBetween(r.getTimeStamp(), Calendar.getInstance()) < 60)
	    		{
	    			// "991" in the reminder_scheduled string is replaced by the reminder's time of
	    			// day.
	    			scheduleText = getString(R.string.reminder_scheduled).
	    					replace("991",AppUtil.formatTimeOfDay(getApplicationContext(), r.getTimeStamp()));
	    			description = r.getDescription();
	    			details = r.getDetails();
	    			break;
	    		}
	    	}
	    		break;
	    	
	    		
	    	default:
	    		// Other monitors keep a non-empty schedule text from the extras or build one from
	    		// the current time, and show no description or details.
	    		scheduleText = 
	    				(scheduleText != null && scheduleText.length()> 0)?
	    			scheduleText:
	    			getString(R.string.reminder_scheduled).
					replace("991",AppUtil.formatTimeOfDay(getApplicationContext(), Calendar.getInstance()));
	    		description ="";
	    		details ="";
	    }
	    
	    //unless the frequency is 5, set the next reminder one minute from now
	    if (freqCode != 5)
		{
	    	Calendar calendar = Calendar.getInstance();
	    	calendar.add(Calendar.MINUTE, 1);
			// The follow-up uses notificationId, frequency 5 and the day of week of the new time.
			// At 10:30 it is due at 10:31; at 23:59 on a Saturday it is due at 00:00 with Sunday's
			// day code.
			AppUtil.scheduleReminder(getApplicationContext(), 
						 notificationId,
						 5, 
						 calendar, 
						 calendar.get(Calendar.DAY_OF_WEEK), 
						 monitor, 
						 personId, //person id
						 prescriptionId, 
						 monitorName, 
						 person.getName(), 
						 description, 
						 details, 
						 scheduleText, 
						 false);			
		}
	    
	    // Each value gets its own commit under a key ending in the monitor id, so monitor 19 uses
	    // "prescription19", "schedule19", "description19" and "detail19".
	    this.getSharedPreferences("MyFitnessCompanionPrefs", MODE_PRIVATE).edit().
	    						putInt("prescription" + 
	    									monitor, prescriptionId).commit();
	    this.getSharedPreferences("MyFitnessCompanionPrefs", MODE_PRIVATE).edit().
		putString("schedule" + monitor, scheduleText).commit();
	    this.getSharedPreferences("MyFitnessCompanionPrefs", MODE_PRIVATE).edit().
		putString("description" + monitor, description).commit();
	    this.getSharedPreferences("MyFitnessCompanionPrefs", MODE_PRIVATE).edit().
		putString("detail" + monitor, details).commit();
		
	    String personName = person.getName();
	 	View.OnClickListener listener;
	 	Window window;
	 	WindowManager.LayoutParams params;

	 	// The dialog uses the Holo light theme. Neither back nor a tap outside closes it, so it
	 	// stays until code dismisses it.
	 	Dialog dialog = new Dialog(new ContextThemeWrapper(this,
	                android.R.style.Theme_Holo_Light_Dialog));
	 	dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
	 	dialog.setCanceledOnTouchOutside(false);
	 	dialog.setCancelable(false);
	 	dialog.setContentView(R.layout.reminder_popup_dialog);
	 	dialog.setTitle(monitorName);
		dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, iconId);
		
		
		// Four lines: the person name first, then schedule, description and details, each of the
		// last three hidden when null or empty.
		TextView textView2 = (TextView) dialog.findViewById(R.id.reminder_line1_textview);
		textView2.setText(personName);
		 
		textView2 = 
	    		(TextView) dialog.findViewById(R.id.reminder_line2_textview);
		textView2.setText(scheduleText);
		textView2.setVisibility(
				(scheduleText != null && scheduleText.length()> 0)?View.VISIBLE:View.GONE);
		
		textView2 = 
	    		(TextView) dialog.findViewById(R.id.reminder_line3_textview);
		textView2.setText(description);
		textView2.setVisibility(
				(description != null && description.length()> 0)?View.VISIBLE:View.GONE);
		
		textView2 = 
	    		(TextView) dialog.findViewById(R.id.reminder_line4_textview);
		textView2.setText(details);
		textView2.setVisibility(
				(details != null && details.length()> 0)?View.VISIBLE:View.GONE);
		
		
		SharedPreferences prefs = 
				this.getSharedPreferences("MyFitnessCompanionPrefs", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit(); 
		// The flag is true while this popup exists, and onDestroy sets it back to false.
		editor.putBoolean("com.talmeria.reminder.description" + monitor, true);
		editor.commit();
		
		//Measure
		ImageButton imageButton = 
				(ImageButton) dialog.findViewById( R.id.reminder_imagebutton);
		// Each button listener gets this activity, the monitor id and the dialog; the measure and
		// option listeners also get the details text.
		listener = new ReminderPopupMeasureListener(this, monitor, details, dialog);
		imageButton.setOnClickListener(listener);
		
		//skip
		Button button = 
				(Button) dialog.findViewById( R.id.reminder_skip_button);
		listener = new ReminderPopupDeleteListener(this, monitor, dialog);
		button.setOnClickListener(listener);
		
		//options
		button = 
				(Button) dialog.findViewById( R.id.reminder_take_button);
		listener = new ReminderPopupOptionListener(this, monitor, details, dialog);
		button.setOnClickListener(listener);
		
		//snooze
		button = 
				(Button) dialog.findViewById(R.id.reminder_snooze_button);
		// The snooze listener also receives the monitor and person names and all three display
		// texts.
		listener = new ReminderPopupSnoozeListener(this, monitor, monitorName, 
				personName, description, details, scheduleText, dialog);
		button.setOnClickListener(listener);
		
		//Position the alert pop-up at the top of the screen
		window = dialog.getWindow();
	    params = window.getAttributes();
	    params.gravity = Gravity.TOP;
	    window.setAttributes(params);
	    
	    dialog.show();
	  }
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels notifications through AppUtil and clears this monitor's open flag.
		AppUtil.cancelNotifications(getApplicationContext());
		SharedPreferences.Editor editor = getSharedPreferences("MyFitnessCompanionPrefs", MODE_PRIVATE).edit();
		editor.putBoolean("com.talmeria.reminder.description" + monitor, false);
		editor.commit();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Same resume step as the other screens: this class becomes the main activity and
		// MFCService is started.
		AppConfig.MAIN_ACTIVITY = ReminderPopup.class;
		Intent serviceIntent = new Intent(this, MFCService.class);
		startService(serviceIntent);
		
	}
	
}
