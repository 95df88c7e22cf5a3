/*
 * Maps each tappable text control of the ReminderEntry screen to a picker dialog shown through
 * entry.fragmentManager. Monitor, mode and day get single-choice lists, and the time gets a
 * date-time picker. The control id is passed as each dialog's first argument, which is how a
 * result can be matched to the control that opened it.
 */
package com.talmeria.activity;

import android.view.View;

import com.myfitnesscompanion.R;
import com.talmeria.gui.DateTimeDialogFragment;
import com.talmeria.gui.OnTextControlClickListener;
import com.talmeria.gui.SingleChoiceDialogFragment;

final class ReminderEntryClickListener implements OnTextControlClickListener {
	final ReminderEntry entry;
                
	ReminderEntryClickListener(final ReminderEntry aEntry) {
		entry = aEntry;
	}

	@Override
	public final void onTextControlClick(final View view) {
        // Each dialog gets the clicked control's id as its first argument. The monitor choice
        // opens with -1 as its selection, while mode and day pass the stored selection.
        switch (view.getId()) {
			// Clicks on any other control id open nothing.
			case R.id.reminder_monitor_textcontrol:
				new SingleChoiceDialogFragment(view.getId(), entry.getString(R.string.select), entry.monitorNames, -1).show(entry.fragmentManager, "fragment_select");				
        		break;
			case R.id.reminder_mode_textcontrol:
				new SingleChoiceDialogFragment(view.getId(), entry.getString(R.string.select), entry.reminderModes, entry.mode).show(entry.fragmentManager, "fragment_select");
        		break;
			case R.id.reminder_time_textcontrol:
				// The time picker starts from entry.calendar and gets a byte argument of 0; it is
				// shown under the datePicker tag instead of fragment_select.
				new DateTimeDialogFragment(view.getId(), entry.getString(R.string.select), entry.calendar, (byte)0).show(entry.fragmentManager, "datePicker");
        	   	break;
        	case R.id.reminder_day_textcontrol:
				new SingleChoiceDialogFragment(view.getId(), entry.getString(R.string.select), entry.days, entry.day).show(entry.fragmentManager, "fragment_select");
        		break;
		}
	}
}
