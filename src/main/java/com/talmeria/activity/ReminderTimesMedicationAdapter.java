/*
 * Lists a medication's dose times as swipeable, checkable rows that show a time and the dose text.
 * Check state is a Boolean list parallel to items, with a running selectedCount shown in the
 * action mode title. Swipes go to swipeList, whose callback factory holds the removed row in
 * removedItem. Only checkbox clicks act; a click on the row itself does nothing.
 */
package com.talmeria.activity;

import a.a.a.f;
import a.a.a.m;
import a.a.a.q;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.StandardExceptionParser;
import com.talmeria.data.MonitorEvent;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

import java.util.ArrayList;
import java.util.List;

final class ReminderTimesMedicationAdapter
  extends ArrayAdapter<MonitorEvent>
  implements View.OnClickListener {

    f swipeList;
    m undoCallback;
    /**
     * The single row removed by the latest swipe; ReminderTimesMedicationUndoAction restores or
     * deletes it.
     */
    MonitorEvent removedItem;

    private int selectedCount;
    private Context context;
    private ArrayList<MonitorEvent> items;
    /**
     * One flag per item at the same index; its length must equal that of items, since getView and
     * onClick index it by position.
     */
    private ArrayList<Boolean> checked;
    final ReminderTimesMedication medication;

@SuppressWarnings("unchecked")
    /*package*/ ReminderTimesMedicationAdapter(final ReminderTimesMedication medication,
      final Context context, final ArrayList<MonitorEvent> items) {
        super(context, R.layout.measurement_row, items);

        undoCallback = new ReminderTimesMedicationUndoFactory(this);
        checked = new ArrayList<Boolean>();
        this.medication = medication;
        // The medication activity serves as the Context for time formatting, instead of the
        // context argument.
        this.context = medication;
        this.items = items;

        swipeList = new f(medication.listView, undoCallback, q.SINGLE_UNDO);
        swipeList.a();
        swipeList.a(medication.getString(R.string.reading_deleted));
        swipeList.b(medication.getString(R.string.undo));

        // Fills checked with one false per item before any row is drawn.
        setAllChecked(false);
    }

    /**
     *
     * @return list of checked items.
     */
    public final List<MonitorEvent> getCheckedItems() {
        final List<MonitorEvent> list = new ArrayList<MonitorEvent>();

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
        // Deletes through the activity in list order. An exception stops the loop and skips the
        // check reset; it is reported to analytics and logged, not thrown.
        try {
            for (final MonitorEvent item : list) {
                medication.deleteItem(item);
            }

            setAllChecked(false);

        } catch (final Exception e) {
            medication.tracker.send(MapBuilder.createException(
              new StandardExceptionParser(medication, null).getDescription(
                "ReminderTimesMedication-deleteReadings: " + e.getStackTrace(), e), false)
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
        checked.clear();

        // For example, 4 items with allChecked false give [F,F,F,F] and a count of 0.
        for (int i = 0; i < items.size(); i++) {
            checked.add(i, allChecked);
        }

        selectedCount = allChecked ? checked.size() : 0;

        // Only an open action mode gets its title updated.
        if (medication.actionMode != null) {
            medication.actionMode.setTitle(selectedCount + " " + medication.getString(R.string.selected));
        }
    }

    @Override
    public final View getView(final int position, final View convertView, final ViewGroup parent) {
        final MonitorEvent entry = items.get(position);
        final View view;

        // Swipe and click listeners go on newly inflated rows only; recycled rows already carry
        // them.
        if (convertView == null) {
            final LayoutInflater inflater = ((LayoutInflater)medication.getSystemService(
              Context.LAYOUT_INFLATER_SERVICE));
            view = inflater.inflate(R.layout.reminder_times_row, null);
            view.setBackgroundColor(AppConfig.ROW_BACKGROUND_COLOR);
            view.setOnTouchListener(swipeList);
            view.setOnClickListener(this);

        } else {
            view = convertView;
        }

        if (entry != null) {
            final TextView timeTV = (TextView)view.findViewById(R.id.reminder_times_time_textview);
            final TextView doseTV = (TextView)view.findViewById(R.id.reminder_times_dose_textview);
            final CheckBox checkBox = (CheckBox)view.findViewById(R.id.reminder_times_checkbox);
            // The position tag lets onClick find this row's flag.
            checkBox.setTag(position);
            checkBox.setOnClickListener(this);
            // Reset on every bind so a recycled row shows the check of its new position.
            checkBox.setChecked(checked.get(position).booleanValue());

            timeTV.setText(AppUtil.formatTimeOfDay(context, entry.getTimeStamp()));
            // The dose column shows the entry's details text as stored, without trimming.
            doseTV.setText(entry.getDetails());

            view.setOnClickListener(this);
            view.setTag(entry);
        }

        return view;
    }

    @Override
    public final void onClick(final View v) {
        if (v.getId() == R.id.reminder_times_checkbox) {
            final Integer selectedIndex = (Integer)v.getTag();
            // Unchecking lowers the count and checking raises it, so 3 becomes 2 or 4.
            final boolean isChecked = checked.get(selectedIndex).booleanValue();
            checked.set(selectedIndex, !isChecked);

            if (isChecked) {
                selectedCount--;

            } else {
                selectedCount++;
            }

            // The first check starts the action mode; the callback sets actionMode to null when
            // the mode ends.
            if (medication.actionMode == null) {
                medication.actionMode = medication.startActionMode(new ReminderTimesMedicationActionCallback(
                  medication));
            }

            medication.actionMode.setTitle(selectedCount + " " + medication.getString(R.string.selected));
        }
    }
}
