/*
 * Snoozes the reminder shown in the popup. The current alarm is dropped and a new one is scheduled
 * thirty minutes ahead under the same notification id with the same details. Then the service is
 * stopped and the dialog and popup close.
 */
package com.talmeria.activity;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.talmeria.service.MFCService;
import com.talmeria.util.AppUtil;

import java.util.Calendar;

final class ReminderPopupSnoozeListener
  implements View.OnClickListener {

    final ReminderPopup popup;

    private final Dialog dialog;
    private final int monitor;
    private final String dose;
    private final String time;
    private final String repeat;
    private final String day;
    private final String note;

    /*package*/ ReminderPopupSnoozeListener(final ReminderPopup popup, final int monitor,
      final String note, final String time, final String dose, final String repeat,
      final String day, final Dialog dialog) {
        super();

        this.popup = popup;
        this.monitor = monitor;
        this.note = note;
        this.time = time;
        this.dose = dose;
        this.repeat = repeat;
        this.day = day;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(final View v) {
        // Removed before rescheduling under the same notification id.
        AppUtil.removeAlarm(popup.getApplicationContext(), popup.notificationId);

        final Calendar now = Calendar.getInstance();
        // Calendar.add rolls over day boundaries: snoozing at 23:45 on a Sunday gives 00:15 on
        // Monday, so DAY_OF_WEEK below is Monday.
        now.add(Calendar.MINUTE, 30);

        // Schedule the snoozed reminder for 30 minutes from now
        AppUtil.scheduleReminder(popup.getApplicationContext(), popup.notificationId,
          5, now, now.get(Calendar.DAY_OF_WEEK), monitor, popup.personId,
          popup.prescriptionId, note, time, dose, repeat, day, false);

        // Stop the service
        popup.stopService(new Intent(popup.getApplicationContext(), MFCService.class));

        dialog.dismiss();
        popup.finish();
    }
}
