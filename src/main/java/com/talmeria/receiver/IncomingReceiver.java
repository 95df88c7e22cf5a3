package com.talmeria.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.talmeria.service.BackgroundService;
import com.talmeria.util.AppConfig;

/**
 * 
 * IncomingReceiver handles due reminder broadcasts and passes them on to the BackgroundService.
 * 
 */
public class IncomingReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // intent and its action are used without null checks.
        if (intent.getAction().equals("com.talmeria.action.reminder.due"))
        {
            if (AppConfig.debug)
            {
                Log.d("MFC", "IncomingReceiver: Reminder due");
            }

            // Missing int keys read as 0 and missing string keys as null; a null bundle throws on
            // the first read.
            Bundle extra = intent.getExtras();

            // Pass the parameters that were associated with the incoming notification to the background service
            Intent incomingReminder = new Intent(context, BackgroundService.class);
            // The action is renamed for the service, which does not see the original broadcast
            // action.
            incomingReminder.setAction("com.talmeria.action.reminder");
            incomingReminder.putExtra("com.talmeria.activity.monitor", extra.getInt("com.talmeria.activity.monitor"));
            incomingReminder.putExtra("com.talmeria.personid", extra.getInt("com.talmeria.personid"));
            incomingReminder.putExtra("com.talmeria.versionid", extra.getInt("com.talmeria.versionid"));
            incomingReminder.putExtra("com.talmeria.action.reminder.alarm", extra.getInt("com.talmeria.action.reminder.alarm"));
            incomingReminder.putExtra("com.talmeria.prescription.id", extra.getInt("com.talmeria.prescription.id"));
            incomingReminder.putExtra("com.talmeria.reminder.description", extra.getString("com.talmeria.reminder.description"));
            incomingReminder.putExtra("com.talmeria.reminder.details", extra.getString("com.talmeria.reminder.details"));
            incomingReminder.putExtra("com.talmeria.reminder.schedule", extra.getString("com.talmeria.reminder.schedule"));
            incomingReminder.putExtra("com.talmeria.reminder.frequency", extra.getInt("com.talmeria.reminder.frequency"));

            // Start the service to handle this Intent object
            // Note: The service MUST be declared in the manifest file
            context.startService(incomingReminder);
        }
    }
}
