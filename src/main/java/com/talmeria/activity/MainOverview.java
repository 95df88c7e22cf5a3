/*
 * Runs the main screen: it shows one tile per active monitor of the selected profile, a profile
 * picker in the action bar, and, on the free license, an ad banner. loadMonitors rebuilds the
 * tiles from DataStore, and updateMonitorDisplay renders each monitor's latest Reading into its
 * tile's text, date, colour and animations. Taps on a tile go through onMonitorSelected, which
 * sends a broadcast to request a sensor reading, opens another screen for a result, or starts or
 * stores a recording. Request codes sent with startActivityForResult are handled in
 * onActivityResult. statusReceiver listens for service broadcasts between onResume and onPause.
 * Most failures are caught, logged and reported to the analytics tracker rather than rethrown.
 */
package com.talmeria.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.StandardExceptionParser;
import com.talmeria.activity.premium.PremiumAdvantages;
import com.talmeria.data.DataStore;
import com.talmeria.data.MeasurementType;
import com.talmeria.data.Reading;
import com.talmeria.data.MonitorEvent;
import com.talmeria.gui.MonitorControl;
import com.talmeria.gui.OnMonitorControlClickListener;
import com.talmeria.service.MFCService;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;
import com.talmeria.util.Speaker;
import com.myfitnesscompanion.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * As the navigation listener it reacts to profile changes in the action-bar list; as the ad
 * listener it switches between the loaded banner and an animated fallback image.
 */
public class MainOverview extends SherlockActivity implements ActionBar.OnNavigationListener, AdListener
{
	/**
	 * Menu constants kept next to the activity; onPrepareOptionsMenu uses the literal 6, which
	 * equals MENU_INDEX_UPGRADE.
	 */
	protected static final int							MENU_USERPROFILE	= 1;

	protected static final int							MENU_MONITOR		= 0;

	protected static final int							MENU_INDEX_UPGRADE	= 6;

	/**
	 * Set to this activity in onCreate; the formatting helpers take it as their Context.
	 */
	Context												context;

	/**
	 * Mirrors the last value passed to onWindowFocusChanged.
	 */
	boolean												hasWindowFocus;

	private AnimationDrawable							adAnimation;

	private LinearLayout								monitorLayout;

	/**
	 * Created in onCreate on the UI thread, so Runnables posted to it run on the main thread.
	 */
	Handler												handler;

	/**
	 * Request codes passed to startActivityForResult; each is matched by a case in
	 * onActivityResult.
	 */
	static final int									ACTIVITY_REQUEST_READING			= 2;

	static final int									ACTIVITY_REQUEST_IDENTITY			= 4;

	private static final int							ACTIVITY_REQUEST_ENABLE_BLUETOOTH	= 31;

	static final int									ACTIVITY_REQUEST_TAKE_MEASUREMENT	= 3859;

	private static final int							ACTIVITY_REQUEST_PAYPAL				= 45;

	/**
	 * Obtained once in onCreate from Speaker.getInstance.
	 */
	private Speaker										appSettings;

	/**
	 * Monitor id that onMonitorSelected and the ACTIVITY_REQUEST_TAKE_MEASUREMENT result use for
	 * the sensor request, rather than the id passed in.
	 */
	int													selectedMonitor;

	/**
	 * True when onCreate turned Bluetooth on for active sensors while it was off; cleanUp then
	 * turns Bluetooth off again.
	 */
	private boolean										needsSensorReconnect;

	/**
	 * Position of the current profile in userAdapter; onNavigationItemSelected compares against it
	 * to tell a real change from a repeat of the same position.
	 */
	private int											selectedUserIndex;

	private BluetoothAdapter							bluetoothAdapter;

	/**
	 * At most one measurement spinner is kept; onMonitorSelected cancels the previous one before
	 * showing a new one.
	 */
	ProgressDialog										progressDialog;

	/**
	 * Maps a monitor id to its tile; loadMonitors empties and refills it, and id -1 holds the
	 * profile tile added last.
	 */
	HashMap<Integer, MonitorControl>					monitorViews;

	private ArrayAdapter<String>						userAdapter;

	/**
	 * A single receiver instance, registered for many actions in onResume and unregistered in
	 * onPause, so it only gets broadcasts while the screen is in the foreground.
	 */
	private BroadcastReceiver							statusReceiver						= new StatusReceiver(
																									this);

	/**
	 * Shared by every tile that addMonitorView creates.
	 */
	OnMonitorControlClickListener						monitorClickListener				= new MonitorClickHandler(
																									this);

	private ActionBar									actionBar;

	private AdView										adView;

	private ImageView									adImage;

	/**
	 * Becomes true once any ad arrives; after that, a later load failure keeps the ad view instead
	 * of switching back to the fallback image.
	 */
	private boolean										adLoaded;

	DataStore											dataStore;

	EasyTracker											tracker;

	/**
	 * Holds the action mode opened when a different profile is picked in the list.
	 */
	ActionMode											actionMode;

	/**
	 * Builds the banner only when AppConfig.freeLicense is set. It is also called again when the
	 * license purchase screen returns without success.
	 */
	private void setupAdBanner()
	{
		RelativeLayout adLayout = (RelativeLayout) findViewById(R.id.ad_layout);

		// With a paid license the whole ad area is hidden and none of the ad fields are set.
		if (!AppConfig.freeLicense)
		{
			// disable ad banner
			adLayout.setVisibility(View.GONE);

		}
		else
		{
			// enable ad banner
			adLayout.setVisibility(View.VISIBLE);

			// Reset before each load so onFailedToReceiveAd can fall back to the image until the
			// first ad is received.
			adLoaded = false;
			// Create an ad.
			adView = new AdView(this, AdSize.a, "YOUR_AD_UNIT_ID");
			// The ad callbacks below run on this activity and toggle between adView and adImage.
			adView.setAdListener(this);

			// Create an ad request.
			AdRequest adRequest = new AdRequest();

			// Start loading the ad in the background.
			adView.loadAd(adRequest);

			// Add the AdView to the view hierarchy.

			adLayout.addView(adView);

			// The animated fallback image keeps playing until onReceiveAd stops it; tapping it is
			// handled by AdImageClickListener.
			adImage = (ImageView) findViewById(R.id.ad_imageview);
			adImage.setImageResource(R.anim.mfc_ad);

			adAnimation = (AnimationDrawable) adImage.getDrawable();
			adAnimation.start();
			adImage.setOnClickListener(new AdImageClickListener(this));
		}
	}

	/**
	 * Asks the background side for a reading from monitor id by broadcast. If Bluetooth is off,
	 * only the enable prompt is shown; the later result in onActivityResult broadcasts
	 * connect.all, not a new reading request.
	 */
	private void requestSensorReading(int id)
	{
		if (bluetoothAdapter.isEnabled())
		{
			// When incoming Bluetooth connections are needed, the discoverable prompt is shown
			// first, so the device can be reached by a sensor that connects to the phone.
			if (dataStore.isBluetoothIncomingNeeded2())
			{
				// make sure discoverable is always on

				Intent discoverableIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
				discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0);

				startActivity(discoverableIntent);
			}

			// The monitor id rides in the extra, so the receiver knows which monitor's sensors
			// should report.
			Intent intent = new Intent("com.talmeria.action.bluetooth.monitor.sensors");
			intent.putExtra("com.talmeria.activity.monitor", id);

			sendBroadcast(intent);
		}
		else
		{
			// tell user to turn On Bluetooth then Reconnect

			enableBluetooth();
		}
	}

	// opens the screen for entering a reading by hand
	void startManualReading(int id)
	{
		Intent intent = new Intent(this, Measurement.class);
		intent.putExtra("com.talmeria.activity.monitor", id);
		// The result comes back under ACTIVITY_REQUEST_READING, where a monitor 8 reading may open
		// the zone dialog.
		intent.putExtra("com.talmeria.action.reading.manual", 0);

		startActivityForResult(intent, ACTIVITY_REQUEST_READING);
	}

	/**
	 * Turns one Reading into the text on its monitor's tile. The switch on monitor id picks which
	 * reading fields form the status string; the shared code after it sets category, assessment,
	 * animations and the date. It is synchronized with loadMonitors, which calls it while
	 * rebuilding tiles. A null reading or a monitor with no tile leaves the screen unchanged.
	 */
	private synchronized void updateMonitorDisplay(Reading reading)
	{
		try
		{
			// DataStore may hold no reading for a monitor; the tile then keeps its initial look.
			if (reading == null)
			{
				return;
			}

			// Tiles exist only for active monitors, so a reading for an inactive monitor has no
			// view and is dropped here.
			MonitorControl monitorView = monitorViews.get(reading.getMonitorId());

			if (monitorView == null)
			{
				// not found

				return;

			}

			// status starts empty, so an id that matches no case, and case 16 with no positive
			// value, leave the measurement text blank.
			String status = "";
			double value = 0;

			switch (reading.getMonitorId())
			{
				case 0:

					// Monitor 0: reading1 is the main value and reading2 a second value. With
					// reading1 "72.5" and reading2 "0", format_weight_no_bmi gets 72.5 and the
					// unit name. With reading2 "23.1", format_weight also gets 23.1.
					value = AppUtil.stringToDouble(reading.getReading2());

					if (value == 0)
					{
						if (reading.getReading1().contentEquals(""))
						{
							status = getString(R.string.monitor_readings_no_items);
						}
						else
						{
							status = String.format(
									getString(R.string.format_weight_no_bmi),
									reading.getReading1(),
									AppUtil.getUnitName(context,
											reading.getMonitorId(), reading.getUnit1()));
						}
					}
					else
					{
						if (reading.getReading1().contentEquals(""))
						{
							status = getString(R.string.monitor_readings_no_items);
						}
						else
						{
							status = String.format(
									getString(R.string.format_weight),
									reading.getReading1(),
									AppUtil.getUnitName(context,
											reading.getMonitorId(), reading.getUnit1()),
									reading.getReading2());
						}
					}

					break;

				case 1:
					// Monitor 1 keys on reading3. Reading3 and reading4 form the pair, and
					// reading2 is added as a pulse only when it parses above zero. With reading3
					// "120", reading4 "80" and reading2 "0", format_bloodpressure is used without
					// the pulse part.
					value = AppUtil.stringToDouble(reading.getReading3());

					if (value > 0)
					{
						double pulse = AppUtil.stringToDouble(reading.getReading2());

						if (pulse > 0)
						{
							status = String.format(getString(R.string.format_bloodpressure_bpm),
									reading.getReading3(),
									reading.getReading4(),
									AppUtil.getUnitName(context, reading.getMonitorId(),
											reading.getUnit1()),
									reading.getReading2(),
									getString(R.string.unit_pulse));
						}
						else
						{
							status = String.format(getString(R.string.format_bloodpressure),
									reading.getReading3(), reading.getReading4(),
									AppUtil.getUnitName(context,
											reading.getMonitorId(), reading.getUnit1()));
						}
					}
					else
					{
						status = getString(R.string.monitor_readings_no_items);
					}

					break;

				case 2:

					// Monitor 2 shows reading1 with its unit. When both the monitor and its device
					// are active, the reading's server flag is then cleared.
					value = AppUtil.stringToDouble(reading.getReading1());

					if (value == 0)
					{
						status = getString(R.string.monitor_readings_no_items);
					}
					else
					{
						status = String.format(
								getString(R.string.format_value_unit),
								reading.getReading1(),
								AppUtil.getUnitName(context,
										reading.getMonitorId(), reading.getUnit1()));
					}

					MeasurementType spirometer = dataStore.getMonitor2(reading.getMonitorId());

					if (spirometer.isActive())
					{
						if (DataStore.isDeviceActive(reading.getMonitorId()))
						{
							reading.setServerTmed(false);
						}
					}

					break;

				case 3:

					// Monitor 3 shows reading1 plus an optional pulse from reading2. The tile's
					// text colour is toggled only when reading1 is above zero.
					value = AppUtil.stringToDouble(reading.getReading1());

					if (value > 0)
					{
						double pulse = AppUtil.stringToDouble(reading.getReading2());

						if (pulse > 0)
						{
							status = String.format(getString(R.string.format_sp02),
									reading.getReading1(),
									getString(R.string.unit_sp02),
									reading.getReading2(),
									getString(R.string.unit_pulse));
						}
						else
						{
							status = String.format(
									getString(R.string.format_value_unit),
									reading.getReading1(),
									getString(R.string.unit_sp02));
						}

						// color options

						monitorView.toggleTextColor();
					}
					else
					{
						status = getString(R.string.monitor_readings_no_items);
					}

					break;

				case 4:

					// Monitor 4 keys on the pulse in reading2 and adds reading5 when that is also
					// positive; its text colour is toggled on every update, empty or not.
					double pulse = AppUtil.stringToDouble(reading.getReading2());

					if (pulse > 0)
					{
						double s1s2 = AppUtil.stringToDouble(reading.getReading5());

						if (s1s2 > 0)
						{
							status = String.format(
									getString(R.string.format_bpm_hrv),
									reading.getReading2(),
									getString(R.string.unit_pulse),
									reading.getReading5(),
									getString(R.string.unit_hrv));

						}
						else
						{

							status = String.format(
									getString(R.string.format_value_unit),
									reading.getReading2(),
									getString(R.string.unit_pulse));
						}
					}
					else
					{
						status = getString(R.string.monitor_readings_no_items);
					}

					// color options

					monitorView.toggleTextColor();

					break;

				case 5:

					// Monitors 5 and 6 show a single value, reading1 and reading3 respectively.
					// Both toggle the text colour unconditionally.
					value = AppUtil.stringToDouble(reading.getReading1());

					if (value == 0)
					{
						status = getString(R.string.monitor_readings_no_items);
					}
					else
					{
						status = String.format(
								getString(R.string.format_value_unit),
								reading.getReading1(),
								AppUtil.getUnitName(context,
										reading.getMonitorId(), reading.getUnit1()));
					}

					monitorView.toggleTextColor();

					break;

				case 6:

					value = AppUtil.stringToDouble(reading.getReading3());

					if (value == 0)
					{
						status = getString(R.string.monitor_readings_no_items);
					}
					else
					{
						status = String.format(
								getString(R.string.format_value_unit),
								reading.getReading3(),
								getString(R.string.unit_respiration));
					}

					monitorView.toggleTextColor();

					break;

				case 7:

					// get units

					if (reading.getReading1().contentEquals(""))
					{
						// Monitor 7 tests reading1 for the empty string, not for zero, so "0" is
						// still shown as a value.
						status = getString(R.string.monitor_readings_no_items);
					}
					else
					{
						status = String.format(
								getString(R.string.format_value_unit),
								reading.getReading1(),
								AppUtil.getUnitName(context,
										reading.getMonitorId(), reading.getUnit1()));
					}

					{

						String tempRemarkName = AppUtil.getRemarkName(MainOverview.this, reading.getMonitorId(),
								reading.getRemark());
					}

					break;

				case 9:

					// Monitor 9 shows its note text. The details string built below from
					// reading16, reading17 and reading1 is trimmed but not passed to the tile.
					if (reading.getNote() == null || reading.getNote().length() == 0)
					{
						status = getString(R.string.monitor_readings_no_items);
					}
					else
					{
						status = reading.getNote(); // this is exercise type
					}

					{
						String details = "";

						// reading16 is parsed as a duration in seconds and formatted; reading17
						// and a calorie count from reading1 are appended with two-space separators
						// when each parses above zero.
						if (AppUtil.stringToDouble(reading.getReading16()) > 0)
						{
							details = AppUtil.formatSeconds(AppUtil
									.parseDurationSeconds(reading.getReading16()));
						}

						if (AppUtil.stringToDouble(reading.getReading17()) > 0)
						{
							details = details + "  " + reading.getReading17();
						}

						if (AppUtil.stringToDouble(reading.getReading1()) > 0)
						{
							details = details + "  " + reading.getReading1() + " "
									+ getString(R.string.unit_calories);
						}

						details = details.trim();

					}

					break;

				// Monitor 8 shows reading1 in the peak-flow unit and colours the tile from
				// reading4 parsed as an int. The same field is used for the zone dialog in
				// onActivityResult.
				case 8:

					if (reading.getReading1().contentEquals(""))
					{
						status = getString(R.string.monitor_readings_no_items);
					}
					else
					{
						status = String.format(
								getString(R.string.format_value_unit),
								reading.getReading1(),
								getString(R.string.unit_pef));
					}

					// change monitor color to reflect pef severity

					monitorView.setAssessmentColor(AppUtil.stringToInt(reading.getReading4()));

					break;

				case 10:

					if (reading.getReading1().contentEquals(""))
					{
						status = getString(R.string.monitor_readings_no_items);
					}
					else
					{
						status = String.format(
								getString(R.string.format_value_unit),
								reading.getReading1(),
								getString(R.string.unit_iop));
					}

					break;

				case 11:
					// Monitor 11 first builds the answered-at text, then replaces it with the
					// no-items text unless the assessment is exactly "Submitted".
					status = getString(R.string.last_answered)
							+ AppUtil.formatDateWithTime(MainOverview.this,
									reading.getDateTime());

					if (!reading.getAssessment().contentEquals("Submitted")) // was submitted
					{
						status = getString(R.string.monitor_readings_no_items);
					}

					break;

				case 12:

					// Monitor 12 only checks whether an assessment exists, then clears the
					// reading's server flag, as monitor 17 does below.
					if (reading.getAssessment().contentEquals(""))
					{
						status = getString(R.string.monitor_readings_no_items);
					}
					else
					{
						status = getString(R.string.monitor_stool);
					}

					reading.setServerTmed(false);

					break;

				case 13:

					status = getString(R.string.monitor_readings_no_items);

					break;

				case 14:

					if (reading.getReading1().contentEquals(""))
					{
						status = getString(R.string.monitor_readings_no_items);
					}
					else
					{
						status = String.format(
								getString(R.string.format_value_unit),
								reading.getReading1(),
								getString(R.string.units));

					}

					break;

				case 15:

					if (reading.getReading17().contentEquals(""))
					{
						status = getString(R.string.monitor_readings_no_items);
					}
					else
					{
						status = reading.getReading17();
					}

					break;

				case 16:

					// Monitor 16 formats reading2 with the conductance unit and reading1 in
					// degrees. With reading2 at zero or below, no case sets status and it stays
					// empty.
					value = AppUtil.stringToDouble(reading.getReading2());

					if (value > 0)
					{
						status = String.format(
								getString(R.string.format_bpm_hrv),
								reading.getReading2(),
								getString(R.string.unit_microsiemens),
								reading.getReading1(),
								getString(R.string.unit_celcius));
					}

					break;

				case 17:

					if (reading.getReading1().contentEquals(""))
					{
						status = getString(R.string.monitor_readings_no_items);
					}
					else
					{
						status = String.format(
								getString(R.string.format_value_unit),
								reading.getReading1(),
								AppUtil.getUnitName(context,
										reading.getMonitorId(), reading.getUnit1()));
					}

					reading.setServerTmed(false);

					break;

				case 18:

					value = AppUtil.stringToDouble(reading.getReading1());

					if (value == 0)
					{
						status = getString(R.string.monitor_readings_no_items);
					}
					else
					{
						status = String.format(getString(R.string.format_hba1c),
								reading.getReading1(),
								getString(R.string.unit_hba1c),
								reading.getReading2(),
								getString(R.string.unit_percentage));
					}

					break;

				case 19:

					// Monitor 19: reading18 is the name. Each number/unit pair is blank when the
					// number parses to zero or less, and each unit is also blank when its index is
					// -1. With reading2 "500" and unit2 1, the strength part is "500" and element
					// 1 of medication_strength.
					if (reading.getReading18().contentEquals(""))
					{
						status = getString(R.string.monitor_readings_no_items);
					}
					else
					{
						status = String.format(
								getString(R.string.format_medication),
								reading.getReading18(),
								(AppUtil.stringToDouble(reading.getReading2()) <= 0) ? "" : reading.getReading2(),

								((AppUtil.stringToDouble(reading.getReading2()) <= 0) || (reading.getUnit2() == -1)) ? ""
										: getResources().getStringArray(R.array.medication_strength)[reading
												.getUnit2()],

								(AppUtil.stringToDouble(reading.getReading1()) <= 0) ? "" : reading.getReading1(),
								((AppUtil.stringToDouble(reading.getReading1()) <= 0) || (reading.getUnit1() == -1)) ? ""
										: getResources().getStringArray(R.array.medication_dose)[reading
												.getUnit1()]);
					}

					break;

				case 28:

					// Monitor 28 always shows an empty status.
					status = "";

					break;

				default:
					// Any other id is only logged; the shared display code below still runs with
					// an empty status.
					Log.e("MFC", "MainOverview: updateMonitor: Monitor id is not set.");
			}

			// Reads the monitor's settings to decide visibility, animations and date; the inner
			// try keeps a failure there from hiding the status already built.
			MeasurementType monitor = dataStore.getMonitor2(reading.getMonitorId());

			try
			{
				// Category 0 means none and gives an empty label, without calling getCategoryName.
				String category = (reading.getCategory() == 0) ? "" : AppUtil.getCategoryName(
						context,
						reading.getMonitorId(),
						reading.getCategory());

				if (monitor.isOutputShown())
				{
					monitorView.setMeasurement(status);
					monitorView.setCategory(category);
					monitorView.setAssessment(reading.getAssessment());
				}
				else
				{

					// With output hidden, the assessment is cleared. AppConfig.hideReadingValues
					// then replaces the value with a generic last-reading label and blanks the
					// category.
					monitorView.setMeasurement(AppConfig.hideReadingValues ? context
							.getString(R.string.monitor_last_reading)
							: status);
					monitorView.setAssessment("");
					monitorView.setCategory(AppConfig.hideReadingValues ? "" : category);

				}

				// Status 5 rebinds the tile's type before starting the battery animation; status 7
				// refreshes the battery icon first. Other statuses leave the battery display
				// alone.
				switch (monitor.getStatus())
				{
					case 5:
						monitorView.bindType(context, monitor.getMonitorId());
						monitorView.startBatteryAnimation();
						break;

					case 7:
						monitorView.updateBatteryIcon();
						monitorView.startBatteryAnimation();
						break;
				}

				// Recording takes priority over auto-recording, which takes priority over the
				// device-activity checks.
				if (monitor.isRecording())
				{
					monitorView.startRecordingAnimation();
				}
				else if (monitor.isAutoRecording())
				{
					// show idle icon

					monitorView.setRecordingVisibility(monitor.isAutoRecording());
				}
				else
				{
					// A continuous monitor with an active device shows the sync animation, or a
					// Bluetooth-off state when the adapter is disabled. For other monitors, except
					// id 9, the recording indicator follows whether the device is active.
					boolean isActive = DataStore.isDeviceActive(monitor.getMonitorId());

					if ((monitor.isActive() && isActive) && monitor.isContinuous())
					{
						if (AppUtil.isBluetoothEnabled())
						{
							monitorView.startSyncAnimation();
						}
						else
						{
							monitorView.showBluetoothDisabled();
						}
					}

					else if (monitor.getMonitorId() != 9)
					{
						// monitor 9 keeps its indicator whether its device is active or not

						monitorView.setRecordingVisible(isActive);
					}
				}

				// show relative date time

				if (status.contains(getString(R.string.monitor_readings_no_items)))
				{
					// An empty tile gets no date. The check is by substring, so any status
					// containing the no-items text counts.
					monitorView.setDate("");
				}
				else
				{
					// While recording, the tile shows elapsed time since the recording start
					// instead of the reading's date.
					if (monitor.isRecording())
					{
						// display recording since

						monitorView.setStatus(getString(R.string.rec)
								+ " "
								+ AppUtil
										.diffBetweenTwoDates(System.currentTimeMillis(), monitor.getRecordingStart()));
					}
					else
					{
						monitorView.setDate(AppUtil.formatRelativeDateTime(this, reading.getDateTime()));
					}
				}
			}
			catch (Exception e)
			{
				// error

				StandardExceptionParser parser = new StandardExceptionParser(
						MainOverview.this, null);

				// Failures in the display stage are reported under their own label, separate from
				// the outer catch.
				tracker.send(MapBuilder.createException(parser
						.getDescription("MainOverview-displayData" + e.getStackTrace(), e),
						Boolean.valueOf(false)).build());

				Log.e("MFC", "MainOverview:displayData(): ", e);
			}
		}
		catch (Exception ex)
		{
			// The outer catch covers the per-monitor switch; reading is non-null here because null
			// returned earlier.
			StandardExceptionParser parser = new StandardExceptionParser(
					MainOverview.this, null);

			tracker.send(MapBuilder.createException(parser
					.getDescription("MainOverview-updateMonitor" + ex.getStackTrace(), ex),
					Boolean.valueOf(false)).build());

			Log.e("MFC", "MainOverview:updateMonitor: " + reading.getMonitorId() + "  error: "
					+ ex.getMessage());
		}
	}

	/**
	 * Opens the license purchase screen with a message. Its result is handled under
	 * ACTIVITY_REQUEST_PAYPAL: success asks the service to validate the device, anything else sets
	 * up the ad banner again.
	 */
	private void showPayPalLicense(String msg)
	{
		Intent paypal_intent = new Intent(this, PayPalBuyLicense.class);

		paypal_intent.putExtra("com.talmeria.action.response.message", msg);

		startActivityForResult(paypal_intent, ACTIVITY_REQUEST_PAYPAL);
	}

	/**
	 * Rebuilds the profile list in the action bar from DataStore's profile names.
	 */
	private void setupUserSpinner()
	{
		// setup user spinner

		try
		{
			userAdapter = new ArrayAdapter<String>(this,
					R.layout.sherlock_spinner_dropdown_item,
					dataStore.getProfileNames());

			// selectedUserIndex is stored before the selection is set, so the
			// onNavigationItemSelected callback this triggers sees an unchanged position and does
			// not open the action mode.
			selectedUserIndex = userAdapter.getPosition(dataStore.getProfile2().getName());

			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

			actionBar.setListNavigationCallbacks(userAdapter, this);
			actionBar.setSelectedNavigationItem(selectedUserIndex);
		}
		catch (Exception ex)
		{
			StandardExceptionParser parser = new StandardExceptionParser(
					MainOverview.this, null);

			tracker.send(MapBuilder.createException(parser
					.getDescription("MainOverview-initialiseUsers" + ex.getStackTrace(), ex),
					Boolean.valueOf(false)).build());

			Log.e("MFC", "MainOverview: initialiseUsers: ", ex);
		}
	}

	/**
	 * Creates a tile for monitor index, adds it to the layout in call order and registers it in
	 * monitorViews, replacing any tile already mapped to that index.
	 */
	private void addMonitorView(int index)
	{
		try
		{
			MonitorControl monitorView = new MonitorControl(this, index);

			monitorView.setPadding(1, 1, 1, 1);

			monitorView.setListener(monitorClickListener);

			monitorLayout.addView(monitorView);

			monitorViews.put(index, monitorView);
		}
		catch (Exception ex)
		{
			// A failed tile is printed and skipped; the remaining monitors are still added by the
			// caller.
			ex.printStackTrace();
		}
	}

	/**
	 * Both branches report back under ACTIVITY_REQUEST_ENABLE_BLUETOOTH. The discoverable request
	 * is used when incoming connections are needed, since the system turns Bluetooth on as part of
	 * that prompt.
	 */
	private void enableBluetooth()
	{
		if (dataStore.isBluetoothIncomingNeeded2())
		{

			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			enableBtIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0);
			startActivityForResult(enableBtIntent, ACTIVITY_REQUEST_ENABLE_BLUETOOTH);
		}
		else
		{
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, ACTIVITY_REQUEST_ENABLE_BLUETOOTH);
		}
	}

	/**
	 * Handles a tap on a monitor: stores a running recording, starts a recording on a recordable
	 * monitor, or requests a reading for the selected monitor and shows a progress dialog.
	 */
	void onMonitorSelected(int id)
	{
		// The tile is looked up by id, so a tap must come from a monitor that loadMonitors added.
		MeasurementType monitor = dataStore.getMonitor2(id);
		MonitorControl monitorView = monitorViews.get(id);

		if (monitor.isRecording())
		{
			// Tapping a recording monitor ends the recording: the animation stops and
			// StoreRecordingTask writes it on a new thread, off the UI thread.
			AppUtil.showToast(this, getString(R.string.store_to_file));

			monitorView.stopRecordingAnimation();

			new Thread(new StoreRecordingTask(this, id)).start();
		}
		else if (!AppConfig.premiumLicense || !monitor.isAutoRecording())
		{
			// Resets per-monitor AppConfig flags before a new request. The switch is on
			// selectedMonitor, not on id.
			switch (selectedMonitor)
			{
				case 3:
					AppConfig.sp02 = false;
					break;

				case 4:
					AppConfig.oneTimeReadingDone = false;

					// With sensor 27 active, monitor 4 goes through a device-discovery screen
					// instead. That is the platform BLE screen when the feature exists, or the
					// model-specific screen for the two listed models. The reading is requested
					// later, when ACTIVITY_REQUEST_TAKE_MEASUREMENT returns.
					if (DataStore.getSensor2(27).isActive())
					{
						int sensorId = DataStore.getSensor2(27).getSensorId();

						if (getPackageManager().hasSystemFeature("android.hardware.bluetooth_le"))
						{
							startActivityForResult(new Intent(this, BleDiscoverDevices.class),
									ACTIVITY_REQUEST_TAKE_MEASUREMENT);
						}
						else if (Build.MODEL.toUpperCase().contains("I9500")
								|| Build.MODEL.toUpperCase().contains("I9505"))
						{
							startActivityForResult(new Intent(this, BleDiscoverDevicesSamsung.class),
									ACTIVITY_REQUEST_TAKE_MEASUREMENT);
						}

						// drop the current connection of the sensor
						Intent intent = new Intent("com.talmeria.action.bluetooth.device.disconnect");
						// The sensor's current connection is dropped and the method returns, so no
						// progress dialog is shown on this path, even when neither discovery
						// screen was started.
						intent.putExtra("com.talmeria.activity.sensor.id", sensorId);

						sendBroadcast(intent);

						return;
					}

					break;

				case 5:
					AppConfig.temperature = false;
					break;

				case 6:
					AppConfig.oneTimeReadingDone = false;
					break;
			}

			// The spinner is shown right after the request is broadcast; MeasurementCancelListener
			// handles the cancel button.
			requestSensorReading(selectedMonitor);

			String message = getString(R.string.take_measurement);

			if (progressDialog != null)
			{
				progressDialog.cancel();
				progressDialog = null;
			}

			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(message);
			progressDialog.setCancelable(true);
			progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
					new MeasurementCancelListener(this));
			progressDialog.show();
		}
		else
		{
			// start recording

			monitorView.startRecordingAnimation();

			// Premium auto-recording monitors start a recording instead of a single reading; the
			// start time feeds the elapsed-time label in updateMonitorDisplay.
			monitor.setRecording(true);
			monitor.setRecordingStart(System.currentTimeMillis());

			dataStore.putMonitor(monitor, false);
		}
	}

	/**
	 * Quits the app: it marks the exit in AppConfig, disconnects all sensors, saves the current
	 * person id, and turns Bluetooth off again if onCreate had turned it on.
	 */
	private void cleanUp()
	{
		try
		{
			AppConfig.isExit = true;

			sendBroadcast(new Intent("com.talmeria.action.bluetooth.disconnect.all"));

			// Mode 0 is the private mode; onCreate reads FirstTimeHelp from the same file and
			// onWindowFocusChanged uses it for its freemium flag.
			SharedPreferences settings = getSharedPreferences("MyFitnessCompanionPrefs", 0);
			SharedPreferences.Editor editor = settings.edit();

			// remember who was last active

			editor.putInt("com.talmeria.personid", DataStore.getPersonId());
			editor.commit();

			if (needsSensorReconnect)
			{
				AppUtil.disableBluetooth();
			}

			// Returns result code 7 to the activity that started this one, then finishes.
			setResult(7, new Intent());
			finish();
		}
		catch (Exception ex)
		{
			StandardExceptionParser parser = new StandardExceptionParser(
					MainOverview.this, null);

			tracker.send(MapBuilder.createException(parser
					.getDescription("MainOverview-doCleanUp" + ex.getStackTrace(), ex),
					Boolean.valueOf(false)).build());

			Log.e("MFC", "MainOverView Quit: ", ex);
		}
	}

	// lists the reminders of a monitor in a dialog
	void showReminders(int id)
	{
		// Builds one line per reminder of this person and monitor. An empty list gives an empty
		// message with the buttons still shown.
		int personId = DataStore.getPersonId();

		String message = "";

		for (MonitorEvent reminder : dataStore.getRemindersForMonitor(personId, id))
		{
			int repeatType = reminder.getFrequencyId();
			int day = reminder.getDayId();

			String[] reminderNames = getResources().getStringArray(R.array.reminders);
			String[] dayNames = getResources().getStringArray(R.array.days);

			// Repeat type 1 adds the day name; day ids start at 1, so day 3 reads dayNames[2].
			if (repeatType == 1)
			{
				message = message + AppUtil.formatTimeOfDay(context, reminder.getTimeStamp()) + " "
						+ reminder.getDescription() + " " + reminderNames[repeatType] + " ("
						+ dayNames[day - 1] + ")\n";

				continue;
			}

			message = message + AppUtil.formatTimeOfDay(context, reminder.getTimeStamp()) + " "
					+ reminder.getDescription() + " " + reminderNames[repeatType] + "\n";
		}

		// The dialog title is the monitor's name, taken from the monitors array at index id.
		String title = getApplicationContext().getResources().getStringArray(R.array.monitors)[id];

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message.toLowerCase());
		builder.setNegativeButton(R.string.cancel, new ReminderCancelListener(this));

		// Adding a reminder is offered only for an active monitor; editing is offered regardless.
		if (dataStore.getMonitor2(id).isActive())
		{
			builder.setNeutralButton(R.string.add, new ReminderAddListener(this, id, personId));
		}

		builder.setPositiveButton(R.string.edit, new ReminderEditListener(this, id));
		builder.show();
	}

	/**
	 * Loads all monitors to display. Removes the monitor views from the layout and adds one for
	 * each enabled monitor.
	 */
	final synchronized void loadMonitors()
	{

		// Tiles are removed and rebuilt in full, so calling it after a profile switch leaves no
		// tiles from the old profile.
		try
		{

			for (MonitorControl monitor : monitorViews.values())
			{
				monitorLayout.removeView(monitor);
			}
			monitorViews.clear();

			// display monitors

			Collection<MeasurementType> monitors = dataStore.getMonitorMap().values();

			List<MeasurementType> list = new ArrayList<MeasurementType>(monitors);

			try
			{
				// An empty map reloads the profile and, when that yields monitors, rebuilds the
				// views by calling this method again.
				if ((monitors == null) || (monitors.size() == 0))
				{
					// load the default profile
					Log.e("MFC", "MainOverview: monitors is zero load default user profile");

					dataStore.reloadProfile();

					// When reloading still gives no monitors, the code below runs on the empty
					// list and only the profile tile is added.
					if (dataStore.getMonitorMap().size() > 0)
					{
						loadMonitors(); // reload from new profile
						return;
					}
				}
				else
				{
					// Swaps the first and tenth monitor in display order. With fewer than ten
					// monitors this throws, the catch reports it and reloads the profile, and the
					// unswapped list is still used below.
					Collections.swap(list, 0, 9);
				}
			}
			catch (Exception ex)
			{
				StandardExceptionParser parser = new StandardExceptionParser(
						this, null);

				tracker.send(MapBuilder.createException(parser
						.getDescription("MainOverview-loadView1" + ex.getStackTrace(), ex),
						Boolean.valueOf(false)).build());

				dataStore.reloadProfile();
			}

			// Only active monitors get a tile, each filled at once from its stored reading; the
			// profile tile with id -1 is added last, after the loop.
			for (MeasurementType monitor : list)
			{
				if (monitor.isActive())
				{
					addMonitorView(monitor.getMonitorId());

					updateMonitorDisplay(dataStore.getReading(monitor.getMonitorId()));
				}
			}

			// add user profile - person
			addMonitorView(-1);
		}
		catch (Exception ex)
		{
			StandardExceptionParser parser = new StandardExceptionParser(
					MainOverview.this, null);

			tracker.send(MapBuilder.createException(parser
					.getDescription("MainOverview-loadView2" + ex.getStackTrace(), ex),
					Boolean.valueOf(false)).build());
		}
	}

	/**
	 * Callable from any thread; the work is posted to handler and runs as UpdateViewRunnable on
	 * the main thread.
	 */
	void updateViewInBackground()
	{
		try
		{
			handler.post(new UpdateViewRunnable(this));
		}
		catch (Exception ex)
		{
			StandardExceptionParser parser = new StandardExceptionParser(
					MainOverview.this, null);

			tracker.send(MapBuilder.createException(parser
					.getDescription("MainOverview-updateViewInBackGround" + ex.getStackTrace(), ex),
					Boolean.valueOf(false)).build());

			Log.e("MFC", "MainOverview: updateViewInBackGround: ", ex);
		}
	}

	void showExercise()
	{
		Intent intent = new Intent(this, Exercise.class);
		// Brings an existing instance of the exercise screen to the front instead of starting a
		// new one on top.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		startActivity(intent);
	}

	/**
	 * Opens the store listing for the messaging client package in a new task, so it also works
	 * when context is not an Activity.
	 */
	public void goToMarket(Context context)
	{
		String uriString = "market://details?id=com.skype.raider";

		Uri marketUri = Uri.parse(uriString);
		Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);

		marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(marketIntent);
	}

	// Call from an activity, passing in a valid Skype URI
	public void initiateSkypeUri(Context context, String uri)
	{

		// Make sure the Skype for Android client is installed.

		if (!isSkypeClientInstalled(context))
		{
			// Without the client installed, the store page is opened and the URI is dropped.
			goToMarket(context);
			return;
		}

		// Create the Intent from our Skype URI.

		Uri skypeUri = Uri.parse(uri);
		Intent skypeIntent = new Intent(Intent.ACTION_VIEW, skypeUri);

		// The intent is pinned to one component of that package, so no chooser appears.
		skypeIntent.setComponent(new ComponentName("com.skype.raider", "com.skype.raider.Main"));
		skypeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(skypeIntent);
	}

	// Determine whether the Skype for Android client is installed on this device.
	public boolean isSkypeClientInstalled(Context myContext)
	{
		PackageManager myPackageMgr = myContext.getPackageManager();
		String uri = "com.skype.raider";
		try
		{
			// getPackageInfo throws NameNotFoundException when the package is not installed; that
			// exception is the only test used.
			myPackageMgr.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return (false);
		}
		return (true);
	}

	/**
	 * data is read without a null check in the identity and reading branches, so those results
	 * must carry an intent.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Reading reading;
		int personId;

		switch (requestCode)
		{

			case ACTIVITY_REQUEST_ENABLE_BLUETOOTH:

				// An accepted discoverable prompt with duration 0 also returns 0, so the adapter
				// state decides.
				if (resultCode == RESULT_CANCELED && !bluetoothAdapter.isEnabled())
				{
					// Bluetooth still off after the prompt: the user is told and no connection is
					// attempted.
					com.talmeria.util.AppUtil.showToast(this,
							getString(R.string.sensor_bluetooth_off));
				}
				else
				{
					sendBroadcast(new Intent("com.talmeria.action.bluetooth.connect.all"));
				}

				break;

			case ACTIVITY_REQUEST_IDENTITY:

				switch (resultCode)
				{
					case RESULT_CANCELED:

						// A cancelled identity screen with no person id closes this screen. With
						// an id, that person is selected without rebuilding the spinner.
						personId = data.getIntExtra("com.talmeria.personid", -1);

						if (personId == -1)
						{
							finish();
						}
						else
						{
							// set person to connected sensor

							dataStore.selectPerson(personId);
						}

						break;

					case RESULT_OK:

						// show last user

						personId = data.getIntExtra("com.talmeria.personid", -1);

						dataStore.selectPerson(personId);

						// After a confirmed identity, the spinner is rebuilt for the new profile
						// and Bluetooth is requested only when a sensor is active.
						setupUserSpinner();

						if (DataStore.hasActiveSensor())
						{
							enableBluetooth();
						}

						break;
				}

				break;

			case ACTIVITY_REQUEST_TAKE_MEASUREMENT:

				// Follows the discovery screen that onMonitorSelected opens for monitor 4,
				// whatever its result code.
				requestSensorReading(selectedMonitor);

				break;

			case ACTIVITY_REQUEST_READING:

				switch (resultCode)
				{
					case RESULT_OK:

						// extract the measurement from the
						// activity

						reading = (Reading) data.getExtras().getSerializable(
								"com.talmeria.action.reading");

						// Only monitor 8 needs extra handling. The severity comes from the stored
						// reading for the monitor, not from the returned one.
						if (reading.getMonitorId() == 8)
						{

							Reading pef = dataStore.getReading(reading.getMonitorId());
							MeasurementType monitor = dataStore.getMonitor2(reading.getMonitorId());

							if (monitor.isActionPlanActive())
							{
								// display asthma zone
								AppUtil.showAsthmaZoneDialog(this,
										AppUtil.stringToInt(pef.getReading4())); // get severity
							}
						}

						break;
				}

				break;

			case ACTIVITY_REQUEST_PAYPAL:

				if (resultCode == RESULT_OK)
				{
					// send PayPal activation code to validate device
					sendBroadcast(new Intent("com.talmeria.action.validate.device"));
				}
				else
				{
					// show ad banner
					setupAdBanner();
				}

				break;
		}
	}

	@Override
	public void onBackPressed()
	{
		// With active sensors or incoming Bluetooth in use, Back only sends the task to the
		// background so connections stay up; otherwise it quits through cleanUp.
		if (dataStore.hasActiveSensorType() || dataStore.isBluetoothIncomingNeeded2())
		{
			moveTaskToBack(true);

			// The toast is shown only for the active-sensor case, not when only incoming Bluetooth
			// is needed.
			if (DataStore.hasActiveSensorType())
			{
				AppUtil.showToast(this, "Active sensors are still connected");
			}
		}
		else
		{
			cleanUp();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Reapplies the app's language setting, which a configuration change may have replaced.
		AppUtil.updateLocale2(this); // update for changed language/region
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		try
		{
			// The theme is set before super.onCreate and setContentView, so the inflated views use
			// it.
			setTheme(R.style.MFC_Theme);

			super.onCreate(savedInstanceState);

			setContentView(R.layout.main_overview);

			AppUtil.updateLocale2(this); // update for latest language/region

			context = this;

			handler = new Handler();

			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

			// DataStore, Speaker and EasyTracker are shared instances; the activity keeps
			// references and other methods use them from here on.
			dataStore = DataStore.getInstance(this);

			appSettings = Speaker.getInstance(this);

			monitorViews = new HashMap<Integer, MonitorControl>();

			tracker = EasyTracker.getInstance(this);

			needsSensorReconnect = false;

			boolean isLastProfile = dataStore.getProfile2().isEnabled();

			// Bluetooth is requested at start only when the profile is enabled and has an active
			// sensor; needsSensorReconnect records whether it was off beforehand.
			if (DataStore.hasActiveSensor() && isLastProfile)
			{
				needsSensorReconnect = !AppUtil.isBluetoothEnabled();

				enableBluetooth();
			}

			if (!AppConfig.freeLicense)
			{
				// send to service
				sendBroadcast(new Intent("com.talmeria.action.validate.device"));
			}

			actionBar = getSherlock().getActionBar();

			actionBar.setDisplayShowTitleEnabled(false);

			monitorLayout = (LinearLayout) findViewById(R.id.mainoverview_main_linearlayout);

			AppUtil.disablePermanentMenuKey(this);

			SharedPreferences settings = getSharedPreferences("MyFitnessCompanionPrefs", 0);

			// The help screen opens at every start until something stores FirstTimeHelp as false;
			// the default is true.
			boolean isFirstTime = settings.getBoolean("FirstTimeHelp", true);

			if (isFirstTime)

			{
				startActivity(new Intent(MainOverview.this, SelectionHelp.class));
			}

			setupAdBanner();
		}
		catch (Exception ex)
		{
			StandardExceptionParser parser = new StandardExceptionParser(
					this, null);

			tracker.send(MapBuilder.createException(parser
					.getDescription("MainOverview-onCreate" + ex.getStackTrace(), ex),
					Boolean.valueOf(false)).build());

			// Any failure during setup is reported and the whole app is stopped rather than
			// showing a partly built screen.
			AppUtil.killApp();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		try
		{
			if (adView != null)
			{
				adView.a();
			}

			// Notifications posted by the app are cleared when this screen is destroyed.
			AppUtil.cancelNotifications(this);
			
			if (AppConfig.isDebug)
			{
				Log.e("MFC", "MainOverview: onDestroy() app exit: " + AppConfig.isExit);
			}
		}
		catch (Exception ex)
		{
			StandardExceptionParser parser = new StandardExceptionParser(
					MainOverview.this, null);

			tracker.send(MapBuilder.createException(parser
					.getDescription("MainOverview-onDestroy" + ex.getStackTrace(), ex),
					Boolean.valueOf(false)).build());

			Log.e("MFC", "MainOverview: onDestroy", ex);
		}
	}

	@Override
	public void onDismissScreen(Ad ad)
	{
		// ignore
	}

	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode)
	{
		// Only before the first successful ad does a failure bring back the fallback image.
		if (!adLoaded)
		{
			adView.setVisibility(View.GONE);
			adImage.setVisibility(View.VISIBLE); // show the fallback image
		}
	}

	@Override
	public void onLeaveApplication(Ad ad)
	{
		// ignore
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId)
	{
		// A new position opens the action mode titled with that profile's name; reselecting the
		// current position skips this.
		if (itemPosition != selectedUserIndex)
		{
			selectedUserIndex = itemPosition;

			actionMode = startActionMode(new UserActionModeCallback(this));
			actionMode.setTitle(userAdapter.getItem(selectedUserIndex));
		}

		// remove any notifications

		AppUtil.cancelNotifications(context);

		// check if profile has changed

		String selectedName = (String) userAdapter.getItem(itemPosition);

		// check if new profile has been set

		if (!selectedName.equalsIgnoreCase(dataStore.getProfile2().getName()))
		{
			// quit connections to sensors

			sendBroadcast(new Intent("com.talmeria.action.bluetooth.disconnect.all"));

			// selected profile has changed

			dataStore.selectProfileByName(selectedName);

			AppUtil.updateLocale2(this);

			if (DataStore.hasActiveSensor())
			{
				// updating the monitor list ensures that current sensors
				// are connected
				enableBluetooth();
			}

			loadMonitors(); // reload from new profile
		}

		// Returning false reports the navigation event as not consumed.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		try
		{
			switch (item.getItemId())
			{
				case android.R.id.home:
					finish();
					break;

				// Import and export open the same screen; the boolean extra picks the mode.
				case R.id.mainoverview_import:
					Intent importexport_intent = new Intent(this, SelectionImportExport.class);
					importexport_intent.putExtra("com.talmeria.importexport.isimport", true);

					startActivity(importexport_intent);
					break;

				case R.id.mainoverview_export:
					Intent importexport_intent2 = new Intent(this, SelectionImportExport.class);
					importexport_intent2.putExtra("com.talmeria.importexport.isimport", false);

					startActivity(importexport_intent2);
					break;

				case R.id.mainoverview_settings:
					startActivity(new Intent(MainOverview.this, SelectionSetting.class));
					break;

				case R.id.mainoverview_feedback:
					Intent email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto",
							"feedback@exampleapp.example", null));

					email.putExtra(Intent.EXTRA_EMAIL, new String[]
					{
						"feedback@exampleapp.example"
					});

					email.putExtra(Intent.EXTRA_SUBJECT, "ExampleApp feedback");
					email.putExtra(Intent.EXTRA_TEXT, "");

					startActivity(Intent.createChooser(email, getString(R.string.menu_feedback)));
					break;

				case R.id.mainoverview_tell_a_friend:
					// The download link is appended after the body text and covered by a URLSpan
					// from startpos to endpos, so mail apps that keep spans show it as a link.
					SpannableStringBuilder sb = new SpannableStringBuilder();
					sb.append(getString(R.string.tell_a_friend_body));
					int startpos = sb.length();
					sb.append("http://app.example/download");
					int endpos = sb.length();
					sb.setSpan(new URLSpan("http://app.example/download"), startpos, endpos,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

					Intent sendFriendIntent = new Intent(Intent.ACTION_SEND);
					sendFriendIntent.setType("message/rfc822");
					sendFriendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]
					{
						""
					});
					sendFriendIntent.putExtra(Intent.EXTRA_SUBJECT,
							getString(R.string.tell_a_friend_title));
					sendFriendIntent.putExtra(Intent.EXTRA_TEXT, sb);

					startActivity(Intent.createChooser(sendFriendIntent, getString(R.string.select)));
					break;

				case R.id.mainoverview_exit:
					cleanUp();
					break;

				case R.id.mainoverview_upgrade_premium:

					SharedPreferences settings = getSharedPreferences(
							"MyFitnessCompanionPrefs", 0);

					// Without a stored license code the default 301 is used, which leads to the
					// premium advantages screen; only code 101 opens the license purchase screen.
					int code = settings.getInt(
							"com.talmeria.action.license.code", 301);

					switch (code)
					{
						case 101:
							showPayPalLicense(getString(R.string.paypal_msg));
							break;

						default:

							// present intent

							startActivity(new Intent(this, PremiumAdvantages.class));

							break;
					}

					break;

				case R.id.mainoverview_help:
					startActivity(new Intent(MainOverview.this, SelectionHelp.class));
					break;
			}
		}
		catch (Exception ex)
		{
			StandardExceptionParser parser = new StandardExceptionParser(
					MainOverview.this, null);

			tracker.send(MapBuilder.createException(parser
					.getDescription("MainOverview-onOptionsItemSelected" + ex.getStackTrace(), ex),
					Boolean.valueOf(false)).build());

		}

		// The superclass result is returned for every item, including those handled above.
		return super.onOptionsItemSelected(item);

	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Pairs with the registrations in onResume.
		unregisterReceiver(statusReceiver);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The menu is cleared and inflated again on each preparation, so the visibility below is
		// recomputed every time.
		menu.clear();

		MenuInflater inflater = getSupportMenuInflater();

		inflater.inflate(R.menu.menu_main_overview, menu);

		// The item at position 6 of the inflated menu is hidden with a premium license; this
		// depends on item order in the menu resource.
		menu.getItem(6).setVisible(!AppConfig.premiumLicense);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onPresentScreen(Ad ad)
	{
		// ignore
	}

	@Override
	public void onReceiveAd(Ad ad)
	{
		// Marks the ad as loaded, stops the fallback animation and swaps the image for the ad
		// view.
		adLoaded = true;
		adAnimation.stop();
		adImage.setVisibility(View.GONE);
		adView.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onResume()
	{
		try
		{
			super.onResume();

			// Each call adds another action for the same receiver; they are all removed by the
			// single unregisterReceiver in onPause.
			registerReceiver(statusReceiver, new IntentFilter("com.talmeria.action.validated.device"));

			registerReceiver(statusReceiver, new IntentFilter("com.talmeria.action.reminder"));

			// reading has been uploaded and processed

			registerReceiver(statusReceiver, new IntentFilter("com.talmeria.action.reading.processed"));

			registerReceiver(statusReceiver, new IntentFilter(
					"com.tmed.action.update.healthstatus.questions.downloaded"));

			registerReceiver(statusReceiver, new IntentFilter("com.tmed.action.update.careplan.downloaded"));

			registerReceiver(statusReceiver, new IntentFilter("com.talmeria.action.dailytip.downloaded"));

			registerReceiver(statusReceiver, new IntentFilter("com.talmeria.action.reading.uploaded"));

			registerReceiver(statusReceiver, new IntentFilter("com.talmeria.action.reading.notuploaded"));

			registerReceiver(statusReceiver, new IntentFilter("com.talmeria.action.show.toast"));

			registerReceiver(statusReceiver, new IntentFilter("com.talmeria.webserver.error"));

			registerReceiver(statusReceiver, new IntentFilter("com.talmeria.action.validated.account"));

			registerReceiver(statusReceiver,
					new IntentFilter("com.talmeria.action.import.completed"));

			registerReceiver(statusReceiver, new IntentFilter(
					"com.talmeria.server.user.not.authenticated"));

			registerReceiver(statusReceiver, new IntentFilter(
					BluetoothDevice.ACTION_ACL_DISCONNECTED)); // device connection lost

			registerReceiver(statusReceiver, new IntentFilter(
					BluetoothDevice.ACTION_ACL_CONNECTED)); // device connected

			registerReceiver(statusReceiver, new IntentFilter(
					BluetoothAdapter.ACTION_STATE_CHANGED));

			// Records this class as the main activity in AppConfig, then starts the background
			// service, which receives the broadcasts sent from this screen.
			AppConfig.MAIN_ACTIVITY = MainOverview.class;

			this.startService(new Intent(MainOverview.this, MFCService.class));

			if (AppConfig.enableBluetoothOnResume)
			{
				// A one-shot request: the flag is cleared before Bluetooth is asked for, so it
				// fires on one resume only.
				AppConfig.enableBluetoothOnResume = false;

				enableBluetooth();
			}

			// The spinner and tiles are rebuilt on every resume, so changes made on other screens
			// show on return.
			setupUserSpinner();

			// get display list

			loadMonitors();
		}
		catch (Exception ex)
		{
			StandardExceptionParser parser = new StandardExceptionParser(
					MainOverview.this, null);

			tracker.send(MapBuilder.createException(parser
					.getDescription("MainOverview-onResume" + ex.getStackTrace(), ex),
					Boolean.valueOf(false)).build());

			Log.e("MFC", "MainOverview: onResume:", ex);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		this.hasWindowFocus = hasFocus;

		// assuming activity has focus
		if (hasFocus)
		{
			// Runs each time focus is gained until the freemium flag is stored as false.
			if (!(AppConfig.premiumLicense))
			{
				SharedPreferences settings = getSharedPreferences("MyFitnessCompanionPrefs", 0);
				boolean isFreemiumVersion = settings.getBoolean("gold.freemium.1", true);

				if (isFreemiumVersion)
				{
					boolean isUnlockInstalled = AppUtil.hasInstalledPackage(this,
							"com.myfitnesscompanion.unlock1");
					boolean isSilverInstalled = AppUtil.hasInstalledPackage(this,
							"com.myfitnesscompanion.silver");

					// With either companion package installed, the dialog is shown; this branch
					// does not clear the flag, so it can show again on the next focus.
					if (isUnlockInstalled || isSilverInstalled)
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(this)
								.setTitle(R.string.gold_freemium_title)
								.setIcon(R.drawable.logo_mfc)
								.setMessage(R.string.gold_freemium)
								.setPositiveButton(R.string.ok, new GoldDialogListener(this));

						builder.show();
					}
					else
					{
						// With neither package installed, the flag is stored as false so the
						// package check is not repeated.
						SharedPreferences.Editor editor = settings.edit();

						editor.putBoolean("gold.freemium.1", false);

						editor.commit();
					}
				}
			}
		}
	}
}
