/*
 * Shows and edits the user's general settings (spoken-language choice, notification level, CSV
 * separator, audio, auto-start and Bluetooth switches) on a profile loaded from DataStore when the
 * activity is created. Language, notification and separator picks come back through
 * onSelectDialogClick into the index and code fields, while the switches hold their own state
 * until saveSettings copies everything into the profile and persists it. A language pick saves at
 * once and relaunches the activity so the new locale applies. A separate text-to-speech path runs
 * checkTtsData, then onActivityResult, then onInit, to confirm and announce the chosen voice
 * language.
 */
package com.talmeria.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.StandardExceptionParser;
import com.talmeria.data.DataStore;
import com.talmeria.data.PersonProfile;
import com.talmeria.gui.OnCheckedChangeClickListener;
import com.talmeria.gui.OnTextControlClickListener;
import com.talmeria.gui.SingleChoiceListener;
import com.talmeria.gui.SwitchControl;
import com.talmeria.gui.TextControl;
import com.talmeria.service.MFCService;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

import java.util.HashMap;
import java.util.Locale;

import org.jraf.android.backport.switchwidget.SwitchPreference;

/**
 * Acts as the TTS init listener for the engine built in onActivityResult, and as the single-choice
 * callback for the three text controls.
 */
public class SettingGeneral extends SherlockFragmentActivity implements OnInitListener, SingleChoiceListener
{
	// Language Preferences
	private TextToSpeech tts;
	private TextControl languageControl;
	private SwitchControl audioSwitch;
	private SwitchControl autoStartSwitch;
	private SwitchControl bluetoothSwitch;
	/**
	 * Position in languageNames and languageCodes of the current language; kept in step with
	 * languageCode.
	 */
	int languageIndex;
	/**
	 * Language code as stored in the profile, not a list position; onInit and saveSettings both
	 * read this value.
	 */
	private int languageCode;
	String languageNames[];
	/**
	 * Parallel to languageNames: entry i is the stored code for name i, so Spanish at position 1
	 * is code 4 and French at position 4 is code 1.
	 */
	private int languageCodes[];
	
	// Notification Requirements
	private TextControl notificationsControl;
	/**
	 * Notification and separator settings are stored as plain positions into their string arrays,
	 * so the stored value is used directly as an index.
	 */
	int notificationIndex;
	String notificationNames[];
	
	// CVS separators
	private TextControl cvsControl;
	int cvsIndex;
	String cvsSeparatorNames[];
	
	// Listeners
	OnTextControlClickListener selectListener = new GeneralSettingsClickListener(this);
	/**
	 * Attached only to the audio switch; the auto-start and Bluetooth switches get no listener and
	 * are read only when saving.
	 */
	OnCheckedChangeClickListener switchListener = new AudioSwitchListener(this);
	
	/**
	 * Dismissed after TTS results if set; nothing in this class assigns it.
	 */
	ProgressDialog progressDialog;
	Runnable pendingAction;
	FragmentManager fragmentManager;
	private EasyTracker tracker;
	private ActionBar actionBar;
	private DataStore dataManager;
	private PersonProfile settings;
	

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        // The theme must be set before super.onCreate and setContentView so the inflated views
        // pick it up.
        setTheme(R.style.MFC_Theme);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_general);
		
		// Action Bar
		actionBar = getSherlock().getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		// Get the fragment manager
		fragmentManager = this.getSupportFragmentManager();		

		// Get GA Tracker 
		tracker = EasyTracker.getInstance(this);
   
		/**
		 *  Get the current settings of the user
		 */
		dataManager = DataStore.getInstance(this);
		// The settings fields below are filled from this profile object, and saveSettings writes
		// the same object back.
		settings = dataManager.getProfile2();
		
		// Default Values (first time only)
		SharedPreferences mfcpreferences = getSharedPreferences("MyFitnessCompanionPrefs", MODE_PRIVATE);
		boolean firstTime = mfcpreferences.getBoolean("mfc.firstime.preferences", true);
		// On the first run the detected system language goes only into the in-memory profile; it
		// reaches storage if saveSettings runs later, but the first-run flag is committed at once.
		if (firstTime)
		{
			// Get the initial language from the language preferences of the android OS 
			settings.setLanguage(AppUtil.detectSystemLocale(this));
			
			// Set the preferences
			SharedPreferences.Editor editor = getSharedPreferences("MyFitnessCompanionPrefs", MODE_PRIVATE).edit();
			editor.putBoolean("mfc.firstime.preferences", false);
			editor.commit();
		}
		
		
		languageNames = new String[] {getString(R.string.language_english),
									getString(R.string.language_spanish),
									getString(R.string.language_german),
									getString(R.string.language_italian),
									getString(R.string.language_french),
									getString(R.string.language_dutch),
									getString(R.string.language_brazilian),
									getString(R.string.language_portuguese),
									getString(R.string.language_swedish),
									getString(R.string.language_russian),
									getString(R.string.language_simplified_chinese),
									getString(R.string.language_traditional_chinese),
									getString(R.string.language_korean),
									getString(R.string.language_japanese),
									getString(R.string.language_hindi)};
		
		// Language code stored in the settings for each entry of languageNames
		languageCodes = new int[]{0, 
									4,
									2,
									3,
									1,
									5,
									8,
									9,
									12,
									7,
									6,
									14,
									10, 
									11, 
									13};
		
		// This is read after the first-run branch, so on a first launch it picks up the detected
		// system language.
		languageCode = settings.getLanguage();

		// Notification Requirements
		notificationNames = getResources().getStringArray(R.array.notifications);		
		notificationIndex = settings.getNotification();
		
		// CVS Separators
		cvsSeparatorNames = getResources().getStringArray(R.array.cvsseparators);		
		cvsIndex = settings.getSeparator();

		// Audio Switch
		audioSwitch = (SwitchControl) findViewById(R.id.general_configuration_audio_switchcontrol);
		audioSwitch.setHeader(getString(R.string.audio));
		audioSwitch.setInput(getString(R.string.audio_description));
		audioSwitch.setChecked(settings.isAudioActive());
		audioSwitch.setCheckedChangeListener(switchListener);		
		
		// Auto Start Switch
		autoStartSwitch = (SwitchControl) findViewById(R.id.general_configuration_autostart_switchcontrol);
		autoStartSwitch.setHeader(getString(R.string.auto_start));
		autoStartSwitch.setInput(getString(R.string.auto_start_description));
		autoStartSwitch.setChecked(settings.isAutostartActive());

		// Bluetooth Switch
		bluetoothSwitch = (SwitchControl) findViewById(R.id.general_configuration_bluetooth_switchcontrol);
		bluetoothSwitch.setHeader(getString(R.string.bluetooth));
		bluetoothSwitch.setInput(getString(R.string.bluetooth_description));		
		bluetoothSwitch.setChecked(settings.isBluetoothPermission());
		
		// Language
		languageControl = (TextControl) findViewById(R.id.general_configuration_language_textcontrol);
		languageControl.setHeader(getString(R.string.preference_language));
		// Reverse lookup from stored code to list position: a stored code of 7 stops the loop at
		// position 9, which shows the Russian name.
		languageIndex = 0;
		for (int l : languageCodes)
		{
			if (l == languageCode) break;
			languageIndex++;
		}
		languageControl.setInput(languageNames[languageIndex]);
		languageControl.setClickListener(selectListener);

		// Notifications
		notificationsControl = (TextControl) findViewById(R.id.general_configuration_notifications_textcontrol);
		notificationsControl.setHeader(getString(R.string.preference_title_sensor_notification));
		// The stored notification and separator values index the resource arrays directly, so they
		// must lie inside those arrays' bounds.
		notificationsControl.setInput(notificationNames[notificationIndex]);
		notificationsControl.setClickListener(selectListener);

		// CVS Separators
		cvsControl = (TextControl) findViewById(R.id.general_configuration_cvs_textcontrol);
		cvsControl.setHeader(getString(R.string.preference_title_cvsseparators));
		cvsControl.setInput(cvsSeparatorNames[cvsIndex]);
		cvsControl.setClickListener(selectListener);
	}


	@Override
	public void onConfigurationChanged(Configuration config)
	{
		super.onConfigurationChanged(config);
		
		// If the language has been changed then change the configuration 
		AppUtil.updateLocale2(this);
	}


	// ACTION BAR
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the action bar menu
		this.getSupportMenuInflater().inflate(R.menu.menu_help_save, menu);
		return super.onCreateOptionsMenu(menu);
	}


	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
		switch (item.getItemId())
		{
		case android.R.id.home:
			// Up navigation closes the screen without saving, so unsaved switch or selection
			// changes are discarded.
			finish();
			break;
		
		case R.id.configuration_save:
			// Only this path persists notification, separator and switch changes; a language
			// change has already been saved in onSelectDialogClick.
			saveSettings();
			finish();
			break;
			
		default:
			break;
		}
		
        // Runs for every item, including the two handled above, after finish() has been requested.
        return super.onOptionsItemSelected(item);
    }

	@Override
	protected void onDestroy()
	{
		try
		{
			// TTS shutdown follows the superclass call, and any failure is reported to analytics
			// and logged instead of being thrown out of onDestroy.
			super.onDestroy();
			
			// Close down the TTS engine
			if (tts != null) tts.shutdown();
		}
		catch (Exception ex)
		{
			tracker.send(MapBuilder.createException(new StandardExceptionParser(this, null).getDescription("SettingGeneral: " + "onDestroy" + ex.getStackTrace(), ex), false).build());
			Log.e("MFC", "SettingGeneral: onDestroy()", ex);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Set the title 
		actionBar.setTitle(R.string.setting_general);		
		
		// Records this activity as the current main screen and starts the background service on
		// every resume; this service start is idempotent while the service is already running.
		AppConfig.MAIN_ACTIVITY = SettingGeneral.class;
		Intent intent = new Intent(this, MFCService.class);
		startService(intent);		
	}

	/**
	 * Copies every edited value into the shared profile, persists it, applies the locale, and then
	 * reports the resulting app language as an analytics event.
	 */
	private void saveSettings()
	{
		// Language
		settings.setLanguage(languageCode);

		// Notification Requirements
		settings.setNotification(notificationIndex);
	
		// CVS Separators
		settings.setSeparator(cvsIndex);
		
		// Audio
		settings.setAudioActive(audioSwitch.isSwitchOn());

		// Autostart
		settings.setAutostartActive(autoStartSwitch.isSwitchOn());
		
		// Bluetooth
		settings.setBluetoothPermission(bluetoothSwitch.isSwitchOn());
		
		// Save all the configuration
		dataManager.saveProfile(settings, false);
		
		// The preference is built and given on/off texts here but is not added to any screen.
		SwitchPreference background = new SwitchPreference(this);
		background.setSwitchTextOff(getString(R.string.switch_off));
		background.setSwitchTextOn(getString(R.string.switch_on));	
		
		// If the language has been changed then change the configuration 
		AppUtil.updateLocale2(this);

		// Reads the locale after updateLocale2, so the event carries the language just applied.
		EasyTracker.getInstance(this).send(MapBuilder.createEvent("Configuration", "Language", AppUtil.getAppLocale().getLanguage(), null).build());
	}

	/**
	 * Asks the TTS engine to check its voice data; the result arrives in onActivityResult with request code 1
	 */
	void checkTtsData()
	{
		Intent checkIntent = new Intent();
		checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
		startActivityForResult(checkIntent, 1);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		try
		{
			super.onActivityResult(requestCode, resultCode, data);
			
			switch (requestCode)
			{
				case 1:
					// Java matches switch cases by value, not by position, so the default branch
					// placed before the FAIL case does not catch FAIL results.
					switch (resultCode)
					{
						case TextToSpeech.Engine.CHECK_VOICE_DATA_PASS:
							// Construction starts the engine asynchronously; onInit runs on this
							// activity once the engine is ready.
							tts = new TextToSpeech(this, this);
							break;
						
						default:
							Intent installIntent = new Intent();
							installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
							startActivity(installIntent);
							break;
						
						case TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL:
							AlertDialog.Builder builder = new AlertDialog.Builder(this);
							builder.setIcon(R.drawable.dialog_warning);
							builder.setTitle(R.string.attention);
							builder.setMessage(R.string.preference_language_install);
							builder.setPositiveButton(R.string.ok, new OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									Intent installIntent = new Intent();
									installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
									startActivity(installIntent);
								}							
							});
							builder.show();						
							
							// Only the FAIL branch dismisses the dialog here; the pass branch
							// leaves that to onInit.
							if (progressDialog != null) progressDialog.dismiss();
							
							break;
					}
					break;
			}
		}
		catch (Exception ex)
		{
			// Failures are reported to analytics only, with no log entry.
			tracker.send(MapBuilder.createException(new StandardExceptionParser(this, null).getDescription("SettingGeneral: " + "onActivityResult" + ex.getStackTrace(), ex), false).build());		
		}
	}

	/**
	 * Callback for the OnInit() if the response is TextToSpeech.Engine.Check_VOICE_DATA_PASS
	 */
	@Override
	public void onInit(int status)
	{

		try
		{
			// Stays -1 if languageCode matches no case, which lands in the default branch below.
			int result = -1;
			
			String language = "English";
			// The case values match the codes in languageCodes: code 1 is French and code 4 is
			// Spanish, in both tables.
			switch (languageCode)
			{
				case 0:
					result = tts.isLanguageAvailable(Locale.ENGLISH);
					language = getString(R.string.language_english);
					break;
	
				case 1:
					result = tts.isLanguageAvailable(Locale.FRANCE);
					language = getString(R.string.language_french);
					break;
	
				case 2:
					result = tts.isLanguageAvailable(Locale.GERMANY);
					language = getString(R.string.language_german);
					break;
	
				case 3:
					result = tts.isLanguageAvailable(Locale.ITALIAN);
					language = getString(R.string.language_italian);
					break;
	
				case 4:
					result = tts.isLanguageAvailable(new Locale("es", "ES"));
					language = getString(R.string.language_spanish);
					break;
					
				case 5:
					result = tts.isLanguageAvailable(new Locale("nl", "NL"));
					language = getString(R.string.language_dutch);
					break;
					
				case 6:
					result = tts.isLanguageAvailable(Locale.SIMPLIFIED_CHINESE);
					language = getString(R.string.language_simplified_chinese);
					break;
	
				case 7:
					result = tts.isLanguageAvailable(new Locale("ru", "RU"));
					language = getString(R.string.language_russian);
					break;
	
				case 8:
					result = tts.isLanguageAvailable(new Locale("pt", "BR"));
					language = getString(R.string.language_brazilian);
					break;
	
				case 9:
					result = tts.isLanguageAvailable(new Locale("pt", "PT"));
					language = getString(R.string.language_portuguese);
					break;
	
				case 10:
					result = tts.isLanguageAvailable(Locale.KOREAN);
					language = getString(R.string.language_korean);
					break;
	
				case 11:
					result = tts.isLanguageAvailable(Locale.JAPANESE);
					language = getString(R.string.language_japanese);
					break;	
						
				case 12:
					result = tts.isLanguageAvailable(new Locale("sv", "SE"));
					language = getString(R.string.language_swedish);
					break;	
					
				case 13:
					result = tts.isLanguageAvailable(new Locale("hi", "IN"));
					language = getString(R.string.language_hindi);
					break;	
	
				case 14:
					result = tts.isLanguageAvailable(Locale.TRADITIONAL_CHINESE);
					language = getString(R.string.language_traditional_chinese);
					break;					
			}		 
			// The engine language comes from AppUtil, not from the locale checked above, and it is
			// set whatever the availability result.
			tts.setLanguage(AppUtil.getLocaleForIndex(languageCode));
			
			switch (result)
			{
			case TextToSpeech.LANG_AVAILABLE:
			case TextToSpeech.LANG_COUNTRY_AVAILABLE:
				try
				{
					String message = getString(R.string.preferences_speak_enable_voice);					
					HashMap<String, String> mTtsParams = new HashMap<String, String>();
					// Routes the sample phrase through the music stream, so media volume controls
					// how loud it is.
					mTtsParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
					// QUEUE_FLUSH drops any speech still queued, so only this confirmation is
					// heard.
					tts.speak(message, TextToSpeech.QUEUE_FLUSH, mTtsParams);
				}
				catch (Exception ex)
				{
					tracker.send(MapBuilder.createException(new StandardExceptionParser(this, null).getDescription("SettingGeneral: " + "onInit_1" + ex.getStackTrace(), ex), false).build());					
				}
				break;
				
			case TextToSpeech.LANG_NOT_SUPPORTED:
				AppUtil.showLanguageNotSupportedDialog(this, language);
				break;
			
			case TextToSpeech.LANG_MISSING_DATA:
				Intent checkIntent = new Intent();
				checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
				// Started without a result, so the check outcome does not return through
				// onActivityResult.
				startActivity(checkIntent);
				break;
				
			default:
				Toast.makeText(this, "Language Preference should not happen! " + result, Toast.LENGTH_SHORT).show();
				break;
			}
			
	
			// Dismiss the progress dialog
			if (progressDialog != null) progressDialog.dismiss();
		}
		catch (Exception ex)
		{
			tracker.send(MapBuilder.createException(new StandardExceptionParser(this, null).getDescription("SettingGeneral: " + "onInit_2" + ex.getStackTrace(), ex), false).build());		
			Log.e("MFC", "SettingGeneral: onInit()", ex);

			// Any other failure during initialisation closes the settings screen after it is
			// reported and logged.
			finish();
		}
	}


	@Override
	public void onSelectDialogClick(int textControl, int index)
	{
		Intent intent;
		
		// The textControl argument is the id of the control whose dialog was answered, and index
		// is the position chosen in that control's list.
		switch (textControl)
		{
		case R.id.general_configuration_language_textcontrol:
			// Set the changed language
			languageIndex = index;
			// Maps a list position to a stored code: choosing position 10 (simplified Chinese)
			// gives code 6.
			languageCode = languageCodes[index];
			languageControl.setInput(languageNames[index]);
			
			// Now save the changes and restart the activity in order to change the language
			saveSettings();
			
			// Reset the activity
			intent = new Intent(this, SettingGeneral.class);
			// CLEAR_TOP makes the running instance finish so a fresh instance is created, and the
			// new instance rebuilds every label with the saved locale.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			
			break;
			
		case R.id.general_configuration_notifications_textcontrol:
			// Notification and separator picks change only these fields and labels; they are
			// stored when Save is chosen.
			notificationIndex = index;
			notificationsControl.setInput(notificationNames[notificationIndex]);
			break;
			
		case R.id.general_configuration_cvs_textcontrol:
			cvsIndex = index;
			cvsControl.setInput(cvsSeparatorNames[cvsIndex]);
			break;
			
		default:
			break;
		}
	}

}
