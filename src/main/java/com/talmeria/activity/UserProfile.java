/*
 * Screen for creating, editing, switching and deleting person profiles. onCreate reads the person
 * id and the edit and first-launch flags from the intent and fills the action bar list with
 * profile names. onResume reloads the profile, and populateFields binds each TextControl to it.
 * Control taps go to ProfileItemClickListener, and the dialog callbacks here write into the shared
 * profile field and update the matching control. Edits are written only by saveProfile, which
 * checks name, gender and uniqueness, stores the profile, activates a fixed monitor set for new
 * profiles and finishes with RESULT_OK.
 */
package com.talmeria.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.OnNavigationListener;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.StandardExceptionParser;
import com.talmeria.activity.premium.PremiumAdvantages;
import com.talmeria.data.DataStore;
import com.talmeria.data.MeasurementType;
import com.talmeria.data.PersonProfile;
import com.talmeria.data.Reading;
import com.talmeria.gui.EditDialogListener;
import com.talmeria.gui.EditTextDialog;
import com.talmeria.gui.OneNumberDialogListener;
import com.talmeria.gui.OnTextControlClickListener;
import com.talmeria.gui.SingleChoiceListener;
import com.talmeria.gui.TextControl;
import com.talmeria.gui.TwoNumbersDialogListener;
import com.talmeria.service.MFCService;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

import java.util.Calendar;
import java.util.Locale;

public class UserProfile extends SherlockFragmentActivity implements DatePickerDialog.OnDateSetListener, OnNavigationListener, 
TwoNumbersDialogListener, EditDialogListener, OneNumberDialogListener, SingleChoiceListener {
	
	TextControl usernameControl;
	private TextControl genderControl, birthdayControl, unitsControl, heightControl, weightControl, titleControl;
	/**
	 * gender is -1 while no gender is chosen, and saveProfile refuses to save in that state; 0 is
	 * shown as male and any other value as female.
	 */
	private int personId, gender;
	/**
	 * True when the intent carried person id -1 or after the add action; it selects placeholders
	 * in populateFields and the insert flag passed to saveProfile.
	 */
	boolean newProfile;
	private boolean editMode, firstTimeLaunch;
	private ActionBar actionBar;
	private ArrayAdapter<String> unitAdapter;
	private Menu menu;
	DataStore profileStore;
	PersonProfile profile;
	/**
	 * Used as the metric (0) and imperial (1) unit codes; valueZero also serves as the reading
	 * index and the weight threshold.
	 */
	private final int valueZero = 0;
	private final int valueOne = 1;
	
	FragmentManager fragmentManager;
	private EasyTracker analyticsTracker;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try{
			setTheme(R.style.MFC_Theme);
			super.onCreate(savedInstanceState);
			setContentView(R.layout.user_profile);
			
			profileStore = DataStore.getInstance(this);
			analyticsTracker = EasyTracker.getInstance(this);
			
			// A missing person id extra reads as 0, not -1, so it is treated as an existing
			// profile; a null extras bundle throws, and the outer catch finishes the activity.
			personId = getIntent().getExtras().getInt("com.talmeria.personid");
			editMode = getIntent().getExtras().getBoolean("android.intent.action.EDIT");
			firstTimeLaunch = getIntent().getExtras().getBoolean("mfc.firsttime.launch");
			newProfile = personId == -1 ? true : false;

			fragmentManager = getSupportFragmentManager();
			
			actionBar = getSherlock().getActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			
			if (firstTimeLaunch)
				AppUtil.detectSystemLocale(this);
			
			// A failure while building the profile list is only reported, so the screen still
			// opens without list navigation.
			try {
				unitAdapter = new ArrayAdapter<String>(this, R.layout.sherlock_spinner_dropdown_item, profileStore.getProfileNames());
				// Preselects the store's current profile by name; ArrayAdapter.getPosition gives
				// -1 when that name is not in the list.
				int position = unitAdapter.getPosition(profileStore.getProfile2().getName());
				actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
				actionBar.setListNavigationCallbacks(unitAdapter, this);
				actionBar.setSelectedNavigationItem(position);
			} catch (Exception ex) {
				analyticsTracker.send(MapBuilder.createException(new StandardExceptionParser(this, null)
				.getDescription("UserProfile-initialiseUsers: " + ex.getStackTrace(), ex), false).build());				
			}
		} catch (Exception ex) {
			Log.e("MFC", "UserProfile: onCreate()", ex);
			analyticsTracker.send(MapBuilder.createException(new StandardExceptionParser(this, null)
			.getDescription("UserProfile-onCreate: " + ex.getStackTrace(), ex), false).build());				
			finish();
		}
	}
	
	@Override
	protected void onResume(){
		try{
			super.onResume();

			// Runs on every resume: marks this class as the main activity in AppConfig and starts
			// MFCService.
			AppConfig.MAIN_ACTIVITY = UserProfile.class;
			startService(new Intent(this,MFCService.class));
			// The profile is reloaded from the store on every resume, so the controls reflect the
			// stored record for personId.
			profile = profileStore.loadProfile(personId);
			// A new profile starts with gender -1, meaning not chosen, instead of the loaded
			// value.
			gender = newProfile ? -1 : profile.getGender();
			populateFields();
		} catch (Exception ex) {
			analyticsTracker.send(MapBuilder.createException(new StandardExceptionParser(this, null)
			.getDescription("UserProfile-onResume: " + ex.getStackTrace(), ex), false).build());				
			finish();
		}
	}
	
	private void populateFields() {
		// Units and gender are forced only for a new profile; existing profiles keep their stored
		// values.
		if (newProfile) {
			// these countries default to imperial units
			String countryCode = Locale.getDefault().getCountry();
			if (countryCode.equalsIgnoreCase("US") || countryCode.equalsIgnoreCase("GB") 
					|| countryCode.equalsIgnoreCase("MM") || countryCode.equalsIgnoreCase("LR"))
				profile.setUnits(valueOne);
			else
				profile.setUnits(valueZero);
			
			profile.setGender(gender);
		}
		
		titleControl = (TextControl)findViewById(R.id.user_profile_title_textcontrol);		
		titleControl.setHeader(getString(R.string.profile));
		titleControl.setInput(getString(R.string.profile_description));
		
		usernameControl = (TextControl)findViewById(R.id.user_profile_username_editcontrol);		
		usernameControl.setHeader(getString(R.string.username));
		usernameControl.setInput(!newProfile ? profile.getName() : "");
		usernameControl.setClickListener(dialogListener);
		
		genderControl = (TextControl)findViewById(R.id.user_profile_gender_editcontrol);
		genderControl.setHeader(getString(R.string.user_general_gender));

		// Read back from the profile, which for a new profile was just set from the field, so both
		// hold -1 there.
		gender = profile.getGender();
		if (!newProfile) {
			genderControl.setInput(gender == 0 ? getString(R.string.gender_male) : getString(R.string.gender_female));
		}
		else {
			genderControl.setInput(getString(R.string.description_gender));
		}
		
		genderControl.setClickListener(dialogListener);
		
		birthdayControl = (TextControl)findViewById(R.id.user_profile_birthday_editcontrol);	
		birthdayControl.setHeader(getString(R.string.date_of_birth));
		birthdayControl.setInput(newProfile ? getString(R.string.needed_for_calories) : AppUtil.formatDate(this, profile.getBirthDate()));
		birthdayControl.setClickListener(dialogListener);
		
		unitsControl = (TextControl)findViewById(R.id.user_profile_units_editcontrol);	
		unitsControl.setHeader(getString(R.string.units));
		unitsControl.setInput(profile.getUnits() == 0 ? getString(R.string.metric) : getString(R.string.imperial));
		unitsControl.setClickListener(dialogListener);
		
		heightControl = (TextControl)findViewById(R.id.user_profile_height_editcontrol);	
		heightControl.setHeader(getString(R.string.user_general_height));
		// A placeholder is shown for a new profile or a non-positive height; otherwise the height
		// is formatted in the profile's unit system.
		heightControl.setInput(newProfile || profile.getHeight() <= 0 ? 
				getString(R.string.needed_for_calories):
					AppUtil.formatHeight(this, profile.getUnits(), profile.getHeight()));
		heightControl.setClickListener(dialogListener);
		
		try {
			// Reading 0 is taken as the latest weight: for an existing profile a positive reading1
			// is converted from the reading's unit to the profile's units and replaces the stored
			// weight, e.g. "80" in unit 0 with profile units 1 goes through convertWeight(0, 1,
			// 80).
			Reading lastReading = profileStore.getReading(valueZero);
			// A new profile's weight is reset to 0 so the weight control shows the placeholder.
			if (newProfile)
				profile.setWeight(0);
			else if (lastReading != null && AppUtil.stringToDouble(lastReading.getReading1()) > valueZero) {	
				double weightVal = AppUtil.stringToDouble(lastReading.getReading1());
				profile.setWeight(AppUtil.convertWeight(lastReading.getUnit1(),profile.getUnits(),weightVal));
			} 
			else
				profile.setWeight(profile.getWeight());

		} catch (Exception ex) {
			analyticsTracker.send(MapBuilder.createException(new StandardExceptionParser(this, null)
			.getDescription("UserProfile-setLastWeight: " + ex.getStackTrace(), ex), false).build());				
		}
	
		weightControl = (TextControl)findViewById(R.id.user_profile_weight_editcontrol);	
		weightControl.setHeader(getString(R.string.weight));
		weightControl.setInput(newProfile || profile.getWeight() <= 0 ? 
				getString(R.string.needed_for_calories):
					AppUtil.formatWeight(this, profile.getUnits(),profile.getUnits(), profile.getWeight()));
		weightControl.setClickListener(dialogListener);
		
		// firstTimeLaunch never changes in this class, so every populateFields call during a first
		// launch opens the username dialog, prefilled from the control.
		if (firstTimeLaunch) {
			EditTextDialog editTextDlg = new EditTextDialog(usernameControl.getId(), 
					usernameControl.getHeader(), usernameControl.getInput());
			editTextDlg.show(fragmentManager, "username");
		}
	}

	/**
	 * One listener instance serves every control; it is created by the field initialiser, before
	 * onCreate, and captures only this activity.
	 */
	OnTextControlClickListener dialogListener = new ProfileItemClickListener(this);

	/**
	 * Loads the monitor for the given type code, marks it active and writes it back through
	 * putMonitor.
	 */
	private void activateProfile(int monitorType) {
		MeasurementType monitor = profileStore.getMonitor2(monitorType);
		monitor.setActive(true);
		profileStore.putMonitor(monitor,true);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try{
			MenuInflater inflater = getSupportMenuInflater();
			inflater.inflate(R.menu.menu_user_add_delete_save, menu);
			this.menu = menu;
			// The item order comes from the menu resource: item 0 shows only for an existing
			// profile outside edit mode, and item 1 only for an existing profile when the store
			// holds more than one.
			this.menu.getItem(0).setVisible(!newProfile && !editMode ? true : false);
			this.menu.getItem(1).setVisible(!newProfile && profileStore.getProfileCount() > 1 ? true : false);
			// The profile list is hidden while a profile is being created or edited.
			actionBar.setNavigationMode(newProfile || editMode ? ActionBar.NAVIGATION_MODE_STANDARD : ActionBar.NAVIGATION_MODE_LIST);
		} catch (Exception ex) {
			analyticsTracker.send(MapBuilder.createException(new StandardExceptionParser(this, null)
			.getDescription("UserProfile-onCreateOptionsMenu: " + ex.getStackTrace(), ex), false).build());				
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Reapplies the app's locale after configuration changes such as rotation.
		AppUtil.updateLocale2(this);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		switch (item.getItemId()) {
		case R.id.configuration_save:
			saveProfile();
			break;
		case R.id.configuration_add:
			try {
				// Adding needs a premium license or a valid trial, otherwise the premium screen
				// opens; the current profile object is blanked in place and reused, so any field
				// not reset here, such as the birth date, keeps its previous value.
				if (AppConfig.premiumLicense || AppUtil.isTrialValid(this)) {
					profile.setName("");
					profile.setHeight(0);
					profile.setWeight(0);
					gender = -1;
					newProfile = true;
					
					menu.getItem(0).setVisible(false);
					menu.getItem(1).setVisible(false);	
					actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
					
					populateFields();
				}
				else
					startActivity(new Intent(this, PremiumAdvantages.class));			
				break;
			} catch (Exception ex) {
				analyticsTracker.send(MapBuilder.createException(new StandardExceptionParser(this, null)
				.getDescription("UserProfile-addProfile: " + ex.getStackTrace(), ex), false).build());				
			}
			break;
		case R.id.configuration_delete:
			try {
				// Deleting needs a premium license, with no trial allowance; the menu and Up are
				// hidden while the confirmation dialog is shown.
				if (!AppConfig.premiumLicense) {
					startActivity(new Intent(this, PremiumAdvantages.class));			
					break;
				}
				menu.getItem(0).setVisible(false);
				menu.getItem(1).setVisible(false);	
				actionBar.setDisplayHomeAsUpEnabled(false);
				
				// The profile to delete is the store's currently selected one, held in a local
				// that shadows the field of the same name.
				PersonProfile profile = profileStore.getProfile2();
				AlertDialog.Builder confirmDlg = new AlertDialog.Builder(this);
				confirmDlg.setIcon(R.drawable.dialog_warning);
				confirmDlg.setTitle(R.string.userprofile_confirm_title);
				confirmDlg.setMessage(profile.getName() 
						+ "\n\n" + getString(R.string.userprofile_are_you_sure));
				confirmDlg.setPositiveButton(R.string.delete, new DeleteConfirmClickListener(this, profile));
				confirmDlg.setNegativeButton(R.string.cancel, new ProfileCancelClickListener(this));
				confirmDlg.show();
			} catch (Exception ex) {
				analyticsTracker.send(MapBuilder.createException(new StandardExceptionParser(this, null)
				.getDescription("UserProfile-deleteProfile: " + ex.getStackTrace(), ex), false).build());				
			}
			break;
		case android.R.id.home:
			// Up is ignored on first launch; otherwise it reselects the person the screen opened
			// with, undoing any list switch, and returns RESULT_CANCELED with that id.
			if (!firstTimeLaunch) {	
				profileStore.selectPerson(personId);
				setResult(Activity.RESULT_CANCELED, new Intent().putExtra("com.talmeria.personid", personId));
				finish();
			}
			break;
		}

		return super.onOptionsItemSelected(item);
	}
	
	private void saveProfile() {
		try{
			// Checks run in order: name present, gender chosen, then a case-insensitive
			// duplicate-name check against the other profiles.
			if (profile.getName().length() == 0) {
				AppUtil.showToast(this, getString(R.string.no_username));
			}
			else if (gender == -1)
				AppUtil.showToast(this, getString(R.string.description_gender));
			else {
				boolean bExists = false;
				for (PersonProfile person : profileStore.getAllProfiles2()) {
					// For a new profile any name match counts, while an edit excludes its own
					// record by person id; e.g. keeping the name "Anna" on profile 3 passes, but a
					// new profile named "anna" fails when "Anna" exists.
					if (person.getName().equalsIgnoreCase(profile.getName()) && (newProfile || person.getPersonId() != profile.getPersonId())) {
						bExists = true;
						break;
					}
				}
				if(bExists){
					AppUtil.showToastWithOptions(this, getString(R.string.duplicate_username), true, true);
					return;
				}
				// Every save stores the current app language in the step goal slot.
				profile.setLanguage(AppConfig.languageIndex);
				// The id returned by the store replaces the intent's id (-1 for a new profile); it
				// is then selected and returned to the caller.
				personId = profileStore.saveProfile(profile, newProfile);
				profileStore.selectPerson(personId);	
				
				if (newProfile) {
					// A new profile gets monitor types 1, 0, 2, 9 and 19 activated and the fixed
					// exercises added before the screen closes.
					activateProfile(1);
					activateProfile(0);
					activateProfile(2);
					activateProfile(9);
					activateProfile(19);
					AppUtil.addFixedExercises(this, personId);
					AppUtil.showToast(this, getString(R.string.new_userprofile_created));
				}
				setResult(Activity.RESULT_OK, new Intent().putExtra("com.talmeria.personid", personId));
				finish();
			}
		} catch (Exception ex) {
			analyticsTracker.send(MapBuilder.createException(new StandardExceptionParser(this, null)
			.getDescription("UserProfile-doSave: " + ex.getStackTrace(), ex), false).build());				
		}
	}
	
	@Override
	public void onBackPressed() {  
		// Back follows the same rule as Up: ignored on first launch, otherwise restores the
		// original selection and cancels.
		if (!firstTimeLaunch) {
			profileStore.selectPerson(personId);
			setResult(Activity.RESULT_CANCELED, new Intent().putExtra("com.talmeria.personid", personId));
			finish();
		}
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		Calendar birthDate = Calendar.getInstance();
		// The time fields are set to midnight; monthOfYear is zero-based in both DatePicker and
		// Calendar, so it is passed through unchanged.
		birthDate.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
		birthdayControl.setInput(AppUtil.formatDate(this, birthDate));
		profile.setBirthDate(birthDate);
	}

	@Override
	public void onSelectDialogClick(int elementId, int value) {
		switch (elementId) {
		case R.id.user_profile_gender_editcontrol:
			gender = value;
			// The chosen value is kept in both the field and the profile so saveProfile's gender
			// check sees it.
			profile.setGender(value);	
			genderControl.setInput(value == 0 ? 
					getString(R.string.gender_male) : getString(R.string.gender_female));
			break;
		case R.id.user_profile_units_editcontrol:
			unitsControl.setInput(value == 0 ? 
					getString(R.string.metric) : getString(R.string.imperial));
		
			// Height and weight are converted only when the unit really changes; previousValue is
			// kept because setUnits runs after the conversion and formatWeight needs both systems.
			if (value != profile.getUnits()) {
				int previousValue = profile.getUnits();
				switch(value) {
				case 0: // convert from imperial to metric
					heightControl.setInput(profile.getHeight() > 0 
							? AppUtil.formatFeetInchesAsMeters(this, profile.getHeight())
								: getString(R.string.needed_for_calories));
					profile.setHeight(AppUtil.feetInchesToMeters(profile.getHeight()));		
					break;
				case 1: // convert from metric to imperial
					// Metric height is multiplied by 100 before the conversion calls, so 1.8
					// becomes 180 when switching to imperial.
					heightControl.setInput(profile.getHeight() > 0 
							? AppUtil.formatFeetInchesFromCm(profile.getHeight() * 100) 
								: getString(R.string.needed_for_calories));
					profile.setHeight(AppUtil.cmToFeetDecimal(profile.getHeight() * 100));
					break;	
				}
				// The stored weight becomes the converted value, while the label is formatted from
				// the old weight with both the old and new unit codes.
				double newWeight = AppUtil.convertWeight(previousValue, value, profile.getWeight());
				weightControl.setInput(newWeight > 0 
					? AppUtil.formatWeight(this,previousValue,value, profile.getWeight()) : getString(R.string.needed_for_calories));			
				profile.setWeight(newWeight);
			}
			// The units are set even when the value is unchanged, which leaves the profile as it
			// was.
			profile.setUnits(value);
			break;
		}
	}

	@Override
	public void onTwoNumbersDialogClick(int elementId, String digit, String decimal, double heightDouble) {
		// The numeric height is stored as given, and the label is built from the raw strings with
		// an empty part dropped; e.g. metric digit "1" and decimal "80" gives 1 plus unit_meter, a
		// space, then 80 plus unit_centimeters, while an empty digit leaves only the centimetre
		// part.
		profile.setHeight(heightDouble);
		String heightString = profile.getUnits() == 0 
				? (digit.length() == 0 
					? String.format("%1$s%2$s", decimal, getString(R.string.unit_centimeters))
						: decimal.length() == 0 ? String.format("%1$s%2$s", digit, getString(R.string.unit_meter)) :
		String.format("%1$s%2$s %3$s%4$s", digit, getString(R.string.unit_meter), decimal, getString(R.string.unit_centimeters))) 
		: (digit.length() == 0 
			? String.format("%1$s%2$s", decimal, "\"")
				: decimal.length() == 0 ? String.format("%1$s%2$s", digit, "'") :
		String.format("%1$s%2$s %3$s%4$s", digit, "'", decimal, "\"")
		) ;
		heightControl.setInput(heightString);
	}

	@Override
	public void onFinishEditDialog(int elementId, String inputText) {
		switch(elementId) {
		case R.id.user_profile_username_editcontrol:
			usernameControl.setInput(inputText);
			profile.setName(inputText);
			break;
		// The gender text result only updates the control; it changes neither the profile nor the
		// gender field.
		case R.id.user_profile_gender_editcontrol:
			genderControl.setInput(inputText);
			break;
		}
	}
	
	@Override
	public void onOneNumberDialogClick(int requestCode, String digit, double weightDouble) {
		// The weight is stored in the profile's current units, and zero or less shows the
		// placeholder.
		this.profile.setWeight(weightDouble);
		weightControl.setInput(weightDouble > 0 
			? AppUtil.formatWeight(this, profile.getUnits(),profile.getUnits(), profile.getWeight()) 
				: getString(R.string.needed_for_calories));
	}
	
	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		try {
			// Switching selects the profile by name in the store and reloads the form from it;
			// personId is left unchanged, so Back or Up later restores the original selection.
			String profileName = unitAdapter.getItem(itemPosition);
			profileStore.selectProfileByName(profileName);
			profile = profileStore.getProfile2();					
			populateFields();
		} catch (Exception ex) {
			analyticsTracker.send(MapBuilder.createException(new StandardExceptionParser(this, null)
			.getDescription("UserProfile-onNavigationItemSelected: " + ex.getStackTrace(), ex), false).build());				
		}
		
		return false;
	}
}
