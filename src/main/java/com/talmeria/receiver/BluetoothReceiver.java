package com.talmeria.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.talmeria.data.DataStore;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

/**
 * 
 * Listen for the Bluetooth adapter STATE_CHANGED system broadcast message.
 * 
 * When Bluetooth is needed, this receiver records whether Bluetooth is being turned off and informs the user.
 * 
 */
public class BluetoothReceiver extends BroadcastReceiver
{
	private DataStore database;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{
			// Don't continue if an intent wasn't sent in
			if (intent != null && context != null)
			{
				// A null action throws here and is swallowed by the catch below.
				if (intent.getAction().equals("android.bluetooth.adapter.action.STATE_CHANGED"))
				{
					// Set up database and get person profile from it
					database = DataStore.getInstance(context);

					// Get flags
					boolean transmitBluetoothOn = DataStore.getProfile2().isBluetoothPermission();

					// Only react if Bluetooth is needed and transmitting on Bluetooth is on
					if (database.isBluetoothIncomingNeeded2() && transmitBluetoothOn)
					{
						if (AppConfig.debug)
						{
							Log.d("MFC", "BluetoothReceiver: Bluetooth needed");
						}

						// Runs before the toast text is looked up with getString.
						AppUtil.updateLocale2(context);

						// Handle Bluetooth being turned on or off
						switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1))
						{
						case BluetoothAdapter.STATE_TURNING_OFF:

							if (AppConfig.debug)
							{
								Log.d("MFC", "Bluetooth being turned off");
							}

							// Remember that Bluetooth is being turned off
							AppConfig.bluetoothTurningOff = true;
							AppUtil.showToast(context, context.getString(R.string.bluetooth_deactivated));

							break;

						case BluetoothAdapter.STATE_TURNING_ON:

							AppConfig.bluetoothTurningOff = false;

							break;

						default:

							break;
						}
					}
				}
			}
			else
			{
				Log.e("MFC", "BluetoothReceiver error: intent is null or context is null");
			}
		}
		catch (Exception exception)
		{
			// Errors are ignored
		}
	}
}
