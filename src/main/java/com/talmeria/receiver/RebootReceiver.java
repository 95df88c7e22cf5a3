package com.talmeria.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.talmeria.data.DataStore;
import com.talmeria.data.MonitorEvent;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;

import java.util.Calendar;

/**
 * 
 * RebootReceiver sets up a BroadcastReceiver for Intent objects to handle broadcast notifications.
 *
 * It also reschedules the saved reminders.
 * 
 */
public class RebootReceiver extends BroadcastReceiver
{
	private DataStore database;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{
			// Init database for use in the reboot receiver
			database = DataStore.getInstance(context);

			// Reload the reminders that have been saved
			Log.d("MFC", "RebootReceiver: reload Reminders");

			try
			{
				// Any exception stops the remaining reminders but not the person selection below.
				for (MonitorEvent reminder : DataStore.getAllReminders2())
				{
					// Get the time we set up for the reminder
					Calendar timeStamp = reminder.getTimeStamp();

					// Create a Calendar object with the extracted timeStamp
					Calendar cal = Calendar.getInstance();
					cal.set(Calendar.HOUR_OF_DAY, timeStamp.get(Calendar.HOUR_OF_DAY));
					cal.set(Calendar.MINUTE, timeStamp.get(Calendar.MINUTE));
					cal.set(Calendar.SECOND, timeStamp.get(Calendar.SECOND));

					// Schedule the reminder again
					AppUtil.scheduleReminder(context, reminder.getRowId(), reminder.getFrequencyId(), cal, reminder.getDayId(), reminder.getMonitorId(), reminder.getPersonId(), reminder.getPrescriptionId(), reminder.getMonitorName(), reminder.getFullName(), reminder.getDescription(), reminder.getDetails(), "", reminder.isGoogleCalActive());
				}
			}
			catch (Exception exception)
			{
				Log.e("MFC", "RebootReceiver: reloadReminders():", exception);
			}

			// Read the last used person id
			SharedPreferences prefs = context.getSharedPreferences("MyFitnessCompanionPrefs", Activity.MODE_PRIVATE);
			// Falls back to person id 1 when no id was stored.
			int personId = prefs.getInt("com.talmeria.personid", 1);

			// Select the person whose id was last used in the app
			database.selectPerson(personId);

			// Get person profile
			boolean transmitBluetoothOn = DataStore.getProfile2().isBluetoothPermission();

			if (database.isBluetoothIncomingNeeded2() && transmitBluetoothOn)
			{
				if (AppConfig.debug)
				{
					Log.d("MFC", "RebootReceiver: auto start application");
				}

				// Restarts the app only when incoming Bluetooth is needed and transmitting is
				// enabled.
				AppUtil.restartApplication(context);
			}
		}
		catch (Exception exception)
		{
			Log.d("MFC", "RebootReceiver: onReceive()", exception);
		}
	}
}
