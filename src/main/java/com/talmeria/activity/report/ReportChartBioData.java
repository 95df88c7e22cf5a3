/*
 * Shows biometric readings for one monitor as an achartengine line chart with time labels, and
 * lets premium users share a snapshot of it. onCreate checks for a profile, reads the monitor
 * type, serialized reading and summary from the intent extras, then starts BioDataLoadTask on the
 * reading. loadSeries turns a list of BioReading samples into six XYSeries. It thins long lists,
 * tracks each value's extremes, and uses monitorType to choose which series, titles and y-axis
 * bounds go into the dataset. generateChart reads those fields, so loadSeries has to run first; it
 * builds renderers, places time labels along a sample-index x axis and replaces the chart in
 * chartLayout. sendGraph renders the root view to an image file and offers it through a share
 * chooser.
 */
package com.talmeria.activity.report;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.talmeria.activity.premium.PremiumAdvantages;
import com.talmeria.data.BioReading;
import com.talmeria.data.DataStore;
import com.talmeria.data.MeasurementType;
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
import java.util.Date;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class ReportChartBioData extends SherlockActivity {
    private ActionBar actionBar;
    private String summary;
    /**
     * titleShown starts false and flips on each title menu tap; the visibility applied on a tap
     * comes from the value before the flip.
     */
    private boolean titleShown;
    private TextView titleView;
    private GraphicalView chartView;
    /**
     * Set by sendGraph to the image it has just written; the share intent attaches this file.
     */
    private File exportFile;
    // Color for series 1 
    private int seriesColor1 = Color.YELLOW;
    // Color for series 2 
    private int seriesColor2 = Color.RED;
    // Color for series 3 
    private int seriesColor3 = Color.GREEN;

    /**
     * The reading passed in the intent; generateChart takes its bio-data timestamps for the x
     * labels, and sendGraph takes its monitor id for the file name and analytics.
     */
    Reading reading;
    /**
     * Monitor settings for monitorType from DataStore; loadSeries reads its first unit for the
     * temperature axis title.
     */
    MeasurementType monitor;
    List<BioReading> readings;
    /**
     * spo2Series holds value1, hrvSeries value2, respirationSeries value3, temperatureSeries
     * value4, series5 value5 and rrSeries value6. Which one is charted, and under what title,
     * depends on monitorType; for example, case 4 charts spo2Series as heart rate.
     */
    XYSeries spo2Series = new XYSeries("serie1");
    XYSeries hrvSeries = new XYSeries("serie2");
    XYSeries respirationSeries = new XYSeries("serie3");
    XYSeries temperatureSeries = new XYSeries("serie4");
    XYSeries series5 = new XYSeries("serie5");
    XYSeries rrSeries = new XYSeries("serie6");


    /**
     * Rebuilt on each loadSeries call with only the series that the monitor type charts;
     * generateChart sizes its renderers from its series count.
     */
    XYMultipleSeriesDataset dataset;
    /**
     * monitorType comes from the intent extras and selects the switch case in loadSeries;
     * yLabelCount is the y label count handed to the renderer.
     */
    int yLabelCount, monitorType;
    String[] legendTitles;
    String xTitle, yTitle;
    /**
     * Padded axis bounds and per-series extremes computed by loadSeries; the n in maxSeriesn and
     * minSeriesn matches getValuen on BioReading.
     */
    double yAxisMin, yAxisMax, maxSeries1, minSeries1, maxSeries2, minSeries2, maxSeries3, minSeries3, maxSeries4, minSeries4, maxSeries5, minSeries5, maxSeries6, minSeries6;

    /**
     * Container the chart view is placed in; generateChart clears it first, so regenerating
     * replaces the old chart.
     */
    LinearLayout chartLayout;
    DataStore database;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AppUtil.updateLocale2(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // The theme is set before super.onCreate so that views inflated afterwards use it.
            setTheme(R.style.MFC_Theme);
            super.onCreate(savedInstanceState);

            database = DataStore.getInstance(this);
            // Without a stored profile there is nothing to export under, so the activity closes
            // before any layout is set.
            if (database.getProfile2() == null) {
                finish();
                return;
            }

            setContentView(R.layout.report_chart_biodata);

            // A missing extras bundle makes the calls below throw; the catch at the end logs it
            // and closes the activity.
            Bundle extras = getIntent().getExtras();
            monitorType = extras.getInt("com.talmeria.activity.monitor");
            // The reading arrives as a byte array and is rebuilt by AppUtil.deserializeReading.
            reading = AppUtil.deserializeReading(extras.getByteArray("com.talmeria.report.reading"));
            monitor = database.getMonitor2(monitorType);

            summary = extras.getString("com.talmeria.graph.summary");
            titleView = (TextView) findViewById(R.id.report_chart_title);
            titleView.setText(summary);
            titleShown = false;

            actionBar = this.getSherlock().getActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The action bar shows only the up arrow; the summary text in titleView takes the
            // place of the title.
            actionBar.setDisplayShowTitleEnabled(false);

            // The chart is not built here; the deserialized reading is handed to BioDataLoadTask.
            new BioDataLoadTask(this).execute(reading);
        } catch (Exception ex) {
            Log.e("MFC", "ReportChart: onCreate()", ex);
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.menu_chart, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            // Example: titleShown starts false, so the first tap sets GONE and the flag to true,
            // and the next tap sets VISIBLE. The chart is rebuilt each time so that it redraws in
            // the changed space.
            case R.id.chart_show_title:
                titleView.setVisibility(titleShown ? View.VISIBLE : View.GONE);
                titleShown = !titleShown;
                generateChart();
                break;
            case R.id.chart_email:
                // Export needs the premium license; other users are sent to PremiumAdvantages
                // instead.
                if (AppConfig.premiumLicense) {
                    sendGraph();
                } else {
                    // goto premium activity
                    startActivity(new Intent(this, PremiumAdvantages.class));
                }
                break;
        }
        // Every case falls through to the superclass call, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each resume: it records this class in AppConfig.MAIN_ACTIVITY and starts
        // MFCService. If the service is already running, startService only delivers another start
        // request.
        AppConfig.MAIN_ACTIVITY = ReportChartBioData.class;
        startService(new Intent(this, MFCService.class));
    }

    void loadSeries(List<BioReading> list) {
        try {
            // Maxima start at 0 and minima at 100, so a computed max is at least 0 and a min at
            // most 100 whatever the data. Example: heart rates from 60 to 90 give max 90 and min
            // 60.
            maxSeries6 = 0;
            maxSeries5 = 0;
            maxSeries4 = 0;
            maxSeries3 = 0;
            maxSeries2 = 0;
            maxSeries1 = 0;
            minSeries6 = 100;
            minSeries5 = 100;
            minSeries4 = 100;
            minSeries3 = 100;
            minSeries2 = 100;
            minSeries1 = 100;
            // The series are fields reused across calls, so they are cleared before being
            // refilled.
            spo2Series.clear();
            hrvSeries.clear();
            respirationSeries.clear();
            temperatureSeries.clear();
            series5.clear();
            rrSeries.clear();

            // Large readings are thinned out by skipping samples
            int skip;
            // Example: 45000 samples gives skip 1, so i runs 0, 2, 4 and so on, and about 22500
            // points are plotted; under 30000 samples every one is kept.
            if (list.size() < 30000) {
                skip = 0;
            } else if (list.size() < 50000) {
                skip = 1;
            } else if (list.size() < 60000) {
                skip = 2;
            } else if (list.size() < 80000) {
                skip = 3;
            } else if (list.size() < 1000000) {
                skip = 4;
            } else {
                skip = 8;
            }

            // The x value is the sample's index i in the full list, not its time, so thinned
            // series keep their original positions and generateChart's labels map indices back to
            // times. Skipped samples do not count toward min or max.
            for (int i = 0; i < list.size(); i = i + 1 + skip) {
                BioReading bioReading = list.get(i);
                maxSeries1 = bioReading.getValue1() > maxSeries1 ? bioReading.getValue1() : maxSeries1;
                minSeries1 = bioReading.getValue1() < minSeries1 ? bioReading.getValue1() : minSeries1;
                maxSeries2 = bioReading.getValue2() > maxSeries2 ? bioReading.getValue2() : maxSeries2;
                minSeries2 = bioReading.getValue2() < minSeries2 ? bioReading.getValue2() : minSeries2;
                maxSeries3 = bioReading.getValue3() > maxSeries3 ? bioReading.getValue3() : maxSeries3;
                minSeries3 = bioReading.getValue3() < minSeries3 ? bioReading.getValue3() : minSeries3;
                maxSeries4 = bioReading.getValue4() > maxSeries4 ? bioReading.getValue4() : maxSeries4;
                minSeries4 = bioReading.getValue4() < minSeries4 ? bioReading.getValue4() : minSeries4;
                maxSeries5 = bioReading.getValue5() > maxSeries5 ? bioReading.getValue5() : maxSeries5;
                minSeries5 = bioReading.getValue5() < minSeries5 ? bioReading.getValue5() : minSeries5;
                maxSeries6 = bioReading.getValue6() > maxSeries6 ? bioReading.getValue6() : maxSeries6;
                minSeries6 = bioReading.getValue6() < minSeries6 ? bioReading.getValue6() : minSeries6;
                spo2Series.add(i, bioReading.getValue1());
                hrvSeries.add(i, bioReading.getValue2());
                respirationSeries.add(i, bioReading.getValue3());
                temperatureSeries.add(i, bioReading.getValue4());
                series5.add(i, bioReading.getValue5());
                rrSeries.add(i, bioReading.getValue6());
            }

            // Debug builds log the list size, the skip factor and the resulting point count.
            if (AppConfig.debug) {
                Log.w("MFC", "ReportChartBioData: size: " + list.size() + " skip factor: " + skip + "  series size: "
                        + spo2Series.getItemCount());
            }

            xTitle = "";
            // A new dataset is built on each call, so series from an earlier monitor type do not
            // stay attached.
            dataset = new XYMultipleSeriesDataset();
            // Cases not listed leave the dataset empty and keep yTitle, the axis bounds and
            // yLabelCount as an earlier call set them.
            switch (monitorType) {
                case 3:
                    legendTitles = new String[2];
                    spo2Series.setTitle(getString(R.string.monitor_sp02));
                    dataset.addSeries(spo2Series);
                    yTitle = getString(R.string.sp02_percent);
                    // The SpO2 axis pads the series 1 extremes by 2 on each side.
                    yAxisMax = maxSeries1 + 2.0;
                    yAxisMin = minSeries1 - 2.0;
                    yLabelCount = 10;
                    break;
                case 4:
                    legendTitles = new String[1];
                    spo2Series.setTitle(getString(R.string.heartrate));
                    dataset.addSeries(spo2Series);
                    yTitle = getString(R.string.unit_pulse);
                    // Example: readings from 60 to 90 give an axis from 58 to 92; an empty list
                    // falls back to 50 to 100.
                    yAxisMax = list.size() > 0 ? maxSeries1 + 2.0 : 100.0;
                    yAxisMin = list.size() > 0 ? minSeries1 - 2.0 : 50.0;
                    yLabelCount = 15;
                    break;
                case 5:
                    legendTitles = new String[1];
                    spo2Series.setTitle(getString(R.string.monitor_temperature));
                    dataset.addSeries(spo2Series);
                    // The y title is the monitor's first unit setting, used as an index into the
                    // units_temperature array.
                    yTitle = AppUtil.getArrayItem(this, R.array.units_temperature, monitor.getUnit1());
                    yAxisMax = list.size() > 0 ? maxSeries1 + 2.0 : 100.0;
                    yAxisMin = list.size() > 0 ? minSeries1 - 2.0 : 20.0;
                    yLabelCount = 10;
                    break;
                case 6:
                    legendTitles = new String[1];
                    spo2Series.setTitle(getString(R.string.monitor_respiration));
                    dataset.addSeries(spo2Series);
                    yTitle = getString(R.string.unit_respiration);
                    yAxisMax = list.size() > 0 ? maxSeries1 + 2.0 : 40.0;
                    yAxisMin = list.size() > 0 ? minSeries1 - 2.0 : 5.0;
                    yLabelCount = 15;
                    break;
                case 20:
                    legendTitles = new String[1];
                    hrvSeries.setTitle(getString(R.string.cardio_hrv));
                    dataset.addSeries(hrvSeries);
                    yTitle = getString(R.string.unit_hrv);
                    yAxisMax = list.size() > 0 ? maxSeries2 + 2.0 : 100.0;
                    yAxisMin = list.size() > 0 ? minSeries2 - 2.0 : 5.0;
                    yLabelCount = 15;
                    break;
                case 21:
                    // Three series share one y axis with no unit title and 20 labels.
                    legendTitles = new String[3];
                    spo2Series.setTitle(getString(R.string.heartrate));
                    hrvSeries.setTitle(getString(R.string.cardio_hrv));
                    respirationSeries.setTitle(getString(R.string.monitor_respiration));
                    dataset.addSeries(spo2Series);
                    dataset.addSeries(hrvSeries);
                    dataset.addSeries(respirationSeries);
                    yTitle = "";
                    yAxisMax = maxSeries1 > maxSeries2 ? maxSeries1 + 2.0 : maxSeries2 + 2.0;
                    yAxisMin = minSeries2 < minSeries3 ? minSeries2 - 2.0 : minSeries3 - 2.0;
                    yLabelCount = 20;
                    break;
                case 22:
                    legendTitles = new String[1];
                    respirationSeries.setTitle(getString(R.string.monitor_respiration));
                    dataset.addSeries(respirationSeries);
                    yTitle = getString(R.string.unit_respiration);
                    yAxisMax = list.size() > 0 ? maxSeries3 + 2.0 : 40.0;
                    yAxisMin = list.size() > 0 ? minSeries3 - 2.0 : 5.0;
                    yLabelCount = 15;
                    break;
                case 23:
                    legendTitles = new String[1];
                    temperatureSeries.setTitle(getString(R.string.monitor_temperature));
                    dataset.addSeries(temperatureSeries);
                    // The temperature unit comes from monitor 5's settings, the same monitor that
                    // case 5 reads.
                    yTitle = AppUtil.getArrayItem(this, R.array.units_temperature, database.getMonitor2(5).getUnit1());
                    yAxisMax = list.size() > 0 ? maxSeries4 + 2.0 : 40.0;
                    yAxisMin = list.size() > 0 ? minSeries4 - 2.0 : 5.0;
                    yLabelCount = 15;
                    break;
                case 24:
                    legendTitles = new String[2];
                    spo2Series.setTitle(getString(R.string.monitor_sp02));
                    hrvSeries.setTitle(getString(R.string.heartrate));
                    dataset.addSeries(spo2Series);
                    dataset.addSeries(hrvSeries);
                    // Pulse and SpO2 share one axis whose bounds span both series, padded by 2.
                    yTitle = getString(R.string.unit_pulse) + " & " + getString(R.string.sp02_percent);
                    yAxisMax = maxSeries1 > maxSeries2 ? maxSeries1 + 2.0 : maxSeries2 + 2.0;
                    yAxisMin = minSeries1 < minSeries2 ? minSeries1 - 2.0 : minSeries2 - 2.0;
                    yLabelCount = 20;
                    break;
                case 25:
                    legendTitles = new String[1];
                    respirationSeries.setTitle(getString(R.string.cardio_rr));
                    dataset.addSeries(respirationSeries);
                    yTitle = getString(R.string.unit_hrv);
                    // Interval values are padded by 100 instead of 2, and with no data the axis
                    // runs from 0 to 1000. This case charts value3 under the cardio_rr title,
                    // while case 26 charts value6.
                    yAxisMax = list.size() > 0 ? maxSeries3 + 100.0 : 1000.0;
                    yAxisMin = list.size() > 0 ? minSeries3 - 100.0 : 0.0;
                    yLabelCount = 15;
                    break;
                case 26:
                    legendTitles = new String[1];
                    rrSeries.setTitle(getString(R.string.cardio_rr));
                    dataset.addSeries(rrSeries);
                    yTitle = getString(R.string.unit_hrv);
                    yAxisMax = list.size() > 0 ? maxSeries6 + 100.0 : 1000.0;
                    yAxisMin = list.size() > 0 ? minSeries6 - 100.0 : 0.0;
                    yLabelCount = 15;
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            // A failure is only logged; fields keep whatever was set before it, and generateChart
            // still reads them.
            Log.e("MFC", "ReportChart: generateChart: ", ex);
        }
    }

    final void generateChart() {
        final XYMultipleSeriesDataset dataset2 = dataset;
        final String[] titles2 = legendTitles;
    	XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();      
    	XYSeriesRenderer r = new XYSeriesRenderer();

        // The cases fall through on purpose. With three series, renderers are added with
        // seriesColor3, then seriesColor2, then seriesColor1, and achartengine pairs them with
        // series by position. With one series, only seriesColor1 is used.
        switch (dataset.getSeriesCount()) {
            case 3: {
                XYSeriesRenderer renderer3 = new XYSeriesRenderer();         
                renderer3.setLineWidth(2.5f);
                renderer3.setColor(seriesColor3);
                renderer.addSeriesRenderer(renderer3);
            }
            case 2: {
                XYSeriesRenderer renderer2 = new XYSeriesRenderer();         
                renderer2.setLineWidth(2.5f);    	                
                renderer2.setColor(seriesColor2);                  
                renderer.addSeriesRenderer(renderer2);
            }
            case 1: {
                XYSeriesRenderer renderer1 = new XYSeriesRenderer();         
                renderer1.setLineWidth(2.5f);
                renderer1.setColor(seriesColor1);
                renderer.addSeriesRenderer(renderer1);
                break;
            }
        }

        // Used only in the fallback branch; the regular branch adds maxXLabels + 1 labels after
        // the start label.
        int maxXLabels = 10;
        // With no bio readings, start and end are both 0.
        // The span between the first and last reading picks the label spacing.
        int size = reading.getBioData().size();
        long start = size > 0 ? reading.getBioData().get(0).getTime() : 0;
        long end = size > 0 ? reading.getBioData().get(size - 1).getTime() : 0;

        long diff = end - start;
        int timeUnit = 0;
        // Example: a 45 minute span is 2700000 ms, which is below the 1 hour step, so labels are 5
        // minutes apart.
        if (diff < 10000) { // 10 secs
            timeUnit = 1000; // 1 sec
        } else if (diff < 30000) { // 30 secs
            timeUnit = 5000; // 5 secs
        } else if (diff < 60000) { // 1 min
            timeUnit = 10000; // 10 secs
        } else if (diff < 120000) { // 2 mins
            timeUnit = 20000; // 20 secs
        } else if (diff < 180000) { // 3 mins
            timeUnit = 30000; // 30 secs
        } else if (diff < 300000) { // 5 mins
            timeUnit = 60000; // 1 min
        } else if (diff < 600000) { // 10 mins
            timeUnit = 60000; // 1 min
        } else if (diff < 900000) { // 15 mins
            timeUnit = 120000; // 2 mins
        } else if (diff < 1200000) { // 20 mins
            timeUnit = 180000; // 3 mins
        } else if (diff < 1800000) { // 30 mins
            timeUnit = 300000; // 5 mins
        } else if (diff < 3600000) { // 1 hour
            timeUnit = 300000; // 5 mins
        } else if (diff < 5400000) { // 1 hour 30 mins
            timeUnit = 420000; // 7 mins
        } else if (diff < 7200000) { // 2 hour
            timeUnit = 600000; // 10 mins
        } else if (diff < 14400000) { // 4 hour
            timeUnit = 1800000; // 30 mins
        } else if (diff < 28800000) { // 8 hour
            timeUnit = 3600000; // 1 hour
        } else if (diff < 57600000) { // 16 hour
            timeUnit = 7200000; // 2 hours
        } else {
            timeUnit = 14400000; // 4 hours
        }

        long sampleSize, secondIndex;
        int firstIndex;
        Date startDate;
        // sampleSize is the average milliseconds per reading, in whole ms. It is at least 1, so
        // the divisions by it below stay defined even when the span in ms is smaller than the
        // reading count. Example: 600000 ms over 6000 readings gives 100.
        sampleSize = Math.max(1, diff / Math.max(1, size));

        // Round the first timestamp to a whole label interval
        long interval = timeUnit;
        // Adding half an interval before dividing rounds the start to the nearest multiple of the
        // interval. Example: a start of 1000000 ms with 300000 ms intervals gives starttime
        // 1150000 and result 3.
        long halfInterval = (long) (interval / 2);
        long starttime = start + halfInterval;
        long result = (long) (starttime / interval);
        long startRelative = 0;

        // startRelative only decides which startDate formula applies below.
        if (result < interval) {
            startRelative = result * interval;
        } else {
            startRelative = result * interval + interval;
        }

        result = (long) ((starttime) / interval);
        // Continuing the example, startRelative is 900000, which is not below the interval, so
        // startDate is 300000 + 900000 = 1200000, the first boundary after the start.
        if (startRelative < interval) {
            startDate = new Date(result * interval);
        } else {
            startDate = new Date(interval + result * interval);
        }

        secondIndex = startDate.getTime();
        // firstIndex estimates the sample index of startDate by assuming evenly spaced samples.
        // Example: 200000 ms past the start at sampleSize 100 gives index 2000.
        firstIndex = (int) ((secondIndex - start) / sampleSize);
        // If that estimate lands past the last sample, ten labels are spread at every tenth of the
        // bio-data size, each showing its own sample's time.
        if (firstIndex > size) {
            secondIndex = (int) (reading.getBioDataSize() / 10);
            for (int i = 0; i < maxXLabels; i++) {
                renderer.addXTextLabel(i * secondIndex, AppUtil.formatTime(this, reading.getBioData().get((int) (i * secondIndex)).getTime(), true));
            }
        } else {
            // secondIndex becomes the number of samples per label step. Example: 300000 / 100 =
            // 3000, so labels go at index 0 with the start time and then at 2000, 5000, 8000 and
            // so on.
            secondIndex = (int) (timeUnit / sampleSize);
            renderer.addXTextLabel(0, AppUtil.formatTime(this, start, true));
            for (long i = 0; i < maxXLabels + 1; i++) {
                renderer.addXTextLabel(i * secondIndex + firstIndex, AppUtil.formatTime(this, startDate.getTime() + i * timeUnit, true));
            }
        }

    	// setXLabels(0) turns off numeric x labels, so only the text labels added above show,
    	// slanted at 30 degrees.
    	renderer.setXLabelsAngle(30);                
    	renderer.setXLabels(0);        
        renderer.setXLabelsAlign(Paint.Align.LEFT);
    	renderer.setYAxisMax(yAxisMax);
    	renderer.setYAxisMin(yAxisMin);
        renderer.setAxesColor(Color.WHITE);
        renderer.setLabelsColor(Color.WHITE);
        renderer.setYTitle(yTitle);
    	renderer.setXTitle(xTitle);
    	renderer.setYLabels(yLabelCount);
        renderer.setShowGrid(true);
        renderer.setTextTypeface("sans_serif", Typeface.NORMAL);
        renderer.setChartTitleTextSize(20);
        renderer.setLabelsTextSize(22);
        renderer.setAxisTitleTextSize(24);
        renderer.setLegendTextSize(24);
        renderer.setFitLegend(true);
    	renderer.setYLabelsAlign(Paint.Align.RIGHT);
    	renderer.setZoomEnabled(true);
    	renderer.setExternalZoomEnabled(true);
    	// Panning is off along x and on along y; zoom works by touch and through external zoom
    	// calls.
    	renderer.setPanEnabled(false, true);
    	// Margins are top, left, bottom and right, leaving room for the slanted time labels and
    	// the y title.
    	renderer.setMargins(new int[] {20, 60, 70, 5});
    	chartView = ChartFactory.getLineChartView(this, dataset2, renderer);
    	// The old chart is removed so that repeated calls, such as those from the title toggle,
    	// show only one chart.
    	chartLayout.removeAllViews();
    	chartLayout.addView(chartView);
        chartView.repaint();
    }

    private void sendGraph() {
        FileOutputStream fos = null;
        try {
            LinearLayout rootView = (LinearLayout) findViewById(R.id.root);
            // Captures the whole root layout at its current size into an RGB_565 bitmap, including
            // the title when it is visible. A layout with zero width or height makes createBitmap
            // throw, and the catch turns that into a toast.
            Bitmap bitmap = Bitmap.createBitmap(rootView.getWidth(), rootView.getHeight(), Bitmap.Config.RGB_565);
            Canvas c = new Canvas(bitmap);
            rootView.draw(c);

            String title = AppUtil.getArrayItem(this, R.array.monitors, reading.getMonitorId());
            // The date uses the default locale's month name, giving one file per monitor per day;
            // a second export on the same day overwrites it.
            String dirName = new SimpleDateFormat("MMM-dd-yyyy").format(Calendar.getInstance().getTime());
            // Files go under the external app directory, in a graphs folder for each profile
            // person id, which is created on first use.
            File file = new File(AppUtil.getExternalAppDirectory(this), database.getProfile2().getPersonId() + "/graphs");
            if (!file.exists()) {
                file.mkdirs();
            }

            exportFile = new File(file, title + "-" + dirName + ".jpg");
            fos = new FileOutputStream(exportFile.getPath(), false); // do not append
                                                                     // as the
                                                                     // bitmap
                                                                     // data is
                                                                     // binary,
                                                                     // and
                                                                     // appending
                                                                     // a text
                                                                     // data
                                                                     // will
                                                                     // corrupt
                                                                     // the
                                                                     // original
                                                                     // data.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            AppUtil.scanMediaFile(this, exportFile.getPath());

            // Analytics
            EasyTracker tracker = EasyTracker.getInstance(this);
            // Records an Export/Graph analytics event labeled with the monitor id and title before
            // sharing.
            tracker.send(MapBuilder.createEvent("Export", "Graph", reading.getMonitorId() + "-" + title, null).build());

            // The file is attached as a file Uri to an ACTION_SEND intent, and the chooser lets
            // the user pick any app that handles it.
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(exportFile));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.mail_subject_graph) + " " + title);
            emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.mail_subject_graph) + " " + title);
            emailIntent.setType("image/jpg");

            startActivity(Intent.createChooser(emailIntent, getString(R.string.mail_title)));
        } catch (Exception ex) {
            // A failure while drawing, writing or sending shows the error_sending_image toast.
            Log.e("MFC", "ReportChart: sendGraph()", ex);
            AppUtil.showToast(ReportChartBioData.this, getString(R.string.error_sending_image));
        } finally {
            try {
                // The stream is closed whenever it was opened, including after a failure
                // mid-write; a failure to close is only logged.
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                Log.e("MFC", "ReportChart: sendGraph()", e);
            }
        }
    }
}
