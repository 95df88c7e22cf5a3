/*
 * Checks the report screens (line chart, bio-data chart, heart-rate-zone pie and SpO2 pie) against
 * readings written straight into the DataStore, opening each activity with the extras its callers
 * use. setUp closes the store, calls TestSupport.runAsyncTasksAtOnce, and saves and selects a
 * 16-year-old person. tearDown resets the paused AsyncTask shadow and closes the store again.
 * Recordings are handed over as the serialized bytes of a reading read back from the database.
 * Chart contents are read by reflection from the achartengine GraphicalView's private dataset, and
 * a line chart counts as drawn once its toast has been shown.
 */
package com.talmeria.activity.report;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.myfitnesscompanion.R;
import com.talmeria.TestSupport;
import com.talmeria.data.BioReading;
import com.talmeria.data.DataStore;
import com.talmeria.data.PersonProfile;
import com.talmeria.data.Reading;
import com.talmeria.util.AppUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The Robolectric runner provides the application, looper and toast shadows used throughout.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {
	Application app;
	DataStore store;
	int personId;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The store is closed here and in tearDown, so it is closed on both sides of every test.
		DataStore.close();
		TestSupport.runAsyncTasksAtOnce();
		store = DataStore.getInstance(app);
		// a person of 16, as UserProfile saves and selects one (heart-rate zones without age offset)
		PersonProfile p = new PersonProfile();
		p.setName("Ann");
		Calendar born = Calendar.getInstance();
		born.add(Calendar.YEAR, -16);
		p.setBirthDate(born);
		p.setWeight(60);
		p.setEnabled(true);
		// Weight 60 and an enabled profile complete the person; the id is kept for every reading
		// stored below.
		personId = store.saveProfile(p, true);
		store.selectPerson(personId);
	}

	@After
	public void tearDown() {
		ShadowPausedAsyncTask.reset();
		DataStore.close();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The points of series s of the chart view drawn into the layout. */
	static List<Double> points(Activity a, int layoutId, int s) throws Exception {
		LinearLayout layout = (LinearLayout) a.findViewById(layoutId);
		GraphicalView view = (GraphicalView) layout.getChildAt(layout.getChildCount() - 1);
		// dataset is private in GraphicalView, so it is read by reflection.
		java.lang.reflect.Field f = GraphicalView.class.getDeclaredField("dataset");
		f.setAccessible(true);
		XYSeries series = ((XYMultipleSeriesDataset) f.get(view)).getSeriesAt(s);
		List<Double> ys = new ArrayList<Double>();
		for (int i = 0; i < series.getItemCount(); i++)
			ys.add(series.getY(i));
		return ys;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * A recording with one sample every 10 s (value1, value2), stored as the recorders store it, read back
	 * from the database and handed on as MeasurementDetail hands it to the charts.
	 */
	byte[] recording(int monitorId, double[] first, double[] second) {
		Reading r = new Reading();
		r.setPersonId(personId);
		r.setMonitorId(monitorId);
		// The first sample's value is also kept as reading1.
		r.setReading1("" + first[0]);
		ArrayList<BioReading> samples = new ArrayList<BioReading>();
		// Samples start ten minutes back and come every 10 s, so four samples span 30 s; second
		// must be at least as long as first.
		long t = System.currentTimeMillis() - 600000L;
		for (int i = 0; i < first.length; i++)
			samples.add(new BioReading(monitorId, t + i * 10000L, first[i], second[i]));
		r.setBioData(samples);
		store.putReadingAndSave(r);
		// Reading the row back, with exactly one expected, makes the serialized bytes those of the
		// stored form.
		List<Reading> stored = store.getReadings2(personId, monitorId, 2, "5000", 0, Long.MAX_VALUE, false, false, null, null, null, false);
		assertEquals(1, stored.size());
		return AppUtil.serializeReading(stored.get(0));
	}

	<T extends Activity> T open(Class<T> c, int monitorId, byte[] reading) {
		Intent i = new Intent(app, c);
		i.putExtra("com.talmeria.activity.monitor", monitorId);
		i.putExtra("com.talmeria.graph.summary", "Recording");
		i.putExtra("com.talmeria.report.reading", reading);
		T a = Robolectric.buildActivity(c, i).setup().get();
		// Idling after setup lets posted drawing finish before the test reads views.
		idle();
		return a;
	}

	@Test
	public void lineChartOfTypedInWeights() throws Exception {
		// weights as the Measurement screen stores them, one a day
		for (int k = 0; k < 4; k++) {
			Reading w = new Reading();
			w.setPersonId(personId);
			w.setMonitorId(0);
			w.setReading1("" + (70 + k));
			w.setManual(true);
			Calendar when = Calendar.getInstance();
			// Days -4 to -1, all inside the 10-day window the intent asks for.
			when.add(Calendar.DAY_OF_MONTH, k - 4);
			w.setDateTime(when);
			store.putReadingAndSave(w);
		}
		// as MonitorReadings' graph menu opens it
		Intent i = new Intent(app, ReportChart.class);
		i.putExtra("com.talmeria.report.starttime", System.currentTimeMillis() - 10L * 86400000L);
		i.putExtra("com.talmeria.report.endtime", System.currentTimeMillis());
		i.putExtra("com.talmeria.activity.monitor", 0);
		i.putExtra("com.talmeria.activity.report.type", 0);
		i.putExtra("com.talmeria.graph.summary", "Weight");
		ReportChart chart = Robolectric.buildActivity(ReportChart.class, i).setup().get();
		// GenerateChartTask runs on the thread pool; its result toast ends the draw
		for (int n = 0; n < 100 && ShadowToast.getLatestToast() == null; n++) {
			Thread.sleep(20);
			idle();
		}
		// The toast reports the number of readings drawn, here 4.
		assertEquals(app.getString(R.string.activity_title_monitor_readings) + ": 4", ShadowToast.getTextOfLatestToast());
		// weight has no reference values, so its reference lines are left out: the weights are series 0
		assertEquals(1, chart.dataset.getSeriesCount());
		List<Double> weights = points(chart, R.id.report_chart_graph, 0);
		List<Double> expected = new ArrayList<Double>();
		for (int k = 0; k < 4; k++)
			expected.add(70.0 + k);
		assertEquals(expected, weights);
	}

	@Test
	public void bioDataChartShowsTheSamplesOfARecording() throws Exception {
		double[] pulse = {80, 95, 120, 110};
		byte[] reading = recording(4, pulse, new double[] {0, 0, 0, 0});
		ReportChartBioData chart = open(ReportChartBioData.class, 4, reading);
		assertFalse(chart.isFinishing());
		List<Double> expected = new ArrayList<Double>();
		for (double v : pulse)
			expected.add(v);
		// The chart shows the recording's first values, one point per sample, in time order.
		assertEquals(expected, points(chart, R.id.report_chart_graph, 0));
	}

	@Test
	public void bioDataChartOfASingleSample() throws Exception {
		ReportChartBioData chart = open(ReportChartBioData.class, 4, recording(4, new double[] {80}, new double[] {0}));
		assertFalse(chart.isFinishing());
		// A single sample still draws, as one point, and the screen does not finish.
		assertEquals(java.util.Arrays.asList(80.0), points(chart, R.id.report_chart_graph, 0));
	}

	@Test
	public void heartRateZonesOfARecording() {
		// zones of a 16-year-old: <=99, 100-120, 121-140, 141-160, 161-180, >=181
		double[] pulse = {90, 90, 90, 90, 110, 110, 130, 150, 170, 190};
		ReportPieHeartRateZone pie = open(ReportPieHeartRateZone.class, 4, recording(4, pulse, new double[10]));
		// Max 190, min 90 and mean 1220 / 10 = 122 fill the 991, 992 and 993 placeholders.
		assertEquals(app.getString(R.string.max_min_avg).replace("991", "190").replace("992", "90").replace("993", "122"),
				text(pie, R.id.report_hrz_row2_left));
		String pct = app.getString(R.string.unit_sp02);
		// Four of ten samples at 90 give 40, the two at 110 give 20, and each other zone holds one
		// sample, 10; unit_sp02 supplies the percent sign.
		assertEquals("40" + pct, text(pie, R.id.report_hrz_row3_middle));
		assertEquals("20" + pct, text(pie, R.id.report_hrz_row4_middle));
		for (int id : new int[] {R.id.report_hrz_row5_middle, R.id.report_hrz_row6_middle, R.id.report_hrz_row7_middle, R.id.report_hrz_row8_middle})
			assertEquals("10" + pct, text(pie, id));
		// 90 s over 10 samples: 9 s a sample, zone 1 holds 36 s
		assertEquals(AppUtil.formatSeconds(36), text(pie, R.id.report_hrz_row3_right));
		// The chart layout holds exactly one child, the pie.
		assertEquals(1, ((LinearLayout) pie.findViewById(R.id.report_hrz_chart)).getChildCount());
	}

	@Test
	public void spo2DistributionOfARecording() {
		// ranges: >=95, <95, <90, <85, <80, <75
		double[] spo2 = {98, 97, 96, 96, 93, 92, 88, 83, 78, 70};
		double[] pulse = {60, 62, 64, 66, 68, 70, 72, 74, 76, 78};
		ReportPieSp02Distribution pie = open(ReportPieSp02Distribution.class, 3, recording(3, spo2, pulse));
		String pct = app.getString(R.string.unit_sp02);
		// 98, 97, 96, 96 give 40; 93, 92 give 20; 88, 83, 78, 70 give 10 each.
		assertEquals("40" + pct, text(pie, R.id.report_sp02_row3_middle));
		assertEquals("20" + pct, text(pie, R.id.report_sp02_row4_middle));
		for (int id : new int[] {R.id.report_sp02_row5_middle, R.id.report_sp02_row6_middle, R.id.report_sp02_row7_middle, R.id.report_sp02_row8_middle})
			assertEquals("10" + pct, text(pie, id));
		// Row 2 shows the highest SpO2 (98) and the highest pulse (78).
		assertTrue(text(pie, R.id.report_sp02_row2_left).contains("98" + pct));
		assertTrue(text(pie, R.id.report_sp02_row2_right).contains("78" + app.getString(R.string.unit_pulse)));
		assertEquals(1, ((LinearLayout) pie.findViewById(R.id.report_sp02_chart)).getChildCount());
	}

	/** Weights typed in on four days at 08:00, 14:00, 09:00 and 19:00; the chart opened as MonitorReadings' graph menu opens it. */
	ReportChart openWeightChart() throws Exception {
		// Readings 70 to 73 on days -4 to -1 at these hours, which the time-of-day filter later
		// tells apart.
		int[] hours = {8, 14, 9, 19};
		for (int k = 0; k < 4; k++) {
			Reading w = new Reading();
			w.setPersonId(personId);
			w.setMonitorId(0);
			w.setReading1("" + (70 + k));
			w.setManual(true);
			Calendar when = Calendar.getInstance();
			when.add(Calendar.DAY_OF_MONTH, k - 4);
			when.set(Calendar.HOUR_OF_DAY, hours[k]);
			when.set(Calendar.MINUTE, 0);
			w.setDateTime(when);
			store.putReadingAndSave(w);
		}
		Intent i = new Intent(app, ReportChart.class);
		i.putExtra("com.talmeria.report.starttime", System.currentTimeMillis() - 10L * 86400000L);
		i.putExtra("com.talmeria.report.endtime", System.currentTimeMillis());
		i.putExtra("com.talmeria.activity.monitor", 0);
		i.putExtra("com.talmeria.activity.report.type", 0);
		i.putExtra("com.talmeria.graph.summary", "Weight");
		ReportChart chart = Robolectric.buildActivity(ReportChart.class, i).setup().get();
		// Expects no toast before this one, so it suits only a freshly set-up test.
		waitForChart(0);
		return chart;
	}

	/** GenerateChartTask ends with its readings-count toast. */
	static void waitForChart(int shown) throws Exception {
		// Polls up to 100 times, about 2 s in all, until the toast count passes shown, then fails
		// if it has not.
		for (int n = 0; n < 100 && ShadowToast.shownToastCount() == shown; n++) {
			idle();
			Thread.sleep(20);
		}
		assertTrue(ShadowToast.shownToastCount() > shown);
	}

	static List<Double> expect(double... ys) {
		List<Double> l = new ArrayList<Double>();
		for (double y : ys)
			l.add(y);
		return l;
	}

	/** Taps one of the search action mode's items (start date 105, end date 106, refine 107). */
	static void searchItem(ReportChart chart, int id) throws Exception {
		// actionMode is private and is set only once the search mode has started (menu item 102);
		// before that it is null and this throws.
		java.lang.reflect.Field f = ReportChart.class.getDeclaredField("actionMode");
		f.setAccessible(true);
		com.actionbarsherlock.view.ActionMode mode = (com.actionbarsherlock.view.ActionMode) f.get(chart);
		// Calls the callback directly, as tapping the action item would.
		new ChartActionCallback(chart, (byte) 0).onActionItemClicked(mode, mode.getMenu().findItem(id));
		idle();
	}

	@Test
	public void chartDateAndTimeOfDayFiltersAndSummaryToggle() throws Exception {
		ReportChart chart = openWeightChart();
		assertEquals(expect(70, 71, 72, 73), points(chart, R.id.report_chart_graph, 0));
		// Menu item 102 starts the search action mode used below.
		shadowOf(chart).clickMenuItem(102);
		// start date: the day of the second reading, picked in the date dialog
		searchItem(chart, 105);
		android.support.v4.app.DialogFragment date = (android.support.v4.app.DialogFragment) chart.getSupportFragmentManager().findFragmentByTag("datePicker");
		Calendar day = Calendar.getInstance();
		// Day -3 is the day of the second reading, so the 70 of day -4 drops out.
		day.add(Calendar.DAY_OF_MONTH, -3);
		((com.talmeria.gui.DateTimePicker) date.getView().findViewById(R.id.fragment_datetime_datetimepicker)).setDate(day);
		date.getView().findViewById(R.id.fragment_datetime_ok_button).performClick();
		idle();
		// "between dates", then "morning"
		searchItem(chart, 107);
		android.support.v4.app.DialogFragment choice = (android.support.v4.app.DialogFragment) chart.getSupportFragmentManager().findFragmentByTag("fragment_select");
		android.widget.ListView options = ((android.app.AlertDialog) choice.getDialog()).getListView();
		int shown = ShadowToast.shownToastCount();
		options.performItemClick(options, 5, 5);
		waitForChart(shown);
		assertEquals(expect(71, 72, 73), points(chart, R.id.report_chart_graph, 0));
		searchItem(chart, 107);
		choice = (android.support.v4.app.DialogFragment) chart.getSupportFragmentManager().findFragmentByTag("fragment_select");
		options = ((android.app.AlertDialog) choice.getDialog()).getListView();
		shown = ShadowToast.shownToastCount();
		options.performItemClick(options, 1, 1);
		waitForChart(shown);
		// Of 71 at 14:00, 72 at 09:00 and 73 at 19:00, only 72 falls in 05:00 - 11:59.
		assertEquals(expect(72), points(chart, R.id.report_chart_graph, 0));
		assertTrue(text(chart, R.id.report_chart_title), text(chart, R.id.report_chart_title).endsWith("05:00 - 11:59"));
		// the summary toggle hides the title and redraws the same readings
		shadowOf(chart).clickMenuItem(103);
		assertEquals(android.view.View.GONE, chart.findViewById(R.id.report_chart_title).getVisibility());
		assertEquals(expect(72), points(chart, R.id.report_chart_graph, 0));
	}

	@Test
	public void chartExportOnTheFreeLicenceOpensPremiumAdvantages() throws Exception {
		ReportChart chart = openWeightChart();
		// Item 104 on the free licence opens PremiumAdvantages instead of exporting.
		shadowOf(chart).clickMenuItem(104);
		assertEquals(com.talmeria.activity.premium.PremiumAdvantages.class.getName(),
				shadowOf(chart).getNextStartedActivity().getComponent().getClassName());
	}

	/** One monitor: its limits, the reading columns of two typed-in readings and the series each of its graphs draws. */
	static final class ChartCase {
		final int monitor;
		final double max, min;
		/**
		 * Reading column number to the values of the two readings, in the order they were added.
		 */
		final java.util.Map<Integer, double[]> columns = new java.util.LinkedHashMap<Integer, double[]>();
		/**
		 * Report type to pairs of title and points; insertion order puts type 0 first, the graph
		 * drawn on opening.
		 */
		final java.util.Map<Integer, Object[]> graphs = new java.util.LinkedHashMap<Integer, Object[]>();

		ChartCase(int monitor, double max, double min) {
			this.monitor = monitor;
			this.max = max;
			this.min = min;
		}

		ChartCase col(int n, double first, double second) {
			columns.put(n, new double[] {first, second});
			return this;
		}

		/** report type, then pairs of series title id and its points */
		ChartCase graph(int type, Object... titlesAndPoints) {
			graphs.put(type, titlesAndPoints);
			return this;
		}
	}

	/** The series the chart view holds, as "title=[y, ...]". */
	static List<String> drawn(ReportChart chart) throws Exception {
		LinearLayout layout = (LinearLayout) chart.findViewById(R.id.report_chart_graph);
		GraphicalView view = (GraphicalView) layout.getChildAt(layout.getChildCount() - 1);
		java.lang.reflect.Field f = GraphicalView.class.getDeclaredField("dataset");
		f.setAccessible(true);
		XYMultipleSeriesDataset set = (XYMultipleSeriesDataset) f.get(view);
		// XYSeries keeps its title private, so it is read by reflection to label each series.
		java.lang.reflect.Field t = XYSeries.class.getDeclaredField("title");
		t.setAccessible(true);
		List<String> out = new ArrayList<String>();
		for (int s = 0; s < set.getSeriesCount(); s++) {
			List<Double> ys = new ArrayList<Double>();
			for (int i = 0; i < set.getSeriesAt(s).getItemCount(); i++)
				ys.add(set.getSeriesAt(s).getY(i));
			out.add(t.get(set.getSeriesAt(s)) + "=" + ys);
		}
		return out;
	}

	List<String> expected(Object[] titlesAndPoints) {
		List<String> out = new ArrayList<String>();
		// Pairs are resolved into the same "title=[y, ...]" form that drawn produces, so the lists
		// compare directly.
		for (int k = 0; k < titlesAndPoints.length; k += 2) {
			List<Double> ys = new ArrayList<Double>();
			for (double y : (double[]) titlesAndPoints[k + 1])
				ys.add(y);
			out.add(app.getString((Integer) titlesAndPoints[k]) + "=" + ys);
		}
		return out;
	}

	static double[] ys(double... v) {
		return v;
	}

	@Test
	public void chartOfEachMonitorDrawsItsSeriesReferenceLinesAndOtherGraphs() throws Exception {
		// Max and min come out as two-point reference lines; monitor 14 with 0 and 0 draws none,
		// and monitor 3 draws only its threshold, the min of 90.
		ChartCase[] cases = {
			new ChartCase(0, 75, 65).col(1, 70, 72).col(2, 22.1, 22.7).col(3, -5, -3).col(11, 20, 21).col(12, 55, 56).col(19, 80, 82)
				.graph(0, R.string.weight_max, ys(75, 75), R.string.weight_min, ys(65, 65), R.string.weight, ys(70, 72))
				.graph(28, R.string.weight_circumference, ys(80, 82)).graph(4, R.string.weight_bmi, ys(22.1, 22.7))
				.graph(5, R.string.weight_difference_from_goal, ys(-5, -3)).graph(27, R.string.weight_total_body_water, ys(55, 56))
				.graph(26, R.string.weight_total_body_fat, ys(20, 21)),
			new ChartCase(1, 140, 90).col(1, 93, 97).col(2, 60, 66).col(3, 120, 130).col(4, 80, 80)
				.graph(0, R.string.bloodpressure_max_systolic, ys(140, 140), R.string.bloodpressure_max_diastolic, ys(90, 90),
						R.string.bloodpressure_systolic, ys(120, 130), R.string.bloodpressure_diastolic, ys(80, 80))
				.graph(9, R.string.bloodpressure_map, ys(93, 97)).graph(8, R.string.bloodpressure_pulse, ys(60, 66)),
			new ChartCase(2, 8, 4).col(1, 5.5, 7.2)
				.graph(0, R.string.bloodglucose_max, ys(8, 8), R.string.bloodglucose_min, ys(4, 4), R.string.bloodglucose, ys(5.5, 7.2)),
			new ChartCase(3, 100, 90).col(1, 97, 94).col(2, 70, 75)
				.graph(0, R.string.threshold, ys(90, 90), R.string.sp02, ys(97, 94)).graph(33, R.string.unit_pulse, ys(70, 75)),
			new ChartCase(4, 180, 50).col(2, 72, 80).col(5, 45, 50)
				.graph(0, R.string.cardio_max, ys(180, 180), R.string.cardio_min, ys(50, 50), R.string.unit_pulse, ys(72, 80))
				.graph(30, R.string.cardio_hrv, ys(45, 50)),
			new ChartCase(5, 38, 36).col(1, 36.8, 37.5)
				.graph(0, R.string.temperature_max, ys(38, 38), R.string.temperature_min, ys(36, 36), R.string.temperature, ys(36.8, 37.5)),
			new ChartCase(6, 20, 10).col(1, 14, 16).col(3, 14, 16)
				.graph(0, R.string.respiration_max, ys(20, 20), R.string.respiration_min, ys(10, 10), R.string.unit_respiration, ys(14, 16)),
			new ChartCase(7, 5.2, 1).col(1, 5.0, 4.8).col(2, 1.2, 1.3).col(3, 3.0, 2.9).col(4, 1.5, 1.4)
				.graph(0, R.string.cholesterol_max, ys(5.2, 5.2), R.string.cholesterol_min, ys(1, 1), R.string.cholesterol_total, ys(5.0, 4.8),
						R.string.cholesterol_hdl, ys(1.2, 1.3), R.string.cholesterol_ldl, ys(3.0, 2.9), R.string.cholesterol_trigs, ys(1.5, 1.4)),
			new ChartCase(8, 450, 300).col(1, 400, 420).col(2, 3.1, 3.2).col(3, 4.0, 4.1)
				.graph(0, R.string.asthma_limit_green_zone, ys(450, 450), R.string.asthma_limit_yellow_zone, ys(300, 300), R.string.asthma_pef, ys(400, 420))
				.graph(23, R.string.asthma_fev1, ys(3.1, 3.2)).graph(24, R.string.asthma_fev6, ys(4.0, 4.1)),
			new ChartCase(10, 21, 10).col(1, 15, 18)
				.graph(0, R.string.iop_max, ys(21, 21), R.string.iop_min, ys(10, 10), R.string.unit_iop, ys(15, 18)),
			new ChartCase(14, 0, 0).col(1, 6, 8).col(2, 45, 60)
				.graph(0, R.string.insulin, ys(6, 8)).graph(29, R.string.carbs, ys(45, 60)),
			new ChartCase(18, 7.5, 4).col(1, 48, 53).col(2, 6.5, 7.0)
				.graph(0, R.string.bloodglucose_max, ys(7.5, 7.5), R.string.bloodglucose_min, ys(4, 4), R.string.bloodglucose_hba1c, ys(6.5, 7.0)),
		};
		// limits as SettingMonitor saves them, readings as the recorders store them
		for (ChartCase c : cases) {
			com.talmeria.data.MeasurementType m = DataStore.getMonitor2(c.monitor);
			m.setMaxValue(AppUtil.formatOneDecimal(c.max));
			m.setMinValue(AppUtil.formatOneDecimal(c.min));
			// Limits are saved per monitor before any chart opens.
			store.putMonitor(m, true);
			for (int k = 0; k < 2; k++) {
				Reading r = new Reading();
				r.setPersonId(personId);
				r.setMonitorId(c.monitor);
				for (java.util.Map.Entry<Integer, double[]> e : c.columns.entrySet())
					Reading.class.getMethod("setReading" + e.getKey(), String.class).invoke(r, "" + e.getValue()[k]);
				Calendar when = Calendar.getInstance();
				// Days -3 and -2, inside the 30-day window each chart asks for.
				when.add(Calendar.DAY_OF_MONTH, k - 3);
				r.setDateTime(when);
				store.putReadingAndSave(r);
			}
		}
		store.selectPerson(personId);
		// Failures are collected rather than asserted one by one, so a single run reports every
		// monitor that differs.
		List<String> failures = new ArrayList<String>();
		for (ChartCase c : cases) {
			// as MonitorReadings' graph menu opens it
			Intent i = new Intent(app, ReportChart.class);
			i.putExtra("com.talmeria.report.starttime", System.currentTimeMillis() - 30L * 86400000L);
			i.putExtra("com.talmeria.report.endtime", System.currentTimeMillis());
			i.putExtra("com.talmeria.activity.monitor", c.monitor);
			i.putExtra("com.talmeria.activity.report.type", 0);
			i.putExtra("com.talmeria.graph.summary", AppUtil.getArrayItem(app, R.array.monitors, c.monitor));
			int shown = ShadowToast.shownToastCount();
			ReportChart chart = Robolectric.buildActivity(ReportChart.class, i).setup().get();
			waitForChart(shown);
			// the options menu as the action bar asks the screen for it
			android.view.Menu menu = (android.view.Menu) Class.forName("com.android.internal.view.menu.MenuBuilder")
					.getConstructor(android.content.Context.class).newInstance(chart);
			// MenuBuilder is internal, so it is built by reflection to let the screen fill a real
			// options menu.
			chart.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, menu);
			android.view.MenuItem other = menu.findItem(R.string.other_graphs);
			List<Integer> listed = new ArrayList<Integer>();
			if (other.isVisible())
				for (int k = 0; k < other.getSubMenu().size(); k++)
					listed.add(other.getSubMenu().getItem(k).getItemId());
			// the submenu lists the monitor's graphs; monitors with one graph hide it, except glucose
			List<Integer> graphs = new ArrayList<Integer>(c.graphs.keySet());
			// Only type 0 means one graph, and the submenu is then expected hidden, except for
			// monitor 2, which lists its single graph.
			if (c.graphs.size() == 1 && c.monitor != 2)
				graphs.clear();
			if (!new java.util.HashSet<Integer>(graphs).equals(new java.util.HashSet<Integer>(listed)))
				failures.add("monitor " + c.monitor + " other graphs " + listed + " expected " + graphs);
			for (java.util.Map.Entry<Integer, Object[]> g : c.graphs.entrySet()) {
				if (g.getKey() != 0) {
					// the graph picked in the other-graphs submenu
					shown = ShadowToast.shownToastCount();
					// The graph's report type doubles as its item id in the submenu; choosing it
					// redraws and shows a new toast.
					chart.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, other.getSubMenu().findItem(g.getKey()));
					waitForChart(shown);
				}
				List<String> got = drawn(chart);
				if (!expected(g.getValue()).equals(got))
					failures.add("monitor " + c.monitor + " graph " + g.getKey() + ": " + got + " expected " + expected(g.getValue()));
			}
		}
		assertTrue(failures.toString(), failures.isEmpty());
	}
}
