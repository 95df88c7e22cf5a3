/*
 * Edits one list item, a SessionSettings read from the launching intent, and saves or deletes it
 * through DataStore. onCreate reads the item and the add and exercise flags, and takes the
 * distance unit from the profile. On its first run, onResume copies the item's values into working
 * fields and shows them, hiding the exercise-only controls when the exercise flag is off. Dialogs
 * opened through the shared click listener report back via onFinishEditDialog and
 * onOneNumberDialogClick, each of which updates one field and its control. Save copies every field
 * onto the item and stores it with addListItem2, delete removes it, both set RESULT_OK, and Up
 * sets RESULT_CANCELED.
 */
package com.talmeria.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.talmeria.data.DataStore;
import com.talmeria.data.SessionSettings;
import com.talmeria.gui.EditDialogListener;
import com.talmeria.gui.OneNumberDialogListener;
import com.talmeria.gui.OnTextControlClickListener;
import com.talmeria.gui.TextControl;
import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

public class ListItemDetail extends SherlockFragmentActivity implements EditDialogListener, OneNumberDialogListener {
	private DataStore database;
	/**
	 * True when the profile's units value is 0; it only chooses the distance label and never
	 * converts the number.
	 */
	boolean useKilometers;
	private boolean isNewItem;
	private boolean isExercise;
	/**
	 * False until onResume has copied the item's values once.
	 */
	private boolean fieldsLoaded;

	private SessionSettings item;
	String description;
	String details;
	/**
	 * Holds the distance as entered, so when miles are selected it is a count of miles.
	 */
	int distanceKm;
	int durationMinutes;
	int calories;
	int steps;
	int maxHeartRate;
	int targetHeartRate;

	FragmentManager fragmentManager;
	TextControl descriptionControl;
	TextControl detailsControl;
	TextControl distanceControl;
	TextControl durationControl;
	TextControl stepsControl;
	TextControl caloriesControl;
	TextControl maxHeartRateControl;
	TextControl targetHeartRateControl;
	private ActionBar actionBar;

	OnTextControlClickListener controlListener = new ListItemDetailListener(this);

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		AppUtil.updateLocale2(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.MFC_Theme);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listitem_entry);
		// The item arrives as a Serializable extra; when the flags are absent, the add flag
		// defaults to true and the exercise flag to false.
		item = (SessionSettings)getIntent().getExtras().getSerializable("com.talmeria.listitem");
		isNewItem = getIntent().getBooleanExtra("com.talmeria.listitem.add", true);
		isExercise = getIntent().getBooleanExtra("com.talmeria.listitem.exercise", false);
		database = DataStore.getInstance(this);
		// Units 0 selects kilometres, and any other value selects miles.
		useKilometers = database.getProfile2().getUnits() == 0;
		fragmentManager = getSupportFragmentManager();
		actionBar = getSherlock().getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_delete_save, menu);
		// The first menu item is shown only when item.isDeletable() returns true.
		menu.getItem(0).setVisible(item.isDeletable());
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onFinishEditDialog(int id, String inputText) {
		// Only the description and details dialogs are handled here; any other id changes nothing.
		switch (id) {
			case R.id.listitem_entry_description_editcontrol:
				description = inputText;
				descriptionControl.setInput(description);
				break;
			case R.id.listitem_entry_detail_editcontrol:
				details = inputText;
				detailsControl.setInput(details);
				break;
		}
	}

	@Override
	public void onOneNumberDialogClick(int controlId, String title, double value) {
		switch (controlId) {
			case R.id.listitem_entry_duration_editcontrol:
				// The cast truncates toward zero, so 12.9 becomes 12 and -0.5 becomes 0.
				durationMinutes = (int)value;
				durationControl.setInput(durationMinutes + " " + getString(R.string.minutes));
				break;
			case R.id.listitem_entry_calories_editcontrol:
				calories = (int)value;
				caloriesControl.setInput(calories + " " + getString(R.string.calories));
				break;
			case R.id.listitem_entry_distance_editcontrol:
				distanceKm = (int)value;
				// Example: with units 1 and value 5.0, distanceKm becomes 5 and the label uses the
				// mile string; the stored number stays 5.
				distanceControl.setInput(distanceKm + " " + (useKilometers ? getString(R.string.unit_km) : getString(R.string.unit_mile)));
				break;
			case R.id.listitem_entry_steps_editcontrol:
				steps = (int)value;
				stepsControl.setInput(steps + " " + getString(R.string.steps));
				break;
			case R.id.listitem_entry_max_heartrate_editcontrol:
				maxHeartRate = (int)value;
				maxHeartRateControl.setInput(maxHeartRate + " " + getString(R.string.unit_pulse));
				break;
			case R.id.listitem_entry_target_heartrate_editcontrol:
				targetHeartRate = (int)value;
				targetHeartRateControl.setInput(targetHeartRate + " " + getString(R.string.unit_pulse));
				break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Here item is the menu item, while the list item being edited is this.item.
		switch (item.getItemId()) {
			case android.R.id.home:
				setResult(RESULT_CANCELED);
				finish();
				break;
			case R.id.configuration_delete:
				// If deleteListItem2 throws, the stack trace is printed and the screen stays open
				// with no result set.
				try {
					database.deleteListItem2(this.item);
					setResult(RESULT_OK);
					finish();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case R.id.configuration_save:
				// An empty description keeps the screen open with a toast, and nothing is saved.
				if (description.length() == 0) {
					AppUtil.showToast(this, getString(R.string.no_description));
				}
				else {
					this.item.setDescription(description);
					this.item.setDetails(details);
					this.item.setDuration(durationMinutes);
					this.item.setDistance(distanceKm);
					this.item.setCalories(calories);
					this.item.setSteps(steps);
					this.item.setHeartRateMax(maxHeartRate);
					this.item.setHeartRateTarget(targetHeartRate);
					// Every save marks the item active, whatever its previous state.
					this.item.setActive(true);
					// isNewItem is passed along with the item, and the item returned by
					// addListItem2 replaces the field before the screen closes.
					this.item = database.addListItem2(this.item, isNewItem);
					setResult(RESULT_OK);
					finish();
				}
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		descriptionControl = (TextControl) findViewById(R.id.listitem_entry_description_editcontrol);
		descriptionControl.setHeader(getString(R.string.description));
		// Fields are loaded from item on the first resume only, so later resumes keep edits not yet saved.
		description = fieldsLoaded ? description : item.getDescription();
		descriptionControl.setInput(description);
		// Custom ids 101 and 108 show a fixed running or activity-tracker label and get no click
		// listener, so their description cannot be edited here; the description field still holds
		// the item's own text, and that text is what save writes.
		switch (item.getCustomId()) {
			case 101:
				descriptionControl.setInput(getString(R.string.workout_running));
				break;
			case 108:
				descriptionControl.setInput(getString(R.string.activity_tracker));
				break;
			default:
				descriptionControl.setClickListener(controlListener);
				break;
		}

		detailsControl = (TextControl) findViewById(R.id.listitem_entry_detail_editcontrol);
		detailsControl.setHeader(getString(R.string.details));
		details = fieldsLoaded ? details : item.getDetails();
		detailsControl.setInput(details);
		detailsControl.setClickListener(controlListener);
		
		durationControl = (TextControl) findViewById(R.id.listitem_entry_duration_editcontrol);
		durationControl.setHeader(getString(R.string.goal_duration));
		durationMinutes = fieldsLoaded ? durationMinutes : item.getDuration();
		// Zero or negative values show as an empty row rather than 0 minutes; the same rule
		// applies to the rows below.
		durationControl.setInput(durationMinutes>0 ? durationMinutes + " " + getString(R.string.minutes):"");
		durationControl.setClickListener(controlListener);
		// Hidden controls still load their values, and save writes those values back unchanged.
		durationControl.setVisibility(isExercise?View.VISIBLE:View.GONE);
		
		distanceControl = (TextControl) findViewById(R.id.listitem_entry_distance_editcontrol);
		distanceControl.setHeader(getString(R.string.goal_distance));
		distanceKm = fieldsLoaded ? distanceKm : item.getDistance();
		distanceControl.setInput(distanceKm>0 ? distanceKm + " " + (useKilometers ? getString(R.string.unit_km) : getString(R.string.unit_mile)):"");
		distanceControl.setClickListener(controlListener);
		distanceControl.setVisibility(isExercise?View.VISIBLE:View.GONE);
		
		stepsControl = (TextControl) findViewById(R.id.listitem_entry_steps_editcontrol);
		stepsControl.setHeader(getString(R.string.goal_steps));
		steps = fieldsLoaded ? steps : item.getSteps();
		stepsControl.setInput((steps > 0) ? AppUtil.safeIntToString(steps) : "");
		stepsControl.setClickListener(controlListener);
		stepsControl.setVisibility(isExercise?View.VISIBLE:View.GONE);
		
		caloriesControl = (TextControl) findViewById(R.id.listitem_entry_calories_editcontrol);
		caloriesControl.setHeader(getString(R.string.goal_calories));
		calories = fieldsLoaded ? calories : item.getCalories();
		caloriesControl.setInput((calories > 0) ? AppUtil.safeIntToString(calories) : "");
		caloriesControl.setClickListener(controlListener);
		caloriesControl.setVisibility(isExercise?View.VISIBLE:View.GONE);

		maxHeartRateControl = (TextControl) findViewById(R.id.listitem_entry_max_heartrate_editcontrol);
		maxHeartRateControl.setHeader(getString(R.string.heartrate_max));
		maxHeartRate = fieldsLoaded ? maxHeartRate : item.getHeartRateMax();
		maxHeartRateControl.setInput((maxHeartRate > 0) ? maxHeartRate + " " + getString(R.string.unit_pulse) : "");
		maxHeartRateControl.setClickListener(controlListener);
		maxHeartRateControl.setVisibility(isExercise?View.VISIBLE:View.GONE);
		
		targetHeartRateControl = (TextControl) findViewById(R.id.listitem_entry_target_heartrate_editcontrol);
		targetHeartRateControl.setHeader(getString(R.string.heartrate_target));
		targetHeartRate = fieldsLoaded ? targetHeartRate : item.getHeartRateTarget();
		targetHeartRateControl.setInput((targetHeartRate > 0) ? targetHeartRate + " " + getString(R.string.unit_pulse) : "");
		targetHeartRateControl.setClickListener(controlListener);
		targetHeartRateControl.setVisibility(isExercise?View.VISIBLE:View.GONE);
		// This flag must be set after all the reads above; set earlier, the first resume would
		// show the empty working fields instead of the item's values.
		fieldsLoaded = true;
	}
}
