/*
 * Displays a line chart of one monitor's stored readings and lets the user switch between the
 * graphs that monitor offers, narrow the period by date or time of day, hide the summary header
 * and share the chart as an image file. onCreate reads the monitor type, report type, period and
 * summary from the launching Intent and starts a GenerateChartTask. Menu choices and the date,
 * time and filter dialog callbacks change reportType, startTime, endTime and the filter flags,
 * then start a new task. loadReadings fills the readings field and the period, and generateChart
 * turns a reading list into the dataset series and the axis fields. buildRenderer reads those
 * fields and colors each series by its position in the dataset, so it needs generateChart to have
 * run first. The many non-private fields and methods are reachable from other classes of the
 * package.
 */
package com.talmeria.activity.report;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.StandardExceptionParser;
import com.talmeria.activity.premium.PremiumAdvantages;
import com.talmeria.data.DataStore;
import com.talmeria.data.MeasurementType;
import com.talmeria.data.Reading;
import com.talmeria.gui.DateTimeDialogListener;
import com.talmeria.gui.SingleChoiceListener;
import com.talmeria.service.MFCService;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Shows graphical reports of timeseries data (weight, blood pressure etc)
 */
public class ReportChart extends SherlockFragmentActivity implements DateTimeDialogListener, SingleChoiceListener {

	/** Time format String */
	private static final String TIME_FORMAT = "%02d:%02d";

	/**
	 * Start and end of the time-of-day window as HH:mm text. onCreate derives them from the
	 * period, and the date dialog and the filter dialog overwrite them. setSummaryText prints them
	 * when filterByTimeOfDay is set.
	 */
	String startTimeText;
	String endTimeText;
	/** Contextual Action Bar */
	private ActionMode actionMode;
	/**
	 * Holds the chart view; option 103 empties it and adds a newly built GraphicalView.
	 */
	LinearLayout chartContainer;
	/**
	 * Scratch Calendar, used only in onCreate to turn startTime and endTime into hour:minute text.
	 */
	private Calendar calendar;
	/** The main chart view containing the chart */
	private GraphicalView chartView;
	/** The dataset containing the time series data */
	XYMultipleSeriesDataset dataset;
	/** Ending time for report */
	long endTime;
	/** the file to export */
	private File exportFile;
	/** Filter the graph by user selected date criteria */
	boolean filterByTime;
	/** Set if time of day is selected */
	boolean filterByTimeOfDay;
	FragmentManager fragmentManager;
	/**
	 * Monitor id and localized monitor name joined by a dash: id 0 gives "0-" followed by item 0
	 * of R.array.monitors. It is the label of the analytics events sent from this activity.
	 */
	private String graphTitle;
	String[] graphOptions;
	/** Determines whether the summary text is displayed */
	private boolean legendVisible;
	/** Color of 7th dataset */
	private int colorFifth = Color.CYAN;
	/** Color of 6th dataset */
	private int colorQuaternary = Color.MAGENTA;
	/** Color of max reading dataset */
	int colorMax = Color.RED;
	/** Color of min reading dataset */
	int colorMin = Color.YELLOW;
	/** Color of 3rd dataset */
	int colorPrimary = Color.BLUE;
	/** Color of 4th dataset */
	private int colorSecondary = Color.GREEN;
	/** Color of 5th dataset */
	private int colorTertiary = Color.WHITE;
	/** Chart ActionBar */
	private ActionBar actionBar;

	/** Data access object */
	DataStore dataStore;

	/** Summary text shown above the chart */
	String summary;

	/** Highest HRV value */
	double maxHrv;
	/** Highest value of the 8th series */
	double maxEighth;
	/** Highest value of the 7th series */
	double maxSeventh;
	/** Highest value of the 6th series */
	double maxSixth;
	/** Highest value of the 5th series */
	double maxFifth;
	/** Highest value of the 4th series */
	double maxQuaternary;
	/** Highest value of the 2nd series */
	double maxSecondary;
	/** Highest value of the 3rd series */
	double maxTertiary;
	/** Highest value of the 1st series */
	double maxPrimary;

	/** Lowest value of the 8th series */
	double minEighth;
	/** Lowest value of the 7th series */
	double minSeventh;
	/** Lowest value of the 6th series */
	double minSixth;
	/** Lowest value of the 5th series */
	double minFifth;
	/** Lowest value of the 4th series */
	double minQuaternary;
	/** Lowest value of the 2nd series */
	double minSecondary;
	/** Lowest value of the 3rd series */
	double minTertiary;
	/** Lowest value of the 1st series */
	double minPrimary;
	/** Lowest HRV value */
	double minHrv;

	/** Value of the max reference line */
	double referenceMax;
	/** Value of the min reference line */
	double referenceY;
	/** Data series max reference reading */
	XYSeries maxSeries = new XYSeries("max");
	/** Data series min reference reading */
	XYSeries minSeries = new XYSeries("min");

	/** Hrv graph series */
	XYSeries hrvSeries = new XYSeries("serie5");
	/** First graph series - eg: weight or MAP */
	XYSeries primarySeries = new XYSeries("serie1");
	/** Second graph series - eg: bmi or pulse */
	XYSeries secondarySeries = new XYSeries("serie2");
	/** Third graph series - eg: systolic bp */
	XYSeries tertiarySeries = new XYSeries("serie3");
	/** 4th graph series - eg: diastolic bp */
	XYSeries quaternarySeries = new XYSeries("serie4");
	/** 5th graph series */
	XYSeries fifthSeries = new XYSeries("serie6");
	/** 6th graph series - eg: total body fat */
	XYSeries sixthSeries = new XYSeries("serie11");
	/** 7th graph series - eg: total body water */
	XYSeries seventhSeries = new XYSeries("serie12");
	/** 8th graph series - eg: circumference */
	XYSeries eighthSeries = new XYSeries("serie19");
	/**
	 * An array of optional series titles that can be used for generating dynamic
	 * graph titles
	 */
	String[] seriesTitles;
	/** The user choice for chart */
	int reportType;
	/** Monitor shown in the chart */
	int monitorType;
	/** MonitorType of the report */
	MeasurementType monitor;
	/** X Axis label */
	String xTitle;
	/** Y Axis label */
	String yTitle;
	/** Axis scale Y Max */
	double yAxisMax;
	/** Axis scale Y Min */
	double yAxisMin;
	/** Number of Y-axis labels */
	int yLabelCount;
	/** Starting time for report */
	long startTime;

	/** Starting time for report (used temporarily if FROM date selected) */
	long savedStartTime;

	/** Ending time for report (used temporarily if FROM date selected) */
	long savedEndTime;

	/** list of sorted readings */
	List<Reading> readings;

	/** Chart title */
	private TextView titleView;

	/** Analytics Tracker */
	EasyTracker tracker;

	/**
	 * Adds timestamp dates to the X-axis labels
	 * @param renderer
	 */
	private XYMultipleSeriesRenderer addTimeTicks(XYMultipleSeriesRenderer renderer) {
		// Aims for about five date labels along the x axis; labels is the step in reading indices
		// between two of them.
		double xLabels = 5;
		int labels = 1;
		int count = readings.size();

		// With fewer than 15 readings every reading gets a label: 10 readings give xLabels 10 and
		// step 1. With no readings xLabels is 0 and the loop adds nothing.
		if(count < xLabels * 3){
			//less than 15 reading do not need scaling
			xLabels = count;
		} else {
			// Otherwise the step is the integer count/5, and the label count is count divided by
			// that step in int division. For example, 23 readings give step 4 and 23/4 = 5 labels,
			// at indices 0, 4, 8, 12 and 16.
			labels = (int)(count / xLabels);
			xLabels = count / labels;
		}

		//compute x-axis labels
		for (int i = 0; i < xLabels; i++) {
			Reading r;
			try {
				// X values in generateChart are reading indices, so the label sits at the same
				// index i*labels as the reading whose date it shows.
				r = readings.get(i * labels);
				double timeStamp = i * labels;
				renderer.addXTextLabel(timeStamp, AppUtil.formatDate(this, r.getDateTime()));
			} catch(Exception e) {
				// A failure on one label is logged and sent to analytics, and the loop goes on
				// with the next label.
				tracker.send(MapBuilder.createException(new StandardExceptionParser(this, null)
				.getDescription("ReportChart-addTimeTicks" + e.getStackTrace(), e), false).build());
				Log.e("MFC", "ReportChart: addTimeTicks: "+e.getMessage());
			}
		}

		return renderer;
	}

	/**
	 * Starts the data task to get the graph data.
	 */
	@SuppressLint("NewApi")
	private void startDataTask() {
		//run on the thread pool where available
	  	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	  		// On Honeycomb and later the task runs on AsyncTask's shared thread pool rather than
	  		// the serial default executor; older versions use plain execute(). Each call creates a
	  		// new task, so a new one starts on every menu or filter choice even while an earlier
	  		// one is still running.
	  		GenerateChartTask task = new GenerateChartTask(this);
	  		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	  	} else {
	  		GenerateChartTask task = new GenerateChartTask(this);
	  		task.execute();
	  	}
	}

	/**
	 * Loads the readings of the monitor for the given period and filters.
	 */
	void loadReadings(long from, long to, boolean byDate, boolean byTimeOfDay, String fromTime, String toTime) {
		// Fetches the readings of monitorType between from and to, passing the date and
		// time-of-day filters and their HH:mm bounds on to DataStore.getReadings2.
		readings = dataStore.getReadings2(DataStore.getPersonId(), monitorType, 2, "5000", from, to, byDate,
				byTimeOfDay, fromTime, toTime, null, false);
		// The period becomes the dates of the first and last reading in list order. With an empty
		// result, startTime and endTime keep their previous values.
		if(readings.size() > 0) {
			startTime = readings.get(0).getDateTime().getTimeInMillis();
			endTime = readings.get(readings.size() - 1).getDateTime().getTimeInMillis();
			//remember the full period when no filter is set
			if(!byTimeOfDay && !byDate) {
				savedStartTime = startTime;
				savedEndTime = endTime;
			}
		}
	}

	/**
	 * Fills the series from the readings and sets titles, axis range and labels of the selected graph.
	 */
	void generateChart(List<Reading> list) {
		// Everything below runs inside one try. An exception leaves dataset holding whatever
		// series were added before it, and is only logged and reported.
		try {
			// Each call makes a new dataset, so series from the previous report type are not
			// carried over. The series objects themselves are reused and cleared below.
			dataset = new XYMultipleSeriesDataset();
			xTitle = "";

			//reference lines
			switch(reportType) {
			case 13:
				// For diabetes interval 1 or 2 the upper line is 7.0 instead of 6.0; the lower
				// line is 4.0 in both cases.
				switch(monitor.getDiabetesInterval()) {
				case 1:
				case 2:
					referenceMax = 7.0;
					referenceY = 4.0;
					break;
				default:
					referenceMax = 6.0;
					referenceY = 4.0;
					break;
				}
				break;
			case 14:
				switch(monitor.getDiabetesInterval()) {
				case 1:
				case 2:
					// unit1 of 1 selects the larger-number limits (154/68 and 126/68), and any
					// other unit the smaller ones (8.6/3.8 and 7.0/3.8). The break inside the if
					// skips the second pair.
					if(monitor.getUnit1() == 1) {
						referenceMax = 154.0;
						referenceY = 68.0;
						break;
					}
					referenceMax = 8.6;
					referenceY = 3.8;
					break;
				default:
					if(monitor.getUnit1() == 1) {
						referenceMax = 126.0;
						referenceY = 68.0;
						break;
					}
					referenceMax = 7.0;
					referenceY = 3.8;
					break;
				}
				break;
			case 25: {
				// Both lines are percentages of the monitor max: a max of 200 with settings 85 and
				// 60 gives referenceMax 170 and referenceY 120.
				double max = AppUtil.stringToDouble(monitor.getMaxValue());
				double maxPercentage = AppUtil.stringToDouble(monitor.getSetting13());
				double minPercentage = AppUtil.stringToDouble(monitor.getSetting14());
				referenceMax = maxPercentage / 100.0 * max;
				referenceY = max * (minPercentage / 100.0);
				break;
			}
			case 31:
				// Replaces the monitor field with monitor 4 before falling through. The default
				// branch and the later unit lookups then use monitor 4's values, and the field
				// keeps monitor 4 for later calls.
				monitor = DataStore.getMonitor2(4);
				//fall through
			default:
				referenceMax = AppUtil.stringToDouble(monitor.getMaxValue());
				referenceY = AppUtil.stringToDouble(monitor.getMinValue());
				break;
			}

			// Maxima start at 0.0 and minima at 100.0, and each reading can only raise or lower
			// them: readings of 72 and 68 give a max of 72 and a min of 68.
			maxEighth = maxSeventh = maxSixth = maxFifth = maxHrv = maxQuaternary = maxTertiary = maxSecondary = maxPrimary = 0.0;
			minEighth = minSeventh = minSixth = minFifth = minHrv = minQuaternary = minTertiary = minSecondary = minPrimary = 100.0;

			// The series are fields shared across calls, so they are emptied before being refilled
			// from the list.
			maxSeries.clear();
			minSeries.clear();
			primarySeries.clear();
			secondarySeries.clear();
			tertiarySeries.clear();
			quaternarySeries.clear();
			hrvSeries.clear();
			fifthSeries.clear();
			sixthSeries.clear();
			seventhSeries.clear();
			eighthSeries.clear();

			// The x value is the reading's position in the list, not its time. Points are
			// therefore evenly spaced, and addTimeTicks maps positions back to dates.
			int i = 0;
			for(Reading reading : list) {
				// Each reading adds one point to both reference series, so the reference lines
				// span the whole x range.
				maxSeries.add(i, referenceMax);
				minSeries.add(i, referenceY);

				// For this and the other non-HRV values, a 0.0 still takes part in the min and max
				// but is not plotted.
				double primary = AppUtil.stringToDouble(reading.getReading1());
				if(primary > maxPrimary) {
					maxPrimary = primary;
				}
				if(primary < minPrimary) {
					minPrimary = primary;
				}
				if(primary != 0.0) {
					primarySeries.add(i, primary);
				}

				double secondary = AppUtil.stringToDouble(reading.getReading2());
				if(secondary > maxSecondary) {
					maxSecondary = secondary;
				}
				if(secondary < minSecondary) {
					minSecondary = secondary;
				}
				if(secondary != 0.0) {
					secondarySeries.add(i, secondary);
				}

				double tertiary = AppUtil.stringToDouble(reading.getReading3());
				if(tertiary > maxTertiary) {
					maxTertiary = tertiary;
				}
				if(tertiary < minTertiary) {
					minTertiary = tertiary;
				}
				if(tertiary != 0.0) {
					tertiarySeries.add(i, tertiary);
				}

				double quaternary = AppUtil.stringToDouble(reading.getReading4());
				if(quaternary > maxQuaternary) {
					maxQuaternary = quaternary;
				}
				if(quaternary < minQuaternary) {
					minQuaternary = quaternary;
				}
				if(quaternary != 0.0) {
					quaternarySeries.add(i, quaternary);
				}

				//empty hrv values do not count for the range
				double hrv = AppUtil.stringToDouble(reading.getReading5());
				if(hrv != 0.0) {
					if(hrv > maxHrv) {
						maxHrv = hrv;
					}
					if(hrv < minHrv) {
						minHrv = hrv;
					}
					if(hrv != 0.0) {
						hrvSeries.add(i, hrv);
					}
				}

				double fifth = AppUtil.stringToDouble(reading.getReading6());
				if(fifth > maxFifth) {
					maxFifth = fifth;
				}
				if(fifth < minFifth) {
					minFifth = fifth;
				}
				if(fifth != 0.0) {
					fifthSeries.add(i, fifth);
				}

				double sixth = AppUtil.stringToDouble(reading.getReading11());
				if(sixth > maxSixth) {
					maxSixth = sixth;
				}
				if(sixth < minSixth) {
					minSixth = sixth;
				}
				if(sixth != 0.0) {
					sixthSeries.add(i, sixth);
				}

				double seventh = AppUtil.stringToDouble(reading.getReading12());
				if(seventh > maxSeventh) {
					maxSeventh = seventh;
				}
				if(seventh < minSeventh) {
					minSeventh = seventh;
				}
				if(seventh != 0.0) {
					seventhSeries.add(i, seventh);
				}

				double eighth = AppUtil.stringToDouble(reading.getReading19());
				if(eighth > maxEighth) {
					maxEighth = eighth;
				}
				if(eighth < minEighth) {
					minEighth = eighth;
				}
				if(eighth != 0.0) {
					eighthSeries.add(i, eighth);
				}
				i++;
			}

			// Titles are set on the series, and the report type picks which series go into the
			// dataset. The order of the addSeries calls decides each series' color in
			// buildRenderer: first colorMax, second colorMin, third colorPrimary, and so on.
			switch(monitorType) {
			case 0:
				maxSeries.setTitle(getString(R.string.weight_max));
				minSeries.setTitle(getString(R.string.weight_min));
				primarySeries.setTitle(getString(R.string.weight));
				secondarySeries.setTitle(getString(R.string.weight_bmi));
				tertiarySeries.setTitle(getString(R.string.weight_difference_from_goal));
				sixthSeries.setTitle(getString(R.string.weight_total_body_fat));
				seventhSeries.setTitle(getString(R.string.weight_total_body_water));
				eighthSeries.setTitle(getString(R.string.weight_circumference));
				switch(reportType) {
				case 0:
					dataset.addSeries(maxSeries);
					dataset.addSeries(minSeries);
					dataset.addSeries(primarySeries);
					// The axis bounds pad the observed range: weights of 82 and 78 give an axis
					// from 73 to 87 with 20 labels.
					yTitle = AppUtil.getArrayItem(this, R.array.units_weight, monitor.getUnit1());
					// The fallbacks are chosen from the readings field, not the list argument, and
					// apply only when that field is empty.
					yAxisMax = readings.size() > 0 ? maxPrimary + 5.0 : 100.0;
					yAxisMin = readings.size() > 0 ? minPrimary - 5.0 : 0.0;
					yLabelCount = 20;
					break;
				case 4:
					// Single-series reports add only their own series, so it takes the first
					// renderer in buildRenderer and is drawn in colorMax.
					dataset.addSeries(secondarySeries);
					yTitle = getString(R.string.weight_bmi);
					yAxisMax = readings.size() > 0 ? maxSecondary + 2.0 : 50.0;
					yAxisMin = readings.size() > 0 ? minSecondary - 2.0 : 5.0;
					yLabelCount = 10;
					break;
				case 5:
					dataset.addSeries(tertiarySeries);
					yTitle = AppUtil.getArrayItem(this, R.array.units_weight, monitor.getUnit1());
					yAxisMax = readings.size() > 0 ? maxTertiary + 2.0 : 50.0;
					yAxisMin = readings.size() > 0 ? minTertiary - 2.0 : 0.0;
					yLabelCount = 10;
					break;
				case 26:
					dataset.addSeries(sixthSeries);
					yTitle = getString(R.string.unit_percentage);
					yAxisMax = readings.size() > 0 ? maxSixth + 2.0 : 100.0;
					yAxisMin = readings.size() > 0 ? minSixth - 2.0 : 0.0;
					yLabelCount = 10;
					break;
				case 27:
					dataset.addSeries(seventhSeries);
					yTitle = getString(R.string.unit_percentage);
					yAxisMax = readings.size() > 0 ? maxSeventh + 2.0 : 100.0;
					yAxisMin = readings.size() > 0 ? minSeventh - 2.0 : 0.0;
					yLabelCount = 10;
					break;
				case 28:
					dataset.addSeries(eighthSeries);
					// unit1 of 0 labels the axis in centimeters, and any other value in inches.
					yTitle = monitor.getUnit1() == 0
							? getString(R.string.unit_centimeters)
							: getString(R.string.unit_inches);
					yAxisMax = readings.size() > 0 ? maxEighth + 10.0 : 100.0;
					yAxisMin = readings.size() > 0 ? minEighth - 5.0 : 10.0;
					yLabelCount = 20;
					break;
				default:
					break;
				}
				break;
			case 1:
				maxSeries.setTitle(getString(R.string.bloodpressure_max_systolic));
				minSeries.setTitle(getString(R.string.bloodpressure_max_diastolic));
				primarySeries.setTitle(getString(R.string.bloodpressure_map));
				secondarySeries.setTitle(getString(R.string.bloodpressure_pulse));
				tertiarySeries.setTitle(getString(R.string.bloodpressure_systolic));
				quaternarySeries.setTitle(getString(R.string.bloodpressure_diastolic));
				switch(reportType) {
				case 0:
					dataset.addSeries(maxSeries);
					dataset.addSeries(minSeries);
					// Systolic and diastolic are plotted against the two limit lines; their colors
					// in order are colorMax, colorMin, colorPrimary and colorSecondary.
					dataset.addSeries(tertiarySeries);
					dataset.addSeries(quaternarySeries);
					yTitle = AppUtil.getArrayItem(this, R.array.units_bloodpressure, monitor.getUnit1());
					yAxisMax = readings.size() > 0 ? maxTertiary + 10.0 : 200.0;
					// The lower bound is 10 below the lowest diastolic, but never below 0: a
					// minimum of 6 gives 0.0, and a minimum of 70 gives 60.
					yAxisMin = readings.size() > 0 ? (minQuaternary - 10.0 < 0.0 ? 0.0 : minQuaternary - 10.0) : 60.0;
					yLabelCount = 10;
					break;
				case 8:
					dataset.addSeries(secondarySeries);
					yTitle = getString(R.string.unit_pulse);
					yAxisMax = readings.size() > 0 ? maxSecondary + 10.0 : 150.0;
					// The axis starts 10 below the lowest pulse only when that pulse is under the
					// min reference; otherwise it starts at referenceY. With referenceY 60, a
					// pulse minimum of 55 gives 45 and a minimum of 65 gives 60.
					yAxisMin = readings.size() > 0 ? (minSecondary < referenceY ? minSecondary - 10.0 : referenceY) : 25.0;
					yLabelCount = 10;
					break;
				case 9:
					dataset.addSeries(primarySeries);
					yTitle = getString(R.string.bloodpressure_map);
					yAxisMax = readings.size() > 0 ? maxPrimary + 10.0 : 50.0;
					// A non-empty list whose minimum minus 10 is negative gives a lower bound of
					// 0, and so does an empty list.
					yAxisMin = readings.size() > 0 && !(minPrimary - 10.0 < 0.0) ? minPrimary - 10.0 : 0.0;
					yLabelCount = 5;
					break;
				default:
					break;
				}
				break;
			case 2:
				xTitle = "";
				maxSeries.setTitle(getString(R.string.bloodglucose_max));
				minSeries.setTitle(getString(R.string.bloodglucose_min));
				primarySeries.setTitle(getString(R.string.bloodglucose));
				tertiarySeries.setTitle(getString(R.string.bloodglucose_diff_from_goal));
				switch(reportType) {
				case 0:
					dataset.addSeries(maxSeries);
					dataset.addSeries(minSeries);
					dataset.addSeries(primarySeries);
					yTitle = AppUtil.getArrayItem(this, R.array.units_bloodglucose, monitor.getUnit1());
					yAxisMax = readings.size() > 0 ? maxPrimary + 2.0 : 150.0;
					// Same pattern with a 2-unit pad: with referenceY 4.0, a minimum of 3.5 gives
					// 1.5 and a minimum of 5.0 gives 2.0.
					yAxisMin = readings.size() > 0 ? (minPrimary < referenceY ? minPrimary - 2.0 : referenceY - 2.0) : 5.0;
					yLabelCount = 10;
					break;
				case 12:
					dataset.addSeries(tertiarySeries);
					yTitle = AppUtil.getArrayItem(this, R.array.units_bloodglucose, monitor.getUnit1());
					yAxisMax = readings.size() > 0 ? maxTertiary + 2.0 : 50.0;
					yAxisMin = readings.size() > 0 ? minTertiary - 2.0 : 0.0;
					yLabelCount = 10;
					break;
				default:
					break;
				}
				break;
			case 3:
				minSeries.setTitle(getString(R.string.threshold));
				primarySeries.setTitle(getString(R.string.sp02));
				secondarySeries.setTitle(getString(R.string.unit_pulse));
				switch(reportType) {
				case 0:
					// Only the threshold series comes before the data here, so the threshold line
					// takes colorMax and the SpO2 series colorMin. The axis top stays fixed at
					// 100.
					dataset.addSeries(minSeries);
					dataset.addSeries(primarySeries);
					yTitle = getString(R.string.unit_sp02);
					yAxisMax = 100.0;
					yAxisMin = readings.size() > 0 ? minPrimary - 2.0 : 90.0;
					yLabelCount = 5;
					break;
				case 33:
					dataset.addSeries(secondarySeries);
					yTitle = getString(R.string.unit_pulse);
					yAxisMax = readings.size() > 0 ? maxSecondary + 10.0 : 150.0;
					yAxisMin = readings.size() > 0 ? (minSecondary < referenceY ? minSecondary - 10.0 : referenceY) : 25.0;
					yLabelCount = 10;
					break;
				default:
					break;
				}
				break;
			case 4:
				switch(reportType) {
				case 0:
					// Titles for this monitor are set per report type, so a series the chosen
					// report does not use keeps its title from an earlier call or from its
					// constructor.
					maxSeries.setTitle(getString(R.string.cardio_max));
					minSeries.setTitle(getString(R.string.cardio_min));
					secondarySeries.setTitle(getString(R.string.unit_pulse));
					dataset.addSeries(maxSeries);
					dataset.addSeries(minSeries);
					dataset.addSeries(secondarySeries);
					yTitle = getString(R.string.unit_pulse);
					yAxisMax = readings.size() > 0 ? maxSecondary + 2.0 : 100.0;
					yAxisMin = readings.size() > 0 ? (minSecondary < referenceY ? minSecondary - 2.0 : referenceY - 2.0) : 50.0;
					yLabelCount = 15;
					break;
				case 30:
					hrvSeries.setTitle(getString(R.string.cardio_hrv));
					dataset.addSeries(hrvSeries);
					yTitle = getString(R.string.unit_hrv);
					yAxisMax = readings.size() > 0 ? maxHrv + 2.0 : 75.0;
					yAxisMin = readings.size() > 0 ? minHrv - 2.0 : 20.0;
					yLabelCount = 15;
					break;
				case 31:
					secondarySeries.setTitle(getString(R.string.workout_heartrate));
					tertiarySeries.setTitle(getString(R.string.workout_respiration));
					hrvSeries.setTitle(getString(R.string.cardio_hrv));
					dataset.addSeries(secondarySeries);
					dataset.addSeries(hrvSeries);
					dataset.addSeries(tertiarySeries);
					yTitle = "";
					// The combined chart uses the larger of the pulse and HRV maxima and the
					// smaller of their minima: a top pulse of 110 with a top HRV of 60 gives an
					// axis top of 112.
					yAxisMax = readings.size() > 0 ? (maxSecondary > maxHrv ? maxSecondary + 2.0 : maxHrv + 2.0) : 120.0;
					yAxisMin = readings.size() > 0 ? (minSecondary < minHrv ? minSecondary - 2.0 : minHrv - 2.0) : 40.0;
					yLabelCount = 15;
					break;
				default:
					break;
				}
				break;
			case 5:
				maxSeries.setTitle(getString(R.string.temperature_max));
				minSeries.setTitle(getString(R.string.temperature_min));
				primarySeries.setTitle(getString(R.string.temperature));
				dataset.addSeries(maxSeries);
				dataset.addSeries(minSeries);
				dataset.addSeries(primarySeries);
				yTitle = AppUtil.getArrayItem(this, R.array.units_temperature, monitor.getUnit1());
				yAxisMax = readings.size() > 0 ? maxPrimary + 2.0 : 100.0;
				yAxisMin = readings.size() > 0 ? (minPrimary < referenceY ? minPrimary - 2.0 : referenceY - 2.0) : 20.0;
				yLabelCount = 10;
				break;
			case 6:
				maxSeries.setTitle(getString(R.string.respiration_max));
				minSeries.setTitle(getString(R.string.respiration_min));
				tertiarySeries.setTitle(getString(R.string.unit_respiration));
				dataset.addSeries(maxSeries);
				dataset.addSeries(minSeries);
				dataset.addSeries(tertiarySeries);
				yTitle = getString(R.string.unit_respiration);
				yAxisMax = readings.size() > 0 ? maxTertiary + 2.0 : 40.0;
				yAxisMin = readings.size() > 0 ? (minTertiary < referenceY ? minTertiary - 2.0 : referenceY - 2.0) : 5.0;
				yLabelCount = 15;
				break;
			case 7:
				maxSeries.setTitle(getString(R.string.cholesterol_max));
				minSeries.setTitle(getString(R.string.cholesterol_min));
				primarySeries.setTitle(getString(R.string.cholesterol_total));
				secondarySeries.setTitle(getString(R.string.cholesterol_hdl));
				tertiarySeries.setTitle(getString(R.string.cholesterol_ldl));
				quaternarySeries.setTitle(getString(R.string.cholesterol_trigs));
				dataset.addSeries(maxSeries);
				dataset.addSeries(minSeries);
				dataset.addSeries(primarySeries);
				dataset.addSeries(secondarySeries);
				dataset.addSeries(tertiarySeries);
				dataset.addSeries(quaternarySeries);
				yTitle = AppUtil.getArrayItem(this, R.array.units_bloodglucose, monitor.getUnit1());
				// The axis runs from 2 below the lowest secondary value, clamped at 0, to 10 above
				// the highest quaternary value.
				yAxisMax = readings.size() > 0 ? maxQuaternary + 10.0 : 20.0;
				yAxisMin = readings.size() > 0 ? (minSecondary - 2.0 < 0.0 ? 0.0 : minSecondary - 2.0) : 5.0;
				yLabelCount = 10;
				break;
			case 8:
				maxSeries.setTitle(getString(R.string.asthma_limit_green_zone));
				minSeries.setTitle(getString(R.string.asthma_limit_yellow_zone));
				primarySeries.setTitle(getString(R.string.asthma_pef));
				secondarySeries.setTitle(getString(R.string.asthma_fev1));
				tertiarySeries.setTitle(getString(R.string.asthma_fev6));
				switch(reportType) {
				case 0:
					// These color assignments are written into the fields, so they stay in effect
					// for every later chart this activity builds, including other report types.
					colorMax = Color.GREEN;
					colorMin = Color.YELLOW;
					colorPrimary = Color.WHITE;
					dataset.addSeries(maxSeries);
					dataset.addSeries(minSeries);
					dataset.addSeries(primarySeries);
					yTitle = getString(R.string.unit_pef);
					yAxisMax = readings.size() > 0 ? maxPrimary + 2.0 : 400.0;
					yAxisMin = readings.size() > 0 ? (minPrimary < referenceY ? minPrimary - 2.0 : referenceY - 2.0) : 200.0;
					yLabelCount = 10;
					break;
				case 23:
					colorMax = Color.GREEN;
					dataset.addSeries(secondarySeries);
					yTitle = getString(R.string.unit_fev1);
					// These bounds have no empty-list fallback: with no readings maxSecondary
					// stays 0.0, which gives an axis top of 2.0.
					yAxisMax = maxSecondary + 2.0;
					yAxisMin = minSecondary < referenceY ? minSecondary - 2.0 : referenceY - 2.0;
					yLabelCount = 10;
					break;
				case 24:
					colorMax = Color.GREEN;
					dataset.addSeries(tertiarySeries);
					yTitle = getString(R.string.unit_fev6);
					yAxisMax = readings.size() > 0 ? maxTertiary + 2.0 : 100.0;
					yAxisMin = readings.size() > 0 ? (minTertiary < referenceY ? minTertiary - 2.0 : referenceY - 2.0) : 10.0;
					yLabelCount = 10;
					break;
				default:
					break;
				}
				break;
			case 10:
				maxSeries.setTitle(getString(R.string.iop_max));
				minSeries.setTitle(getString(R.string.iop_min));
				primarySeries.setTitle(getString(R.string.unit_iop));
				dataset.addSeries(maxSeries);
				dataset.addSeries(minSeries);
				dataset.addSeries(primarySeries);
				yTitle = getString(R.string.unit_iop);
				yAxisMax = readings.size() > 0 ? maxPrimary + 2.0 : 50.0;
				yAxisMin = readings.size() > 0 ? (minPrimary < referenceY ? minPrimary - 2.0 : referenceY - 2.0) : 10.0;
				yLabelCount = 15;
				break;
			case 14:
				primarySeries.setTitle(getString(R.string.insulin));
				secondarySeries.setTitle(getString(R.string.carbs));
				switch(reportType) {
				case 0:
					dataset.addSeries(primarySeries);
					yTitle = getString(R.string.units);
					yAxisMax = readings.size() > 0 ? maxPrimary + 2.0 : 150.0;
					yAxisMin = readings.size() > 0 ? (minPrimary < referenceY ? minPrimary - 2.0 : referenceY - 2.0) : 5.0;
					yLabelCount = 15;
					break;
				case 29:
					dataset.addSeries(secondarySeries);
					yTitle = getString(R.string.unit_gram);
					yAxisMax = readings.size() > 0 ? maxSecondary + 2.0 : 100.0;
					yAxisMin = readings.size() > 0 ? minSecondary - 2.0 : 10.0;
					yLabelCount = 10;
					break;
				default:
					break;
				}
				break;
			case 18:
				xTitle = "";
				maxSeries.setTitle(getString(R.string.bloodglucose_max));
				minSeries.setTitle(getString(R.string.bloodglucose_min));
				secondarySeries.setTitle(getString(R.string.bloodglucose_hba1c));
				dataset.addSeries(maxSeries);
				dataset.addSeries(minSeries);
				dataset.addSeries(secondarySeries);
				yTitle = getString(R.string.unit_percentage);
				yAxisMax = readings.size() > 0 ? maxSecondary + 2.0 : 50.0;
				// The lower bound comes from the min reference line alone, 2 below referenceY.
				yAxisMin = readings.size() > 0 ? referenceY - 2.0 : 5.0;
				yLabelCount = 10;
				break;
			default:
				break;
			}

			//no reference lines without reference values
			if(referenceMax == 0.0) {
				dataset.removeSeries(maxSeries);
			}
			if(referenceY == 0.0) {
				dataset.removeSeries(minSeries);
			}
		} catch(Exception e) {
			tracker.send(MapBuilder.createException(new StandardExceptionParser(this, null)
			.getDescription("ReportChart-createChart: " + e.getStackTrace(), e), false).build());
			Log.e("MFC", "ReportChart: generateChart: ", e);
		}
	}


	/**
	 * Sets the header text
	 *
	 * @param summary summary text
	 * @param startTime start of the shown period
	 * @param endTime end of the shown period
	 */
	final void setSummaryText(String summary, long startTime, long endTime) {
		
		String summaryText;

		// The condition reduces to filterByTime || !filterByTimeOfDay. The date range is therefore
		// shown unless only the time-of-day filter is active (filter choice 7); in that case just
		// the summary comes before the time line.
		if(filterByTime || (!filterByTime && !filterByTimeOfDay)) {
			String from = getString(R.string.date);
			// The period comes from the parameters, which shadow the startTime and endTime fields.
			summaryText = summary + "\n"+from+": " + AppUtil.formatDate(this, startTime)
					+ " - " + AppUtil.formatDate(this, endTime);
		} else {
			summaryText = summary;
		}

		if(filterByTimeOfDay) {
			String time = getString(R.string.time);
			summaryText += "\n"+time+": " + startTimeText + " - " + endTimeText;
		}
		// titleView must already be set, as onCreate ensures before its first call.
		titleView.setText(summaryText);
	}

	/**
	 * Builds the renderer for the current dataset, so generateChart must first have set dataset
	 * and the axis fields. Renderers are matched to series by position, up to seven, in this color
	 * order: colorMax, colorMin, colorPrimary, colorSecondary, colorTertiary, colorQuaternary,
	 * colorFifth. The first four get 2.5-wide lines, and the rest the library's default width.
	 */
	final XYMultipleSeriesRenderer buildRenderer() {
		// renderer for datasets
		XYMultipleSeriesRenderer multipleRenderer = new XYMultipleSeriesRenderer();

		XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();

		// The series count decides how many renderers are added, so a dataset with more than seven
		// series gets only seven.
		int seriesCount = dataset.getSeriesCount();
		if(seriesCount > 0) {
			//max renderer
			seriesRenderer = new XYSeriesRenderer();
			seriesRenderer.setLineWidth(2.5f);
			seriesRenderer.setColor(colorMax);
			multipleRenderer.addSeriesRenderer(seriesRenderer);
		}

		if(seriesCount > 1) {
			//min renderer
			seriesRenderer = new XYSeriesRenderer();
			seriesRenderer.setLineWidth(2.5f);
			seriesRenderer.setColor(colorMin);
			multipleRenderer.addSeriesRenderer(seriesRenderer);
		}

		//chart renderer
		if(seriesCount > 2) {
			//primary series
			seriesRenderer = new XYSeriesRenderer();
			seriesRenderer.setColor(colorPrimary);
			seriesRenderer.setLineWidth(2.5f);
			// From the third series on, points are drawn as filled circles; the first two, which
			// are usually the reference lines, are plain lines.
			seriesRenderer.setPointStyle(PointStyle.CIRCLE);
			seriesRenderer.setFillPoints(true);
			multipleRenderer.addSeriesRenderer(seriesRenderer);
		}

		if(seriesCount > 3) {
			//secondary series
			seriesRenderer = new XYSeriesRenderer();
			seriesRenderer.setColor(colorSecondary);
			seriesRenderer.setLineWidth(2.5f);
			seriesRenderer.setPointStyle(PointStyle.CIRCLE);
			seriesRenderer.setFillPoints(true);	
			multipleRenderer.addSeriesRenderer(seriesRenderer);
		}

		if(seriesCount > 4) {
			//tertiary series
			seriesRenderer = new XYSeriesRenderer();
			seriesRenderer.setColor(colorTertiary);
			seriesRenderer.setPointStyle(PointStyle.CIRCLE);
			seriesRenderer.setFillPoints(true);	
			multipleRenderer.addSeriesRenderer(seriesRenderer);
		}

		if(seriesCount > 5) {
			//quaternary series
			seriesRenderer = new XYSeriesRenderer();
			seriesRenderer.setColor(colorQuaternary);
			seriesRenderer.setPointStyle(PointStyle.CIRCLE);
			seriesRenderer.setFillPoints(true);	
			multipleRenderer.addSeriesRenderer(seriesRenderer);
		}

		if(seriesCount > 6) {
			//fifth series
			seriesRenderer = new XYSeriesRenderer();
			seriesRenderer.setColor(colorFifth);
			seriesRenderer.setPointStyle(PointStyle.CIRCLE);
			seriesRenderer.setFillPoints(true);	
			multipleRenderer.addSeriesRenderer(seriesRenderer);
		}

		multipleRenderer.setYAxisMax(yAxisMax);
		multipleRenderer.setYAxisMin(yAxisMin);
		multipleRenderer.setAxesColor(Color.WHITE);
		multipleRenderer.setLabelsColor(Color.WHITE);
		multipleRenderer.setYTitle(yTitle);
		multipleRenderer.setXTitle(xTitle);
		multipleRenderer.setYLabels(yLabelCount);

		// addTimeTicks adds the date text labels, and setXLabels(0) turns off the numeric x labels
		// so only those dates show.
		multipleRenderer = addTimeTicks(multipleRenderer);
		multipleRenderer.setXLabelsAngle(30.0f);
		multipleRenderer.setXLabels(0);
		multipleRenderer.setXLabelsAlign(Paint.Align.LEFT);
		multipleRenderer.setShowGrid(true);
		multipleRenderer.setTextTypeface("sans_serif", Typeface.NORMAL);
		multipleRenderer.setChartTitleTextSize(20);
		multipleRenderer.setLabelsTextSize(24);
		multipleRenderer.setAxisTitleTextSize(24);
		multipleRenderer.setFitLegend(true);
		multipleRenderer.setLegendTextSize(20);
		multipleRenderer.setYLabelsAlign(Paint.Align.RIGHT);
		multipleRenderer.setZoomEnabled(true);
		multipleRenderer.setExternalZoomEnabled(true);
		// Panning is allowed only along the Y axis, while zoom is enabled for both the chart and
		// external controls.
		multipleRenderer.setPanEnabled(false, true);
		//        the top, left, bottom and right margins
		multipleRenderer.setMargins(new int[]{20, 60, 80, 5});
		return multipleRenderer;
	}
	
  /**
   * Keeps the framework's handling of the change, then calls AppUtil.updateLocale2 for this
   * activity.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      AppUtil.updateLocale2(this);
  }	

	/**
	 *
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Any failure during setup, such as a launching Intent without extras, is logged and
		// reported, and the activity closes.
		try { 
			// The theme is set before super.onCreate and setContentView so the layout is inflated
			// with it.
			setTheme(R.style.MFC_Theme);
			super.onCreate(savedInstanceState);

			setContentView(R.layout.report_chart_biodata);

			// open database
			dataStore = DataStore.getInstance(this);

			// The extras carry the monitor type, report type, start and end of the period, and the
			// summary. A missing int or long extra reads as 0, and a missing summary as null.
			monitorType = getIntent().getExtras().getInt("com.talmeria.activity.monitor");
			tracker = EasyTracker.getInstance(this);

			//get the current fragment manager tied to the activity
			fragmentManager = getSupportFragmentManager();

			startTime = getIntent().getExtras().getLong("com.talmeria.report.starttime");
			endTime = getIntent().getExtras().getLong("com.talmeria.report.endtime");            

			graphOptions = getResources().getStringArray(R.array.graph_selection_options);

			monitor = dataStore.getMonitor2(monitorType);
			graphTitle = monitor.getMonitorId() + "-" + AppUtil.getArrayItem(this,
					R.array.monitors, monitor.getMonitorId());

			reportType = getIntent().getExtras().getInt("com.talmeria.activity.report.type");
			summary = getIntent().getExtras().getString("com.talmeria.graph.summary");

			//set title and subtitle
			actionBar = getSherlock().getActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			
			// titleView must be found before setSummaryText, which writes into it.
			titleView = (TextView)findViewById(R.id.report_chart_title);
			setSummaryText(summary, startTime, endTime);

			legendVisible = true;

			//no filtering by default
			filterByTime = false;
			filterByTimeOfDay = false;

			// The initial time-of-day texts come from the period: a startTime at 7:05 gives
			// "07:05".
			calendar = Calendar.getInstance();
			calendar.setTimeInMillis(startTime);
			startTimeText = String.format(TIME_FORMAT, calendar.get(Calendar.HOUR_OF_DAY),
					calendar.get(Calendar.MINUTE));

			calendar.setTimeInMillis(endTime);
			endTimeText = String.format(TIME_FORMAT, calendar.get(Calendar.HOUR_OF_DAY),
					calendar.get(Calendar.MINUTE));

			tracker.send(MapBuilder.createEvent("Graph", graphTitle, "Show all", null).build());
			// The chart data is produced by the task started here, which runs asynchronously after
			// onCreate returns.
			startDataTask();
		} catch(Exception e) {
			tracker.send(MapBuilder.createException(new StandardExceptionParser(this, null)
			.getDescription("ReportChart-onCreate: " + e.getStackTrace(), e), false).build());
			Log.e("MFC", "ReportChart: onCreate()", e);
			finish();
		}
	}


	/**
	 * Rebuilds the whole menu: a submenu of the graphs the monitor offers, followed by search,
	 * show/hide summary and export items, each always shown in the action bar.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final int monitorType = this.monitorType;

		//clear the menu
		menu.clear();

		SubMenu graphSubMenu = menu.addSubMenu(0, R.string.other_graphs, 0, R.string.other_graphs);
		MenuItem otherGraphMenu = graphSubMenu.getItem();
		otherGraphMenu.setIcon(R.drawable.menu_picture);
		otherGraphMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		//the item ids are the report types
		switch (monitorType) {
		case 0:
			// Add an items to the submenu
			graphSubMenu.add(0, 0, 0, R.string.monitor_weight);
			// Each entry's id is the reportType it selects; 28, for example, is the circumference
			// chart that generateChart labels in centimeters or inches.
			graphSubMenu.add(0, 28, 0, R.string.weight_waist_circumference);
			graphSubMenu.add(0, 4, 0, R.string.bmi);
			graphSubMenu.add(0, 5, 0, R.string.difference_target);
			graphSubMenu.add(0, 27, 0, R.string.weight_total_body_water);
			graphSubMenu.add(0, 26, 0, R.string.weight_total_body_fat);
			break;
		case 1:
			graphSubMenu.add(0, 0, 0, R.string.monitor_blood_pressure);
			graphSubMenu.add(0, 9, 0, R.string.bloodpressure_map);
			graphSubMenu.add(0, 8, 0, R.string.heartrate);
			break;
		case 4:
			graphSubMenu.add(0, 0, 0, R.string.heartrate);
			graphSubMenu.add(0, 30, 0, R.string.cardio_report_graph_hrv);
			break;
		case 8:
			graphSubMenu.add(0, 0, 0, R.string.monitor_asthma);
			graphSubMenu.add(0, 23, 0, R.string.asthma_fev1);
			graphSubMenu.add(0, 24, 0, R.string.asthma_fev6);
			break;
		case 3:
			graphSubMenu.add(0, 0, 0, R.string.sp02);
			graphSubMenu.add(0, 33, 0, R.string.heartrate);
			break;
		case 2:
			graphSubMenu.add(0, 0, 0, R.string.monitor_blood_glucose);
			break;
		case 14:
			graphSubMenu.add(0, 0, 0, R.string.insulin);
			graphSubMenu.add(0, 29, 0, R.string.carbs);
			break;
		case 5:
		case 6:
		case 7:
		case 10:
		case 12:
		case 15:
		case 17:
		case 18:
			// These monitor types get the submenu button hidden. Any type not listed here keeps a
			// visible submenu with no entries added by this method.
			otherGraphMenu.setVisible(false);
			break;
		default:
			break;
		}

		// Ids 102 to 104 are above every report type id in the submenu, so onOptionsItemSelected
		// can tell them apart.
		SubMenu searchMenu = menu.addSubMenu(0, 102, 0, R.string.search);
		MenuItem searchMenuItem = searchMenu.getItem();
		searchMenuItem.setIcon(R.drawable.menu_search);
		searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		SubMenu showHideMenu = menu.addSubMenu(0, 103, 0, R.string.show_hide_summary);
		MenuItem showHideMenuItem = showHideMenu.getItem();
		showHideMenuItem.setIcon(R.drawable.menu_merge);
		showHideMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		SubMenu exportMenu = menu.addSubMenu(0, 104, 0, R.string.export_to_excel);
		MenuItem exportMenuItem = exportMenu.getItem();
		exportMenuItem.setIcon(R.drawable.menu_share);
		exportMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Callback for date and time picker dialogs. Called when the user clicks okay.
	 */
	@Override
	public void onDateTimeDialogClick(int dialogId, Calendar calendar) {

		// Only records the chosen bound and updates the header; no data task starts here, and the
		// toasts prompt for the next step. Other dialog ids are ignored.
		switch(dialogId) {

		case 105: // start date
			startTime = calendar.getTimeInMillis();
			// The saved copy is what the time-of-day filter choices later restore.
			savedStartTime = startTime;
			startTimeText = String.format(TIME_FORMAT, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
			setSummaryText(summary, startTime, endTime);
			Toast.makeText(this, getString(R.string.select_enddate), Toast.LENGTH_SHORT).show();
			break;
		case 106: // end date
			endTime = calendar.getTimeInMillis();
			savedEndTime = endTime;
			endTimeText = String.format(TIME_FORMAT, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
			setSummaryText(summary, startTime, endTime);
			Toast.makeText(this, getString(R.string.select_criteria), Toast.LENGTH_SHORT).show();
			break;
		}
	}

	/** Called when a menu item is selected. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {

		case 0: // for: weight, bp, glucose
		case 4: // bmi
		case 5: // diff2target
		case 8: // heartrate
		case 9: // bloodpressure-map
		case 12:
		case 23: //fev1
		case 24: //fev6
		case 26: // totalBodyFat
		case 27: // totalBodyWater
		case 28: //waist
		case 29: //carbs
		case 30: //hrv
		case 31:
		case 32:
		case 33: //pulse-rate
		// The menu id becomes the report type, and a new task rebuilds the chart. Id 31 also makes
		// generateChart replace the monitor with monitor 4.
		reportType = item.getItemId();
		startDataTask();
		break;

		case 102: // search
			// Opens the contextual action bar with a ChartActionCallback for this activity and
			// keeps the returned mode in actionMode.
			actionMode = startActionMode(new ChartActionCallback(this, (byte) 0));
			break;

		case 103: // show or hide the summary
			// Hides or shows the header, then rebuilds the chart view from the current dataset
			// with a fresh renderer. dataset must already exist, since buildRenderer reads its
			// series count.
			legendVisible = !legendVisible;
			titleView.setVisibility(legendVisible ? View.VISIBLE: View.GONE);

			XYMultipleSeriesDataset multipleDataset = dataset;
			String[] titles = seriesTitles;			

			chartView = ChartFactory.getLineChartView(this, multipleDataset, buildRenderer());
			chartContainer.removeAllViews();
			chartContainer.addView(chartView);
			chartView.repaint();
			break;

		case 104: // share

			//public
			if(!AppConfig.premiumLicense) {
				Intent premiumIntent = new Intent(this, PremiumAdvantages.class);
				startActivity(premiumIntent);
			} else {
						
			    FileOutputStream shareStream = null;

			    try { 
			    	// The whole root layout, including the header when it is visible, is drawn
			    	// into an RGB_565 bitmap of its current size.
			    	LinearLayout parent = (LinearLayout) this.findViewById(R.id.root);
			    	Bitmap bitmap = Bitmap.createBitmap(parent.getWidth(), parent.getHeight(), Bitmap.Config.RGB_565);
			    	Canvas canvas = new Canvas(bitmap);
			    	parent.draw(canvas);

			      	// The file name is the summary text plus the current day as abbreviated month,
			      	// day and year.
			      	String date = new SimpleDateFormat("MMM-dd-yyyy").format(Calendar.getInstance().getTime());

			    	String fileName = summary + "-" + date + ".jpg";
			    	File path = AppUtil.getExternalAppDirectory(this);
			    	// Images go to a graphs folder, named after the profile, inside the app's
			    	// external directory; the folder is created if missing. The stream opens
			    	// without append, so a file of the same name is overwritten.
			    	File dir = new File(path, dataStore.getProfile2().getName() + "/graphs");
					if(!dir.exists()) {
						dir.mkdirs();
					}
					exportFile = new File(dir, fileName);
			    	String filePath = exportFile.getPath();
			    	shareStream = new FileOutputStream(filePath, false);
					// The quality value of 100 has no effect for PNG, which is lossless.
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, shareStream);
					shareStream.flush();
					AppUtil.scanMediaFile(this, exportFile.getPath());
					
					//record export
			    	EasyTracker exportTracker = EasyTracker.getInstance(this);
					exportTracker.send(MapBuilder.createEvent("Export", "Graph", monitorType + "-" + 
					AppUtil.getArrayItem(this, R.array.monitors, monitorType), null).build());
					
	              //share access
	  			Intent shareDataIntent = new Intent(Intent.ACTION_SEND);			
	  			// The share intent refers to the written file through a file: URI.
	  			Uri uri = Uri.fromFile(exportFile);
	  			shareDataIntent.putExtra(Intent.EXTRA_STREAM, uri);				
	  			shareDataIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.mail_subject_graph) + " " + summary);
	  			shareDataIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.mail_subject_graph) + " " + summary);
	  			shareDataIntent.setType("image/jpg");
	  			startActivity(Intent.createChooser(shareDataIntent, getString(R.string.mail_title)));

			    } catch(Exception e) {		    	
		    	// Any failure while drawing, writing or sharing is logged and reported and shows
		    	// an error toast.
		    	Log.e("MFC", "ReportChart: sendGraph()", e);
		    	tracker.send(MapBuilder.createException(new StandardExceptionParser(this, null)
		    	.getDescription("ReportChart-sendGraph: " + e.getStackTrace(), e), false).build());
		    	AppUtil.showToast(this, getString(R.string.error_sending_image));
			    } finally {

			        // The stream is closed whether or not the export succeeded, and a failure to
			        // close is only logged and reported.
			        try {
			        	if(shareStream != null) {
			        		shareStream.close();
			        	}
					} catch (IOException ioe) {
						tracker.send(MapBuilder.createException(new StandardExceptionParser(this, null)
						.getDescription("ReportChart-sendGraph2: " + ioe.getMessage(), ioe), false).build());
						Log.e("MFC", "ReportChart: sendGraph()", ioe);
					}
			    }
				}
			break;

			/* Respond to the action bar's Up/Home button */
		case android.R.id.home:
			finish();
			break;
		}
		// Every branch, handled or not, ends by passing the item to the superclass.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();		
		// Each resume records this class in AppConfig.MAIN_ACTIVITY and starts MFCService again.
		AppConfig.MAIN_ACTIVITY = ReportChart.class;
		Intent intent = new Intent(this, MFCService.class);
		startService(intent);
	}

	/**
	 * Callback for single-choice dialogs
	 */
	@Override
	public void onSelectDialogClick(int dialogId, int choice) {

		// Stays empty for a choice not handled below, and the event is still sent and a task still
		// started.
		String eventName = "";

		switch(dialogId) {

		// Choices 1 to 4 are fixed windows that reset the period to the saved one. Choices 5 to 7
		// only set flags and keep the dates and times already chosen in the date and time dialogs.
		case 107: // filter by time

			switch(choice) {
			case 0:
				filterByTime = false;
				filterByTimeOfDay = false;
				eventName = "Show All";
				break;
			case 1:
				filterByTime = true;
				filterByTimeOfDay = true;

				startTimeText = "05:00";
				endTimeText = "11:59";

				// Restores the values last saved by an unfiltered load or by the date dialog, so a
				// window choice covers that saved range.
				startTime = savedStartTime;
				endTime = savedEndTime;

				eventName = "Show Morning";
				break;           	
			case 2: 
				filterByTime = true;
				filterByTimeOfDay = true;

				startTimeText = "12:00";
				endTimeText = "16:59";

				startTime = savedStartTime;
				endTime = savedEndTime;

				eventName = "Show Afternoon";
				break;
			case 3:
				filterByTime = true;
				filterByTimeOfDay = true;

				startTimeText = "17:00";
				endTimeText = "20:59";

				startTime = savedStartTime;
				endTime = savedEndTime;

				eventName = "Show Evening";
				break;           	
			case 4: 
				filterByTime = true;
				filterByTimeOfDay = true;

				// The night window's start text is later in the day than its end text, 21:00 to
				// 04:59.
				startTimeText = "21:00";
				endTimeText = "04:59";

				startTime = savedStartTime;
				endTime = savedEndTime;

				eventName = "Show Night";
				break;
			case 5:
				filterByTime = true;
				filterByTimeOfDay = false;

				// Date only: setSummaryText shows the date range and no time line.
				eventName = "Show between dates";
				break;
			case 6:
				filterByTime = true;
				filterByTimeOfDay = true;

				eventName = "Show between dates & time";
				break;            	
			case 7:
				filterByTime = false;
				filterByTimeOfDay = true;

				// Time only: the header shows the time window without the date range.
				eventName = "Show between time";
				break;
			}

			tracker.send(MapBuilder.createEvent("Graph", graphTitle, eventName, null).build());
			// Every handled choice reloads, including Show All, which clears both flags.
			startDataTask();
			break;
		}

	}
}
