/*
 * Handles the reminder popup's delete button. The monitor behind the reminder is marked with
 * status 6 and saved, its alarm is removed, the background service is stopped, and both the dialog
 * and the popup close.
 */
package com.talmeria.activity;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.talmeria.data.MeasurementType;
import com.talmeria.service.MFCService;
import com.talmeria.util.AppUtil;

final class ReminderPopupDeleteListener
  implements View.OnClickListener {

    final ReminderPopup popup;

    private final Dialog dialog;
    private final int reminderId;

    /*package*/ ReminderPopupDeleteListener(final ReminderPopup popup, final int reminderId,
      final Dialog dialog) {
        super();

        this.popup = popup;
        this.reminderId = reminderId;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(final View v) {
        // Loaded by the reminder id passed in, not by the notification id used for the alarm.
        final MeasurementType monitor = popup.database.getMonitor2(reminderId);
        monitor.setStatus(6);
        popup.database.putMonitor(monitor, true);

        AppUtil.removeAlarm(popup.getApplicationContext(), popup.notificationId);

        // Stop the service
        popup.stopService(new Intent(popup.getApplicationContext(), MFCService.class));

        dialog.dismiss();
        popup.finish();
    }
}
