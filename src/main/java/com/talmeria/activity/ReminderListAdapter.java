/*
 * Shows reminders as swipeable, checkable rows and turns row taps into edits. Each row's checked
 * state lives in a Boolean list parallel to items and indexed by position, and a running
 * selectedCount feeds the action mode title. setAllChecked rebuilds that list, so it must run
 * whenever the items change length. Swipe gestures go to swipeList, whose callback is a
 * ReminderListUndoFactory that removes the row and keeps it in removedItem until it is undone or
 * committed. Tapping a row opens the medication times screen for monitor id 19 and the reminder
 * editor for any other monitor.
 */
package com.talmeria.activity;

import a.a.a.f;
import a.a.a.m;
import a.a.a.q;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.StandardExceptionParser;
import com.talmeria.data.DataStore;
import com.talmeria.data.MonitorEvent;
import com.talmeria.data.SessionSettings;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

import java.util.ArrayList;
import java.util.List;

final class ReminderListAdapter
  extends ArrayAdapter<MonitorEvent>
  implements View.OnClickListener {

    /**
     * Touch listener attached to every inflated row; it is built over the activity's list view.
     */
    f swipeList;
    m undoCallback;
    /**
     * The one row taken out by the latest swipe; the undo factory sets it, and the undo action
     * puts it back or clears it.
     */
    MonitorEvent removedItem;
    com.android.a.d undoListener;
    /**
     * Milliseconds the undo offer stays up after a swipe; undoHider is posted with this delay.
     */
    int undoHideDelay;
    // Ends the undo offer of the last swiped row after undoHideDelay ms.
    final Runnable undoHider = new Runnable() {
        @Override
        public void run() {
            swipeList.b();
        }
    };

    /**
     * Number of true entries in checked, kept in step by setAllChecked and by the checkbox click
     * handler.
     */
    private int selectedCount;
    private Context context;
    private ArrayList<MonitorEvent> items;
    /**
     * One flag per item at the same index as items; getView and onClick read it by row position,
     * so it must be as long as items.
     */
    private ArrayList<Boolean> checked;
    final ReminderList reminderList;

@SuppressWarnings("unchecked")
    /*package*/ ReminderListAdapter(final ReminderList list, final Context context,
      final ArrayList<MonitorEvent> items) {
        super(context, R.layout.measurement_row, items);

        // The factory gets this adapter so it can store removedItem and reach the activity's list
        // view.
        undoCallback = new ReminderListUndoFactory(this);
        checked = new ArrayList<Boolean>();
        reminderList = list;
        // The activity itself is used as the Context for time formatting and for intents, instead
        // of the context argument.
        this.context = list;
        this.items = items;

        swipeList = new f(list.listView, undoCallback, q.SINGLE_UNDO);
        swipeList.a();
        swipeList.a(list.getString(R.string.reading_deleted));
        swipeList.b(list.getString(R.string.undo));

        // Sizes checked to match items, all false, so getView can index it from the first bind.
        setAllChecked(false);
    }

    /**
     * Swiping rows away (with undo) is paused while undo is off.
     */
    /*package*/ final void setUndoOn(final boolean undoOn) {
        swipeList.a(!undoOn);
    }

    /*package*/ final void setUndoHideDelay(final int delay) {
        undoHideDelay = delay;
    }

    /**
     * The listener is told when a swiped row was put back.
     */
    /*package*/ final void setUndoListener(final com.android.a.d listener) {
        undoListener = listener;
    }

    /**
     *
     * @return list of checked items.
     */
    public final List<MonitorEvent> getCheckedItems() {
        final List<MonitorEvent> list = new ArrayList<MonitorEvent>();

        // Walks checked and items in step, so an index in checked picks the item at the same
        // index; for example, checked [F,T,T] returns items 1 and 2 in list order.
        for (int i = 0; i < checked.size(); i++) {
            if (checked.get(i).booleanValue()) {
                list.add(items.get(i));
            }
        }

        return list;
    }

    /**
     * Delete the specified items.
     *
     * @param list
     *            the items to delete.
     */
    public final void deleteItems(final List<MonitorEvent> list) {
        // Items are deleted one by one through the activity; if one throws, the rest are skipped
        // and the checks are not reset.
        try {
            for (final MonitorEvent item : list) {
                reminderList.deleteReminder(item);
            }

            // Reached only when every deletion succeeded: all checks go false and selectedCount
            // becomes 0.
            setAllChecked(false);

        } catch (final Exception e) {
            // Failures are sent to the activity's analytics tracker as a non-fatal exception and
            // logged under the tag MFC; nothing is rethrown.
            reminderList.tracker.send(MapBuilder.createException(
              new StandardExceptionParser(reminderList, null).getDescription(
                "ReminderList-deleteReadings: " + e.getStackTrace(), e), false)
              .build());
            Log.e("MFC", "deleteItems", e);
        }
    }

    /**
     * Select or de-select all children.
     *
     * @param allChecked
     *            whether all reading entries are selected.
     */
    public final void setAllChecked(final boolean allChecked) {
        // Rebuilt from scratch so its length follows items even after rows were added or removed.
        checked.clear();

        for (int i = 0; i < items.size(); i++) {
            checked.add(i, allChecked);
        }

        // For example, five items with allChecked true give a count of 5, and the title reads 5
        // followed by the selected string.
        selectedCount = allChecked ? checked.size() : 0;

        // The title is only updated while an action mode is open.
        if (reminderList.actionMode != null) {
            reminderList.actionMode.setTitle(selectedCount + " " + reminderList.getString(R.string.selected));
        }
    }

    @Override
    public final View getView(final int position, final View convertView, final ViewGroup parent) {
        final MonitorEvent entry = items.get(position);
        final View view;

        // Touch and click listeners are attached only when a row is inflated; recycled rows keep
        // the ones they already have.
        if (convertView == null) {
            final LayoutInflater inflater = ((LayoutInflater)reminderList.getSystemService(
              Context.LAYOUT_INFLATER_SERVICE));
            // Inflated without a parent, so the row is not attached here; the list view adds it.
            view = inflater.inflate(R.layout.reminder_row, null);
            view.setBackgroundColor(AppConfig.ROW_BACKGROUND_COLOR);
            view.setOnTouchListener(swipeList);
            view.setOnClickListener(this);

        } else {
            view = convertView;
        }

        if (entry != null) {
            final TextView timeTV = (TextView)view.findViewById(R.id.reminder_time_textview);
            final TextView monitorTV = (TextView)view.findViewById(R.id.reminder_monitor_textview);
            final TextView frequencyTV = (TextView)view.findViewById(R.id.reminder_frequency_textview);
            final CheckBox checkBox = (CheckBox)view.findViewById(R.id.reminder_checkbox);
            // The checkbox carries its row position so onClick can find its flag in checked.
            checkBox.setTag(position);
            checkBox.setOnClickListener(this);
            // Set on every bind because a recycled row may still show the check of another
            // position.
            checkBox.setChecked(checked.get(position).booleanValue());

            final ImageView img = (ImageView)view.findViewById(R.id.reminder_imageview);
            img.setImageResource(entry.getMonitorTypeResId());

            final int scheduleId = entry.getFrequencyId();
            final int day = entry.getDayId();
            final String reminders[] = reminderList.getResources().getStringArray(R.array.reminders);
            final String days[] = reminderList.getResources().getStringArray(R.array.days);

            // Frequency id 1 adds a day name; dayId is 1-based, so dayId 3 shows reminders[1]
            // followed by days[2] in parentheses.
            if (scheduleId == 1) {
                frequencyTV.setText(reminders[scheduleId] + " (" + days[day - 1] + ")");

            } else {
                frequencyTV.setText(reminders[scheduleId]);
            }

            timeTV.setText(AppUtil.formatTimeOfDay(context, entry.getTimeStamp()));

            switch (entry.getMonitorId()) {
            case 19:
                // Rows with monitor id 19 show the trimmed description and details on two lines
                // instead of a monitor name.
                final String description = AppUtil.trimOrNull(entry.getDescription());
                final String details = AppUtil.trimOrNull(entry.getDetails());
                monitorTV.setText((description == null ? "" : description) + "\n" +
                  (details == null ? "" : details));
                // The text always holds the newline, so two empty parts give length 1 and hide the
                // view; "Aspirin" with no details gives length 8 and shows it.
                monitorTV.setVisibility(monitorTV.getText().length() > 5 ? View.VISIBLE : View.GONE);
                break;

            default:
                // Other monitors index the monitors string array by monitor id.
                monitorTV.setText(reminderList.getResources().getStringArray(R.array.monitors)[entry.getMonitorId()]);
            }

            view.setOnClickListener(this);
            // onClick reads this entry tag to open the right reminder.
            view.setTag(entry);
        }

        return view;
    }

    @Override
    public final void onClick(final View v) {
        // Checkbox clicks toggle selection; any other view is a row whose tag is its MonitorEvent.
        if (v.getId() == R.id.reminder_checkbox) {
            final Integer selectedIndex = (Integer)v.getTag();
            final boolean isChecked = checked.get(selectedIndex).booleanValue();
            checked.set(selectedIndex, !isChecked);

            // For example, with 2 selected, checking an unchecked box makes 3 and unchecking a
            // checked one makes 1.
            if (isChecked) {
                selectedCount--;

            } else {
                selectedCount++;
            }

            // The first check opens the action mode; ReminderListActionCallback sets actionMode
            // back to null when the mode closes.
            if (reminderList.actionMode == null) {
                reminderList.actionMode = reminderList.startActionMode(new ReminderListActionCallback(reminderList));
            }

            reminderList.actionMode.setTitle(selectedCount + " " + reminderList.getString(R.string.selected));

        } else {
            final MonitorEvent reminder = (MonitorEvent)v.getTag();

            switch (reminder.getMonitorId()) {
            case 19:
                // For monitor id 19, the session is fetched by today's code and the reminder's
                // prescription id, then sent for editing under the ACTION_EDIT key.
                final SessionSettings session = DataStore.getListItem(reminderList.todayCode, reminder.getPrescriptionId());
                final Intent i = new Intent(context, ReminderTimesMedication.class);
                i.putExtra(Intent.ACTION_EDIT, session);
                reminderList.startActivityForResult(i, 1);
                break;

            default:
                // Other reminders open ReminderEntry in edit mode, with ACTION_INSERT false. Both
                // paths use request code 1.
                final Intent intent = new Intent(context, ReminderEntry.class);
                intent.putExtra("com.talmeria.action.reminder", reminder);
                intent.putExtra(Intent.ACTION_INSERT, false);
                reminderList.startActivityForResult(intent, 1);
            }
        }
    }
}
