/*
 * Shows how one stored heart-rate reading splits across six heart-rate zones, as a pie chart plus
 * a table of per-zone percentage and time. onCreate reads the serialized reading and a summary
 * title from the launching intent and starts HeartRateZoneLoadTask with the reading, and
 * onConfigurationChanged starts it again. computeZoneStats fills the text fields and the shared
 * CategorySeries. showZoneTable copies those texts into the layout and sets chartContainer, and
 * drawChart renders the series into chartContainer, so the three must run in that order. The
 * options menu toggles the title, exports a snapshot of the screen for sharing, or closes the
 * activity.
 */
package com.talmeria.activity.report;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.talmeria.activity.premium.PremiumAdvantages;
import com.talmeria.data.DataStore;
import com.talmeria.data.BioReading;
import com.talmeria.data.Reading;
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
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

public class ReportPieHeartRateZone extends SherlockFragmentActivity {
	/**
	 * Holds the image file written by the most recent export; each export replaces the reference.
	 */
	private File exportFile;
	/**
	 * Light grey used as the action bar background in onCreate.
	 */
	private static final int backgroundColor = Color.rgb(243, 243, 243);

	private String summary;
	private TextView titleView;
	/**
	 * Toggle state for the title menu item; it starts false while the title is visible, so the
	 * first toggle hides the title and sets this to true.
	 */
	private boolean titleShown;
	LinearLayout chartContainer;

	TextView durationView;

	TextView zone1LabelView;
	TextView zone1ValueView;
	TextView zone1PercentView;

	TextView zone2LabelView;
	TextView zone2ValueView;
	TextView zone2PercentView;

	TextView zone3LabelView;
	TextView zone3ValueView;
	TextView zone3PercentView;

	TextView zone4LabelView;
	TextView zone4ValueView;
	TextView zone4PercentView;

	TextView zone5LabelView;
	TextView zone5ValueView;
	TextView zone5PercentView;

	TextView zone6LabelView;
	TextView zone6ValueView;
	TextView zone6PercentView;

	TextView summaryLeftView;

	/**
	 * Display strings built by computeZoneStats and read by showZoneTable; they stay null until
	 * computeZoneStats has run.
	 */
	String zone1PercentText;
	String zone2PercentText;
	String zone3PercentText;
	String zone4PercentText;
	String zone5PercentText;
	String zone6PercentText;

	String zone1ValueText;
	String zone2ValueText;
	String zone3ValueText;
	String zone4ValueText;
	String zone5ValueText;
	String zone6ValueText;

	/**
	 * Heart-rate summary strings, likewise filled by computeZoneStats before showZoneTable reads
	 * them.
	 */
	String maxHeartRateText;
	String minHeartRateText;
	String durationText;
	String avgHeartRateText;

	/**
	 * Reading deserialized from the intent in onCreate and reused when the load is rerun after a
	 * configuration change.
	 */
	private Reading reading;
	
	DataStore dataManager;
	private ActionBar actionBar;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reapply the app locale before reloading so the rebuilt texts and labels use it.
		AppUtil.updateLocale2(this);
		// Recompute and redraw from the same reading; computeZoneStats clears the series first, so
		// repeated runs do not add duplicate slices.
		new HeartRateZoneLoadTask(this).execute(reading);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			setTheme(R.style.MFC_Theme_Black);
			super.onCreate(savedInstanceState);
			dataManager = DataStore.getInstance(this);
			// The zone methods read this profile, so without one the activity closes before
			// touching the layout.
			if (DataStore.getProfile2() == null) {
				finish();
				return;
			}
			
			this.setContentView(R.layout.report_piechart_heartratezone);
			// Both extras are required; a missing bundle or unreadable bytes throw, and the catch
			// below logs and closes the activity.
			reading = AppUtil.deserializeReading(getIntent().getExtras().getByteArray("com.talmeria.report.reading"));
			summary = getIntent().getExtras().getString("com.talmeria.graph.summary");

			titleView = (TextView) findViewById(R.id.report_hrz_title);
			titleView.setText(summary);
			titleShown = false;

			actionBar = getSherlock().getActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setBackgroundDrawable(new ColorDrawable(backgroundColor));
			
			new HeartRateZoneLoadTask(this).execute(reading);
			
		} catch (Exception e) {
			Log.e("MFC", "ReportHeartRateZoneChart: onCreate()", e);
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume: this class is recorded in AppConfig.MAIN_ACTIVITY and MFCService
		// gets another start request.
		AppConfig.MAIN_ACTIVITY = ReportPieHeartRateZone.class;
		startService(new Intent(this, MFCService.class));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getSupportMenuInflater().inflate(R.menu.menu_chart, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.chart_show_title: {
				// Visibility is chosen from the old flag before it flips: with titleShown false
				// the title is hidden, with true it is shown again.
				titleView.setVisibility(titleShown ? View.VISIBLE : View.GONE);
				titleShown = !titleShown;
				// Rebuilds the chart view after the title row changes.
				drawChart();
			} break;
			case R.id.chart_email: {
				// Export is premium only; other users are sent to PremiumAdvantages instead.
				if (AppConfig.premiumLicense) {
					FileOutputStream fout = null;
					try {
						ScrollView sv = (ScrollView) findViewById(R.id.report_hrz_root_scrollview);
						// Snapshot of the whole scroll view at its current size; RGB_565 keeps no
						// alpha channel.
						Bitmap bm = Bitmap.createBitmap(sv.getWidth(), sv.getHeight(), Bitmap.Config.RGB_565);
    					Canvas bmCanvas = new Canvas(bm);
    					sv.draw(bmCanvas);
    					
						SimpleDateFormat dayFormat = new SimpleDateFormat("MMM-dd-yyyy");
						String dateString = dayFormat.format(Calendar.getInstance().getTime());
						String title = AppUtil.getArrayItem(this, R.array.monitors, reading.getMonitorId());
						// The name combines the monitor title for the reading's monitor id with
						// today's date in MMM-dd-yyyy form.
						String fileName = title + "-" + dateString + ".jpg";
						File appDir = AppUtil.getExternalAppDirectory(this);
						// Exports go under the profile's person id in a graphs folder, created on
						// first use.
						File savePath = new File(appDir, dataManager.getProfile2().getPersonId()+"/graphs");
						if (!savePath.exists()) 
							savePath.mkdirs();
						exportFile = new File(savePath, fileName);
						
						// Append is false, so a second export for the same monitor on the same day
						// overwrites the earlier file.
						fout = new FileOutputStream(exportFile.getPath(), false);
						bm.compress(Bitmap.CompressFormat.PNG, 100, fout);
						fout.flush();
						
						AppUtil.scanMediaFile(this, exportFile.getPath());
						EasyTracker.getInstance(this).send(MapBuilder.createEvent("Export", "Graph", "4-"+AppUtil.getArrayItem(this, R.array.monitors, 4), null).build());
						
						Intent share = new Intent(android.content.Intent.ACTION_SEND);
						share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(exportFile));

						share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.mail_subject_graph)+" "+title);
						share.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.mail_subject_graph)+" "+title);
						share.setType("image/jpg");
						// The chooser lets the user pick the sending app; the image is attached
						// through EXTRA_STREAM as a file URI.
						startActivity(Intent.createChooser(share, getString(R.string.mail_title)));
					} catch (Exception e) {
						// Any failure from snapshot to share ends here with a toast, and the
						// activity stays open.
						Log.e("MFC", "ReportChart: sendGraph()", e);
						AppUtil.showToast(this, getString(R.string.error_sending_image));
					} finally {
						// Closed in finally so the stream is released on both success and failure.
						if (fout != null) {
							try {
								fout.close();
							} catch (IOException e) {
								Log.e("MFC", "ReportChart: sendGraph()", e);
							}
						}
					}
					
				} else {
					startActivity(new Intent(this, PremiumAdvantages.class));
				}
			} break;
			case android.R.id.home:
				finish();
				break;
		}

		// Every item, handled above or not, is also passed to the superclass.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Fills the summary row and the six zone rows from the texts computeZoneStats built, and looks
	 * up chartContainer, which drawChart needs.
	 */
	void showZoneTable() {
		// The profile's getAge() value is passed to formatHeartRateZone, the same value
		// computeZoneStats passes to heartRateZone, so row labels and counts use one base.
		int maxHeartRate = DataStore.getProfile2().getAge();
		chartContainer = (LinearLayout) findViewById(R.id.report_hrz_chart);
		((TableRow) findViewById(R.id.report_hrz_row1)).setVisibility(View.GONE);

		// "991", "992" and "993" are placeholders for max, min and average
		summaryLeftView = (TextView) findViewById(R.id.report_hrz_row2_left);
		// String.replace throws on a null replacement, so calling this before computeZoneStats
		// fails here.
		summaryLeftView.setText(getString(R.string.max_min_avg).replace("991", maxHeartRateText)
				.replace("992", minHeartRateText).replace("993", avgHeartRateText));
		durationView = (TextView) findViewById(R.id.report_hrz_row2_right);
		durationView.setText(durationText);

		((TableRow) findViewById(R.id.report_hrz_row3)).setBackgroundColor(zone1Color);
		// Rows 3 through 8 hold zones 1 through 6, each tinted with the same color as its pie
		// slice.
		zone1LabelView = (TextView) findViewById(R.id.report_hrz_row3_left);
		zone1LabelView.setText(getString(R.string.workout_zone1) + AppUtil.formatHeartRateZone(this, maxHeartRate, 1));
		zone1PercentView = (TextView) findViewById(R.id.report_hrz_row3_middle);
		zone1PercentView.setText(zone1PercentText);
		zone1ValueView = (TextView) findViewById(R.id.report_hrz_row3_right);
		zone1ValueView.setText(zone1ValueText);

		((TableRow) findViewById(R.id.report_hrz_row4)).setBackgroundColor(zone2Color);
		zone2LabelView = (TextView) findViewById(R.id.report_hrz_row4_left);
		zone2LabelView.setText(getString(R.string.workout_zone2) + AppUtil.formatHeartRateZone(this, maxHeartRate, 2));
		zone2PercentView = (TextView) findViewById(R.id.report_hrz_row4_middle);
		zone2PercentView.setText(zone2PercentText);
		zone2ValueView = (TextView) findViewById(R.id.report_hrz_row4_right);
		zone2ValueView.setText(zone2ValueText);

		((TableRow) findViewById(R.id.report_hrz_row5)).setBackgroundColor(zone3Color);
		zone3LabelView = (TextView) findViewById(R.id.report_hrz_row5_left);
		zone3LabelView.setText(getString(R.string.workout_zone3) + AppUtil.formatHeartRateZone(this, maxHeartRate, 3));
		zone3PercentView = (TextView) findViewById(R.id.report_hrz_row5_middle);
		zone3PercentView.setText(zone3PercentText);
		zone3ValueView = (TextView) findViewById(R.id.report_hrz_row5_right);
		zone3ValueView.setText(zone3ValueText);

		((TableRow) findViewById(R.id.report_hrz_row6)).setBackgroundColor(zone4Color);
		zone4LabelView = (TextView) findViewById(R.id.report_hrz_row6_left);
		zone4LabelView.setText(getString(R.string.workout_zone4) + AppUtil.formatHeartRateZone(this, maxHeartRate, 4));
		zone4PercentView = (TextView) findViewById(R.id.report_hrz_row6_middle);
		zone4PercentView.setText(zone4PercentText);
		zone4ValueView = (TextView) findViewById(R.id.report_hrz_row6_right);
		zone4ValueView.setText(zone4ValueText);

		((TableRow) findViewById(R.id.report_hrz_row7)).setBackgroundColor(zone5Color);
		zone5LabelView = (TextView) findViewById(R.id.report_hrz_row7_left);
		zone5LabelView.setText(getString(R.string.workout_zone5) + AppUtil.formatHeartRateZone(this, maxHeartRate, 5));
		zone5PercentView = (TextView) findViewById(R.id.report_hrz_row7_middle);
		zone5PercentView.setText(zone5PercentText);
		zone5ValueView = (TextView) findViewById(R.id.report_hrz_row7_right);
		zone5ValueView.setText(zone5ValueText);

		((TableRow) findViewById(R.id.report_hrz_row8)).setBackgroundColor(zone6Color);
		zone6LabelView = (TextView) findViewById(R.id.report_hrz_row8_left);
		zone6LabelView.setText(getString(R.string.workout_zone6) + AppUtil.formatHeartRateZone(this, maxHeartRate, 6));
		zone6PercentView = (TextView) findViewById(R.id.report_hrz_row8_middle);
		zone6PercentView.setText(zone6PercentText);
		zone6ValueView = (TextView) findViewById(R.id.report_hrz_row8_right);
		zone6ValueView.setText(zone6ValueText);
	}

	/**
	 * Single pass over the samples that tracks max, min, sum and per-zone counts, then derives
	 * texts and slices; the list must be nonempty, since an empty one makes samples.get(-1) throw.
	 */
	void computeZoneStats(List<BioReading> samples) {
		int maxHeartRate = DataStore.getProfile2().getAge();
		series.clear();
		double count = samples.size();
		double sum = 0.0;
		// min starts at 220 and max at 0, so if every sample is above 220 the minimum shown is
		// 220.
		double min = 220.0;
		double max = 0.0;
		double zone6Count = 0.0;
		double zone5Count = 0.0;
		double zone4Count = 0.0;
		double zone3Count = 0.0;
		double zone1Count = 0.0;
		double zone2Count = 0.0;
		for (BioReading sample : samples) {
			if (max < sample.getValue1()) {
				max = sample.getValue1();
			}
			if (sample.getValue1() < min) {
				min = sample.getValue1();
			}
			sum += sample.getValue1();
			// Samples whose zone is not 1 to 6 still count in count, so the six percentages can
			// sum to less than 100.
			switch (AppUtil.heartRateZone(maxHeartRate, sample.getValue1())) {
				case 1:
					zone1Count += 1.0;
					break;
				case 2:
					zone2Count += 1.0;
					break;
				case 3:
					zone3Count += 1.0;
					break;
				case 4:
					zone4Count += 1.0;
					break;
				case 5:
					zone5Count += 1.0;
					break;
				case 6:
					zone6Count += 1.0;
					break;
				default:
					break;
			}
		}
		avgHeartRateText = AppUtil.doubleToStringRounded(sum / count, 0);
		maxHeartRateText = AppUtil.doubleToStringRounded(max, 0);
		minHeartRateText = AppUtil.doubleToStringRounded(min, 0);
		long lastTime = samples.get(samples.size() - 1).getTime();
		long firstTime = samples.get(0).getTime();
		durationText = AppUtil.diffBetweenTwoDates(lastTime, firstTime);
		// average seconds covered by one sample
		double secondsPerSample = (lastTime - firstTime) / 1000.0 / count;

		// Example: 600 samples spanning 1,200,000 ms give 2 seconds per sample; a zone with 150
		// samples then shows 25 percent and 300 seconds.
		zone1PercentText = AppUtil.doubleToStringRounded(zone1Count / count * 100.0, 0) + getString(R.string.unit_sp02);
		zone2PercentText = AppUtil.doubleToStringRounded(zone2Count / count * 100.0, 0) + getString(R.string.unit_sp02);
		zone3PercentText = AppUtil.doubleToStringRounded(zone3Count / count * 100.0, 0) + getString(R.string.unit_sp02);
		zone4PercentText = AppUtil.doubleToStringRounded(zone4Count / count * 100.0, 0) + getString(R.string.unit_sp02);
		zone5PercentText = AppUtil.doubleToStringRounded(zone5Count / count * 100.0, 0) + getString(R.string.unit_sp02);
		zone6PercentText = AppUtil.doubleToStringRounded(zone6Count / count * 100.0, 0) + getString(R.string.unit_sp02);

		// Zone times truncate toward zero through the int cast before formatSeconds.
		zone1ValueText = AppUtil.formatSeconds((long) (int) (zone1Count * secondsPerSample));
		zone2ValueText = AppUtil.formatSeconds((long) (int) (zone2Count * secondsPerSample));
		zone3ValueText = AppUtil.formatSeconds((long) (int) (zone3Count * secondsPerSample));
		zone4ValueText = AppUtil.formatSeconds((long) (int) (zone4Count * secondsPerSample));
		zone5ValueText = AppUtil.formatSeconds((long) (int) (zone5Count * secondsPerSample));
		zone6ValueText = AppUtil.formatSeconds((long) (int) (secondsPerSample * zone6Count));

		// Each slice is labelled with its percentage text but weighted by its raw count, added in
		// zone order to match the renderer order in drawChart.
		series.add(zone1PercentText, zone1Count);
		series.add(zone2PercentText, zone2Count);
		series.add(zone3PercentText, zone3Count);
		series.add(zone4PercentText, zone4Count);
		series.add(zone5PercentText, zone5Count);
		series.add(zone6PercentText, zone6Count);
	}

	private GraphicalView chartView;
	/**
	 * Shared between computeZoneStats, which clears and refills it, and drawChart, which renders
	 * it.
	 */
	CategorySeries series = new CategorySeries("Heart Rate Zone");
	
	/**
	 * Zone colors shared by the table rows in showZoneTable and the pie slices in drawChart.
	 */
	int zone1Color = Color.rgb(128, 160, 72);
	int zone2Color= Color.rgb(152, 193, 85); 
	int zone3Color = Color.rgb(251, 216, 0); 
	int zone4Color = Color.rgb(247, 183, 98); 
	int zone5Color = Color.rgb(248, 155, 28); 
	int zone6Color = Color.rgb(255, 30, 45); 
	
	/**
	 * Builds a new renderer and pie view on each call and swaps it into chartContainer, which
	 * showZoneTable must have set first.
	 */
	final void drawChart() {
		CategorySeries rendererSeries = series;
		
		DefaultRenderer renderer = new DefaultRenderer();
		SimpleSeriesRenderer simpleRenderer = new SimpleSeriesRenderer();
		
		// AChartEngine colors pie slice i with series renderer i, so these six must be added in
		// zone order 1 to 6.
		SimpleSeriesRenderer zone1 = new SimpleSeriesRenderer();
		zone1.setColor(zone1Color);
		renderer.addSeriesRenderer(zone1);

		SimpleSeriesRenderer zone2 = new SimpleSeriesRenderer();
		zone2.setColor(zone2Color);
		renderer.addSeriesRenderer(zone2);

		SimpleSeriesRenderer zone3 = new SimpleSeriesRenderer();
		zone3.setColor(zone3Color);
		renderer.addSeriesRenderer(zone3);

		SimpleSeriesRenderer zone4 = new SimpleSeriesRenderer();
		zone4.setColor(zone4Color);
		renderer.addSeriesRenderer(zone4);

		SimpleSeriesRenderer zone5 = new SimpleSeriesRenderer();
		zone5.setColor(zone5Color);
		renderer.addSeriesRenderer(zone5);

		SimpleSeriesRenderer zone6 = new SimpleSeriesRenderer();
		zone6.setColor(zone6Color);
		renderer.addSeriesRenderer(zone6);

		// Legend is off; the colored table rows show which zone each slice color stands for.
		renderer.setShowLegend(false);
		renderer.setShowGrid(true);
		renderer.setTextTypeface("sans_serif", Typeface.NORMAL);
		renderer.setChartTitleTextSize(20);
		renderer.setLabelsTextSize(24);
		renderer.setLegendTextSize(20);
		renderer.setLegendHeight(80);
		renderer.setZoomEnabled(true);
		renderer.setExternalZoomEnabled(true);

		chartView = ChartFactory.getPieChartView(this, rendererSeries, renderer);
        // The old chart view is removed first so repeated draws replace the chart instead of
        // stacking views.
        chartContainer.removeAllViews();
        chartContainer.addView(chartView);
		chartView.repaint();
	}

}
