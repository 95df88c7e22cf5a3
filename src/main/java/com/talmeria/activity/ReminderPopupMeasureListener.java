/*
 * Answers the popup's measure button by opening the Measurement screen with a prepared manual
 * reading. Background services are started first unless the popup was restarted. The popup stays
 * open so the result for request code 2 comes back to it.
 */
package com.talmeria.activity;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.talmeria.data.Reading;
import com.talmeria.service.HealthCenterService;
import com.talmeria.service.MonitorService;
import com.talmeria.service.SensorService;

final class ReminderPopupMeasureListener
  implements View.OnClickListener {

    final ReminderPopup popup;

    private final Dialog dialog;
    private final int monitor;
    private final String label;

    /*package*/ ReminderPopupMeasureListener(final ReminderPopup popup, final int monitor,
      final String label, final Dialog dialog) {
        super();

        this.popup = popup;
        this.monitor = monitor;
        this.label = label;
        this.dialog = dialog;

    }
    @Override
    public final void onClick(final View v) {
        // Start the services that run behind the scenes
        if (popup.restarted == false) {
            popup.startService(new Intent(popup.getApplicationContext(), SensorService.class));
            popup.startService(new Intent(popup.getApplicationContext(), MonitorService.class));
            popup.startService(new Intent(popup.getApplicationContext(), HealthCenterService.class));
        }

        // The reading is built before the intent so it can travel with it as an extra.
        final Reading reading = popup.setManualReading(monitor, label, false);

        // Start measure screen to collect a manual reading
        final Intent intent = new Intent(popup.getApplicationContext(), Measurement.class);
        intent.putExtra("com.talmeria.activity.monitor", monitor);
        // Manual mode 3 with a reading attached; the option listener opens the same screen with
        // mode 0 and no reading.
        intent.putExtra("com.talmeria.action.reading.manual", 3);
        intent.putExtra("com.talmeria.action.reading", reading);

        popup.startActivityForResult(intent, 2);
        // Only the dialog closes; unlike the snooze and delete buttons, this button does not
        // remove the alarm.
        dialog.dismiss();
    }
}
