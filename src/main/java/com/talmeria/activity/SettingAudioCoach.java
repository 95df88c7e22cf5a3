/*
 * onCreate finds the seven speak rows and the mute row and sends the speak rows' clicks to this
 * activity. onResume reloads monitor 9 each time the screen shows, and onPause and the save menu
 * write everything back. Choosing an interval runs from onSwitchClick, which opens a list
 * preselected at the current interval, to onSelectDialogClick, which stores the seconds and the
 * label for the same row. SPEAK_ROW_IDS, SPEAK_ROW_HEADERS, speakSwitches and speakIntervals are
 * parallel arrays, and row i maps to setting(5+i) and unit(2+i).
 */
package com.talmeria.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.talmeria.data.DataStore;
import com.talmeria.data.MeasurementType;
import com.talmeria.gui.OnSwitchClickListener;
import com.talmeria.gui.SingleChoiceDialogFragment;
import com.talmeria.gui.SingleChoiceListener;
import com.talmeria.gui.SwitchControl;
import com.myfitnesscompanion.R;

/**
 * Audio coach settings of the workout monitor (9), as Exercise reads them: one row per spoken
 * item, whose switch is the speak flag (setting5-11, "true"/"false") and whose row click picks the
 * interval (unit2-8, in seconds, the workout timer ticking once a second), and a switch for muting
 * music while the coach speaks (setting12). The monitor row is saved on pause and on save.
 */
public class SettingAudioCoach extends SherlockFragmentActivity implements OnSwitchClickListener, SingleChoiceListener
{
	/**
	 * Interval choices in seconds, in the order of the audio_coach_intervals labels.
	 */
	private static final int[] INTERVAL_SECONDS = { 30, 60, 120, 300, 600, 900 };

	/**
	 * Rows in the order time, distance, speed, steps, calories, heart rate, respiration.
	 */
	private static final int[] SPEAK_ROW_IDS = { R.id.audiocoach_time_switchcontrol, R.id.audiocoach_distance_switchcontrol,
		R.id.audiocoach_speed_switchcontrol, R.id.audiocoach_steps_switchcontrol, R.id.audiocoach_calories_switchcontrol,
		R.id.audiocoach_heartrate_switchcontrol, R.id.audiocoach_respiration_switchcontrol };
	/**
	 * Must keep the same length and order as SPEAK_ROW_IDS, because onCreate indexes both in one
	 * loop.
	 */
	private static final int[] SPEAK_ROW_HEADERS = { R.string.time, R.string.distance, R.string.workout_speed, R.string.steps,
		R.string.calories, R.string.heartrate, R.string.respiration };

	private DataStore dataStore;
	private FragmentManager fragmentManager;
	private MeasurementType workoutMonitor;
	private SwitchControl[] speakSwitches = new SwitchControl[SPEAK_ROW_IDS.length];
	private SwitchControl muteMusicSwitch;
	private String[] intervalNames;
	/**
	 * Seconds per row; onResume replaces the whole array, onSelectDialogClick changes one slot at
	 * a time, and saveSettings writes it back.
	 */
	private int[] speakIntervals = new int[SPEAK_ROW_IDS.length];

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The theme is set before super.onCreate so that the inflated layout uses it.
		setTheme(R.style.MFC_Theme);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_audiocoach);

		ActionBar actionBar = getSherlock().getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.audio_coach);

		fragmentManager = getSupportFragmentManager();
		dataStore = DataStore.getInstance(this);
		intervalNames = getResources().getStringArray(R.array.audio_coach_intervals);

		for (int i = 0; i < SPEAK_ROW_IDS.length; i++)
		{
			speakSwitches[i] = (SwitchControl) findViewById(SPEAK_ROW_IDS[i]);
			speakSwitches[i].setHeader(getString(SPEAK_ROW_HEADERS[i]));
			// Row clicks come back to onSwitchClick; the mute row gets no listener, so only its
			// switch state matters.
			speakSwitches[i].setClickListener(this);
		}
		muteMusicSwitch = (SwitchControl) findViewById(R.id.audiocoach_mutemusic_switchcontrol);
		muteMusicSwitch.setHeader(getString(R.string.music));
		muteMusicSwitch.setInput(getString(R.string.audio_coach_mute_music));
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Loaded on every resume rather than in onCreate, so workoutMonitor is never null by the
		// time onPause saves.
		workoutMonitor = DataStore.getMonitor2(9);
		String[] flags = { workoutMonitor.getSetting5(), workoutMonitor.getSetting6(), workoutMonitor.getSetting7(),
			workoutMonitor.getSetting8(), workoutMonitor.getSetting9(), workoutMonitor.getSetting10(), workoutMonitor.getSetting11() };
		// unit2 to unit8 line up with rows 0 to 6, so unit2 is the time interval and unit8 the
		// respiration interval.
		speakIntervals = new int[] { workoutMonitor.getUnit2(), workoutMonitor.getUnit3(), workoutMonitor.getUnit4(),
			workoutMonitor.getUnit5(), workoutMonitor.getUnit6(), workoutMonitor.getUnit7(), workoutMonitor.getUnit8() };

		for (int i = 0; i < SPEAK_ROW_IDS.length; i++)
		{
			// Anything other than true in any letter case, including null, reads as off.
			speakSwitches[i].setChecked("true".equalsIgnoreCase(flags[i]));
			speakSwitches[i].setInput(intervalName(speakIntervals[i]));
		}
		muteMusicSwitch.setChecked("true".equalsIgnoreCase(workoutMonitor.getSetting12()));
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Saving on every pause keeps the changes when the screen is left by back or home; the
		// save menu's own save is followed by this one, writing the same values twice.
		saveSettings();
	}

	/**
	 * Writes the flags as "true"/"false" and the intervals in seconds into the cached monitor 9 and
	 * the database.
	 */
	private void saveSettings()
	{
		try
		{
			workoutMonitor.setSetting5(String.valueOf(speakSwitches[0].isSwitchOn()));
			workoutMonitor.setSetting6(String.valueOf(speakSwitches[1].isSwitchOn()));
			workoutMonitor.setSetting7(String.valueOf(speakSwitches[2].isSwitchOn()));
			workoutMonitor.setSetting8(String.valueOf(speakSwitches[3].isSwitchOn()));
			workoutMonitor.setSetting9(String.valueOf(speakSwitches[4].isSwitchOn()));
			workoutMonitor.setSetting10(String.valueOf(speakSwitches[5].isSwitchOn()));
			workoutMonitor.setSetting11(String.valueOf(speakSwitches[6].isSwitchOn()));
			workoutMonitor.setSetting12(String.valueOf(muteMusicSwitch.isSwitchOn()));
			workoutMonitor.setUnit2(speakIntervals[0]);
			workoutMonitor.setUnit3(speakIntervals[1]);
			workoutMonitor.setUnit4(speakIntervals[2]);
			workoutMonitor.setUnit5(speakIntervals[3]);
			workoutMonitor.setUnit6(speakIntervals[4]);
			workoutMonitor.setUnit7(speakIntervals[5]);
			workoutMonitor.setUnit8(speakIntervals[6]);
			dataStore.putMonitor(workoutMonitor, true);
		}
		catch (Exception ex)
		{
			// A failure is only logged, so the screen still closes, and setters already applied to
			// the cached monitor are not rolled back.
			Log.e("MFC", "SettingAudioCoach: saveSettings", ex);
		}
	}

	/**
	 * Label of a stored interval; an interval that is not one of the choices (0 keeps the item
	 * silent) shows no label.
	 */
	private String intervalName(int seconds)
	{
		// For example, 120 seconds finds index 2 and the third label, while 45 finds nothing and
		// gives the empty string.
		int index = intervalIndex(seconds);
		return index < 0 ? "" : intervalNames[index];
	}

	private int intervalIndex(int seconds)
	{
		for (int i = 0; i < INTERVAL_SECONDS.length; i++)
		{
			if (INTERVAL_SECONDS[i] == seconds)
			{
				return i;
			}
		}
		return -1;
	}

	@Override
	public void onSwitchClick(View parentView)
	{
		for (int i = 0; i < SPEAK_ROW_IDS.length; i++)
		{
			// The loop does not stop at a match, but row ids are distinct, so at most one dialog
			// opens.
			if (SPEAK_ROW_IDS[i] == parentView.getId())
			{
				// A stored interval outside INTERVAL_SECONDS, such as 0, is passed as selection
				// -1.
				new SingleChoiceDialogFragment(parentView.getId(), getString(R.string.select), intervalNames, intervalIndex(speakIntervals[i])).show(fragmentManager, "fragment_select");
			}
		}
	}

	@Override
	public void onSelectDialogClick(int requestCode, int position)
	{
		for (int i = 0; i < SPEAK_ROW_IDS.length; i++)
		{
			if (SPEAK_ROW_IDS[i] == requestCode)
			{
				// position indexes INTERVAL_SECONDS and intervalNames alike, so the label array
				// must list the six choices in the same order; the new value stays in memory until
				// the next save.
				speakIntervals[i] = INTERVAL_SECONDS[position];
				speakSwitches[i].setInput(intervalNames[position]);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getSupportMenuInflater().inflate(R.menu.menu_help_save, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		// Up and save both finish, but Up leaves the saving to onPause.
		case android.R.id.home:
			finish();
			break;
		case R.id.configuration_save:
			saveSettings();
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
