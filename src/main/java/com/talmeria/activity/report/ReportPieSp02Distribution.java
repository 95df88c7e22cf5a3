/*
 * Shows how one report's SpO2 readings fall into six ranges, as a pie chart and a colour-banded
 * table. onCreate deserializes the report from the intent, shows the summary title, creates the
 * empty series and starts Sp02LoadTask with the report. calculateDistribution turns a BioReading
 * list into the string fields and the six series values. updateChart draws that series into
 * chartContainer, so initRows must have bound the views first. The menu toggles the title, and for
 * premium users it exports the whole scroll view as an image and shares it.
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
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.talmeria.activity.premium.PremiumAdvantages;
import com.talmeria.data.BioReading;
import com.talmeria.data.DataStore;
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

public class ReportPieSp02Distribution extends SherlockActivity
{	
    List<BioReading> readings;
    private Reading report;

    TextView titleView;

    /**
     * Text from the "com.talmeria.graph.summary" extra, shown in titleView.
     */
    String summary;

    private GraphicalView chartView;

    LinearLayout chartContainer;
    TextView row1Left;
    TextView row2Left;
    TextView row2Right;
    TextView row3Left;
    TextView row3Right;
    TextView row3Middle;
    TextView row4Left;
    TextView row4Right;
    TextView row4Middle;
    TextView row5Left;
    TextView row5Right;
    TextView row5Middle;
    TextView row6Left;
    TextView row6Right;
    TextView row6Middle;
    TextView row7Left;
    TextView row7Right;
    TextView row7Middle;
    TextView row8Left;
    TextView row8Right;
    TextView row8Middle;
    
    
    /**
     * Display strings written by calculateDistribution; the percent strings also serve as pie
     * slice labels.
     */
    String normalPercent;
    String mildPercent;
    String moderatePercent;
    String moderate1Percent;
    String lowPercent;
    String severePercent;
    String normalTime;
    String mildTime;
    String moderateTime;
    String moderate1Time;
    String lowTime;
    String severeTime;
    String duration;
    String avgSp02;
    String maxSp02;
    String minSp02;
    String avgPulse;
    String minPulse;
    String maxPulse;
    
    private DataStore database;
    private ActionBar actionBar;

    /**
     * Image file written by the most recent export.
     */
    private File graphFile;
    /**
     * Holds the visibility the next title toggle applies. It starts false, so the first tap sets
     * GONE and flips it to true, and the second tap sets VISIBLE again.
     */
    private boolean titleVisible;

    /**
     * Background colour for the action bar.
     */
    private static final int backgroundColor = Color.rgb(243, 243, 243);
    
    /**
     * Pie data: created in onCreate, refilled by calculateDistribution and read by updateChart.
     */
    CategorySeries series;
    
    /**
     * These six colours are shared by the table rows and the pie renderers, so each table band
     * matches a slice.
     */
    int normalColor = Color.rgb(128, 160, 72);
	int normal1Color = Color.rgb(152, 193, 85);
	int mildColor = Color.rgb(251, 216, 0);
	int moderateColor = Color.rgb(247, 183, 98);
	int moderate1Color = Color.rgb(248, 155, 28);
	int severeColor = Color.rgb(255, 30, 45);

    /**
     * Binds the table rows, colours them like the pie slices and sets the range labels.
     */
    static void initRows(ReportPieSp02Distribution distribution)
    {
        distribution.chartContainer = (LinearLayout) distribution.findViewById(R.id.report_sp02_chart);
        distribution.row1Left = (TextView) distribution.findViewById(R.id.report_sp02_row1_left);
        distribution.row2Left = (TextView) distribution.findViewById(R.id.report_sp02_row2_left);
        distribution.row2Right = (TextView) distribution.findViewById(R.id.report_sp02_row2_right);

        ((TableRow) distribution.findViewById(R.id.report_sp02_row3)).setBackgroundColor(distribution.normalColor);
        distribution.row3Left = (TextView) distribution.findViewById(R.id.report_sp02_row3_left);
        distribution.row3Left.setText(distribution.getString(R.string.sp02_normal));
        distribution.row3Middle = (TextView) distribution.findViewById(R.id.report_sp02_row3_middle);
        distribution.row3Right = (TextView) distribution.findViewById(R.id.report_sp02_row3_right);

        ((TableRow) distribution.findViewById(R.id.report_sp02_row4)).setBackgroundColor(distribution.normal1Color);
        distribution.row4Left = (TextView) distribution.findViewById(R.id.report_sp02_row4_left);
        distribution.row4Left.setText(distribution.getString(R.string.sp02_normal1));
        distribution.row4Middle = (TextView) distribution.findViewById(R.id.report_sp02_row4_middle);
        distribution.row4Right = (TextView) distribution.findViewById(R.id.report_sp02_row4_right);

        ((TableRow) distribution.findViewById(R.id.report_sp02_row5)).setBackgroundColor(distribution.mildColor);
        distribution.row5Left = (TextView) distribution.findViewById(R.id.report_sp02_row5_left);
        distribution.row5Left.setText(distribution.getString(R.string.sp02_mild));
        distribution.row5Middle = (TextView) distribution.findViewById(R.id.report_sp02_row5_middle);
        distribution.row5Right = (TextView) distribution.findViewById(R.id.report_sp02_row5_right);

        ((TableRow) distribution.findViewById(R.id.report_sp02_row6)).setBackgroundColor(distribution.moderateColor);
        distribution.row6Left = (TextView) distribution.findViewById(R.id.report_sp02_row6_left);
        distribution.row6Left.setText(distribution.getString(R.string.sp02_moderate));
        distribution.row6Middle = (TextView) distribution.findViewById(R.id.report_sp02_row6_middle);
        distribution.row6Right = (TextView) distribution.findViewById(R.id.report_sp02_row6_right);

        ((TableRow) distribution.findViewById(R.id.report_sp02_row7)).setBackgroundColor(distribution.moderate1Color);
        distribution.row7Left = (TextView) distribution.findViewById(R.id.report_sp02_row7_left);
        distribution.row7Left.setText(distribution.getString(R.string.sp02_moderate1));
        distribution.row7Middle = (TextView) distribution.findViewById(R.id.report_sp02_row7_middle);
        distribution.row7Right = (TextView) distribution.findViewById(R.id.report_sp02_row7_right);

        ((TableRow) distribution.findViewById(R.id.report_sp02_row8)).setBackgroundColor(distribution.severeColor);
        distribution.row8Left = (TextView) distribution.findViewById(R.id.report_sp02_row8_left);
        distribution.row8Left.setText(distribution.getString(R.string.sp02_severe));
        distribution.row8Middle = (TextView) distribution.findViewById(R.id.report_sp02_row8_middle);
        distribution.row8Right = (TextView) distribution.findViewById(R.id.report_sp02_row8_right);
    }

    /**
     * Computes min/max/average values and the share of readings per SpO2 range,
     * then fills the pie series.
     */
    static void calculateDistribution(ReportPieSp02Distribution distribution, List list)
    {
        distribution.series.clear();
        // The count is a double so that the averages and shares below divide in floating point.
        double count = list.size();
        double pulseSum = 0.0;
        // Minimums start at 220 and maximums at 0, so the first reading below 220 and above 0
        // replaces them.
        double minPulse = 220.0;
        double maxPulse = 0.0;
        double sp02Sum = 0.0;
        double minSp02 = 220.0;
        double maxSp02 = 0.0;
        double severeCount = 0.0;
        double moderate1Count = 0.0;
        double moderateCount = 0.0;
        double mildCount = 0.0;
        double normalCount = 0.0;
        double lowCount = 0.0;

        for (BioReading reading : (List<BioReading>) list)
        {
            // getValue1 is used as the SpO2 value and getValue2 as the pulse.
            double sp02 = reading.getValue1();
            if (maxSp02 < sp02)
            {
                maxSp02 = sp02;
            }
            if (sp02 < minSp02)
            {
                minSp02 = sp02;
            }
            sp02Sum += sp02;

            double pulse = reading.getValue2();
            if (maxPulse < pulse)
            {
                maxPulse = pulse;
            }
            if (pulse < minPulse)
            {
                minPulse = pulse;
            }
            pulseSum += pulse;

            // ranges: <75, 75-80, 80-85, 85-90, 90-95, >=95
            if (sp02 < 75.0)
            {
                // The first band that matches wins. For example, 92 fails the checks for 75, 80,
                // 85 and 90, passes the check for 95, and is counted in lowCount.
                severeCount += 1.0;
            }
            else if (sp02 < 80.0)
            {
                moderate1Count += 1.0;
            }
            else if (sp02 < 85.0)
            {
                moderateCount += 1.0;
            }
            else if (sp02 < 90.0)
            {
                mildCount += 1.0;
            }
            else if (sp02 < 95.0)
            {
                lowCount += 1.0;
            }
            else
            {
                normalCount += 1.0;
            }
        }

        // Averages are the sums divided by the reading count and rounded to 0 decimals, each
        // followed by its unit string.
        distribution.avgSp02 = AppUtil.doubleToStringRounded(sp02Sum / count, 0) + distribution.getString(R.string.unit_sp02);
        distribution.minSp02 = AppUtil.doubleToStringRounded(minSp02, 0) + distribution.getString(R.string.unit_sp02);
        distribution.maxSp02 = AppUtil.doubleToStringRounded(maxSp02, 0) + distribution.getString(R.string.unit_sp02);
        distribution.avgPulse = AppUtil.doubleToStringRounded(pulseSum / count, 0) + distribution.getString(R.string.unit_pulse);
        distribution.minPulse = AppUtil.doubleToStringRounded(minPulse, 0) + distribution.getString(R.string.unit_pulse);
        distribution.maxPulse = AppUtil.doubleToStringRounded(maxPulse, 0) + distribution.getString(R.string.unit_pulse);

        // The first element is taken as the start and the last as the end, so the list's order
        // decides the sign of the duration. An empty list throws IndexOutOfBoundsException here.
        long end = ((BioReading) list.get(list.size() - 1)).getTime();
        long start = ((BioReading) list.get(0)).getTime();
        distribution.duration = AppUtil.diffBetweenTwoDates(end, start);

        // average number of seconds covered by one reading
        double secondsPerReading = (end - start) / 1000.0 / count;

        // Each share is count / total × 100. For example, 20 of 100 readings gives 20, followed by
        // the unit_sp02 string.
        distribution.normalPercent = AppUtil.doubleToStringRounded(normalCount / count * 100.0, 0) + distribution.getString(R.string.unit_sp02);
        // Time in a range is its count times the seconds per reading, truncated by the int cast.
        // For example, 20 × 36 = 720 seconds.
        distribution.normalTime = AppUtil.formatSeconds((long) (int) (normalCount * secondsPerReading));
        distribution.lowPercent = AppUtil.doubleToStringRounded(lowCount / count * 100.0, 0) + distribution.getString(R.string.unit_sp02);
        distribution.lowTime = AppUtil.formatSeconds((long) (int) (lowCount * secondsPerReading));
        distribution.mildPercent = AppUtil.doubleToStringRounded(mildCount / count * 100.0, 0) + distribution.getString(R.string.unit_sp02);
        distribution.mildTime = AppUtil.formatSeconds((long) (int) (mildCount * secondsPerReading));
        distribution.moderatePercent = AppUtil.doubleToStringRounded(moderateCount / count * 100.0, 0) + distribution.getString(R.string.unit_sp02);
        distribution.moderateTime = AppUtil.formatSeconds((long) (int) (moderateCount * secondsPerReading));
        distribution.moderate1Percent = AppUtil.doubleToStringRounded(moderate1Count / count * 100.0, 0) + distribution.getString(R.string.unit_sp02);
        distribution.moderate1Time = AppUtil.formatSeconds((long) (int) (moderate1Count * secondsPerReading));
        distribution.severePercent = AppUtil.doubleToStringRounded(severeCount / count * 100.0, 0) + distribution.getString(R.string.unit_sp02);
        distribution.severeTime = AppUtil.formatSeconds((long) (int) (secondsPerReading * severeCount));

        // Slices are added in the order normal, low, mild, moderate, moderate1, severe. The
        // renderers in updateChart are added in matching order, so slice i takes renderer i's
        // colour; lowCount therefore gets normal1Color.
        distribution.series.add(distribution.normalPercent, normalCount);
        distribution.series.add(distribution.lowPercent, lowCount);
        distribution.series.add(distribution.mildPercent, mildCount);
        distribution.series.add(distribution.moderatePercent, moderateCount);
        distribution.series.add(distribution.moderate1Percent, moderate1Count);
        distribution.series.add(distribution.severePercent, severeCount);
    }
    
    final void updateChart()
    {

	    // The chart is rebuilt from the stored series without recalculating anything, so it can be
	    // called again after a configuration change or a title toggle.
	    CategorySeries series = this.series;
		
	    
		//Assign colors to categories
		DefaultRenderer defaultRenderer = new DefaultRenderer();
		SimpleSeriesRenderer simpleSeriesRenderer = new SimpleSeriesRenderer();

		SimpleSeriesRenderer low = new SimpleSeriesRenderer();
		// The first renderer gets normalColor whatever its variable name, because only the order
		// of addSeriesRenderer calls pairs colours with slices.
		low.setColor(normalColor);
		defaultRenderer.addSeriesRenderer(low);

		SimpleSeriesRenderer normal = new SimpleSeriesRenderer();
		normal.setColor(normal1Color);
		defaultRenderer.addSeriesRenderer(normal);

		SimpleSeriesRenderer mild = new SimpleSeriesRenderer();
		mild.setColor(mildColor);
		defaultRenderer.addSeriesRenderer(mild);

		SimpleSeriesRenderer moderate = new SimpleSeriesRenderer();
		moderate.setColor(moderateColor);
		defaultRenderer.addSeriesRenderer(moderate);

		SimpleSeriesRenderer moderate1 = new SimpleSeriesRenderer();
		moderate1.setColor(moderate1Color);
		defaultRenderer.addSeriesRenderer(moderate1);

		SimpleSeriesRenderer severe = new SimpleSeriesRenderer();
		severe.setColor(severeColor);
		defaultRenderer.addSeriesRenderer(severe);

		
		// The legend is off because each slice is labelled with its own percent string.
		defaultRenderer.setShowLegend(false);
		defaultRenderer.setShowGrid(true);
		
		defaultRenderer.setTextTypeface("sans_serif", Typeface.NORMAL);
		defaultRenderer.setChartTitleTextSize(20);
		defaultRenderer.setLabelsTextSize(24);
		defaultRenderer.setLegendTextSize(20);
		defaultRenderer.setLegendHeight(80);
		
		defaultRenderer.setZoomEnabled(true);
		defaultRenderer.setExternalZoomEnabled(true);


		// Each call creates a new view.
		chartView = ChartFactory.getPieChartView(this, series, defaultRenderer);
		

		// add graphical view to activity
		chartContainer.removeAllViews();
		chartContainer.addView(chartView);

		chartView.repaint();
	}

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // The locale is reapplied before redrawing so that the chart is built under the updated
        // locale.
        AppUtil.updateLocale2(this);

        updateChart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try
        {
        	// The theme is set before super.onCreate and setContentView so the layout is inflated
        	// with it.
        	this.setTheme(R.style.MFC_Theme_Black);
            super.onCreate(savedInstanceState);
            
            setContentView(R.layout.report_piechart_sp02_distribution);
            database = DataStore.getInstance(this);

            // A missing extras bundle or byte array throws here and reaches the catch below, which
            // closes the activity.
            report = AppUtil.deserializeReading(getIntent().getExtras().getByteArray("com.talmeria.report.reading"));
            summary = getIntent().getExtras().getString("com.talmeria.graph.summary");

            titleView = (TextView) findViewById(R.id.report_sp02_title);
            titleView.setText(summary);
            
            // The series must exist before the load task runs, because calculateDistribution
            // clears and fills it.
            series = new CategorySeries("Sp02 Distribution");
            
            titleVisible = false;

            actionBar = getSherlock().getActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setBackgroundDrawable(new ColorDrawable(backgroundColor));

            // Loading runs asynchronously with the deserialized report.
            new Sp02LoadTask(this).execute(report);
        }
        catch (Exception e)
        {
            // Any failure during setup is logged and the activity is closed rather than showing a
            // partial screen.
            Log.e("MFC", "ReportPieSp02Distribution: onCreate()", e);
            finish();
        }
    }

    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getSupportMenuInflater().inflate(R.menu.menu_chart, menu);
        
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The up button simply closes this screen.
            case android.R.id.home:
                finish();
                break;
            case R.id.chart_show_title:

                titleView.setVisibility(titleVisible ? View.VISIBLE : View.GONE);
                titleVisible = !titleVisible;

                // The chart is rebuilt after the title's visibility changes.
                updateChart();
                break;
            case R.id.chart_email:

                // Without a premium licence, export is replaced by the premium advantages screen.
                if (!AppConfig.premiumLicense)
                {
                    startActivity(new Intent(this, PremiumAdvantages.class));
                    break;
                }

                FileOutputStream out = null;
                try
                {

                    // create a Bitmap
                    ScrollView view = (ScrollView) findViewById(R.id.report_sp02_root_scrollview);
                    // The bitmap takes the scroll view's current size. Before layout that size is
                    // zero, createBitmap throws, and the catch shows an error toast.
                    Bitmap bm = Bitmap.createBitmap(view.getWidth(),
                        view.getHeight(), Bitmap.Config.RGB_565);

                    // draw the report into the bitmap
                    Canvas c = new Canvas(bm);
                    view.draw(c);

                    // file name from monitor name and date
                    SimpleDateFormat sdf = new SimpleDateFormat("MMM-dd-yyyy");
                    String date = sdf.format(Calendar.getInstance().getTime());

                    // The report's monitor id selects the name from the monitors array; it starts
                    // both the file name and the mail subject.
                    String title = AppUtil.getArrayItem(this, R.array.monitors, report.getMonitorId());

                    String fileName = new StringBuilder(String.valueOf(title)).append("-").append(date).append(".jpg").toString();

                    File filesDir = AppUtil.getExternalAppDirectory(this);
                    // Images go under a per-person "graphs" folder in the app's external
                    // directory, which is created when missing.
                    File appTmp = new File(filesDir, new StringBuilder(String.valueOf(DataStore.getProfile2().getPersonId())).append("/graphs").toString());
                    if (!appTmp.exists())
                    {
                        appTmp.mkdirs();
                    }

                    graphFile = new File(appTmp, fileName);
                    // The false flag overwrites any existing file, so a second export of the same
                    // monitor on the same day replaces the first.
                    out = new FileOutputStream(graphFile.getPath(), false);
                    bm.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();

                    // Analytics
                    EasyTracker.getInstance(this).send(
                        MapBuilder.createEvent("Export", "Graph",
                            new StringBuilder("3-").append(AppUtil.getArrayItem(this, R.array.monitors, 3)).toString(), null)
                            .build());

                    // The file is scanned as media before sharing.
                    AppUtil.scanMediaFile(this, graphFile.getPath());

                    // The file is offered through a share chooser, with the file as the stream and
                    // the same text as subject and body.
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(graphFile));
                    String subject = new StringBuilder(String.valueOf(getString(R.string.mail_subject_graph))).append(" ").append(title).toString();
                    String message = new StringBuilder(String.valueOf(getString(R.string.mail_subject_graph))).append(" ").append(title).toString();

                    emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                        subject);
                    emailIntent.putExtra(Intent.EXTRA_TEXT,
                        message);
                    emailIntent.setType("image/jpg");

                    this.startActivity(Intent.createChooser(emailIntent,
                        getString(R.string.mail_title)));

                }
                catch (Exception e)
                {
                    Log.e("MFC", "ReportChart: sendGraph()", e);
                    AppUtil.showToast(this, getString(R.string.error_sending_image));
                }
                finally
                {

                    // The stream is closed whether or not the export succeeded; a failure to close
                    // is only logged.
                    if (out != null)
                    {
                        try
                        {
                            out.close();
                        }
                        catch (IOException e)
                        {
                            Log.e("MFC", "ReportChart: sendGraph()", e);
                        }
                    }
                }

                break;
            default:
                break;
        }
        // Every item, handled or not, is passed on to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        // record this activity as the current one
        AppConfig.MAIN_ACTIVITY = ReportPieSp02Distribution.class;

        // start service
        startService(new Intent(this, MFCService.class));
    }
}
