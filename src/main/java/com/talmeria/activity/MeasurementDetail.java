/*
 * Shows one stored health reading as a two-column label/value table and offers edit, delete,
 * export and chart actions for it. onCreate takes the monitor type and the Reading from the
 * launching intent and sets up the action bar. On free licenses it also sets up an ad banner with
 * an animated fallback image. onCreateOptionsMenu keeps the menu and starts LoadDataTask with the
 * reading. populateRows fills the fixed measurement_detail_rowN views for one monitor type and
 * rebuilds the menu, so the menu must already be held. onOptionsItemSelected turns menu ids into
 * deletes, edits, exports and chart screens; an edit comes back through onActivityResult, which
 * repopulates the table.
 */
package com.talmeria.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.talmeria.activity.premium.PremiumAdvantages;
import com.talmeria.activity.report.ReportChartBioData;
import com.talmeria.activity.report.ReportPieHeartRateZone;
import com.talmeria.activity.report.ReportPieSp02Distribution;
import com.talmeria.data.BioReading;
import com.talmeria.data.DataStore;
import com.talmeria.data.Reading;
import com.talmeria.data.SessionSummary;
import com.talmeria.service.MFCService;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

import java.util.List;

/**
 * The activity registers itself as the AdListener of the banner built in onCreate. The onReceiveAd
 * and onFailedToReceiveAd callbacks below then switch between the live ad and the animated
 * fallback image that share the ad area.
 */
public class MeasurementDetail extends SherlockActivity implements AdListener{

	/**
	 * Data access object obtained from DataStore.getInstance in onCreate. In this class it is only
	 * used by the delete action (menu id 1), which removes the shown reading before the activity
	 * finishes.
	 */
	DataStore store;
	/**
	 * The reading on screen. It is set from the launching intent in onCreate and replaced by the
	 * edited copy in onActivityResult. Every row builder, buildSummary, the export task and each
	 * chart intent read from it, so it must be non-null before populateRows or any menu action
	 * runs.
	 */
	Reading reading;
	/**
	 * Aggregate values for the reading's bio-data series, read through getAverageN, getMaxN,
	 * getMinN and their time getters. It is package-visible and not assigned in this class. The
	 * SpO2, temperature, respiration and cardio summary rows and every chart summary in
	 * onOptionsItemSelected dereference it, so it has to be filled before those paths run.
	 */
	SessionSummary stats;
	List<BioReading> items;
	/**
	 * Monitor type code taken from the launching intent. It picks the labels in setCategoryRow and
	 * setRemarksRow, the branch in the distribution and single-chart actions, and the extra passed
	 * to the edit screen. populateRows switches on the type it is given, which onActivityResult
	 * takes from reading.getMonitorId() instead.
	 */
	int monitorType;

	/**
	 * Options menu captured in onCreateOptionsMenu. Each populate branch clears and refills it, so
	 * populateRows cannot run before that callback has stored it here.
	 */
	private Menu menu;
	/**
	 * ActionBarSherlock action bar fetched in onCreate. populateWorkoutRows turns its title off,
	 * and row 0 of the table then carries the exercise name.
	 */
	private ActionBar actionBar;
	
    //Ads
    private AdView adView;
    /**
     * Becomes true once any ad has arrived. onFailedToReceiveAd checks it, so a failure after a
     * successful load does not hide the shown ad behind the fallback image.
     */
    private boolean adLoaded; 
    /**
     * Fallback image in the ad area, visible while no ad is shown. Its drawable is the
     * R.anim.mfc_ad animation, and a click on it goes to a MeasurementPremiumClickListener.
     */
    private ImageView adImage;
    /**
     * Frame animation taken from adImage's drawable right after the animation resource is set. It
     * is started in onCreate and stopped only when onReceiveAd fires.
     */
    private AnimationDrawable adAnimation;
    
	/**
	 * Builds the header text that the chart and pie screens receive as their summary extra. It has
	 * three lines: the given first line, the reading's date and time, and then the workout
	 * duration with the reading count. For a first line "Morning run" and 120 bio readings, the
	 * result is "Morning run", then the formatted date and time, then "<duration label>: <span>
	 * (120 <readings label>)".
	 */
	private String buildSummary(String sub){
		// Same day-and-time formatting that setDateTimeRow uses for the table, so the chart header
		// and the date row show identical text.
		String x = com.talmeria.util.AppUtil.formatDayAndTimeMillis(this, reading.getDateTime().getTimeInMillis());
		// Span between the first and last bio-data timestamps. The last timestamp is passed first,
		// in the same order as every other diffBetweenTwoDates call in this class.
		String y = com.talmeria.util.AppUtil.diffBetweenTwoDates(reading.getBioDataLastReading(), reading.getBioDataFirstReading());

		sub = sub + "\n"+x+"\n";
		// The count comes from getBioDataSize. That is the same value that sets hasReadings in the
		// populate branches, so the header count matches the readings row in the table.
		sub = sub+getString(R.string.workout_duration)+": "+y+" ("+reading.getBioDataSize()+" "+getString(R.string.readings)+")";
		return sub;
	}
	
	/**
	 * Builds the plain action set used by monitor types without charts: edit (id 2), export (id 9)
	 * and delete (id 1), each always shown in the action bar. These ids must stay in step with the
	 * cases of onOptionsItemSelected. Clearing first removes the inflated menu_main_overview items
	 * and stops repeated calls, such as the refresh after an edit, from stacking duplicate items.
	 */
	private void buildOptionsMenu(){
		menu.clear();
		// Each action is made with addSubMenu(...).getItem() and then given an icon and
		// SHOW_AS_ACTION_ALWAYS. The chart-capable branches use the same pattern for their edit,
		// export and delete items.
		MenuItem edit = menu.addSubMenu(0, 2, 0, R.string.edit).getItem(); 
		edit.setIcon(R.drawable.menu_edit);
		edit.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); 
	       
		MenuItem export = menu.addSubMenu(0, 9, 0, R.string.export_to_excel).getItem(); 
		export.setIcon(R.drawable.menu_share);
		export.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); 
		
		MenuItem delete = menu.addSubMenu(0, 1, 0, R.string.report_delete_measurements).getItem(); 
		delete.setIcon(R.drawable.menu_discard);
		delete.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); 
	}
	
	/**
	 * Fills the table for one monitor type code. Each branch labels row 0 with the monitor, puts
	 * the date and time in a row through setDateTimeRow, and then writes label/value pairs into
	 * later rows and sets their visibility. Rows tied to optional values are hidden when the value
	 * does not parse above zero or the text is empty. Row positions differ between types, so a row
	 * a branch never touches keeps the text and visibility that the layout or an earlier call gave
	 * it. Each case also rebuilds the options menu.
	 */
	void populateRows(int type){
		// Codes with no case here, such as 11 and 13, do nothing. For those codes the layout and
		// the inflated menu stay as they were.
		switch (type){
			// Weight. Rows 7 to 14, from body type through visceral fat, are shown only when the
			// sensor id is 6. The BMI row also disappears when AppConfig.hideAssessment is set.
			// Row 15 (notes) and rows 17 and 18 (category and remarks) are always made visible.
			case 0: //Weight
				//Build options menu
				buildOptionsMenu();

				//Header
				((TextView) findViewById(R.id.measurement_detail_row0_leftitem)).setText(R.string.monitor);
				((TextView) findViewById(R.id.measurement_detail_row0_middleitem)).setText(
						getString(R.string.monitor_weight));

				// The weight unit name comes from unit1 through AppUtil.getWeightUnitName. Muscle
				// mass and bone mass reuse this unit, while circumference picks its own unit from
				// the same unit1.
				String weightUnit = AppUtil.getWeightUnitName(this, reading.getUnit1());

				//Row 0: Date
				setDateTimeRow(R.id.measurement_detail_row1_leftitem, R.id.measurement_detail_row1_middleitem);

				//Row 1: Weight
				String weight = "";
				// A weight that parses to zero shows the no-items text instead of a number. For
				// example, "0" gives that text, while "72.5" is passed with the unit name through
				// format_value_unit.
				if (AppUtil.stringToDouble(reading.getReading1()) == 0)
					weight = getString(R.string.monitor_readings_no_items);
				else
					weight = String.format(getString(R.string.format_value_unit),
						reading.getReading1(),
						weightUnit);
				((TextView) findViewById(R.id.measurement_detail_row2_leftitem)).setText(R.string.weight);
				((TextView) findViewById(R.id.measurement_detail_row2_middleitem)).setText(weight);

				//Row 2: BMI
				((TableRow) findViewById(R.id.measurement_detail_row3)).setVisibility(
						(!AppConfig.hideAssessment && AppUtil.stringToDouble(reading.getReading2()) != 0) ? View.VISIBLE : View.GONE);
				((TextView) findViewById(R.id.measurement_detail_row3_leftitem)).setText(R.string.weight_bmi);
				((TextView) findViewById(R.id.measurement_detail_row3_middleitem)).setText(reading.getReading2());

				//Row 3: Total body fat
				((TableRow) findViewById(R.id.measurement_detail_row4)).setVisibility(
						AppUtil.stringToDouble(reading.getReading11()) > 0 ? View.VISIBLE : View.GONE);
				((TextView) findViewById(R.id.measurement_detail_row4_leftitem)).setText(R.string.weight_total_body_fat);
				((TextView) findViewById(R.id.measurement_detail_row4_middleitem)).setText(
						reading.getReading11()+getString(R.string.unit_percentage));

				//Row 4: Total body water
				((TableRow) findViewById(R.id.measurement_detail_row5)).setVisibility(
						AppUtil.stringToDouble(reading.getReading12()) > 0 ? View.VISIBLE : View.GONE);
				((TextView) findViewById(R.id.measurement_detail_row5_leftitem)).setText(R.string.weight_total_body_water);
				((TextView) findViewById(R.id.measurement_detail_row5_middleitem)).setText(
						reading.getReading12()+getString(R.string.unit_percentage));

				//Row 5: Circumference
				((TableRow) findViewById(R.id.measurement_detail_row6)).setVisibility(
						AppUtil.stringToDouble(reading.getReading19()) > 0 ? View.VISIBLE : View.GONE);
				((TextView) findViewById(R.id.measurement_detail_row6_leftitem)).setText(R.string.weight_circumference);
				// A unit1 of 0 selects centimetres and any other value selects inches. The same
				// field also drove the weight unit above, so both units follow one setting.
				String circumferenceUnit = reading.getUnit1() == 0 ? getString(R.string.unit_centimeters) : getString(R.string.unit_inches);
				((TextView) findViewById(R.id.measurement_detail_row6_middleitem)).setText(String.format(
						getString(R.string.format_value_unit),
						reading.getReading19(),
						circumferenceUnit));

				//Row 6: Body type
				((TableRow) findViewById(R.id.measurement_detail_row7)).setVisibility(
						reading.getSensorId() == 6 ? View.VISIBLE : View.GONE);
				((TextView) findViewById(R.id.measurement_detail_row7_leftitem)).setText(R.string.weight_body_type);
				((TextView) findViewById(R.id.measurement_detail_row7_middleitem)).setText(
						AppUtil.stringToInt(reading.getReading5()) == 0 ? getString(R.string.weight_bodytype_standard)
								: getString(R.string.weight_bodytype_athlete));

				//Row 7: Activity level
				((TableRow) findViewById(R.id.measurement_detail_row8)).setVisibility(
						reading.getSensorId() == 6 ? View.VISIBLE : View.GONE);
				((TextView) findViewById(R.id.measurement_detail_row8_leftitem)).setText(R.string.weight_activity_level);
				// Activity level codes 1, 2 and 3 map to low, medium and high. Any other value
				// sets no text, so the value view keeps whatever it held before: the layout
				// default or text from an earlier populate.
				switch (AppUtil.stringToInt(reading.getReading10())){
					case 1:
						((TextView) findViewById(R.id.measurement_detail_row8_middleitem)).setText(R.string.weight_activity_level_low);
						break;
					case 2:
						((TextView) findViewById(R.id.measurement_detail_row8_middleitem)).setText(R.string.weight_activity_level_medium);
						break;
					case 3:
						((TextView) findViewById(R.id.measurement_detail_row8_middleitem)).setText(R.string.weight_activity_level_high);
						break;
				}

				//Row 8: Muscle mass
				((TableRow) findViewById(R.id.measurement_detail_row9)).setVisibility(
						reading.getSensorId() == 6 ? View.VISIBLE : View.GONE);
				((TextView) findViewById(R.id.measurement_detail_row9_leftitem)).setText(R.string.weight_muscle_mass);
				((TextView) findViewById(R.id.measurement_detail_row9_middleitem)).setText(
						reading.getReading13()+" "+weightUnit);

				//Row 9: Physique rating
				((TableRow) findViewById(R.id.measurement_detail_row10)).setVisibility(
						reading.getSensorId() == 6 ? View.VISIBLE : View.GONE);
				((TextView) findViewById(R.id.measurement_detail_row10_leftitem)).setText(R.string.weight_physique_rating);
				// Physique ratings 1 to 9 each select one of nine strings. As with activity level,
				// a value outside 1 to 9 leaves the view's previous text in place.
				switch (AppUtil.stringToInt(reading.getReading14())){
					case 1:
						((TextView) findViewById(R.id.measurement_detail_row10_middleitem)).setText(R.string.weight_physique_rating_1);
						break;
					case 2:
						((TextView) findViewById(R.id.measurement_detail_row10_middleitem)).setText(R.string.weight_physique_rating_2);
						break;
					case 3:
						((TextView) findViewById(R.id.measurement_detail_row10_middleitem)).setText(R.string.weight_physique_rating_3);
						break;
					case 4:
						((TextView) findViewById(R.id.measurement_detail_row10_middleitem)).setText(R.string.weight_physique_rating_4);
						break;
					case 5:
						((TextView) findViewById(R.id.measurement_detail_row10_middleitem)).setText(R.string.weight_physique_rating_5);
						break;
					case 6:
						((TextView) findViewById(R.id.measurement_detail_row10_middleitem)).setText(R.string.weight_physique_rating_6);
						break;
					case 7:
						((TextView) findViewById(R.id.measurement_detail_row10_middleitem)).setText(R.string.weight_physique_rating_7);
						break;
					case 8:
						((TextView) findViewById(R.id.measurement_detail_row10_middleitem)).setText(R.string.weight_physique_rating_8);
						break;
					case 9:
						((TextView) findViewById(R.id.measurement_detail_row10_middleitem)).setText(R.string.weight_physique_rating_9);
						break;
				}

				//Row 10: Daily calorie intake
				((TableRow) findViewById(R.id.measurement_detail_row11)).setVisibility(
						reading.getSensorId() == 6 ? View.VISIBLE : View.GONE);
				((TextView) findViewById(R.id.measurement_detail_row11_leftitem)).setText(R.string.weight_dci);
				((TextView) findViewById(R.id.measurement_detail_row11_middleitem)).setText(reading.getReading15());

				//Row 11: Metabolic age
				((TableRow) findViewById(R.id.measurement_detail_row12)).setVisibility(
						reading.getSensorId() == 6 ? View.VISIBLE : View.GONE);
				((TextView) findViewById(R.id.measurement_detail_row12_leftitem)).setText(R.string.weight_metabolic_age);
				((TextView) findViewById(R.id.measurement_detail_row12_middleitem)).setText(reading.getReading16());

				//Row 12: Bone mass
				((TableRow) findViewById(R.id.measurement_detail_row13)).setVisibility(
						reading.getSensorId() == 6 ? View.VISIBLE : View.GONE);
				((TextView) findViewById(R.id.measurement_detail_row13_leftitem)).setText(R.string.weight_bone_mass);
				((TextView) findViewById(R.id.measurement_detail_row13_middleitem)).setText(
						reading.getReading17()+" "+weightUnit);

				//Row 13: Visceral fat rating
				((TableRow) findViewById(R.id.measurement_detail_row14)).setVisibility(
						reading.getSensorId() == 6 ? View.VISIBLE : View.GONE);
				((TextView) findViewById(R.id.measurement_detail_row14_leftitem)).setText(R.string.weight_visceral_fat_rating);
				// The parsed rating only chooses the label: 12 or below is healthy, and 13 or
				// above is unhealthy. The raw string is what gets shown, so reading18 "9" becomes
				// "9 (<healthy>)" and "14" becomes "14 (<unhealthy>)".
				int visceralRating = AppUtil.stringToInt(reading.getReading18());
				String visceral = reading.getReading18()+" ("+
						(visceralRating <= 12 ? getString(R.string.weight_healthy) : getString(R.string.weight_unhealthy))+
						")";
				((TextView) findViewById(R.id.measurement_detail_row14_middleitem)).setText(visceral);

				//Row 14: Notes
				((TableRow) findViewById(R.id.measurement_detail_row15)).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.measurement_detail_row15_leftitem)).setText(R.string.notes);
				((TextView) findViewById(R.id.measurement_detail_row15_middleitem)).setText(reading.getNote());

				//Row 15: Message
				((TableRow) findViewById(R.id.measurement_detail_row16)).setVisibility(
						(!AppConfig.hideAssessment && reading.getAssessment().length() > 0) ? View.VISIBLE : View.GONE);
				((TextView) findViewById(R.id.measurement_detail_row16_leftitem)).setText(R.string.assessment);
				((TextView) findViewById(R.id.measurement_detail_row16_middleitem)).setText(reading.getAssessment());

				//Message: Category
				((TableRow) findViewById(R.id.measurement_detail_row17)).setVisibility(View.VISIBLE);
				// The category and remarks labels depend on the monitorType field, not on the type
				// passed to populateRows. For weight they fall to the generic "category" and
				// "remarks" labels.
				setCategoryRow (R.id.measurement_detail_row17_leftitem, R.id.measurement_detail_row17_middleitem);

				//Message: Remarks
				((TableRow) findViewById(R.id.measurement_detail_row18)).setVisibility(View.VISIBLE);
				// Remarks come from the remarks_general array indexed by reading.getRemark(),
				// unless monitorType is stool or ostomy.
				setRemarksRow(R.id.measurement_detail_row18_leftitem, R.id.measurement_detail_row18_middleitem);

				//Reading
				((TextView) findViewById(R.id.measurement_detail_row19_leftitem)).setText(R.string.reading);
				((TextView) findViewById(R.id.measurement_detail_row19_middleitem)).setText(reading.getAnswer2());

				//Source
				((TableRow) findViewById(R.id.measurement_detail_row20)).setVisibility(
						reading.getAnswer1().length() > 0 ? View.VISIBLE : View.GONE);
				((TextView) findViewById(R.id.measurement_detail_row20_leftitem)).setText(R.string.source);
				((TextView) findViewById(R.id.measurement_detail_row20_middleitem)).setText(reading.getAnswer1());

				//Build options menu
				buildOptionsMenu();

				break;
			// Blood pressure. A unit1 of 0 means mmHg and any other value means kPa. That one unit
			// is used for systolic, diastolic and MAP, while pulse has its own unit string.
			case 1: //Blood pressure
				// The unit variable is declared here, in the switch's single block scope. The
				// blood glucose case below reassigns it instead of declaring it again.
				String unit = "";
				if(reading.getUnit1() == 0)
					unit = getString(R.string.unit_mmhg);
				else
					unit = getString(R.string.unit_kpa);

				//Build options menu
				buildOptionsMenu();

				//Header
				((TextView) findViewById(R.id.measurement_detail_row0_leftitem)).setText(R.string.monitor);
				((TextView) findViewById(R.id.measurement_detail_row0_middleitem)).setText(
						getString(R.string.monitor_blood_pressure));

				//Section 2
				//Row 0: Date
				setDateTimeRow(
						R.id.measurement_detail_row1_leftitem,
						R.id.measurement_detail_row1_middleitem);

				//Row 1: Systolic
				String systolic = "";
				// Systolic and diastolic always take rows 2 and 3 and show the no-items text for
				// zero instead of being hidden. Pulse (reading2) and MAP (reading1) rows are
				// hidden unless their values parse above zero.
				if (AppUtil.stringToDouble(reading.getReading3()) == 0)
					systolic = getString(R.string.monitor_readings_no_items);
				else
					systolic = String.format(getString(R.string.format_value_unit),
							reading.getReading3(),
							unit);
				((TextView) findViewById(R.id.measurement_detail_row2_leftitem)).setText(R.string.bloodpressure_systolic);
				((TextView) findViewById(R.id.measurement_detail_row2_middleitem)).setText(systolic);

				//Row 2: Diastolic
				String diastolic = "";
				// Diastolic comes from reading4 and systolic from reading3, while reading1 holds
				// MAP. That field order is specific to this monitor.
				if (AppUtil.stringToDouble(reading.getReading4()) == 0)
					diastolic = getString(R.string.monitor_readings_no_items);
				else
					diastolic = String.format(getString(R.string.format_value_unit),
						reading.getReading4(),
						unit);
				((TextView) findViewById(R.id.measurement_detail_row3_leftitem)).setText(R.string.bloodpressure_diastolic);
				((TextView) findViewById(R.id.measurement_detail_row3_middleitem)).setText(diastolic);

				//Row 3: Pulse
				((TableRow) findViewById(R.id.measurement_detail_row4)).setVisibility(
						AppUtil.stringToDouble(reading.getReading2()) > 0 ? View.VISIBLE : View.GONE);
				((TextView) findViewById(R.id.measurement_detail_row4_leftitem)).setText(R.string.bloodpressure_pulse);
				((TextView) findViewById(R.id.measurement_detail_row4_middleitem)).setText(String.format(
						getString(R.string.format_value_unit),
						reading.getReading2(),
						getString(R.string.unit_pulse)));

				//Row 4: Map
				((TableRow) findViewById(R.id.measurement_detail_row5)).setVisibility(
						AppUtil.stringToDouble(reading.getReading1()) > 0 ? View.VISIBLE : View.GONE);
				((TextView) findViewById(R.id.measurement_detail_row5_leftitem)).setText(R.string.bloodpressure_map);
				((TextView) findViewById(R.id.measurement_detail_row5_middleitem)).setText(String.format(getString(R.string.format_value_unit),
						reading.getReading1(),
						unit));

				//Row 5: Notes
				((TableRow) findViewById(R.id.measurement_detail_row6)).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.measurement_detail_row6_leftitem)).setText(R.string.notes);
				((TextView) findViewById(R.id.measurement_detail_row6_middleitem)).setText(reading.getNote());

				//Row 6: Message
				((TableRow) findViewById(R.id.measurement_detail_row7)).setVisibility(
						(!AppConfig.hideAssessment && reading.getAssessment().length() > 0) ? View.VISIBLE : View.GONE);
				((TextView) findViewById(R.id.measurement_detail_row7_leftitem)).setText(R.string.assessment);
				((TextView) findViewById(R.id.measurement_detail_row7_middleitem)).setText(reading.getAssessment());

				//Message: Category
				((TableRow) findViewById(R.id.measurement_detail_row8)).setVisibility(View.VISIBLE);
				// Rows 8 and 9 carry category and remarks here. Rows 12 to 20, which the weight
				// branch can show, are not touched in this case.
				setCategoryRow (R.id.measurement_detail_row8_leftitem, R.id.measurement_detail_row8_middleitem);

				//Message: Remarks
				((TableRow) findViewById(R.id.measurement_detail_row9)).setVisibility(View.VISIBLE);
				setRemarksRow(R.id.measurement_detail_row9_leftitem, R.id.measurement_detail_row9_middleitem);

				//Row 5: Reading
				((TextView) findViewById(R.id.measurement_detail_row10_leftitem)).setText(R.string.reading);
				((TextView) findViewById(R.id.measurement_detail_row10_middleitem)).setText(reading.getAnswer2());

				//Row 6: Source
				((TableRow) findViewById(R.id.measurement_detail_row11)).setVisibility(
						reading.getAnswer1().length() > 0 ? View.VISIBLE : View.GONE);
				((TextView) findViewById(R.id.measurement_detail_row11_leftitem)).setText(R.string.source);
				((TextView) findViewById(R.id.measurement_detail_row11_middleitem)).setText(reading.getAnswer1());

				break;
			// Blood glucose. The unit test works the opposite way from blood pressure: a unit1 of
			// 1 means mg/dL, and every other value, 0 included, means mmol/L. Cholesterol uses the
			// same rule as this case.
			case 2: //Blood glucose
				// This assigns the String declared in the blood pressure case. Switch cases share
				// one scope in Java, so declaring it again would not compile.
				unit = "";
				if(reading.getUnit1()==1)
					unit = getString(R.string.unit_mgdl);
				else
					unit = getString(R.string.unit_mmoll);
				
				//Build options menu
				buildOptionsMenu();

				//Header
				((TextView) findViewById(R.id.measurement_detail_row0_leftitem)).setText(R.string.monitor);
				((TextView) findViewById(R.id.measurement_detail_row0_middleitem)).setText(
						getString(R.string.monitor_blood_glucose));

				//Row 0: Date
				setDateTimeRow(R.id.measurement_detail_row1_leftitem, R.id.measurement_detail_row1_middleitem);

				//Row 1: Glucose
				String levelz = "";
				// A zero glucose value shows the no-items text. Any other value is formatted with
				// the unit chosen above.
				if (AppUtil.stringToDouble(reading.getReading1()) == 0)
					levelz = getString(R.string.monitor_readings_no_items);
				else
					levelz = String.format(getString(R.string.format_value_unit),
						reading.getReading1(),
						unit);

				((TextView) findViewById(R.id.measurement_detail_row2_leftitem)).setText(getString(R.string.bloodglucose));
				((TextView) findViewById(R.id.measurement_detail_row2_middleitem)).setText(levelz);

				//Row 2: Type
				String[] typez = getResources().getStringArray(R.array.bloodglucose_type_array);
				// The parsed reading16 indexes bloodglucose_type_array directly. It must lie
				// between 0 and the array length minus one, or the lookup on the next lines
				// throws.
				int typezx = AppUtil.stringToInt(reading.getReading16());
				((TextView) findViewById(R.id.measurement_detail_row3_leftitem)).setText(getString(R.string.type));
				((TextView) findViewById(R.id.measurement_detail_row3_middleitem)).setText(typez[typezx]);
				
				//Hide unused rows
				((TableRow) findViewById(R.id.measurement_detail_row4)).setVisibility(View.GONE);			
				((TableRow) findViewById(R.id.measurement_detail_row5)).setVisibility(View.GONE);
				
				//Row 3: Notes
				((TableRow) findViewById(R.id.measurement_detail_row6)).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.measurement_detail_row6_leftitem)).setText(R.string.notes);
				((TextView) findViewById(R.id.measurement_detail_row6_middleitem)).setText(reading.getNote());

				//Row 4: Message
				((TableRow) findViewById(R.id.measurement_detail_row7)).setVisibility(
						(!AppConfig.hideAssessment && reading.getAssessment().length() > 0) ? View.VISIBLE : View.GONE);
				((TextView) findViewById(R.id.measurement_detail_row7_leftitem)).setText(R.string.assessment);
				((TextView) findViewById(R.id.measurement_detail_row7_middleitem)).setText(reading.getAssessment());

				//Message: Category
				((TableRow) findViewById(R.id.measurement_detail_row8)).setVisibility(View.VISIBLE);
				setCategoryRow (R.id.measurement_detail_row8_leftitem, R.id.measurement_detail_row8_middleitem);

				//Message: Remarks
				((TableRow) findViewById(R.id.measurement_detail_row9)).setVisibility(View.VISIBLE);
				setRemarksRow(R.id.measurement_detail_row9_leftitem, R.id.measurement_detail_row9_middleitem);

				//Row 5: Reading
				((TextView) findViewById(R.id.measurement_detail_row10_leftitem)).setText(R.string.reading);
				((TextView) findViewById(R.id.measurement_detail_row10_middleitem)).setText(reading.getAnswer2());

				//Row 6: Source
				((TableRow) findViewById(R.id.measurement_detail_row11)).setVisibility(
						reading.getAnswer1().length() > 0 ? View.VISIBLE : View.GONE);
				((TextView) findViewById(R.id.measurement_detail_row11_leftitem)).setText(R.string.source);
				((TextView) findViewById(R.id.measurement_detail_row11_middleitem)).setText(reading.getAnswer1());
				
				break;
			// Cholesterol keeps its table and menu logic in populateCholesterolRows. That method
			// shares the mg/dL-on-1 unit rule of blood glucose.
			case 7: //Cholesterol
				populateCholesterolRows();
				break;				
			// Temperature. Rows 2 to 6 summarise the bio-data series from stats and are shown only
			// when a series exists. Without a series, row 2 is reused further down for the single
			// stored value.
			case 5: //Temperature
				String unitTemp = "";
				
				// True when the reading carries a recorded series, meaning getBioDataSize is above
				// zero. It decides the summary rows, the single-value fallback and whether the
				// graphs submenu is visible.
				boolean hasReadingsTemp = false;
				if (reading.getBioDataSize() > 0)
					hasReadingsTemp = true;
				
				//Header
				((TextView) findViewById(R.id.measurement_detail_row0_leftitem)).setText(R.string.monitor);
				((TextView) findViewById(R.id.measurement_detail_row0_middleitem)).setText(
						getString(R.string.monitor_temperature));
				
				// A unit1 of 0 means Celsius and any other value means Fahrenheit. The unit is
				// appended after a space to the average, maximum and minimum rows.
				if(reading.getUnit1() == 0)
					unitTemp = getString(R.string.unit_celcius);
				else
					unitTemp = getString(R.string.unit_fahrenheit);
				
				// The date stays in row 1 for every series-capable monitor. Row 2 then alternates
				// between duration and single value.
				setDateTimeRow(R.id.measurement_detail_row1_leftitem, R.id.measurement_detail_row1_middleitem);
				
				//Workout status
				((TableRow) findViewById(R.id.measurement_detail_row2)).setVisibility((hasReadingsTemp) ? View.VISIBLE : View.GONE);
				((TextView) findViewById(R.id.measurement_detail_row2_leftitem)).setText(R.string.workout_duration);
				((TextView) findViewById(R.id.measurement_detail_row2_middleitem)).setText(AppUtil.diffBetweenTwoDates(
						reading.getBioDataLastReading(),
						reading.getBioDataFirstReading()));
				
				((TableRow) findViewById(R.id.measurement_detail_row3)).setVisibility((hasReadingsTemp) ? View.VISIBLE : View.GONE);
				((TextView) findViewById(R.id.measurement_detail_row3_leftitem)).setText(R.string.readings);
				((TextView) findViewById(R.id.measurement_detail_row3_middleitem)).setText(AppUtil.safeLongToString(
						reading.getBioDataSize()));
				
				((TableRow) findViewById(R.id.measurement_detail_row4)).setVisibility((hasReadingsTemp) ? View.VISIBLE : View.GONE);
				((TextView) findViewById(R.id.measurement_detail_row4_leftitem)).setText(R.string.average);
				((TextView) findViewById(R.id.measurement_detail_row4_middleitem)).setText(stats.getAverage1()+" "+unitTemp);
				
				((TableRow) findViewById(R.id.measurement_detail_row5)).setVisibility((hasReadingsTemp) ? View.VISIBLE : View.GONE);
				((TextView) findViewById(R.id.measurement_detail_row5_leftitem)).setText(R.string.max);
				((TextView) findViewById(R.id.measurement_detail_row5_middleitem)).setText(stats.getMax1()+
						" "+unitTemp+
						" "+AppUtil.formatTimeOfDay(this, stats.getMaxTime1()));
				
				((TableRow) findViewById(R.id.measurement_detail_row6)).setVisibility((hasReadingsTemp) ? View.VISIBLE : View.GONE);
				((TextView) findViewById(R.id.measurement_detail_row6_leftitem)).setText(R.string.min);
				((TextView) findViewById(R.id.measurement_detail_row6_middleitem)).setText(stats.getMin1()+
						" "+unitTemp+
						" "+AppUtil.formatTimeOfDay(this, stats.getMinTime1()));
				
				//Notes
				((TableRow) findViewById(R.id.measurement_detail_row7)).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.measurement_detail_row7_leftitem)).setText(R.string.notes);
				((TextView) findViewById(R.id.measurement_detail_row7_middleitem)).setText(reading.getNote());

				//Message
				((TableRow) findViewById(R.id.measurement_detail_row8)).setVisibility(
						((!AppConfig.hideAssessment && reading.getAssessment().length() > 0)) ? View.VISIBLE : View.GONE);
				((TextView) findViewById(R.id.measurement_detail_row8_leftitem)).setText(R.string.assessment);
				((TextView) findViewById(R.id.measurement_detail_row8_middleitem)).setText(reading.getAssessment());

				//Message: Category
				((TableRow) findViewById(R.id.measurement_detail_row9)).setVisibility(View.VISIBLE);
				setCategoryRow (R.id.measurement_detail_row9_leftitem, R.id.measurement_detail_row9_middleitem);

				//Message: Remarks
				((TableRow) findViewById(R.id.measurement_detail_row10)).setVisibility(View.VISIBLE);
				setRemarksRow(R.id.measurement_detail_row10_leftitem, R.id.measurement_detail_row10_middleitem);

				//Reading
				((TextView) findViewById(R.id.measurement_detail_row11_leftitem)).setText(R.string.reading);
				((TextView) findViewById(R.id.measurement_detail_row11_middleitem)).setText(reading.getAnswer2());

				//Row 6: Source
				((TableRow) findViewById(R.id.measurement_detail_row12)).setVisibility(
						reading.getAnswer1().length() > 0 ? View.VISIBLE : View.GONE);
				((TextView) findViewById(R.id.measurement_detail_row12_leftitem)).setText(R.string.source);
				((TextView) findViewById(R.id.measurement_detail_row12_middleitem)).setText(reading.getAnswer1());
				
				// Without a series, row 2 is relabelled as the reading and shown again with
				// reading1. This overrides the duration text and the GONE state set above, so it
				// has to run after the summary rows or they would hide it again.
				if (!hasReadingsTemp){
					String unitTx = "";
					
					// Zero shows the no-items text. For example, reading1 "37.2" with Celsius is
					// passed to format_value_unit with the Celsius string.
					if (AppUtil.stringToDouble(reading.getReading1()) == 0)
						unitTx = getString(R.string.monitor_readings_no_items);
					else
						unitTx = String.format(getString(R.string.format_value_unit),
								reading.getReading1(),
								unitTemp);
					
					((TableRow) findViewById(R.id.measurement_detail_row2)).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.measurement_detail_row2_leftitem)).setText(R.string.reading);
					((TextView) findViewById(R.id.measurement_detail_row2_middleitem)).setText(unitTx);
				}
				
				//Build options menu
				menu.clear();
				// The menu is built here by hand instead of through buildOptionsMenu, because a
				// graphs submenu (id 3) sits between edit and export.
				MenuItem editTX = menu.addSubMenu(0, 2, 0, R.string.edit).getItem(); 
				editTX.setIcon(R.drawable.menu_edit);
				editTX.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); 
				
				// The graphs submenu holds the chart entries. With no series its header item is
				// hidden and nothing is added to it.
				SubMenu graphsX = menu.addSubMenu(0, 3, 0, R.string.other_graphs);
				MenuItem graphsTX = graphsX.getItem();
				graphsTX.setIcon(R.drawable.menu_picture);
				graphsTX.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); 
				graphsTX.setVisible(hasReadingsTemp);
				
				// Id 12 leads to the single-monitor chart branch of onOptionsItemSelected. For
				// monitorType 5 that branch formats the average, maximum and minimum from stats
				// with this reading's unit.
				if (hasReadingsTemp)
					graphsX.add(0, 12, 0, R.string.temperature);
				
				MenuItem exportTX = menu.addSubMenu(0, 9, 0, R.string.export_to_excel).getItem(); 
				exportTX.setIcon(R.drawable.menu_share);
				exportTX.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); 
				
				MenuItem deleteTX = menu.addSubMenu(0, 1, 0, R.string.report_delete_measurements).getItem(); 
				deleteTX.setIcon(R.drawable.menu_discard);
				deleteTX.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);				
				
				break;	
			// Respiration follows the temperature layout exactly: series summary rows 2 to 6,
			// notes in row 7, assessment, category, remarks, reading and source in rows 8 to 12.
			// It always uses the respiration unit string.
			case 6: //Respiration
				
				// Same rule as temperature: a series exists when getBioDataSize is above zero.
				boolean hasReadingsRx = false;
				
				if (reading.getBioDataSize() > 0)
					hasReadingsRx = true;
				
				//Header
				((TextView) findViewById(R.id.measurement_detail_row0_leftitem)).setText(R.string.monitor);
				((TextView) findViewById(R.id.measurement_detail_row0_middleitem)).setText(
						getString(R.string.monitor_respiration));
				
				setDateTimeRow(R.id.measurement_detail_row1_leftitem, R.id.measurement_detail_row1_middleitem);
				
				//Workout status
				((TableRow) findViewById(R.id.measurement_detail_row2)).setVisibility((hasReadingsRx) ? View.VISIBLE : View.GONE);
				((TextView) findViewById(R.id.measurement_detail_row2_leftitem)).setText(R.string.workout_duration);
				((TextView) findViewById(R.id.measurement_detail_row2_middleitem)).setText(AppUtil.diffBetweenTwoDates(
						reading.getBioDataLastReading(),
						reading.getBioDataFirstReading()));
				
				((TableRow) findViewById(R.id.measurement_detail_row3)).setVisibility((hasReadingsRx) ? View.VISIBLE : View.GONE);
				((TextView) findViewById(R.id.measurement_detail_row3_leftitem)).setText(R.string.readings);
				((TextView) findViewById(R.id.measurement_detail_row3_middleitem)).setText(AppUtil.safeLongToString(
						reading.getBioDataSize()));
				
				((TableRow) findViewById(R.id.measurement_detail_row4)).setVisibility((hasReadingsRx) ? View.VISIBLE : View.GONE);
				((TextView) findViewById(R.id.measurement_detail_row4_leftitem)).setText(R.string.average);
				((TextView) findViewById(R.id.measurement_detail_row4_middleitem)).setText(stats.getAverage1()+" "+getString(R.string.unit_respiration));
				
				((TableRow) findViewById(R.id.measurement_detail_row5)).setVisibility((hasReadingsRx) ? View.VISIBLE : View.GONE);
				((TextView) findViewById(R.id.measurement_detail_row5_leftitem)).setText(R.string.max);
				((TextView) findViewById(R.id.measurement_detail_row5_middleitem)).setText(stats.getMax1()+
						" "+getString(R.string.unit_respiration)+
						" "+AppUtil.formatTimeOfDay(this, stats.getMaxTime1()));
				
				((TableRow) findViewById(R.id.measurement_detail_row6)).setVisibility((hasReadingsRx) ? View.VISIBLE : View.GONE);
				((TextView) findViewById(R.id.measurement_detail_row6_leftitem)).setText(R.string.min);
				((TextView) findViewById(R.id.measurement_detail_row6_middleitem)).setText(stats.getMin1()+
						" "+getString(R.string.unit_respiration)+
						" "+AppUtil.formatTimeOfDay(this, stats.getMinTime1()));
				
				//Notes
				((TableRow) findViewById(R.id.measurement_detail_row7)).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.measurement_detail_row7_leftitem)).setText(R.string.notes);
				((TextView) findViewById(R.id.measurement_detail_row7_middleitem)).setText(reading.getNote());

				//Message
				((TableRow) findViewById(R.id.measurement_detail_row8)).setVisibility(
						((!AppConfig.hideAssessment && reading.getAssessment().length() > 0)) ? View.VISIBLE : View.GONE);
				((TextView) findViewById(R.id.measurement_detail_row8_leftitem)).setText(R.string.assessment);
				((TextView) findViewById(R.id.measurement_detail_row8_middleitem)).setText(reading.getAssessment());

				//Message: Category
				((TableRow) findViewById(R.id.measurement_detail_row9)).setVisibility(View.VISIBLE);
				setCategoryRow (R.id.measurement_detail_row9_leftitem, R.id.measurement_detail_row9_middleitem);

				//Message: Remarks
				((TableRow) findViewById(R.id.measurement_detail_row10)).setVisibility(View.VISIBLE);
				setRemarksRow(R.id.measurement_detail_row10_leftitem, R.id.measurement_detail_row10_middleitem);

				//Reading
				((TextView) findViewById(R.id.measurement_detail_row11_leftitem)).setText(R.string.reading);
				((TextView) findViewById(R.id.measurement_detail_row11_middleitem)).setText(reading.getAnswer2());

				//Row 6: Source
				((TableRow) findViewById(R.id.measurement_detail_row12)).setVisibility(
						reading.getAnswer1().length() > 0 ? View.VISIBLE : View.GONE);
				((TextView) findViewById(R.id.measurement_detail_row12_leftitem)).setText(R.string.source);
				((TextView) findViewById(R.id.measurement_detail_row12_middleitem)).setText(reading.getAnswer1());
				
				// The single-value fallback for respiration reads reading3, not reading1 as
				// temperature does, and shows it with the respiration unit.
				if (!hasReadingsRx){
					String x = "";
					
					// A reading3 of zero shows the no-items text.
					if (AppUtil.stringToDouble(reading.getReading3()) == 0)
						x = getString(R.string.monitor_readings_no_items);
					else
						x = String.format(getString(R.string.format_value_unit),
								reading.getReading3(),
								getString(R.string.unit_respiration));
					
					((TableRow) findViewById(R.id.measurement_detail_row2)).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.measurement_detail_row2_leftitem)).setText(R.string.reading);
					((TextView) findViewById(R.id.measurement_detail_row2_middleitem)).setText(x);
				}
				
				//Build options menu
				menu.clear();
				MenuItem editRX = menu.addSubMenu(0, 2, 0, R.string.edit).getItem(); 
				editRX.setIcon(R.drawable.menu_edit);
				editRX.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); 
				
				// The graphs submenu gets one entry, id 12, and only when a series exists. The
				// header is hidden otherwise.
				SubMenu graphsRX = menu.addSubMenu(0, 3, 0, R.string.other_graphs);
				MenuItem graphsRXX = graphsRX.getItem();
				graphsRXX.setIcon(R.drawable.menu_picture);
				graphsRXX.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); 
				graphsRXX.setVisible(hasReadingsRx);
				
				// In onOptionsItemSelected, id 12 with monitorType 6 builds a respiration summary
				// from stats' first series.
				if (hasReadingsRx)
					graphsRX.add(0, 12, 0, R.string.respiration);
				
				MenuItem exportRX = menu.addSubMenu(0, 9, 0, R.string.export_to_excel).getItem(); 
				exportRX.setIcon(R.drawable.menu_share);
				exportRX.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); 
				
				MenuItem deleteRX = menu.addSubMenu(0, 1, 0, R.string.report_delete_measurements).getItem(); 
				deleteRX.setIcon(R.drawable.menu_discard);
				deleteRX.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); 				
				
				break;	
			// SpO2. Rows 4 to 6 show saturation statistics from stats' first series, and rows 7 to
			// 9 show pulse from the second series. The saturation unit is appended with no space,
			// and the pulse unit after a space. Notes to source then move down to rows 10 to 15.
			case 3: //SpO2
				
				// When there is no series, rows 2 to 9 are hidden first and rows 2 and 3 are then
				// refilled in the block further down.
				boolean hasReadings = false;
				
				if (reading.getBioDataSize() > 0)
					hasReadings = true;
				
				//Row 0: Monitor
				((TextView) findViewById(R.id.measurement_detail_row0_leftitem)).setText(R.string.monitor);
				((TextView) findViewById(R.id.measurement_detail_row0_middleitem)).setText(
						getString(R.string.monitor_sp02));
				
				//Row 1: Date
				setDateTimeRow(R.id.measurement_detail_row1_leftitem, R.id.measurement_detail_row1_middleitem);
				
				//Workout status
				((TableRow) findViewById(R.id.measurement_detail_row2)).setVisibility((hasReadings) ? View.VISIBLE : View.GONE);
				((TextView) findViewById(R.id.measurement_detail_row2_leftitem)).setText(R.string.workout_duration);
				((TextView) findViewById(R.id.measurement_detail_row2_middleitem)).setText(AppUtil.diffBetweenTwoDates(
						reading.getBioDataLastReading(),
						reading.getBioDataFirstReading()));
				
				((TableRow) findViewById(R.id.measurement_detail_row3)).setVisibility((hasReadings) ? View.VISIBLE : View.GONE);
				((TextView) findViewById(R.id.measurement_detail_row3_leftitem)).setText(R.string.readings);
				((TextView) findViewById(R.id.measurement_detail_row3_middleitem)).setText(AppUtil.safeLongToString(
						reading.getBioDataSize()));
				
				((TableRow) findViewById(R.id.measurement_detail_row4)).setVisibility((hasReadings) ? View.VISIBLE : View.GONE);
				((TextView) findViewById(R.id.measurement_detail_row4_leftitem)).setText(R.string.average);
				((TextView) findViewById(R.id.measurement_detail_row4_middleitem)).setText(stats.getAverage1()+getString(R.string.unit_sp02));
				
				((TableRow) findViewById(R.id.measurement_detail_row5)).setVisibility((hasReadings) ? View.VISIBLE : View.GONE);
				((TextView) findViewById(R.id.measurement_detail_row5_leftitem)).setText(R.string.max);
				((TextView) findViewById(R.id.measurement_detail_row5_middleitem)).setText(stats.getMax1()+
						getString(R.string.unit_sp02)+
						" "+AppUtil.formatTimeOfDay(this, stats.getMaxTime1()));
				
				((TableRow) findViewById(R.id.measurement_detail_row6)).setVisibility((hasReadings) ? View.VISIBLE : View.GONE);
				((TextView) findViewById(R.id.measurement_detail_row6_leftitem)).setText(R.string.min);
				((TextView) findViewById(R.id.measurement_detail_row6_middleitem)).setText(stats.getMin1()+
						getString(R.string.unit_sp02)+
						" "+AppUtil.formatTimeOfDay(this, stats.getMinTime1()));
				
				((TableRow) findViewById(R.id.measurement_detail_row7)).setVisibility((hasReadings) ? View.VISIBLE : View.GONE);
				((TextView) findViewById(R.id.measurement_detail_row7_leftitem)).setText(R.string.average);
				((TextView) findViewById(R.id.measurement_detail_row7_middleitem)).setText(stats.getAverage2()+
						" "+getString(R.string.unit_pulse));
				
				((TableRow) findViewById(R.id.measurement_detail_row8)).setVisibility((hasReadings) ? View.VISIBLE : View.GONE);
				((TextView) findViewById(R.id.measurement_detail_row8_leftitem)).setText(R.string.max);	
				((TextView) findViewById(R.id.measurement_detail_row8_middleitem)).setText(stats.getMax2()+
						" "+getString(R.string.unit_pulse)+
						" "+AppUtil.formatTimeOfDay(this, stats.getMaxTime2()));

				((TableRow) findViewById(R.id.measurement_detail_row9)).setVisibility((hasReadings) ? View.VISIBLE : View.GONE);
				((TextView) findViewById(R.id.measurement_detail_row9_leftitem)).setText(R.string.min);
				((TextView) findViewById(R.id.measurement_detail_row9_middleitem)).setText(stats.getMin2()+
						" "+getString(R.string.unit_pulse)+
						" "+AppUtil.formatTimeOfDay(this, stats.getMinTime2()));
				
				//Notes
				((TableRow) findViewById(R.id.measurement_detail_row10)).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.measurement_detail_row10_leftitem)).setText(R.string.notes);
				((TextView) findViewById(R.id.measurement_detail_row10_middleitem)).setText(reading.getNote());

				//Message
				((TableRow) findViewById(R.id.measurement_detail_row11)).setVisibility(
						((!AppConfig.hideAssessment && reading.getAssessment().length() > 0)) ? View.VISIBLE : View.GONE);
				((TextView) findViewById(R.id.measurement_detail_row11_leftitem)).setText(R.string.assessment);
				((TextView) findViewById(R.id.measurement_detail_row11_middleitem)).setText(reading.getAssessment());

				//Message: Category
				((TableRow) findViewById(R.id.measurement_detail_row12)).setVisibility(View.VISIBLE);
				// Category and remarks use rows 12 and 13 here because the pulse statistics take
				// rows 7 to 9.
				setCategoryRow (R.id.measurement_detail_row12_leftitem, R.id.measurement_detail_row12_middleitem);

				//Message: Remarks
				((TableRow) findViewById(R.id.measurement_detail_row13)).setVisibility(View.VISIBLE);
				setRemarksRow(R.id.measurement_detail_row13_leftitem, R.id.measurement_detail_row13_middleitem);

				//Reading
				((TextView) findViewById(R.id.measurement_detail_row14_leftitem)).setText(R.string.reading);
				((TextView) findViewById(R.id.measurement_detail_row14_middleitem)).setText(reading.getAnswer2());

				//Row 6: Source
				((TableRow) findViewById(R.id.measurement_detail_row15)).setVisibility(
						reading.getAnswer1().length() > 0 ? View.VISIBLE : View.GONE);
				((TextView) findViewById(R.id.measurement_detail_row15_leftitem)).setText(R.string.source);
				((TextView) findViewById(R.id.measurement_detail_row15_middleitem)).setText(reading.getAnswer1());

				// Without a series, row 2 shows the stored saturation from reading1. Row 3 shows
				// the pulse from reading2 and stays hidden unless that pulse parses above zero.
				if (!hasReadings){
					//Row 1: Spo2
					String x = "";
					
					// A saturation of zero shows the no-items text instead of "0" with the unit.
					if (AppUtil.stringToDouble(reading.getReading1()) == 0)
						x = getString(R.string.monitor_readings_no_items);
					else
						x = String.format(getString(R.string.format_value_unit),
								reading.getReading1(),
								getString(R.string.unit_sp02));
					
					((TableRow) findViewById(R.id.measurement_detail_row2)).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.measurement_detail_row2_leftitem)).setText(R.string.sp02);
					((TextView) findViewById(R.id.measurement_detail_row2_middleitem)).setText(x);
					
					//Row 2: Pulse
					((TableRow) findViewById(R.id.measurement_detail_row3)).setVisibility(
							AppUtil.stringToDouble(reading.getReading2()) > 0 ? View.VISIBLE : View.GONE);
					((TextView) findViewById(R.id.measurement_detail_row3_leftitem)).setText(R.string.bloodpressure_pulse);
					((TextView) findViewById(R.id.measurement_detail_row3_middleitem)).setText(String.format(
							getString(R.string.format_value_unit),
							reading.getReading2(),
							getString(R.string.unit_pulse)));
				}
				
				//Build options menu
				menu.clear();
				// The SpO2 menu repeats the chart layout: edit, a graphs submenu, export and
				// delete. The same ids are used in onOptionsItemSelected.
				MenuItem editSP = menu.addSubMenu(0, 2, 0, R.string.edit).getItem();
				editSP.setIcon(R.drawable.menu_edit);
				editSP.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); 
				
				SubMenu graphsSP = menu.addSubMenu(0, 3, 0, R.string.other_graphs);
				MenuItem graphsS = graphsSP.getItem();
				graphsS.setIcon(R.drawable.menu_picture);
				graphsS.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); 
				graphsS.setVisible(hasReadings);
				
				// Chart entries exist only with a series. Id 11 opens the saturation distribution
				// pie, premium licenses only. Id 12 opens the saturation-and-pulse chart. Id 13
				// opens a chart screen with monitor code 24 and a combined summary.
				if(hasReadings){
					graphsSP.add(0, 11, 0, R.string.sp02_report);
					graphsSP.add(0, 12, 0, R.string.sp02);
					graphsSP.add(0, 13, 0, R.string.graph_all);
				}
				
				MenuItem exportSP = menu.addSubMenu(0, 9, 0, R.string.export_to_excel).getItem();
				exportSP.setIcon(R.drawable.menu_share);
				exportSP.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); 
				
				MenuItem deleteSP = menu.addSubMenu(0, 1, 0, R.string.report_delete_measurements).getItem(); 
				deleteSP.setIcon(R.drawable.menu_discard);
				deleteSP.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); 

				break;
			// Cardio rows and menu are built in populateCardioRows. They follow the SpO2 pattern,
			// with pulse statistics and optional HRV, stress and zone rows.
			case 4: //Cardio
				populateCardioRows();
				break;				
			case 15: //Food
				populateFoodRows();
				break;
			case 14: //Insulin
				populateInsulinRows();
				break;
			case 8: //Asthma
				populateAsthmaRows();
				break;	
			case 12: //Stool
				populateStoolRows();
				break;
			case 17: //Ostomy
				populateOstomyRows();
				break;	
			// Arousal uses only four rows: monitor in row 0, notes in row 3, reading in row 4 and
			// date in row 5. No visibility is changed, so rows 1 and 2 keep whatever state they
			// already have.
			case 16: //Arousal
				//Build options menu
				buildOptionsMenu();
				
				//Row: Monitor
				((TextView) findViewById(R.id.measurement_detail_row0_leftitem)).setText(R.string.monitor);
				((TextView) findViewById(R.id.measurement_detail_row0_middleitem)).setText(
						getString(R.string.monitor_arousal));
				
				//Notes
				((TextView) findViewById(R.id.measurement_detail_row3_leftitem)).setText(R.string.notes);
				((TextView) findViewById(R.id.measurement_detail_row3_middleitem)).setText(reading.getNote());
				
				//Reading
				((TextView) findViewById(R.id.measurement_detail_row4_leftitem)).setText(R.string.reading);
				((TextView) findViewById(R.id.measurement_detail_row4_middleitem)).setText(reading.getAnswer2());
				
				//Date
				setDateTimeRow(R.id.measurement_detail_row5_leftitem, R.id.measurement_detail_row5_middleitem);
				
				break;
			// Intraocular pressure rows and menu are built in populateIopRows, which shows one
			// value with the IOP unit.
			case 10: //IOP
				populateIopRows();
				break;
			// HbA1c rows are built in populateHba1cRows, which reuses the blood glucose type list
			// from reading16.
			case 18: //HbA1c
				populateHba1cRows();
				break;
			case 19: //Medication
				populateMedicationRows();
				break;	
			// Workout rows are built in populateWorkoutRows. It is the only branch here that hides
			// the action bar title and uses the exercise name as row 0.
			case 9: //Workout
				populateWorkoutRows();
				break;	
			}
	}
	
	//Medication
	private void populateMedicationRows(){
		//Build options menu
		buildOptionsMenu();

		//Row: Monitor
		((TextView) findViewById(R.id.measurement_detail_row0_leftitem)).setText(R.string.monitor);
		((TextView) findViewById(R.id.measurement_detail_row0_middleitem)).setText(
				getString(R.string.monitor_medication));

		//Row: Date/time
		setDateTimeRow(R.id.measurement_detail_row1_leftitem, R.id.measurement_detail_row1_middleitem);

		//Row: Name
		((TextView) findViewById(R.id.measurement_detail_row2_leftitem)).setText(
				getString(R.string.name));
		((TextView) findViewById(R.id.measurement_detail_row2_middleitem)).setText(
				reading.getReading18());	

		//Row: Dose
		((TextView) findViewById(R.id.measurement_detail_row3_leftitem)).setText(
				getString(R.string.medication_dose));
		// Dose is written only when reading1 parses above zero; otherwise the value view is not
		// set at all. A unit1 of -1 means no unit word, and any other value indexes
		// medication_dose. For example, reading1 "2" with unit1 1 shows "2 " followed by entry 1
		// of that array.
		if(AppUtil.stringToDouble(reading.getReading1())>0){
			String dose = "";
			// The -1 check keeps the array lookup from using a negative index.
			if(reading.getUnit1()==-1)
				dose = "";
			else
				dose = getResources().getStringArray(R.array.medication_dose)[reading.getUnit1()]; 
			
			((TextView) findViewById(R.id.measurement_detail_row3_middleitem)).setText(
					reading.getReading1()+" "+dose);
		}

		//Row: Strength
		((TextView) findViewById(R.id.measurement_detail_row4_leftitem)).setText(
				getString(R.string.medication_strength));
		// Strength works like dose but uses reading2 and unit2 with the medication_strength array.
		// It is also left unwritten when reading2 does not parse above zero.
		if(AppUtil.stringToDouble(reading.getReading2())>0){
			String strength = "";
			// A unit2 of -1 gives an empty unit; any other value must be a valid index into
			// medication_strength.
			if(reading.getUnit2()==-1)
				strength = "";
			else
				strength = getResources().getStringArray(R.array.medication_strength)[reading.getUnit2()]; 
			
			((TextView) findViewById(R.id.measurement_detail_row4_middleitem)).setText(
					reading.getReading2()+" "+strength);
		}
		
		//Row: Reason
		((TextView) findViewById(R.id.measurement_detail_row5_leftitem)).setText(
				getString(R.string.medication_reason));
		((TextView) findViewById(R.id.measurement_detail_row5_middleitem)).setText(reading.getReading19());
		
		
		//Row: Schedule
		((TextView) findViewById(R.id.measurement_detail_row6_leftitem)).setText(
				getString(R.string.medication_how_often));
		((TextView) findViewById(R.id.measurement_detail_row6_middleitem)).setText(reading.getReading20());

		//Row: Taken
		((TextView) findViewById(R.id.measurement_detail_row7_leftitem)).setText(
				R.string.medication_how_taken);
		// The route taken comes from the remark field. A remark of -1 gives an empty value, and
		// any other remark indexes medication_route directly.
		String hTaken = "";
		// The remark is reused here as a route index. The generic remarks row is not shown for
		// medication, so setRemarksRow is not called.
		if(reading.getRemark()==-1)
			hTaken = "";
		else
			hTaken = getResources().getStringArray(R.array.medication_route)[reading.getRemark()];
		
		((TextView) findViewById(R.id.measurement_detail_row7_middleitem)).setText(
				hTaken);

		//Row: Notes
		((TextView) findViewById(R.id.measurement_detail_row8_leftitem)).setText(R.string.notes);
		((TextView) findViewById(R.id.measurement_detail_row8_middleitem)).setText(reading.getNote());
		
		//Row: Reading
		((TextView) findViewById(R.id.measurement_detail_row9_leftitem)).setText(R.string.reading);
		((TextView) findViewById(R.id.measurement_detail_row9_middleitem)).setText(reading.getAnswer2());

		//Row: Source
		((TableRow) findViewById(R.id.measurement_detail_row10)).setVisibility(
				reading.getAnswer1().length() > 0 ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.measurement_detail_row10_leftitem)).setText(R.string.source);
		((TextView) findViewById(R.id.measurement_detail_row10_middleitem)).setText(reading.getAnswer1());
	}
		
	//Workout
	private void populateWorkoutRows(){
		// Workout rows come straight from the reading's own fields, not from stats. Each data row
		// is hidden unless its field parses above zero. hasReadings only gates the graphs submenu
		// and its entries.
		boolean hasReadings = false;
		
		// A series exists when getBioDataSize is above zero, as in the other series-capable
		// branches.
		if (reading.getBioDataSize() > 0)
			hasReadings = true;
		
		//Hide title
		this.actionBar.setDisplayShowTitleEnabled(false);
		
		//Row: Exercise name
		((TextView) findViewById(R.id.measurement_detail_row0_leftitem)).setText(R.string.workout_exercise);
		((TextView) findViewById(R.id.measurement_detail_row0_middleitem)).setText(reading.getNote());
		
		//Row: Date
		setDateTimeRow(R.id.measurement_detail_row1_leftitem, R.id.measurement_detail_row1_middleitem);
		
		// The stored duration in reading16 is parsed to seconds and formatted again. When a goal
		// is stored in reading18, format_goals combines the recorded value and the goal. For
		// example, a recorded value R with goal G becomes format_goals(R, G), and with no goal the
		// value is R alone.
		String recordedValue = AppUtil.formatSeconds(AppUtil.parseDurationSeconds(reading.getReading16()));	
		String value;
		// An empty goal string means no goal, and the plain recorded value is shown.
		if(reading.getReading18().equalsIgnoreCase(""))
			value = recordedValue;
		else
			value = String.format(getString(R.string.format_goals), recordedValue, reading.getReading18());
		
		//Row: Duration
		((TableRow) findViewById(R.id.measurement_detail_row2)).setVisibility(AppUtil.stringToDouble(reading.getReading16()) > 0 ? View.VISIBLE : View.GONE); 
		((TextView) findViewById(R.id.measurement_detail_row2_leftitem)).setText(R.string.workout_duration); 
		((TextView) findViewById(R.id.measurement_detail_row2_middleitem)).setText(value);
		
		// An empty distance is shown as "0" before any goal text is added. The row's visibility
		// still tests the raw reading17.
		recordedValue = "";
		if(reading.getReading17().length() == 0)
			recordedValue = "0";
		else
			recordedValue = reading.getReading17();
		
		// The distance goal is kept in reading19. A non-empty value switches to the format_goals
		// text.
		if(reading.getReading19().equalsIgnoreCase(""))
			value = recordedValue;
		else
			value = String.format(getString(R.string.format_goals), recordedValue, reading.getReading19());
		
		//Row: Distance
		((TableRow) findViewById(R.id.measurement_detail_row3)).setVisibility(AppUtil.stringToDouble(reading.getReading17()) > 0 ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.measurement_detail_row3_leftitem)).setText(R.string.distance);
		((TextView) findViewById(R.id.measurement_detail_row3_middleitem)).setText(value);
		
		// Steps take the raw reading15 string with the goal from reading20. Unlike distance, an
		// empty value is not replaced by "0".
		recordedValue = reading.getReading15();
		
		// The goal text is combined only when reading20 is non-empty, using the same rule as
		// duration and distance.
		if(reading.getReading20().equalsIgnoreCase(""))
			value = recordedValue;
		else
			value = String.format(getString(R.string.format_goals), recordedValue, reading.getReading20());
		
		//Row: Steps
		((TableRow) findViewById(R.id.measurement_detail_row4)).setVisibility(AppUtil.stringToDouble(reading.getReading15()) > 0 ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.measurement_detail_row4_leftitem)).setText(R.string.workout_steps);
		((TextView) findViewById(R.id.measurement_detail_row4_middleitem)).setText(value);
		
		//Row: Calories
		((TableRow) findViewById(R.id.measurement_detail_row5)).setVisibility(AppUtil.stringToDouble(reading.getReading1()) > 0 ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.measurement_detail_row5_leftitem)).setText(R.string.audio_calories);
		((TextView) findViewById(R.id.measurement_detail_row5_middleitem)).setText(reading.getReading1());
		
		//Row: Exercise Paused
		((TableRow) findViewById(R.id.measurement_detail_row6)).setVisibility(AppUtil.stringToDouble(reading.getReading14()) > 0 ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.measurement_detail_row6_leftitem)).
		setText(R.string.workout_exercise_paused);
		((TextView) findViewById(R.id.measurement_detail_row6_middleitem)).setText(reading.getReading14());
		
		//Row: HR Max
		((TableRow) findViewById(R.id.measurement_detail_row7)).setVisibility(AppUtil.stringToDouble(reading.getReading2()) > 0 ? View.VISIBLE : View.GONE); 
		((TextView) findViewById(R.id.measurement_detail_row7_leftitem)).setText(R.string.heartrate_max); 
		((TextView) findViewById(R.id.measurement_detail_row7_middleitem)).setText(reading.getReading2());
		
		//Row: HR Min
		((TableRow) findViewById(R.id.measurement_detail_row8)).setVisibility(AppUtil.stringToDouble(reading.getReading3()) > 0 ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.measurement_detail_row8_leftitem)).setText(R.string.heartrate_min);
		((TextView) findViewById(R.id.measurement_detail_row8_middleitem)).setText(reading.getReading3());
		
		//Row: HR Avg
		((TableRow) findViewById(R.id.measurement_detail_row9)).setVisibility(AppUtil.stringToDouble(reading.getReading4()) > 0 ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.measurement_detail_row9_leftitem)).setText(R.string.heartrate_avg); 
		((TextView) findViewById(R.id.measurement_detail_row9_middleitem)).setText(reading.getReading4());
		
		//Row: RR Max
		((TableRow) findViewById(R.id.measurement_detail_row10)).setVisibility(AppUtil.stringToDouble(reading.getReading5()) > 0 ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.measurement_detail_row10_leftitem)).setText(R.string.respiration_max);
		((TextView) findViewById(R.id.measurement_detail_row10_middleitem)).setText(reading.getReading5());
		
		//Row: RR Min
		((TableRow) findViewById(R.id.measurement_detail_row11)).setVisibility(AppUtil.stringToDouble(reading.getReading6()) > 0 ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.measurement_detail_row11_leftitem)).setText(R.string.respiration_min);
		((TextView) findViewById(R.id.measurement_detail_row11_middleitem)).setText(reading.getReading6());
		
		//Row: RR Avg
		((TableRow) findViewById(R.id.measurement_detail_row12)).setVisibility(AppUtil.stringToDouble(reading.getReading7()) > 0 ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.measurement_detail_row12_leftitem)).setText(R.string.respiration_avg); 
		((TextView) findViewById(R.id.measurement_detail_row12_middleitem)).setText(reading.getReading7());
		
		//Row: Temperature unit
		String unitTemp = "";
		
		// Temperature unit rule matches the temperature monitor: a unit1 of 0 means Celsius,
		// otherwise Fahrenheit. It is appended after a space to the maximum, minimum and average
		// rows.
		if(reading.getUnit1() == 0)
			unitTemp = getString(R.string.unit_celcius);
		else
			unitTemp = getString(R.string.unit_fahrenheit);
		
		//Row: Temp Max
		((TableRow) findViewById(R.id.measurement_detail_row13)).setVisibility(AppUtil.stringToDouble(reading.getReading8()) > 0 ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.measurement_detail_row13_leftitem)).setText(R.string.temperature_max); 
		((TextView) findViewById(R.id.measurement_detail_row13_middleitem)).setText(reading.getReading8()+" "+
						unitTemp);
		
		//Row: Temp Min
		((TableRow) findViewById(R.id.measurement_detail_row14)).setVisibility(AppUtil.stringToDouble(reading.getReading9()) > 0 ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.measurement_detail_row14_leftitem)).setText(R.string.temperature_min);
		((TextView) findViewById(R.id.measurement_detail_row14_middleitem)).setText(reading.getReading9()+" "+
				unitTemp);
		
		//Row: Temp Avg
		((TableRow) findViewById(R.id.measurement_detail_row15)).setVisibility(AppUtil.stringToDouble(reading.getReading10()) > 0 ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.measurement_detail_row15_leftitem)).setText(R.string.temperature_avg);
		((TextView) findViewById(R.id.measurement_detail_row15_middleitem)).setText(reading.getReading10()+" "+
				unitTemp);
		
		//Row: HRV Max
		((TableRow) findViewById(R.id.measurement_detail_row16)).setVisibility(AppUtil.stringToDouble(reading.getQuestion1()) > 0 ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.measurement_detail_row16_leftitem)).setText(R.string.hrv_max); 
		((TextView) findViewById(R.id.measurement_detail_row16_middleitem)).setText(reading.getQuestion1());
		
		//Row: HRV Min
		((TableRow) findViewById(R.id.measurement_detail_row17)).setVisibility(AppUtil.stringToDouble(reading.getQuestion2()) > 0 ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.measurement_detail_row17_leftitem)).setText(R.string.hrv_min);
		((TextView) findViewById(R.id.measurement_detail_row17_middleitem)).setText(reading.getQuestion2());
		
		//Row: HRV Avg
		((TableRow) findViewById(R.id.measurement_detail_row18)).setVisibility(AppUtil.stringToDouble(reading.getQuestion3()) > 0 ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.measurement_detail_row18_leftitem)).setText(R.string.hrv_avg);
		((TextView) findViewById(R.id.measurement_detail_row18_middleitem)).setText(reading.getQuestion3());
		
		//Row: Speed unit
		String unitSpeed = "";
		
		// Speed uses unit2: 0 means km/h and any other value means mph. Maximum, minimum and
		// average come from reading11, reading12 and reading13.
		if(reading.getUnit2() == 0)
			unitSpeed = getString(R.string.unit_kmh);
		else
			unitSpeed = getString(R.string.unit_mph);
		
		//Row: Speed Max
		((TableRow) findViewById(R.id.measurement_detail_row19)).setVisibility(AppUtil.stringToDouble(reading.getReading11()) > 0 ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.measurement_detail_row19_leftitem)).setText(R.string.speed_max); 
		((TextView) findViewById(R.id.measurement_detail_row19_middleitem)).setText(reading.getReading11()+" "+
						unitSpeed);
		
		//Row: Speed Min
		((TableRow) findViewById(R.id.measurement_detail_row20)).setVisibility(AppUtil.stringToDouble(reading.getReading12()) > 0 ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.measurement_detail_row20_leftitem)).setText(R.string.speed_min);
		((TextView) findViewById(R.id.measurement_detail_row20_middleitem)).setText(reading.getReading12()+" "+
				unitSpeed);
		
		//Row: Speed Avg
		((TableRow) findViewById(R.id.measurement_detail_row21)).setVisibility(AppUtil.stringToDouble(reading.getReading13()) > 0 ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.measurement_detail_row21_leftitem)).setText(R.string.speed_avg);
		((TextView) findViewById(R.id.measurement_detail_row21_middleitem)).setText(reading.getReading13()+" "+
				unitSpeed);
		
		//Row: Elevation
		((TableRow) findViewById(R.id.measurement_detail_row22)).setVisibility(AppUtil.stringToDouble(reading.getQuestion15()) > 0 ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.measurement_detail_row22_leftitem)).setText(R.string.elevation);
		((TextView) findViewById(R.id.measurement_detail_row22_middleitem)).setText(reading.getQuestion15());
		
		//Notes
		((TableRow) findViewById(R.id.measurement_detail_row23)).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.measurement_detail_row23_leftitem)).setText(R.string.notes);
		((TextView) findViewById(R.id.measurement_detail_row23_middleitem)).setText(reading.getAnswer3());
		
		//Row: Reading
		((TextView) findViewById(R.id.measurement_detail_row24_leftitem)).setText(R.string.reading);
		((TextView) findViewById(R.id.measurement_detail_row24_middleitem)).setText(reading.getAnswer2());

		//Row: Source
		((TableRow) findViewById(R.id.measurement_detail_row25)).setVisibility(
				reading.getAnswer1().length() > 0 ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.measurement_detail_row25_leftitem)).setText(R.string.source);
		((TextView) findViewById(R.id.measurement_detail_row25_middleitem)).setText(reading.getAnswer1());
				
		// The workout menu is rebuilt from scratch with edit, graphs, export and delete, in the
		// same order and with the same ids as the other chart-capable types.
		menu.clear();
		MenuItem editWO = menu.addSubMenu(0, 2, 0, R.string.edit).getItem(); 
		editWO.setIcon(R.drawable.menu_edit);
		editWO.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); 
		
		// Graph entries are added only when a series exists and the matching field is positive.
		// Heart rate (4) and the zone pie (6) depend on reading4. HRV (5) and the combined chart
		// (8) depend on question3. Respiration (10) depends on reading7, temperature (7) on
		// reading10, and RR intervals (15) on question6.
		SubMenu graphsWO = menu.addSubMenu(0, 3, 0, R.string.other_graphs);
		MenuItem graphsW = graphsWO.getItem();
		graphsW.setIcon(R.drawable.menu_picture);
		graphsW.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); 
		// The header stays hidden without a series. In that case the conditions below add no
		// entries, because each one also tests hasReadings.
		graphsW.setVisible(hasReadings);
		
		if(hasReadings && AppUtil.stringToDouble(reading.getReading4()) > 0)
			graphsWO.add(0, 4, 0, R.string.heartrate);

		if(hasReadings && AppUtil.stringToDouble(reading.getQuestion3()) > 0)
			graphsWO.add(0, 5, 0, R.string.cardio_report_graph_hrv);
		
		if(hasReadings && AppUtil.stringToDouble(reading.getReading4()) > 0)
			graphsWO.add(0, 6, 0, R.string.measurement_detail_hrz);
		
		if(hasReadings && AppUtil.stringToDouble(reading.getReading7()) > 0)
			graphsWO.add(0, 10, 0, R.string.respiration);
		
		if(hasReadings && AppUtil.stringToDouble(reading.getReading10()) > 0)
			graphsWO.add(0, 7, 0, R.string.temperature);
		
		if(hasReadings && AppUtil.stringToDouble(reading.getQuestion6()) > 0)
			graphsWO.add(0, 15, 0, R.string.cardio_report_graph_rr);
		
		// Id 8 shares its question3 condition with the HRV entry, so the combined chart appears
		// only alongside it.
		if(hasReadings && AppUtil.stringToDouble(reading.getQuestion3()) > 0)
			graphsWO.add(0, 8, 0, R.string.graph_all);
		
		MenuItem exportWO = menu.addSubMenu(0, 9, 0, R.string.export_to_excel).getItem(); 
		exportWO.setIcon(R.drawable.menu_share);
		exportWO.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); 
		
		MenuItem deleteWO = menu.addSubMenu(0, 1, 0, R.string.report_delete_measurements).getItem(); 
		deleteWO.setIcon(R.drawable.menu_discard);
		deleteWO.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); 
	}
		
	//Cardio
	private void populateCardioRows(){
		
		// Cardio. Rows 2 to 6 show pulse statistics from stats' first series when a series exists.
		// The HRV row uses reading5. The stress and zone rows show question7 and question8 text
		// when non-empty. The single pulse fallback for no series follows further down.
		boolean hasReadings = false;
		
		// The series test here is the same getBioDataSize check used by SpO2, temperature and
		// respiration.
		if (reading.getBioDataSize() > 0)
			hasReadings = true;
		
		//Row 0: Monitor
		((TextView) findViewById(R.id.measurement_detail_row0_leftitem)).setText(R.string.monitor);
		((TextView) findViewById(R.id.measurement_detail_row0_middleitem)).setText(
				getString(R.string.monitor_cardio));
		
		//Row 1: Date
		setDateTimeRow(R.id.measurement_detail_row1_leftitem, R.id.measurement_detail_row1_middleitem);
		
		//Workout status
		((TableRow) findViewById(R.id.measurement_detail_row2)).setVisibility((hasReadings) ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.measurement_detail_row2_leftitem)).setText(R.string.workout_duration);
		((TextView) findViewById(R.id.measurement_detail_row2_middleitem)).setText(AppUtil.diffBetweenTwoDates(
				reading.getBioDataLastReading(),
				reading.getBioDataFirstReading()));
		
		((TableRow) findViewById(R.id.measurement_detail_row3)).setVisibility((hasReadings) ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.measurement_detail_row3_leftitem)).setText(R.string.readings);
		((TextView) findViewById(R.id.measurement_detail_row3_middleitem)).setText(AppUtil.safeLongToString(
				reading.getBioDataSize()));
		
		((TableRow) findViewById(R.id.measurement_detail_row4)).setVisibility((hasReadings) ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.measurement_detail_row4_leftitem)).setText(R.string.average);
		((TextView) findViewById(R.id.measurement_detail_row4_middleitem)).setText(stats.getAverage1()+" "+getString(R.string.unit_pulse));
		
		((TableRow) findViewById(R.id.measurement_detail_row5)).setVisibility((hasReadings) ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.measurement_detail_row5_leftitem)).setText(R.string.max);
		((TextView) findViewById(R.id.measurement_detail_row5_middleitem)).setText(stats.getMax1()+
				" "+getString(R.string.unit_pulse)+
				" "+AppUtil.formatTimeOfDay(this, stats.getMaxTime1()));
		
		((TableRow) findViewById(R.id.measurement_detail_row6)).setVisibility((hasReadings) ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.measurement_detail_row6_leftitem)).setText(R.string.min);
		((TextView) findViewById(R.id.measurement_detail_row6_middleitem)).setText(stats.getMin1()+
				" "+getString(R.string.unit_pulse)+
				" "+AppUtil.formatTimeOfDay(this, stats.getMinTime1()));
		
		//HRV
		((TableRow) findViewById(R.id.measurement_detail_row7)).setVisibility(AppUtil.stringToDouble(reading.getReading5()) > 0 ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.measurement_detail_row7_leftitem)).setText(R.string.cardio_hrv);
		((TextView) findViewById(R.id.measurement_detail_row7_middleitem)).setText(String.format(
				getString(R.string.format_value_unit),
				reading.getReading5(),
				getString(R.string.unit_hrv)));
		
		((TableRow) findViewById(R.id.measurement_detail_row8)).setVisibility(
				reading.getQuestion7().length() > 0 ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.measurement_detail_row8_leftitem)).setText(R.string.stress);
		((TextView) findViewById(R.id.measurement_detail_row8_middleitem)).setText(reading.getQuestion7());
		
		((TableRow) findViewById(R.id.measurement_detail_row9)).setVisibility(
				reading.getQuestion8().length() > 0 ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.measurement_detail_row9_leftitem)).setText(R.string.workout_zone);
		((TextView) findViewById(R.id.measurement_detail_row9_middleitem)).setText(reading.getQuestion8());

		//Notes
		((TableRow) findViewById(R.id.measurement_detail_row10)).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.measurement_detail_row10_leftitem)).setText(R.string.notes);
		((TextView) findViewById(R.id.measurement_detail_row10_middleitem)).setText(reading.getNote());

		//Message
		((TableRow) findViewById(R.id.measurement_detail_row11)).setVisibility(
				((!AppConfig.hideAssessment && reading.getAssessment().length() > 0)) ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.measurement_detail_row11_leftitem)).setText(R.string.assessment);
		((TextView) findViewById(R.id.measurement_detail_row11_middleitem)).setText(reading.getAssessment());

		//Message: Category
		((TableRow) findViewById(R.id.measurement_detail_row12)).setVisibility(View.VISIBLE);
		// Category and remarks sit in rows 12 and 13, after the HRV, stress and zone rows.
		setCategoryRow (R.id.measurement_detail_row12_leftitem, R.id.measurement_detail_row12_middleitem);

		//Message: Remarks
		((TableRow) findViewById(R.id.measurement_detail_row13)).setVisibility(View.VISIBLE);
		setRemarksRow(R.id.measurement_detail_row13_leftitem, R.id.measurement_detail_row13_middleitem);

		//Reading
		((TextView) findViewById(R.id.measurement_detail_row14_leftitem)).setText(R.string.reading);
		((TextView) findViewById(R.id.measurement_detail_row14_middleitem)).setText(reading.getAnswer2());

		//Row 6: Source
		((TableRow) findViewById(R.id.measurement_detail_row15)).setVisibility(
				reading.getAnswer1().length() > 0 ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.measurement_detail_row15_leftitem)).setText(R.string.source);
		((TextView) findViewById(R.id.measurement_detail_row15_middleitem)).setText(reading.getAnswer1());
				
		// Without a series, row 2 is relabelled as pulse and shows reading2. A pulse of zero shows
		// the no-items text instead.
		if (!hasReadings){
			String pulsez = "";
			
			if (AppUtil.stringToDouble(reading.getReading2()) == 0)
				pulsez = getString(R.string.monitor_readings_no_items);
			else
				pulsez = String.format(getString(R.string.format_value_unit),
						reading.getReading2(),
						getString(R.string.unit_pulse));
			
			((TableRow) findViewById(R.id.measurement_detail_row2)).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.measurement_detail_row2_leftitem)).setText(R.string.bloodpressure_pulse);
			((TextView) findViewById(R.id.measurement_detail_row2_middleitem)).setText(pulsez);
		}
		
		//Build options menu
		menu.clear();
		// The cardio menu keeps the chart layout: edit (2), a graphs submenu (3), export (9) and
		// delete (1).
		MenuItem edit = menu.addSubMenu(0, 2, 0, R.string.edit).getItem(); 
		edit.setIcon(R.drawable.menu_edit);
		edit.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); 
		
		SubMenu graphs = menu.addSubMenu(0, 3, 0, R.string.other_graphs);
		MenuItem graphsX = graphs.getItem();
		graphsX.setIcon(R.drawable.menu_picture);
		graphsX.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); 
		// The header's visibility follows hasReadings. The HRV entries below can still be added to
		// the submenu when it is hidden.
		graphsX.setVisible(hasReadings);
		
		// The HRV chart (5) and the combined chart (8) depend only on question3 being positive,
		// not on hasReadings.
		if(AppUtil.stringToDouble(reading.getQuestion3()) > 0){
			graphs.add(0, 5, 0, R.string.cardio);
			graphs.add(0, 8, 0, R.string.graph_all);
		}
		
		// With a series, the menu gets the heart-rate chart (12) and the heart-rate-zone pie (11).
		// RR intervals (14) are added only when stats' third average parses above zero.
		if (hasReadings){
			graphs.add(0, 12, 0, R.string.heartrate);
			graphs.add(0, 11, 0, R.string.heartratezone);
			
			if (AppUtil.stringToDouble(stats.getAverage3()) > 0)
				graphs.add(0, 14, 0, R.string.cardio_report_graph_rr);
		}
		
		// Export and delete come last, after the graphs submenu, as in the other branches.
		MenuItem export = menu.addSubMenu(0, 9, 0, R.string.export_to_excel).getItem(); 
		export.setIcon(R.drawable.menu_share);
		export.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); 
		
		MenuItem delete = menu.addSubMenu(0, 1, 0, R.string.report_delete_measurements).getItem(); 
		delete.setIcon(R.drawable.menu_discard);
		delete.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); 
	}
	
	//Asthma
	private void populateAsthmaRows(){
		//Build options menu
		buildOptionsMenu();
		
		//Row: Monitor
		((TextView) findViewById(R.id.measurement_detail_row0_leftitem)).setText(R.string.monitor);
		((TextView) findViewById(R.id.measurement_detail_row0_middleitem)).setText(
				getString(R.string.monitor_asthma));
		
		//Row: Date
		setDateTimeRow(R.id.measurement_detail_row1_leftitem, R.id.measurement_detail_row1_middleitem);
		
		//Row: PEF
		String pef = "";
		// The peak flow in reading1 always takes row 2 and shows the no-items text for zero. The
		// FEV1 and FEV6 rows are hidden unless reading2 and reading3 parse above zero.
		if (AppUtil.stringToDouble(reading.getReading1()) == 0)
			pef = getString(R.string.monitor_readings_no_items);
		else
			pef = String.format(getString(R.string.format_value_unit),
				reading.getReading1(),
				getString(R.string.unit_pef));
		
		((TextView) findViewById(R.id.measurement_detail_row2_leftitem)).setText(R.string.asthma_pef);
		((TextView) findViewById(R.id.measurement_detail_row2_middleitem)).setText(pef);
		
		//Row: FEV1
		((TableRow) findViewById(R.id.measurement_detail_row3)).setVisibility(AppUtil.stringToDouble(reading.getReading2()) > 0 ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.measurement_detail_row3_leftitem)).setText(R.string.asthma_fev1); 
		((TextView) findViewById(R.id.measurement_detail_row3_middleitem)).setText(String.format(
				getString(R.string.format_value_unit),
				reading.getReading2(),
				getString(R.string.unit_fev1)));
		
		//Row: FEV6
		((TableRow) findViewById(R.id.measurement_detail_row4)).setVisibility(AppUtil.stringToDouble(reading.getReading3()) > 0 ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.measurement_detail_row4_leftitem)).setText(R.string.asthma_fev6); 
		((TextView) findViewById(R.id.measurement_detail_row4_middleitem)).setText(String.format(
				getString(R.string.format_value_unit),
				reading.getReading3(),
				getString(R.string.unit_fev6)));
		
		//Notes
		((TableRow) findViewById(R.id.measurement_detail_row5)).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.measurement_detail_row5_leftitem)).setText(R.string.notes);
		((TextView) findViewById(R.id.measurement_detail_row5_middleitem)).setText(reading.getNote());

		//Message
		((TableRow) findViewById(R.id.measurement_detail_row6)).setVisibility(
				((!AppConfig.hideAssessment && reading.getAssessment().length() > 0)) ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.measurement_detail_row6_leftitem)).setText(R.string.assessment);
		((TextView) findViewById(R.id.measurement_detail_row6_middleitem)).setText(reading.getAssessment());
		
		//Row: Symptoms
		((TextView) findViewById(R.id.measurement_detail_row7_leftitem)).setText(R.string.symptoms);
		((TextView) findViewById(R.id.measurement_detail_row7_middleitem)).setText(
				com.talmeria.util.AppUtil.getArrayItem(this, R.array.category_asthma_symptoms, reading.getCategory()));
		
		//Row: Trigger
		((TextView) findViewById(R.id.measurement_detail_row8_leftitem)).setText(R.string.trigger);
		((TextView) findViewById(R.id.measurement_detail_row8_middleitem)).setText(
				com.talmeria.util.AppUtil.getArrayItem(this, R.array.asthma_trigger_array, reading.getRemark()));
		
		//Row: Treatment
		((TextView) findViewById(R.id.measurement_detail_row9_leftitem)).setText(R.string.medication);
		
		((TextView) findViewById(R.id.measurement_detail_row9_middleitem)).setText(
				com.talmeria.util.AppUtil.getArrayItem(this, R.array.asthma_medication_array, AppUtil.stringToInt(reading.getReading7())));
		
		//Reading
		((TextView) findViewById(R.id.measurement_detail_row10_leftitem)).setText(R.string.reading);
		((TextView) findViewById(R.id.measurement_detail_row10_middleitem)).setText(reading.getAnswer2());

		//Row 6: Source
		((TableRow) findViewById(R.id.measurement_detail_row11)).setVisibility(
				reading.getAnswer1().length() > 0 ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.measurement_detail_row11_leftitem)).setText(R.string.source);
		((TextView) findViewById(R.id.measurement_detail_row11_middleitem)).setText(reading.getAnswer1());
	}
	
	//Insulin
	private void populateInsulinRows(){
		//Build options menu
		buildOptionsMenu();
		
		//Row: Monitor
		((TextView) findViewById(R.id.measurement_detail_row0_leftitem)).setText(R.string.monitor);
		((TextView) findViewById(R.id.measurement_detail_row0_middleitem)).setText(
				getString(R.string.monitor_insulin));
		
		//Row: Date
		setDateTimeRow(R.id.measurement_detail_row1_leftitem, R.id.measurement_detail_row1_middleitem);
		
		//Row: Insulin units
		String x = "";
		// Insulin takes its unit text from the reading's assessment field, not from a unit
		// resource. Reading1 and that string go through format_value_unit. A zero reading1 shows
		// the no-items text.
		if (AppUtil.stringToDouble(reading.getReading1()) == 0)
			x = getString(R.string.monitor_readings_no_items);
		else
			x = String.format(getString(R.string.format_value_unit),
				reading.getReading1(),
				reading.getAssessment());
		
		((TextView) findViewById(R.id.measurement_detail_row2_leftitem)).setText(R.string.units);
		((TextView) findViewById(R.id.measurement_detail_row2_middleitem)).setText(x);
		
		((TextView) findViewById(R.id.measurement_detail_row3_leftitem)).setText(R.string.type);
		((TextView) findViewById(R.id.measurement_detail_row3_middleitem)).setText(reading.getQuestion1());
		
		//Row: Carbs (grams)
		((TableRow) findViewById(R.id.measurement_detail_row4)).setVisibility(
				AppUtil.stringToDouble(reading.getReading2()) == 0 ? View.GONE : View.VISIBLE);
		((TextView) findViewById(R.id.measurement_detail_row4_leftitem)).setText(R.string.carbs);
		
		((TextView) findViewById(R.id.measurement_detail_row4_middleitem)).setText(String.format(
				getString(R.string.format_value_unit),
				reading.getReading2(),
				getString(R.string.unit_gram)));
		
		//Row: Notes
		((TableRow) findViewById(R.id.measurement_detail_row5)).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.measurement_detail_row5_leftitem)).setText(R.string.notes);
		((TextView) findViewById(R.id.measurement_detail_row5_middleitem)).setText(reading.getNote());
		
		//Row: Blood Glucose Level
		((TableRow) findViewById(R.id.measurement_detail_row6)).setVisibility(
				reading.getReading3().length() > 1 ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.measurement_detail_row6_leftitem)).setText(
				R.string.monitor_blood_glucose);
		((TextView) findViewById(R.id.measurement_detail_row6_middleitem)).setText(
				reading.getReading3());
		
		//Row 6: Message: Category
		((TableRow) findViewById(R.id.measurement_detail_row7)).setVisibility(View.VISIBLE);
		// Category and remarks use rows 7 and 8, after the blood glucose row. That row is shown
		// only when reading3 has more than one character.
		setCategoryRow (R.id.measurement_detail_row7_leftitem, R.id.measurement_detail_row7_middleitem);
		
		//Row 7: Message: Remarks
		((TableRow) findViewById(R.id.measurement_detail_row8)).setVisibility(View.VISIBLE);
		setRemarksRow(R.id.measurement_detail_row8_leftitem, R.id.measurement_detail_row8_middleitem);
		
		//Reading
		((TextView) findViewById(R.id.measurement_detail_row9_leftitem)).setText(R.string.reading);
		((TextView) findViewById(R.id.measurement_detail_row9_middleitem)).setText(reading.getAnswer2());

		//Row 6: Source
		((TableRow) findViewById(R.id.measurement_detail_row10)).setVisibility(
				reading.getAnswer1().length() > 0 ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.measurement_detail_row10_leftitem)).setText(R.string.source);
		((TextView) findViewById(R.id.measurement_detail_row10_middleitem)).setText(reading.getAnswer1());
	}
	
	//Food
	private void populateFoodRows(){
		//Build options menu
		buildOptionsMenu();
		
		//Row: Monitor
		((TextView) findViewById(R.id.measurement_detail_row0_leftitem)).setText(R.string.monitor);
		((TextView) findViewById(R.id.measurement_detail_row0_middleitem)).setText(
				getString(R.string.monitor_food));
		
		//Date time
		setDateTimeRow(R.id.measurement_detail_row1_leftitem, R.id.measurement_detail_row1_middleitem);
		
		//Server the food was imported from; decides some nutrient units
		int serverId = 2;
		
		// serverId starts at 2. Only a source matching the first server string sets it to 1, and
		// only serverId 1 changes anything below. It switches calcium, iron, vitamin A and vitamin
		// C to formatNutrient mode 4 instead of 1; every other nutrient uses a fixed mode of 0 or
		// 1.
		if(reading.getAnswer1().equalsIgnoreCase(getString(R.string.server_fatsecret)))
			serverId = 1;
		else if(reading.getAnswer1().equalsIgnoreCase(getString(R.string.server_microsoft_healthvault)))
			serverId = 2;
		else if(reading.getAnswer1().equalsIgnoreCase(getString(R.string.server_fitbit)))
			serverId = 3;
		
		//Row: Description
		((TextView) findViewById(R.id.measurement_detail_row2_leftitem)).setText(R.string.description);
		((TextView) findViewById(R.id.measurement_detail_row2_middleitem)).setText(reading.getReading17());
		
		//Row: Serving
		((TableRow) findViewById(R.id.measurement_detail_row3)).setVisibility(
				reading.getAnswer4().length() > 0 ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.measurement_detail_row3_leftitem)).setText(R.string.food_servingsize);
		((TextView) findViewById(R.id.measurement_detail_row3_middleitem)).setText(reading.getAnswer4());
		
		//Serving consumed
		((TextView) findViewById(R.id.measurement_detail_row4_leftitem)).setText(R.string.food_servings_consumed);
		((TextView) findViewById(R.id.measurement_detail_row4_middleitem)).setText(reading.getAnswer6());
		
		//Row: Message: Category
		setCategoryRow (R.id.measurement_detail_row5_leftitem, R.id.measurement_detail_row5_middleitem);
		
		//Row: Message: Remarks
		setRemarksRow(R.id.measurement_detail_row6_leftitem, R.id.measurement_detail_row6_middleitem);
		
		//Row: Notes
		((TableRow) findViewById(R.id.measurement_detail_row7)).setVisibility(
				reading.getNote().length() > 0 ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.measurement_detail_row7_leftitem)).setText(R.string.notes);
		((TextView) findViewById(R.id.measurement_detail_row7_middleitem)).setText(reading.getNote());
		
		//Row: Source
		((TableRow) findViewById(R.id.measurement_detail_row8)).setVisibility(
				reading.getAnswer1().length() > 0 ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.measurement_detail_row8_leftitem)).setText(R.string.source);
		((TextView) findViewById(R.id.measurement_detail_row8_middleitem)).setText(reading.getAnswer1());
		
		//Calories
		((TableRow) findViewById(R.id.measurement_detail_row9)).setVisibility(
				AppUtil.stringToDouble(reading.getReading2()) > 0 ? View.VISIBLE : View.GONE);

		((TextView) findViewById(R.id.measurement_detail_row9_leftitem)).setText(R.string.food_calories); 
		
		((TextView) findViewById(R.id.measurement_detail_row9_middleitem)).setText(reading.getReading2()+" "+
				getString(R.string.food_cal)); 
		
		//Total fat
		((TableRow) findViewById(R.id.measurement_detail_row10)).setVisibility(AppUtil.stringToDouble(reading.getReading3()) > 0 ? View.VISIBLE : View.GONE);

		((TextView) findViewById(R.id.measurement_detail_row10_leftitem)).setText(R.string.food_total_fat); 
		((TextView) findViewById(R.id.measurement_detail_row10_middleitem)).setText(
				com.talmeria.util.AppUtil.formatNutrient(this, reading.getReading3(), 0));
		
		//Saturated fat
		((TableRow) findViewById(R.id.measurement_detail_row11)).setVisibility(AppUtil.stringToDouble(reading.getReading5()) > 0 ? View.VISIBLE : View.GONE);
		
		((TextView) findViewById(R.id.measurement_detail_row11_leftitem)).setText(R.string.food_saturatedfat); 
		((TextView) findViewById(R.id.measurement_detail_row11_middleitem)).setText(
				com.talmeria.util.AppUtil.formatNutrient(this, reading.getReading5(), 0));

		//Trans fat
		((TableRow) findViewById(R.id.measurement_detail_row12)).setVisibility(AppUtil.stringToDouble(reading.getQuestion4()) > 0 ? View.VISIBLE : View.GONE);
		
		((TextView) findViewById(R.id.measurement_detail_row12_leftitem)).setText(R.string.food_transfat); 
		((TextView) findViewById(R.id.measurement_detail_row12_middleitem)).setText(
				com.talmeria.util.AppUtil.formatNutrient(this, reading.getQuestion4(), 0));

		//Monounsaturated fat
		((TableRow) findViewById(R.id.measurement_detail_row13)).setVisibility(AppUtil.stringToDouble(reading.getReading7()) > 0 ? View.VISIBLE : View.GONE);
		
		((TextView) findViewById(R.id.measurement_detail_row13_leftitem)).setText(R.string.food_monounsaturatedfat); 
		((TextView) findViewById(R.id.measurement_detail_row13_middleitem)).setText(
				com.talmeria.util.AppUtil.formatNutrient(this, reading.getReading7(), 0));

		//Polyunsaturated fat
		((TableRow) findViewById(R.id.measurement_detail_row14)).setVisibility(AppUtil.stringToDouble(reading.getReading6()) > 0 ? View.VISIBLE : View.GONE);
		
		((TextView) findViewById(R.id.measurement_detail_row14_leftitem)).setText(R.string.food_polyunsaturatedfat); 
		((TextView) findViewById(R.id.measurement_detail_row14_middleitem)).setText(
				com.talmeria.util.AppUtil.formatNutrient(this, reading.getReading6(), 0));
		
		//Protein
		((TableRow) findViewById(R.id.measurement_detail_row15)).setVisibility(AppUtil.stringToDouble(reading.getReading4()) > 0 ? View.VISIBLE : View.GONE);
		
		((TextView) findViewById(R.id.measurement_detail_row15_leftitem)).setText(R.string.food_protein); 
		((TextView) findViewById(R.id.measurement_detail_row15_middleitem)).setText(
				com.talmeria.util.AppUtil.formatNutrient(this, reading.getReading4(), 0));

		//Carbohydrates
		((TableRow) findViewById(R.id.measurement_detail_row16)).setVisibility(AppUtil.stringToDouble(reading.getReading1()) > 0 ? View.VISIBLE : View.GONE);
		
		((TextView) findViewById(R.id.measurement_detail_row16_leftitem)).setText(R.string.food_carbohydrate); 
		((TextView) findViewById(R.id.measurement_detail_row16_middleitem)).setText(
				com.talmeria.util.AppUtil.formatNutrient(this, reading.getReading1(), 0));

		//Fiber
		((TableRow) findViewById(R.id.measurement_detail_row17)).setVisibility(AppUtil.stringToDouble(reading.getReading11()) > 0 ? View.VISIBLE : View.GONE);
		
		((TextView) findViewById(R.id.measurement_detail_row17_leftitem)).setText(R.string.food_fiber); 
		((TextView) findViewById(R.id.measurement_detail_row17_middleitem)).setText(
				com.talmeria.util.AppUtil.formatNutrient(this, reading.getReading11(), 0));

		//Sugars
		((TableRow) findViewById(R.id.measurement_detail_row18)).setVisibility(AppUtil.stringToDouble(reading.getReading12()) > 0 ? View.VISIBLE : View.GONE);
		
		((TextView) findViewById(R.id.measurement_detail_row18_leftitem)).setText(R.string.food_sugars); 
		((TextView) findViewById(R.id.measurement_detail_row18_middleitem)).setText(
				com.talmeria.util.AppUtil.formatNutrient(this, reading.getReading12(), 0));

		//Sodium
		((TableRow) findViewById(R.id.measurement_detail_row19)).setVisibility(AppUtil.stringToDouble(reading.getReading9()) > 0 ? View.VISIBLE : View.GONE);
		
		((TextView) findViewById(R.id.measurement_detail_row19_leftitem)).setText(R.string.food_sodium); 
		((TextView) findViewById(R.id.measurement_detail_row19_middleitem)).setText(
				com.talmeria.util.AppUtil.formatNutrient(this, reading.getReading9(), 1));

		//Cholesterol
		((TableRow) findViewById(R.id.measurement_detail_row20)).setVisibility(AppUtil.stringToDouble(reading.getReading8()) > 0 ? View.VISIBLE : View.GONE);
		
		((TextView) findViewById(R.id.measurement_detail_row20_leftitem)).setText(R.string.food_cholesterol); 
		((TextView) findViewById(R.id.measurement_detail_row20_middleitem)).setText(
				com.talmeria.util.AppUtil.formatNutrient(this, reading.getReading8(), 1));

		//Calcium
		((TableRow) findViewById(R.id.measurement_detail_row21)).setVisibility(AppUtil.stringToDouble(reading.getReading15()) > 0 ? View.VISIBLE : View.GONE);
		
		((TextView) findViewById(R.id.measurement_detail_row21_leftitem)).setText(R.string.food_calcium); 
		((TextView) findViewById(R.id.measurement_detail_row21_middleitem)).setText(
				com.talmeria.util.AppUtil.formatNutrient(this, reading.getReading15(), (serverId == 1) ? 4 : 1));

		//Iron
		((TableRow) findViewById(R.id.measurement_detail_row22)).setVisibility(AppUtil.stringToDouble(reading.getReading16()) > 0 ? View.VISIBLE : View.GONE);
		
		((TextView) findViewById(R.id.measurement_detail_row22_leftitem)).setText(R.string.food_iron); 
		((TextView) findViewById(R.id.measurement_detail_row22_middleitem)).setText(
				com.talmeria.util.AppUtil.formatNutrient(this, reading.getReading16(), (serverId == 1) ? 4 : 1));

		//Magnesium
		((TableRow) findViewById(R.id.measurement_detail_row23)).setVisibility(AppUtil.stringToDouble(reading.getQuestion12()) > 0 ? View.VISIBLE : View.GONE);
		
		((TextView) findViewById(R.id.measurement_detail_row23_leftitem)).setText(R.string.food_magnesium); 
		((TextView) findViewById(R.id.measurement_detail_row23_middleitem)).setText(
				com.talmeria.util.AppUtil.formatNutrient(this, reading.getQuestion12(), 1));
		
		//Phosphorus
		((TableRow) findViewById(R.id.measurement_detail_row24)).setVisibility(AppUtil.stringToDouble(reading.getQuestion13()) > 0 ? View.VISIBLE : View.GONE);
		
		((TextView) findViewById(R.id.measurement_detail_row24_leftitem)).setText(R.string.food_phosphorus); 
		((TextView) findViewById(R.id.measurement_detail_row24_middleitem)).setText(
				com.talmeria.util.AppUtil.formatNutrient(this, reading.getQuestion13(), 1));

		//Potassium
		((TableRow) findViewById(R.id.measurement_detail_row25)).setVisibility(AppUtil.stringToDouble(reading.getReading10()) > 0 ? View.VISIBLE : View.GONE);
		
		((TextView) findViewById(R.id.measurement_detail_row25_leftitem)).setText(R.string.food_potassium); 
		((TextView) findViewById(R.id.measurement_detail_row25_middleitem)).setText(
				com.talmeria.util.AppUtil.formatNutrient(this, reading.getReading10(), 1));
		
		//Zinc
		((TableRow) findViewById(R.id.measurement_detail_row26)).setVisibility(AppUtil.stringToDouble(reading.getQuestion14()) > 0 ? View.VISIBLE : View.GONE);
		
		((TextView) findViewById(R.id.measurement_detail_row26_leftitem)).setText(R.string.food_zinc); 
		((TextView) findViewById(R.id.measurement_detail_row26_middleitem)).setText(
				com.talmeria.util.AppUtil.formatNutrient(this, reading.getQuestion14(), 1));

		//Vitamin A
		((TableRow) findViewById(R.id.measurement_detail_row27)).setVisibility(AppUtil.stringToDouble(reading.getReading13()) > 0 ? View.VISIBLE : View.GONE);
		
		((TextView) findViewById(R.id.measurement_detail_row27_leftitem)).setText(R.string.food_vitamin_a); 
		((TextView) findViewById(R.id.measurement_detail_row27_middleitem)).setText(
				com.talmeria.util.AppUtil.formatNutrient(this, reading.getReading13(), (serverId == 1) ? 4 : 1));

		//Vitamin E
		((TableRow) findViewById(R.id.measurement_detail_row28)).setVisibility(AppUtil.stringToDouble(reading.getQuestion5()) > 0 ? View.VISIBLE : View.GONE);
		
		((TextView) findViewById(R.id.measurement_detail_row28_leftitem)).setText(R.string.food_vitamin_e); 
		((TextView) findViewById(R.id.measurement_detail_row28_middleitem)).setText(
				com.talmeria.util.AppUtil.formatNutrient(this, reading.getQuestion5(), 1));

		//Vitamin D
		((TableRow) findViewById(R.id.measurement_detail_row29)).setVisibility(AppUtil.stringToDouble(reading.getQuestion7()) > 0 ? View.VISIBLE : View.GONE);
		
		((TextView) findViewById(R.id.measurement_detail_row29_leftitem)).setText(R.string.food_vitamin_d); 
		((TextView) findViewById(R.id.measurement_detail_row29_middleitem)).setText(
				com.talmeria.util.AppUtil.formatNutrient(this, reading.getQuestion7(), 1));

		//Vitamin C
		((TableRow) findViewById(R.id.measurement_detail_row30)).setVisibility(AppUtil.stringToDouble(reading.getReading14()) > 0 ? View.VISIBLE : View.GONE);
		
		((TextView) findViewById(R.id.measurement_detail_row30_leftitem)).setText(R.string.food_vitamin_c); 
		((TextView) findViewById(R.id.measurement_detail_row30_middleitem)).setText(
				com.talmeria.util.AppUtil.formatNutrient(this, reading.getReading14(), (serverId == 1) ? 4 : 1));

		//Vitamin B1
		((TableRow) findViewById(R.id.measurement_detail_row31)).setVisibility(AppUtil.stringToDouble(reading.getQuestion8()) > 0 ? View.VISIBLE : View.GONE);
		
		((TextView) findViewById(R.id.measurement_detail_row31_leftitem)).setText(R.string.food_thiamin); 
		((TextView) findViewById(R.id.measurement_detail_row31_middleitem)).setText(
				com.talmeria.util.AppUtil.formatNutrient(this, reading.getQuestion8(), 1));
		
		//Vitamin B2
		((TableRow) findViewById(R.id.measurement_detail_row32)).setVisibility(AppUtil.stringToDouble(reading.getQuestion9()) > 0 ? View.VISIBLE : View.GONE);
		
		((TextView) findViewById(R.id.measurement_detail_row32_leftitem)).setText(R.string.food_riboflavin); 
		((TextView) findViewById(R.id.measurement_detail_row32_middleitem)).setText(
				com.talmeria.util.AppUtil.formatNutrient(this, reading.getQuestion9(), 1));
		
		//Vitamin B3
		((TableRow) findViewById(R.id.measurement_detail_row33)).setVisibility(AppUtil.stringToDouble(reading.getQuestion10()) > 0 ? View.VISIBLE : View.GONE);
		
		((TextView) findViewById(R.id.measurement_detail_row33_leftitem)).setText(R.string.food_niacin); 
		((TextView) findViewById(R.id.measurement_detail_row33_middleitem)).setText(
				com.talmeria.util.AppUtil.formatNutrient(this, reading.getQuestion10(), 1));

		//Vitamin B6
		((TableRow) findViewById(R.id.measurement_detail_row34)).setVisibility(AppUtil.stringToDouble(reading.getQuestion11()) > 0 ? View.VISIBLE : View.GONE);
		
		((TextView) findViewById(R.id.measurement_detail_row34_leftitem)).setText(R.string.food_vitamin_b6); 
		((TextView) findViewById(R.id.measurement_detail_row34_middleitem)).setText(
				com.talmeria.util.AppUtil.formatNutrient(this, reading.getQuestion11(), 1));

		//Folate
		((TableRow) findViewById(R.id.measurement_detail_row35)).setVisibility(AppUtil.stringToDouble(reading.getQuestion1()) > 0 ? View.VISIBLE : View.GONE);
		
		((TextView) findViewById(R.id.measurement_detail_row35_leftitem)).setText(R.string.food_folate_dfe); 
		((TextView) findViewById(R.id.measurement_detail_row35_middleitem)).setText(
				com.talmeria.util.AppUtil.formatNutrient(this, reading.getQuestion1(), 1));

		//Vitamin B12
		((TableRow) findViewById(R.id.measurement_detail_row36)).setVisibility(AppUtil.stringToDouble(reading.getQuestion2()) > 0 ? View.VISIBLE : View.GONE);
		
		((TextView) findViewById(R.id.measurement_detail_row36_leftitem)).setText(R.string.food_vitamin_b12); 
		((TextView) findViewById(R.id.measurement_detail_row36_middleitem)).setText(
				com.talmeria.util.AppUtil.formatNutrient(this, reading.getQuestion2(), 1));

		//Vitamin K
		((TableRow) findViewById(R.id.measurement_detail_row37)).setVisibility(AppUtil.stringToDouble(reading.getQuestion3()) > 0 ? View.VISIBLE : View.GONE);
		
		((TextView) findViewById(R.id.measurement_detail_row37_leftitem)).setText(R.string.food_vitamin_k); 
		((TextView) findViewById(R.id.measurement_detail_row37_middleitem)).setText(
				com.talmeria.util.AppUtil.formatNutrient(this, reading.getQuestion3(), 1));
	}
	
	//Stool
	private void populateStoolRows(){
		//Build options menu
		buildOptionsMenu();
		
		//Row: Monitor
		((TextView) findViewById(R.id.measurement_detail_row0_leftitem)).setText(R.string.monitor);
		((TextView) findViewById(R.id.measurement_detail_row0_middleitem)).setText(
				getString(R.string.monitor_stool));
		
		//Row: Date
		setDateTimeRow(R.id.measurement_detail_row1_leftitem, R.id.measurement_detail_row1_middleitem);
		
		//Row: Notes
		((TableRow) findViewById(R.id.measurement_detail_row2)).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.measurement_detail_row2_leftitem)).setText(R.string.notes);
		((TextView) findViewById(R.id.measurement_detail_row2_middleitem)).setText(reading.getNote());

		//Message
		((TableRow) findViewById(R.id.measurement_detail_row3)).setVisibility(
				((!AppConfig.hideAssessment && reading.getAssessment().length() > 0)) ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.measurement_detail_row3_leftitem)).setText(R.string.assessment);
		((TextView) findViewById(R.id.measurement_detail_row3_middleitem)).setText(reading.getAssessment());
		
		//Row: Category
		((TableRow) findViewById(R.id.measurement_detail_row4)).setVisibility(View.VISIBLE);		
		// Because monitorType is 12 here, setCategoryRow labels this row as stool consistency.
		// setRemarksRow then reads the stool_volume array.
		setCategoryRow (R.id.measurement_detail_row4_leftitem, R.id.measurement_detail_row4_middleitem);
		
		//Row: Remarks
		((TableRow) findViewById(R.id.measurement_detail_row5)).setVisibility(View.VISIBLE);
		// The remark index is looked up in stool_volume through AppUtil.getArrayItem rather than
		// in the general remarks list.
		setRemarksRow(R.id.measurement_detail_row5_leftitem, R.id.measurement_detail_row5_middleitem);
		
		//Reading
		((TextView) findViewById(R.id.measurement_detail_row6_leftitem)).setText(R.string.reading);
		((TextView) findViewById(R.id.measurement_detail_row6_middleitem)).setText(reading.getAnswer2());
		
		//Source
		((TableRow) findViewById(R.id.measurement_detail_row7)).setVisibility(
				reading.getAnswer1().length() > 0 ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.measurement_detail_row7_leftitem)).setText(R.string.source);
		((TextView) findViewById(R.id.measurement_detail_row7_middleitem)).setText(reading.getAnswer1());
	}
	
	//Ostomy
	private void populateOstomyRows(){
		//Build options menu
		buildOptionsMenu();
		
		//Header: Ostomy
		((TextView) findViewById(R.id.measurement_detail_row0_leftitem)).setText(R.string.monitor);
		((TextView) findViewById(R.id.measurement_detail_row0_middleitem)).setText(
				getString(R.string.monitor_ostomy));
		
		//Row: Date
		setDateTimeRow(R.id.measurement_detail_row1_leftitem, R.id.measurement_detail_row1_middleitem);
		
		//Row: Measurement
		String o = "";
		// The unit is looked up in units_ostomy by unit1 through AppUtil.getArrayItem. A zero
		// reading shows the no-items text.
		if (AppUtil.stringToDouble(reading.getReading1()) == 0)
			o = getString(R.string.monitor_readings_no_items);
		else
			o = String.format(getString(R.string.format_value_unit),
				reading.getReading1(),
				com.talmeria.util.AppUtil.getArrayItem(this, R.array.units_ostomy, reading.getUnit1()));
		
		((TextView) findViewById(R.id.measurement_detail_row2_leftitem)).setText(R.string.reading);
		((TextView) findViewById(R.id.measurement_detail_row2_middleitem)).setText(o);
		
		//Row: Notes
		((TableRow) findViewById(R.id.measurement_detail_row3)).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.measurement_detail_row3_leftitem)).setText(R.string.notes);
		((TextView) findViewById(R.id.measurement_detail_row3_middleitem)).setText(reading.getNote());

		//Message
		((TableRow) findViewById(R.id.measurement_detail_row4)).setVisibility(
				((!AppConfig.hideAssessment && reading.getAssessment().length() > 0)) ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.measurement_detail_row4_leftitem)).setText(R.string.assessment);
		((TextView) findViewById(R.id.measurement_detail_row4_middleitem)).setText(reading.getAssessment());
				
		//Row: Category
		((TableRow) findViewById(R.id.measurement_detail_row5)).setVisibility(View.VISIBLE);		
		// Ostomy shares the stool labels: monitorType 17 falls into the same case as 12 in both
		// row helpers.
		setCategoryRow (R.id.measurement_detail_row5_leftitem, R.id.measurement_detail_row5_middleitem);
		
		//Row: Remarks
		((TableRow) findViewById(R.id.measurement_detail_row6)).setVisibility(View.VISIBLE);
		// Remarks here show the stool volume list, as for stool.
		setRemarksRow(R.id.measurement_detail_row6_leftitem, R.id.measurement_detail_row6_middleitem);
		
		//Reading
		((TextView) findViewById(R.id.measurement_detail_row7_leftitem)).setText(R.string.reading);
		((TextView) findViewById(R.id.measurement_detail_row7_middleitem)).setText(reading.getAnswer2());
		
		//Source
		((TableRow) findViewById(R.id.measurement_detail_row8)).setVisibility(
				reading.getAnswer1().length() > 0 ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.measurement_detail_row8_leftitem)).setText(R.string.source);
		((TextView) findViewById(R.id.measurement_detail_row8_middleitem)).setText(reading.getAnswer1());
	}
	
	//IOP
	private void populateIopRows(){
		//Build options menu
		buildOptionsMenu();
		
		//Header: IOP
		((TextView) findViewById(R.id.measurement_detail_row0_leftitem)).setText(R.string.monitor);
		((TextView) findViewById(R.id.measurement_detail_row0_middleitem)).setText(
				getString(R.string.monitor_iop));
		
		//Row: Date
		setDateTimeRow(R.id.measurement_detail_row1_leftitem, R.id.measurement_detail_row1_middleitem);
		
		//Row: Reading
		String y = "";
		// The single IOP value is formatted with unit_iop. A zero shows the no-items text; the row
		// is never hidden.
		if (AppUtil.stringToDouble(reading.getReading1()) == 0)
			y = getString(R.string.monitor_readings_no_items);
		else
			y = String.format(getString(R.string.format_value_unit),
				reading.getReading1(),
				getString(R.string.unit_iop));
		
		((TextView) findViewById(R.id.measurement_detail_row2_leftitem)).setText(R.string.reading);
		((TextView) findViewById(R.id.measurement_detail_row2_middleitem)).setText(y);
		
		//Row: Notes
		((TableRow) findViewById(R.id.measurement_detail_row3)).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.measurement_detail_row3_leftitem)).setText(R.string.notes);
		((TextView) findViewById(R.id.measurement_detail_row3_middleitem)).setText(reading.getNote());

		//Message
		((TableRow) findViewById(R.id.measurement_detail_row4)).setVisibility(
				((!AppConfig.hideAssessment && reading.getAssessment().length() > 0)) ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.measurement_detail_row4_leftitem)).setText(R.string.assessment);
		((TextView) findViewById(R.id.measurement_detail_row4_middleitem)).setText(reading.getAssessment());
				
		//Row: Category
		((TableRow) findViewById(R.id.measurement_detail_row5)).setVisibility(View.VISIBLE);		
		// monitorType 10 falls to the default labels in setCategoryRow and setRemarksRow.
		setCategoryRow (R.id.measurement_detail_row5_leftitem, R.id.measurement_detail_row5_middleitem);
		
		//Row: Remarks
		((TableRow) findViewById(R.id.measurement_detail_row6)).setVisibility(View.VISIBLE);
		// Generic remarks come from remarks_general.
		setRemarksRow(R.id.measurement_detail_row6_leftitem, R.id.measurement_detail_row6_middleitem);
		
		//Reading
		((TextView) findViewById(R.id.measurement_detail_row7_leftitem)).setText(R.string.reading);
		((TextView) findViewById(R.id.measurement_detail_row7_middleitem)).setText(reading.getAnswer2());
		
		//Source
		((TableRow) findViewById(R.id.measurement_detail_row8)).setVisibility(
				reading.getAnswer1().length() > 0 ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.measurement_detail_row8_leftitem)).setText(R.string.source);
		((TextView) findViewById(R.id.measurement_detail_row8_middleitem)).setText(reading.getAnswer1());
	}
	
	//Cholesterol
	private void populateCholesterolRows(){
		// A unit1 of 1 means mg/dL and any other value means mmol/L, as for blood glucose. All
		// four lipid values share this unit.
		String unit = "";
		if(reading.getUnit1() == 1)
			unit = getString(R.string.unit_mgdl);
		else
			unit = getString(R.string.unit_mmoll);
		
		//Build options menu
		buildOptionsMenu();
		
		//Header
		((TextView) findViewById(R.id.measurement_detail_row0_leftitem)).setText(R.string.monitor);
		((TextView) findViewById(R.id.measurement_detail_row0_middleitem)).setText(
				getString(R.string.monitor_cholesterol));
		
		//Row: Date
		setDateTimeRow(R.id.measurement_detail_row1_leftitem, R.id.measurement_detail_row1_middleitem);
		
		// Total, HDL, LDL and triglycerides fill rows 2 to 5 from reading1 to reading4. They are
		// never hidden; each zero value shows the no-items text.
		String x = "";
		if (AppUtil.stringToDouble(reading.getReading1()) == 0)
			x = getString(R.string.monitor_readings_no_items);
		else
			x = String.format(getString(R.string.format_value_unit),
				reading.getReading1(),
				unit);
		
		((TextView) findViewById(R.id.measurement_detail_row2_leftitem)).setText(R.string.cholesterol_total);
		((TextView) findViewById(R.id.measurement_detail_row2_middleitem)).setText(x);

		String y = "";
		if (AppUtil.stringToDouble(reading.getReading2()) == 0)
			y = getString(R.string.monitor_readings_no_items);
		else
			y = String.format(getString(R.string.format_value_unit),
				reading.getReading2(),
				unit);
		
		((TextView) findViewById(R.id.measurement_detail_row3_leftitem)).setText(R.string.cholesterol_hdl);
		((TextView) findViewById(R.id.measurement_detail_row3_middleitem)).setText(y);

		String z = "";
		if (AppUtil.stringToDouble(reading.getReading3()) == 0)
			z = getString(R.string.monitor_readings_no_items);
		else
			z = String.format(getString(R.string.format_value_unit),
				reading.getReading3(),
				unit);
		
		((TextView) findViewById(R.id.measurement_detail_row4_leftitem)).setText(R.string.cholesterol_ldl);
		((TextView) findViewById(R.id.measurement_detail_row4_middleitem)).setText(z);

		String a = "";
		if (AppUtil.stringToDouble(reading.getReading4()) == 0)
			a = getString(R.string.monitor_readings_no_items);
		else
			a = String.format(getString(R.string.format_value_unit),
				reading.getReading4(),
				unit);
		
		((TextView) findViewById(R.id.measurement_detail_row5_leftitem)).setText(R.string.cholesterol_trigs);
		((TextView) findViewById(R.id.measurement_detail_row5_middleitem)).setText(a);
		
		//Row: Notes
		((TableRow) findViewById(R.id.measurement_detail_row6)).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.measurement_detail_row6_leftitem)).setText(R.string.notes);
		((TextView) findViewById(R.id.measurement_detail_row6_middleitem)).setText(reading.getNote());

		//Message
		((TableRow) findViewById(R.id.measurement_detail_row7)).setVisibility(
				((!AppConfig.hideAssessment && reading.getAssessment().length() > 0)) ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.measurement_detail_row7_leftitem)).setText(R.string.assessment);
		((TextView) findViewById(R.id.measurement_detail_row7_middleitem)).setText(reading.getAssessment());
				
		//Row: Category
		((TableRow) findViewById(R.id.measurement_detail_row8)).setVisibility(View.VISIBLE);		
		// Category and remarks use rows 8 and 9, the same positions as for blood glucose and
		// HbA1c.
		setCategoryRow (R.id.measurement_detail_row8_leftitem, R.id.measurement_detail_row8_middleitem);

		//Row: Remarks
		((TableRow) findViewById(R.id.measurement_detail_row9)).setVisibility(View.VISIBLE);
		// Default remarks list, since cholesterol is neither stool nor ostomy.
		setRemarksRow(R.id.measurement_detail_row9_leftitem, R.id.measurement_detail_row9_middleitem);
				
		//Reading
		((TextView) findViewById(R.id.measurement_detail_row10_leftitem)).setText(R.string.reading);
		((TextView) findViewById(R.id.measurement_detail_row10_middleitem)).setText(reading.getAnswer2());
		
		//Source
		((TableRow) findViewById(R.id.measurement_detail_row11)).setVisibility(
				reading.getAnswer1().length() > 0 ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.measurement_detail_row11_leftitem)).setText(R.string.source);
		((TextView) findViewById(R.id.measurement_detail_row11_middleitem)).setText(reading.getAnswer1());
	}

	//HBA1C
	private void populateHba1cRows(){
		//Build options menu
		buildOptionsMenu();
				
		//Row 0: Monitor
		((TextView) findViewById(R.id.measurement_detail_row0_leftitem)).setText(R.string.monitor);
		((TextView) findViewById(R.id.measurement_detail_row0_middleitem)).setText(
				getString(R.string.monitor_hba1c));
		
		// The date goes to row 1, as in every branch except arousal.
		setDateTimeRow(R.id.measurement_detail_row1_leftitem, R.id.measurement_detail_row1_middleitem);
		
		//Row 1: HbA1c
		String levelz = "";
		// format_hba1c takes four arguments: reading1 with unit_hba1c and reading2 with the
		// percentage sign. It is used only when reading1 is non-zero; otherwise the no-items text
		// is shown.
		if (AppUtil.stringToDouble(reading.getReading1()) == 0)
			levelz = getString(R.string.monitor_readings_no_items);
		else
			levelz = String.format(getString(R.string.format_hba1c),
				reading.getReading1(),
				getString(R.string.unit_hba1c),
				reading.getReading2(),
				getString(R.string.unit_percentage));

		((TextView) findViewById(R.id.measurement_detail_row2_leftitem)).setText(getString(R.string.reading));
		((TextView) findViewById(R.id.measurement_detail_row2_middleitem)).setText(levelz);

		//Row 2: Type
		String[] typez = getResources().getStringArray(R.array.bloodglucose_type_array);
		// As with blood glucose, the parsed reading16 must be a valid index into
		// bloodglucose_type_array, or the lookup throws.
		int typezx = AppUtil.stringToInt(reading.getReading16());
		((TextView) findViewById(R.id.measurement_detail_row3_leftitem)).setText(getString(R.string.type));
		((TextView) findViewById(R.id.measurement_detail_row3_middleitem)).setText(typez[typezx]);
		
		//Hide unused rows
		((TableRow) findViewById(R.id.measurement_detail_row4)).setVisibility(View.GONE);			
		((TableRow) findViewById(R.id.measurement_detail_row5)).setVisibility(View.GONE);
		
		//Row 3: Notes
		((TableRow) findViewById(R.id.measurement_detail_row6)).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.measurement_detail_row6_leftitem)).setText(R.string.notes);
		((TextView) findViewById(R.id.measurement_detail_row6_middleitem)).setText(reading.getNote());

		//Row 4: Message
		((TableRow) findViewById(R.id.measurement_detail_row7)).setVisibility(
				(!AppConfig.hideAssessment && reading.getAssessment().length() > 0) ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.measurement_detail_row7_leftitem)).setText(R.string.assessment);
		((TextView) findViewById(R.id.measurement_detail_row7_middleitem)).setText(reading.getAssessment());
		
		//Row 6: Message: Category
		((TableRow) findViewById(R.id.measurement_detail_row8)).setVisibility(View.VISIBLE);
		// Category and remarks rows are forced visible, at the same positions as for blood
		// glucose.
		setCategoryRow (R.id.measurement_detail_row8_leftitem, R.id.measurement_detail_row8_middleitem);
		
		//Row 7: Message: Remarks
		((TableRow) findViewById(R.id.measurement_detail_row9)).setVisibility(View.VISIBLE);
		// Remarks for HbA1c come from the default remarks_general list.
		setRemarksRow(R.id.measurement_detail_row9_leftitem, R.id.measurement_detail_row9_middleitem);
		
		//Row 5: Reading
		((TextView) findViewById(R.id.measurement_detail_row10_leftitem)).setText(R.string.reading);
		((TextView) findViewById(R.id.measurement_detail_row10_middleitem)).setText(reading.getAnswer2());

		//Row 6: Source
		((TableRow) findViewById(R.id.measurement_detail_row11)).setVisibility(
				reading.getAnswer1().length() > 0 ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.measurement_detail_row11_leftitem)).setText(R.string.source);
		((TextView) findViewById(R.id.measurement_detail_row11_middleitem)).setText(reading.getAnswer1());
	}
	
	/**
	 * Handles the return from the edit screen started by menu id 2. Only the result code is
	 * examined; the request code is not checked.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	    // Only RESULT_OK triggers a refresh. Any other result code leaves the screen and this
	    // activity's own result unchanged.
	    switch (resultCode) {
	    case Activity.RESULT_OK: {
	    	try{
	    		// The result is set to OK before the reading is replaced. The screen that launched
	    		// this one learns of the edit even if a later step throws.
	    		setResult(Activity.RESULT_OK); 	    	
	    		// The edited reading comes back under the same extra key that onCreate reads.
	    		reading = (Reading) intent.getSerializableExtra("com.talmeria.action.reading");
	    		// Repopulating with the returned reading's monitor id also rebuilds the menu. Any
	    		// exception, including an intent without that extra, is logged and leaves the old
	    		// table in place.
	    		populateRows(reading.getMonitorId());
	    	}catch(Exception e){
	    		Log.e("MFC", "MeasurementDetail:onActivityResult", e);
	    	}
	    }
	    }
	}
	
	/**
	 * Writes the category label and value into the given left and centre views. The label is stool
	 * consistency for 12 and 17, meal for 15, and the generic label otherwise. For the value, a
	 * category of -1 means free text from reading20; any other value is resolved through
	 * AppUtil.getCategoryName for this monitorType.
	 */
	private void setCategoryRow(int left, int center){
		String category = "";
		// The label follows the monitorType field, so after an edit that changes the monitor id
		// the labels would still follow the original type.
		switch(monitorType){
			case 12: //Stool
			case 17: //Ostomy
				category = getString(R.string.stool_consistency);
				break;
			case 15: //Food
				category = getString(R.string.food_meal);
				break;
			default:
				category = getString(R.string.category);
				break;
		}
		
		((TextView) findViewById(left)).setText(category);
		
		// Starts from the free-text category in reading20, which is kept only when no category
		// index is stored.
		String item = reading.getReading20();
		if(reading.getCategory() != -1)
			item = AppUtil.getCategoryName(this, monitorType, reading.getCategory());
		
		((TextView) findViewById(center)).setText(item);
	}
	
	/**
	 * Writes the remarks label and value. Stool and ostomy use the stool_volume array and label,
	 * and every other type uses remarks_general. In both cases the remark index is resolved
	 * through AppUtil.getArrayItem.
	 */
	private void setRemarksRow(int left, int center){
		String item = "";
		
		switch (monitorType){
			case 12: //Stool
			case 17: //Ostomy
				item = AppUtil.getArrayItem(this, R.array.stool_volume, reading.getRemark());
				((TextView) findViewById(left)).setText(R.string.stool_volume);
				break;
			default:
				item = AppUtil.getArrayItem(this, R.array.remarks_general, reading.getRemark());
				((TextView) findViewById(left)).setText(R.string.remarks);
				break;
		}
		
		((TextView) findViewById(center)).setText(item);
	}
	
	/**
	 * Labels a row with the date-time string and the reading's timestamp, formatted the same way
	 * as in buildSummary. Callers pass the row's two view ids, so the date can sit in any row.
	 */
	private void setDateTimeRow(int left, int center){
		String dateTime = AppUtil.formatDayAndTimeMillis(this, reading.getDateTime().getTimeInMillis());
		
		((TextView) findViewById(left)).setText(R.string.dateTime);
		((TextView) findViewById(center)).setText(dateTime);
	}
		
	/**
	 * Takes a View so it can serve as a click handler. It finishes without setting a result,
	 * unlike the delete action.
	 */
	public void onBack(View v){
		finish();
	}
	
	/**
	 * Passes the change to the superclass first and then calls AppUtil.updateLocale2 with this
	 * activity.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    AppUtil.updateLocale2(this);
	}
	
	/**
	 * Sets the theme and layout, reads the monitor type and reading from the launching intent, and
	 * configures the action bar and the ad area. Any exception in these steps is logged and the
	 * activity finishes.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try{
			// The theme has to be set before super.onCreate and setContentView, because Android
			// applies it when the views are inflated.
			setTheme(R.style.MFC_Theme);
			
			super.onCreate(savedInstanceState);
			
			setContentView(R.layout.measurement_detail);
			
			//Get data store
			this.store = DataStore.getInstance(this);
			// getExtras() must return a bundle holding both keys. Otherwise the exception is
			// caught below and the activity closes.
			this.monitorType = getIntent().getExtras().getInt("com.talmeria.activity.monitor");
			// The serializable reading under this key is the object every later step displays and
			// edits.
			this.reading = ((Reading)getIntent().getExtras().getSerializable("com.talmeria.action.reading"));
		
			actionBar = getSherlock().getActionBar();
			// With home-as-up enabled, the home button arrives in onOptionsItemSelected as
			// android.R.id.home and finishes the activity.
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			
	    	//Ads
			RelativeLayout adLayout = (RelativeLayout) findViewById(R.id.ad_layout);
			
			// Paid licenses hide the whole ad layout and never create adView, adImage or
			// adAnimation. onDestroy's null check relies on adView staying null on this path.
			if(!AppConfig.freeLicense){
				adLayout.setVisibility(View.GONE);
	    	}else{
				//Ads
				this.adLoaded = false;
				this.adView = new AdView(this, AdSize.a, "YOUR_ADMOB_PUBLISHER_ID");
				// The banner reports its load results to this activity's AdListener methods. It is
				// loaded and added to ad_layout right away.
				adView.setAdListener(this);
			    
			    // Initiate a generic request to load it with an ad
			    adView.loadAd(new AdRequest());
			    
			    // The banner sits in ad_layout alongside the fallback image. The callbacks decide
			    // which of the two is visible.
			    adLayout.addView(adView);
	  
				// The fallback image is given the animation resource, and its drawable is cast to
				// AnimationDrawable so it can be started now and stopped when an ad arrives.
				this.adImage = (ImageView) findViewById(R.id.ad_imageview);
				adImage.setImageResource(R.anim.mfc_ad);
				this.adAnimation = (AnimationDrawable)adImage.getDrawable();
				adAnimation.start();
				// Clicks on the fallback image go to a MeasurementPremiumClickListener built with
				// this activity.
				adImage.setOnClickListener(new MeasurementPremiumClickListener(this));
	    	}	
		}catch(Exception e){
			// Any failure in setup ends the activity after logging, so no half-built screen is
			// left showing.
			Log.e("MFC", "error: ", e);
			finish();
		}
	}
	
	/**
	 * Stores the menu before anything else, because populateRows and its helpers clear and refill
	 * it. The inflated menu_main_overview items stay only until the first populate call.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    this.menu = menu;
		// These inflated items are replaced as soon as a populate branch calls menu.clear().
		getSupportMenuInflater().inflate(R.menu.menu_main_overview, menu);
		
		// LoadDataTask is started with the current reading on every call of this method.
		new  LoadDataTask(this).execute(reading);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * adView exists only on the free-license path, hence the null check before its call.
	 */
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    if (adView != null)
	    	adView.a();
	}

	@Override
	public void onDismissScreen(Ad ad) {}
	
	/**
	 * Failure only matters before any ad has loaded. In that case the banner is hidden and the
	 * fallback image is shown. adAnimation is not stopped here, so the image keeps animating.
	 */
	@Override
	public void onFailedToReceiveAd(Ad ad, com.google.ads.e errorCode) {
    	// Once adLoaded is true, a failed refresh leaves the visible banner alone.
    	if(!adLoaded){
    		this.adView.setVisibility(View.GONE);
    		this.adImage.setVisibility(View.VISIBLE);
     	}
	}

	@Override
	public void onLeaveApplication(Ad ad) {}

	/**
	 * Dispatches on the menu ids set by the populate methods. 1 deletes, 2 edits, 9 exports, 6 and
	 * 11 open distribution pies, and 4, 5, 7, 8, 10, 12, 13, 14 and 15 open chart screens. Chart
	 * intents carry a monitor code, a summary text and the serialized reading. Most chart
	 * summaries start with buildSummary and add capitalised average, max and min lines from one
	 * stats series.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
		int index = item.getItemId();
		
		switch (index){
		// Delete removes the reading through the data store and returns RESULT_OK, so the caller
		// can refresh. The activity then finishes.
		case (1):
			store.deleteReading2(reading);
			setResult(Activity.RESULT_OK); 
			MeasurementDetail.this.finish();
			break;
		// Edit opens Measurement with the monitor type, a manual flag of 1 and the current
		// reading, using request code 1. The edited copy returns through onActivityResult.
		case (2):
			//Intent
			intent = new Intent (MeasurementDetail.this, Measurement.class);
			intent.putExtra("com.talmeria.activity.monitor", monitorType);
			intent.putExtra("com.talmeria.action.reading.manual", 1);
			intent.putExtra("com.talmeria.action.reading", reading);
			
			startActivityForResult(intent, 1);	
			break;
		// Workout heart-rate chart (monitor code 4). The header starts with the reading's note,
		// followed by average, maximum and minimum from stats' first series with the pulse unit
		// and the times of the extremes.
		case (4):
			String tx2 = buildSummary(reading.getNote());
			String heaerTX2 = com.talmeria.util.AppUtil.capitalize(getString(R.string.average));
			String sub2 = heaerTX2+": "+stats.getAverage1()+" "+getString(R.string.unit_pulse);
			heaerTX2 = com.talmeria.util.AppUtil.capitalize(getString(R.string.max));
			sub2 = sub2+"\n"+heaerTX2+": "+stats.getMax1()+" "+getString(R.string.unit_pulse)+" "+AppUtil.formatTimeOfDay(this, stats.getMaxTime1());
			heaerTX2 = com.talmeria.util.AppUtil.capitalize(getString(R.string.min));
			sub2 = sub2+"\n"+heaerTX2+": "+stats.getMin1()+" "+getString(R.string.unit_pulse)+" "+AppUtil.formatTimeOfDay(this, stats.getMinTime1());
			
			intent = new Intent (MeasurementDetail.this, ReportChartBioData.class);
			intent.putExtra("com.talmeria.activity.monitor", 4);
			intent.putExtra("com.talmeria.graph.summary", tx2+"\n"+sub2);
			intent.putExtra("com.talmeria.report.reading", AppUtil.serializeReading(reading));
			startActivity(intent);		
			break;
		// HRV chart (monitor code 20). It uses stats' second series with the HRV unit under the
		// note-based header.
		case (5):
			String tx5 = buildSummary(reading.getNote());
			String heaerTX5 = com.talmeria.util.AppUtil.capitalize(getString(R.string.average));
			String sub5 = heaerTX5+": "+stats.getAverage2()+" "+getString(R.string.unit_hrv);
			heaerTX5 = com.talmeria.util.AppUtil.capitalize(getString(R.string.max));
			sub5 = sub5+"\n"+heaerTX5+": "+stats.getMax2()+" "+getString(R.string.unit_hrv)+" "+AppUtil.formatTimeOfDay(this, stats.getMaxTime2());
			heaerTX5 = com.talmeria.util.AppUtil.capitalize(getString(R.string.min));
			sub5 = sub5+"\n"+heaerTX5+": "+stats.getMin2()+" "+getString(R.string.unit_hrv)+" "+AppUtil.formatTimeOfDay(this, stats.getMinTime2());
			
			intent = new Intent (MeasurementDetail.this, ReportChartBioData.class);
			intent.putExtra("com.talmeria.activity.monitor", 20);
			intent.putExtra("com.talmeria.graph.summary", tx5+"\n"+sub5);
			intent.putExtra("com.talmeria.report.reading", AppUtil.serializeReading(reading));
			startActivity(intent);	
			break;
		// Temperature chart for workouts (monitor code 23). The unit comes from the monitor's
		// configured unit1 indexing units_temperature, not from the reading, and the values come
		// from stats' fourth series.
		case (7):
			String unit7 = AppUtil.getArrayItem(this, R.array.units_temperature, DataStore.getMonitor2(monitorType).getUnit1());
			String tx7 = buildSummary(reading.getNote());
			String heaerTXX = com.talmeria.util.AppUtil.capitalize(getString(R.string.average));
			String subX = heaerTXX+": "+stats.getAverage4()+" "+unit7;
			heaerTXX = com.talmeria.util.AppUtil.capitalize(getString(R.string.max));
			subX = subX+"\n"+heaerTXX+": "+stats.getMax4()+" "+unit7+" "+AppUtil.formatTimeOfDay(this, stats.getMaxTime4());
			heaerTXX = com.talmeria.util.AppUtil.capitalize(getString(R.string.min));
			subX = subX+"\n"+heaerTXX+": "+stats.getMin4()+" "+unit7+" "+AppUtil.formatTimeOfDay(this, stats.getMinTime4());
			
			intent = new Intent (MeasurementDetail.this, ReportChartBioData.class);
			intent.putExtra("com.talmeria.activity.monitor", 23);
			intent.putExtra("com.talmeria.graph.summary", tx7+"\n"+subX);
			intent.putExtra("com.talmeria.report.reading", AppUtil.serializeReading(reading));
			startActivity(intent);	
			break;
		// Respiration chart (monitor code 22). It uses stats' third series and also passes the
		// note as the graph title extra.
		case (10):
			String tx10 = buildSummary(reading.getNote());
			String headerT10 = com.talmeria.util.AppUtil.capitalize(getString(R.string.average));
			String sub10 = headerT10+": "+stats.getAverage3()+" "+getString(R.string.unit_respiration);
			headerT10 = com.talmeria.util.AppUtil.capitalize(getString(R.string.max));
			sub10 = sub10+"\n"+headerT10+": "+stats.getMax3()+" "+getString(R.string.unit_respiration)+" "+AppUtil.formatTimeOfDay(this, stats.getMaxTime3());
			headerT10 = com.talmeria.util.AppUtil.capitalize(getString(R.string.min));
			sub10 = sub10+"\n"+headerT10+": "+stats.getMin3()+" "+getString(R.string.unit_respiration)+" "+AppUtil.formatTimeOfDay(this, stats.getMinTime3());
			
			intent = new Intent (MeasurementDetail.this, ReportChartBioData.class);
			intent.putExtra("com.talmeria.activity.monitor", 22);
			intent.putExtra("com.talmeria.graph.summary", tx10+"\n"+sub10);
			intent.putExtra("com.talmeria.graph.title", reading.getNote());
			intent.putExtra("com.talmeria.report.reading", AppUtil.serializeReading(reading));
			startActivity(intent);			
			break;
		// Combined SpO2 chart (monitor code 24). The summary lists saturation from series one,
		// without a space before the unit, and then pulse from series two. The later putExtra on
		// the summary key replaces the earlier one, so the full text is what gets sent.
		case (13):
			String tx13 = buildSummary(getString(R.string.monitor_sp02));
			String heaerTX13 = com.talmeria.util.AppUtil.capitalize(getString(R.string.average));
			String sub13 = heaerTX13+": "+stats.getAverage2()+" "+getString(R.string.unit_pulse);
			heaerTX13 = com.talmeria.util.AppUtil.capitalize(getString(R.string.max));
			sub13 = sub13+"\n"+heaerTX13+": "+stats.getMax2()+" "+getString(R.string.unit_pulse)+" "+AppUtil.formatTimeOfDay(this, stats.getMaxTime2());
			heaerTX13 = com.talmeria.util.AppUtil.capitalize(getString(R.string.min));
			sub13 = sub13+"\n"+heaerTX13+": "+stats.getMin2()+" "+getString(R.string.unit_pulse)+" "+AppUtil.formatTimeOfDay(this, stats.getMinTime2());
			heaerTX13 = com.talmeria.util.AppUtil.capitalize(getString(R.string.average));
			
			String pulse13 = heaerTX13+": "+stats.getAverage1()+getString(R.string.unit_sp02);
			heaerTX13 = com.talmeria.util.AppUtil.capitalize(getString(R.string.max));
			pulse13 = pulse13+"\n"+heaerTX13+": "+stats.getMax1()+getString(R.string.unit_sp02)+" "+AppUtil.formatTimeOfDay(this, stats.getMaxTime1());
			heaerTX13 = com.talmeria.util.AppUtil.capitalize(getString(R.string.min));
			pulse13 = pulse13+"\n"+heaerTX13+": "+stats.getMin1()+getString(R.string.unit_sp02)+" "+AppUtil.formatTimeOfDay(this, stats.getMinTime1());
			
			intent = new Intent (MeasurementDetail.this, ReportChartBioData.class);
			intent.putExtra("com.talmeria.report.reading", AppUtil.serializeReading(reading));
			intent.putExtra("com.talmeria.graph.summary", tx13);
			intent.putExtra("com.talmeria.activity.monitor", 24);
			intent.putExtra("com.talmeria.graph.summary", tx13+"\n"+pulse13+"\n"+sub13);
			startActivity(intent);
			break;				
		// Cardio RR-interval chart (monitor code 25). It uses stats' third series with the HRV
		// unit.
		case (14):
			String tx14 = buildSummary(reading.getNote());
			String headerT14 = com.talmeria.util.AppUtil.capitalize(getString(R.string.average));
			String sub14 = headerT14+": "+stats.getAverage3()+" "+getString(R.string.unit_hrv);
			headerT14 = com.talmeria.util.AppUtil.capitalize(getString(R.string.max));
			sub14 = sub14+"\n"+headerT14+": "+stats.getMax3()+" "+getString(R.string.unit_hrv)+" "+AppUtil.formatTimeOfDay(this, stats.getMaxTime3());
			headerT14 = com.talmeria.util.AppUtil.capitalize(getString(R.string.min));
			sub14 = sub14+"\n"+headerT14+": "+stats.getMin3()+" "+getString(R.string.unit_hrv)+" "+AppUtil.formatTimeOfDay(this, stats.getMinTime3());
			
			intent = new Intent (MeasurementDetail.this, ReportChartBioData.class);
			intent.putExtra("com.talmeria.activity.monitor", 25);
			intent.putExtra("com.talmeria.graph.summary", tx14+"\n"+sub14);
			intent.putExtra("com.talmeria.report.reading", AppUtil.serializeReading(reading));
			startActivity(intent);	
			break;		
		// Workout RR-interval chart (monitor code 26). It uses stats' sixth series with the HRV
		// unit.
		case (15):
			//RR intervals
			String tx15 = buildSummary(reading.getNote());
			String headerT15 = com.talmeria.util.AppUtil.capitalize(getString(R.string.average));
			String sub15 = headerT15+": "+stats.getAverage6()+" "+getString(R.string.unit_hrv);
			headerT15 = com.talmeria.util.AppUtil.capitalize(getString(R.string.max));
			sub15 = sub15+"\n"+headerT15+": "+stats.getMax6()+" "+getString(R.string.unit_hrv)+" "+AppUtil.formatTimeOfDay(this, stats.getMaxTime6());
			headerT15 = com.talmeria.util.AppUtil.capitalize(getString(R.string.min));
			sub15 = sub15+"\n"+headerT15+": "+stats.getMin6()+" "+getString(R.string.unit_hrv)+" "+AppUtil.formatTimeOfDay(this, stats.getMinTime6());
			
			intent = new Intent (MeasurementDetail.this, ReportChartBioData.class);
			intent.putExtra("com.talmeria.activity.monitor", 26);
			intent.putExtra("com.talmeria.graph.summary", tx15+"\n"+sub15);
			intent.putExtra("com.talmeria.report.reading", AppUtil.serializeReading(reading));
			startActivity(intent);			
			break;
		// Ids 6 and 11 open distribution pies. Without a premium license they open
		// PremiumAdvantages instead.
		case (6):
		case (11):
	    	if (!AppConfig.premiumLicense){
				intent = new Intent (this, PremiumAdvantages.class);
				startActivity(intent);
	    	}else{
				//Distribution charts
				switch (monitorType){
					case 3: //SpO2
						intent = new Intent (MeasurementDetail.this, ReportPieSp02Distribution.class);
						String titleSp = buildSummary(getString(R.string.monitor_sp02));
						
						intent.putExtra("com.talmeria.graph.summary", getString(R.string.sp02_percent)+"\n"+titleSp);
						intent.putExtra("com.talmeria.report.reading", AppUtil.serializeReading(reading));
						intent.putExtra("com.talmeria.activity.monitor", monitorType);
						startActivity(intent);
						break;
					case 4: //Cardio
					case 9: //Workout
						// A workout pie is titled with the reading's note and a cardio pie with
						// the heart-rate string. The zone-summary header follows on the next
						// lines.
						String title = (monitorType == 9) ? reading.getNote() : getString(R.string.heartrate);
						
						intent = new Intent (MeasurementDetail.this, ReportPieHeartRateZone.class);

						String zoneSummary = buildSummary(getString(R.string.heartratezone));
						
						intent.putExtra("com.talmeria.graph.summary", title+"\n"+zoneSummary);
						intent.putExtra("com.talmeria.report.reading", AppUtil.serializeReading(reading));
						intent.putExtra("com.talmeria.activity.monitor", monitorType);
						startActivity(intent);
						break;
				}
			}		
			break;
		// Export. A free license always goes to PremiumAdvantages. Other licenses depend on the
		// license version: versions 1 and 2 export every monitor except medication (19), version
		// 11 exports everything, and any other version goes to PremiumAdvantages.
		case (9):
			//Export
	    	if(!AppConfig.freeLicense){
	    		switch (AppConfig.licenseVersion){
	    			case 1:
	    			case 2:
	    				
	    				if(monitorType == 19){
	    					//Intent
	                    	intent = new Intent (MeasurementDetail.this, PremiumAdvantages.class);
	                    	startActivity(intent);
	    				}else{
	                    	// ReadingReportTask receives the reading itself, not its serialized
	                    	// form.
	                    	new ReadingReportTask(this).execute(reading); 
	    				}
	    				
	    				break;
	    			case 11:
	                	new ReadingReportTask(this).execute(reading);              	
	                	break;
	    			default:
	            		intent = new Intent (MeasurementDetail.this, PremiumAdvantages.class);
	            		startActivity(intent);
	    		}
	    	}else{
	    		intent = new Intent (MeasurementDetail.this, PremiumAdvantages.class);
	    		startActivity(intent);
	    	}
			break;
		// Combined workout chart (monitor code 21) with only the buildSummary header. The summary
		// extra is put twice with the same text.
		case (8):
			String summary = buildSummary(reading.getNote());
			
			//Activity
			Intent intent8 = new Intent(this, ReportChartBioData.class);
			intent8.putExtra("com.talmeria.report.reading", AppUtil.serializeReading(reading));
			intent8.putExtra("com.talmeria.graph.summary", summary);
			intent8.putExtra("com.talmeria.activity.monitor", 21);
			intent8.putExtra("com.talmeria.graph.summary", summary);
			startActivity(intent8);
			break;
		// Single-monitor chart. The monitor code and summary depend on monitorType. For types
		// other than 3, 4, 5 and 6, the intent is started with no extras.
		case (12):
			intent = new Intent (MeasurementDetail.this, ReportChartBioData.class);
			
			switch (monitorType){
				case 3: //SpO2
					// SpO2 summary: the monitor name as the first line, then saturation
					// statistics, then pulse statistics, all sent with monitor code 3.
					String tx12 = buildSummary(getString(R.string.monitor_sp02));
					String header12 = com.talmeria.util.AppUtil.capitalize(getString(R.string.average));
					String sub12 = header12+": "+stats.getAverage2()+" "+getString(R.string.unit_pulse);
					header12 = com.talmeria.util.AppUtil.capitalize(getString(R.string.max));
					sub12 = sub12+"\n"+header12+": "+stats.getMax2()+" "+getString(R.string.unit_pulse)+" "+AppUtil.formatTimeOfDay(this, stats.getMaxTime2());
					header12 = com.talmeria.util.AppUtil.capitalize(getString(R.string.min));
					sub12 = sub12+"\n"+header12+": "+stats.getMin2()+" "+getString(R.string.unit_pulse)+" "+AppUtil.formatTimeOfDay(this, stats.getMinTime2());
					header12 = com.talmeria.util.AppUtil.capitalize(getString(R.string.average));
					
					String sat12 = header12+": "+stats.getAverage1()+getString(R.string.unit_sp02);
					header12 = com.talmeria.util.AppUtil.capitalize(getString(R.string.max));
					sat12 = sat12+"\n"+header12+": "+stats.getMax1()+getString(R.string.unit_sp02)+" "+AppUtil.formatTimeOfDay(this, stats.getMaxTime1());
					header12 = com.talmeria.util.AppUtil.capitalize(getString(R.string.min));
					sat12 = sat12+"\n"+header12+": "+stats.getMin1()+getString(R.string.unit_sp02)+" "+AppUtil.formatTimeOfDay(this, stats.getMinTime1());
					
					intent.putExtra("com.talmeria.activity.monitor", 3);
					intent.putExtra("com.talmeria.graph.summary", tx12+"\n"+sat12+"\n"+sub12);
					intent.putExtra("com.talmeria.report.reading", AppUtil.serializeReading(reading));
					break;
				case 4: //Cardio
					// Cardio summary from stats' first series with the pulse unit, sent with
					// monitor code 4.
					String txCardio = buildSummary(getString(R.string.monitor_cardio));
					String headerCardio = com.talmeria.util.AppUtil.capitalize(getString(R.string.average));
					String subCardio = headerCardio+": "+stats.getAverage1()+" "+getString(R.string.unit_pulse);
					headerCardio = com.talmeria.util.AppUtil.capitalize(getString(R.string.max));
					subCardio = subCardio+"\n"+headerCardio+": "+stats.getMax1()+" "+getString(R.string.unit_pulse)+" "+AppUtil.formatTimeOfDay(this, stats.getMaxTime1());
					headerCardio = com.talmeria.util.AppUtil.capitalize(getString(R.string.min));
					subCardio = subCardio+"\n"+headerCardio+": "+stats.getMin1()+" "+getString(R.string.unit_pulse)+" "+AppUtil.formatTimeOfDay(this, stats.getMinTime1());
					
					intent.putExtra("com.talmeria.activity.monitor", 4);
					intent.putExtra("com.talmeria.graph.summary", txCardio+"\n"+subCardio);
					intent.putExtra("com.talmeria.report.reading", AppUtil.serializeReading(reading));
					break;
				case 5: //Temperature
					// Temperature header. The unit is chosen from this reading's unit1, unlike the
					// workout temperature chart, which uses the monitor's configured unit.
					String txTemp = buildSummary(getString(R.string.monitor_temperature));
					String unitTemp12 = "";
					if(reading.getUnit1() == 0)
						unitTemp12 = getString(R.string.unit_celcius);
					else
						unitTemp12 = getString(R.string.unit_fahrenheit);
					
					String headerTemp = com.talmeria.util.AppUtil.capitalize(getString(R.string.average));
					// Only the temperature lines go through format_value_unit. The other branches
					// join value and unit with a plain space.
					String subTemp = headerTemp+": "+String.format(getString(R.string.format_value_unit), stats.getAverage1(), unitTemp12);
					headerTemp = com.talmeria.util.AppUtil.capitalize(getString(R.string.max));
					subTemp = subTemp+"\n"+headerTemp+": "+String.format(getString(R.string.format_value_unit), stats.getMax1(), unitTemp12)+" "+AppUtil.formatTimeOfDay(this, stats.getMaxTime1());
					headerTemp = com.talmeria.util.AppUtil.capitalize(getString(R.string.min));
					subTemp = subTemp+"\n"+headerTemp+": "+String.format(getString(R.string.format_value_unit), stats.getMin1(), unitTemp12)+" "+AppUtil.formatTimeOfDay(this, stats.getMinTime1());
					
					intent.putExtra("com.talmeria.activity.monitor", 5);
					intent.putExtra("com.talmeria.graph.summary", txTemp+"\n"+subTemp);
					intent.putExtra("com.talmeria.report.reading", AppUtil.serializeReading(reading));
					break;
				case 6: //Respiration
					// Respiration summary from stats' first series with the respiration unit, sent
					// with monitor code 6.
					String txResp = buildSummary(getString(R.string.monitor_respiration));
					String headerResp = com.talmeria.util.AppUtil.capitalize(getString(R.string.average));
					String subResp = headerResp+": "+stats.getAverage1()+" "+getString(R.string.unit_respiration);
					headerResp = com.talmeria.util.AppUtil.capitalize(getString(R.string.max));
					subResp = subResp+"\n"+headerResp+": "+stats.getMax1()+" "+getString(R.string.unit_respiration)+" "+AppUtil.formatTimeOfDay(this, stats.getMaxTime1());
					headerResp = com.talmeria.util.AppUtil.capitalize(getString(R.string.min));
					subResp = subResp+"\n"+headerResp+": "+stats.getMin1()+" "+getString(R.string.unit_respiration)+" "+AppUtil.formatTimeOfDay(this, stats.getMinTime1());
					
					intent.putExtra("com.talmeria.activity.monitor", 6);
					intent.putExtra("com.talmeria.graph.summary", txResp+"\n"+subResp);
					intent.putExtra("com.talmeria.report.reading", AppUtil.serializeReading(reading));
					break;
			}
			
			startActivity(intent);
			break;		
        // The action bar's up arrow finishes the activity without setting a result.
        case android.R.id.home:
			finish();
			break;
		// Any id not handled above is only logged with its value.
		default:
			Log.e("MFC", "MeasurementDetail: Index: "+item.getItemId());
		}		
		
		// The superclass result is returned whether or not a case handled the item.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPresentScreen(Ad ad) {}
	
	/**
	 * Marks the ad as loaded, stops the fallback animation and swaps the fallback image out for
	 * the banner. Later failures are then ignored by onFailedToReceiveAd.
	 */
	@Override
	public void onReceiveAd(Ad ad) {
		this.adLoaded = true;  	
    	adAnimation.stop();
    	adImage.setVisibility(View.GONE);
    	this.adView.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void onResume() {
		// After the superclass call, this class is recorded in AppConfig.MAIN_ACTIVITY and
		// MFCService is started. Android delivers a further start command when the service is
		// already running, so this happens on every resume.
		super.onResume();
		
		//Current activity
		AppConfig.MAIN_ACTIVITY = MeasurementDetail.class;
		
		//Start service
		startService(new Intent(this, MFCService.class));
	}
}
