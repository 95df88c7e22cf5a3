/*
 * Handles the popup's option button after removing the pending alarm. For monitor id 19, it
 * records a manual reading straight away with true as the third argument, stops the background
 * service and closes the popup. For any other monitor, it starts the background services unless
 * the popup was restarted, then opens the Measurement screen and keeps the popup open for the
 * result.
 */
package com.talmeria.activity;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.talmeria.service.HealthCenterService;
import com.talmeria.service.MFCService;
import com.talmeria.service.MonitorService;
import com.talmeria.service.SensorService;
import com.talmeria.util.AppUtil;

final class ReminderPopupOptionListener
  implements View.OnClickListener {

    final ReminderPopup popup;

    private final Dialog dialog;
    private final int monitor;
    private final String label;

    /*package*/ ReminderPopupOptionListener(final ReminderPopup popup, final int monitor,
      final String label, final Dialog dialog) {
        super();

        this.popup = popup;
        this.monitor = monitor;
        this.label = label;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(final View v) {
        // Removed first so the alarm is gone on both paths.
        AppUtil.removeAlarm(popup.getApplicationContext(), popup.notificationId);

        switch (monitor) {
        case 19:
            popup.setManualReading(monitor, label, true);

            // Stop the service
            popup.stopService(new Intent(popup.getApplicationContext(), MFCService.class));

            dialog.dismiss();
            popup.finish();
            break;

        default:
            // Start the services that run behind the scenes
            if (popup.restarted == false) {
                popup.startService(new Intent(popup.getApplicationContext(), SensorService.class));
                popup.startService(new Intent(popup.getApplicationContext(), MonitorService.class));
                popup.startService(new Intent(popup.getApplicationContext(), HealthCenterService.class));
            }

            // Start measure screen to collect a manual reading
            final Intent intent = new Intent(popup.getApplicationContext(), Measurement.class);
            intent.putExtra("com.talmeria.activity.monitor", monitor);
            // Mode 0 with no reading extra, unlike the measure button, which sends mode 3 with a
            // prepared reading.
            intent.putExtra("com.talmeria.action.reading.manual", 0);
            // Request code 2 is the same one the measure button uses.
            popup.startActivityForResult(intent, 2);

            dialog.dismiss();
        }
    }
}
