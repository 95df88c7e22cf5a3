/*
 * Backs the selection list with one row per SessionSettings entry, showing fields that depend on
 * the activity's monitor (30, 14 or 9). A boolean list parallel to items holds each row's checkbox
 * state, and selectedCount mirrors it in the action mode title. setAllSelected rebuilds both, so
 * it has to run whenever items changes length. Checkbox clicks toggle selection and open the
 * action mode, and row clicks open an edit screen with request code 2. deleteReadings removes
 * entries from storage, from the list and from their reminders, and undoCallback keeps a removed
 * entry in selectedReading.
 */
package com.talmeria.activity;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import a.a.a.f;
import a.a.a.m;
import a.a.a.q;

import com.google.analytics.tracking.android.at;
import com.google.analytics.tracking.android.bd;
import com.talmeria.data.DataStore;
import com.talmeria.data.MonitorEvent;
import com.talmeria.data.SessionSettings;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

import java.util.ArrayList;
import java.util.List;

final class MeasurementAdapter extends ArrayAdapter<SessionSettings> implements View.OnClickListener {
    
    final SelectionListItems activity;
    private Context context;
    ArrayList<SessionSettings> items;
    /**
     * Holds the entry most recently taken out by MeasurementUndoCallback; MeasurementUndoAction
     * either puts it back or deletes it.
     */
    SessionSettings selectedReading;
    private ArrayList<Boolean> selection = new ArrayList<Boolean>();
    private int selectedCount;
	/**
	 * Built in a field initializer, which runs before the constructor body, so it is ready when
	 * the constructor hands it to undoManager.
	 */
	m undoCallback = new MeasurementUndoCallback(this);
    f undoManager;
    
    public MeasurementAdapter(SelectionListItems activity, Context context, ArrayList<SessionSettings> items) {
        super(context, R.layout.measurement_row, items);
        this.activity = activity;
        this.context = activity;
        this.items = items;
    
		this.undoManager = new f(activity.listView, undoCallback, q.SINGLE_UNDO);
        this.undoManager.a();
        this.undoManager.a(activity.getString(R.string.reading_deleted));
        this.undoManager.b(activity.getString(R.string.undo));
        this.undoManager.a(activity.reminder);
        // Sizes selection to match items, so getView's selection.get(position) finds an entry for
        // every row.
        this.setAllSelected(false);
    }
    
    public final List<SessionSettings> getSelectedReadings() {
        List<SessionSettings> readings = new ArrayList<SessionSettings>();
        // Relies on selection matching items index for index. For example, selection [false, true,
        // true] returns items 1 and 2.
        for (int i = 0; i < selection.size(); i++) {
            if (selection.get(i)) {
                readings.add(items.get(i));
            }
        }
        return readings;
    }
    
    public final void deleteReadings(List<SessionSettings> readings) {
        try {
	        for (SessionSettings item : readings) {
				switch (item.getCustomId()) {
					// the built-in running and activity tracker entries are never deleted
					case 101:
					case 108:
						break;
					default:
				        activity.dataManager.deleteListItem2(item);
				        items.remove(item);
				        SelectionListItems.deleteReminders(activity, item);
						break;
				} }
	        // Indices shifted after the removals, so selection is rebuilt as all false and the
	        // action mode title drops to 0.
	        setAllSelected(false);
	        if (items.size() > 0) {
		        // Saves the first remaining entry again with false, the same step
		        // MeasurementUndoAction.b takes after its delete. This is skipped when the list is
		        // now empty.
		        activity.dataManager.addListItem2(items.get(0), false);
	        }
        }
        catch (Exception e) {
			// An exception stops the loop, so entries handled before it stay deleted. The
			// exception is reported to the tracker and to the log.
			activity.tracker.a(at.a(new bd(activity, null).a("SelectionListItems-deleteReadings: " + e.getStackTrace(), e), false).a());
            Log.e("MFC", "deleteItems", e);
    	} }
    
    public final void setAllSelected(boolean selected) {
        selection.clear();
        for (int i = 0; i < items.size(); i++) {
            selection.add(i, selected);
        }
        // Example: selecting all of 4 items gives a count of 4, and clearing them gives 0.
        this.selectedCount = selected ? selection.size() : 0; 
        if (activity.actionMode != null) {
            activity.actionMode.setTitle(this.selectedCount + " " + activity.getString(R.string.selected));
    } }
    
    @Override
    public final View getView(int position, View row, ViewGroup parent) {
        SessionSettings entry = items.get(position);
        // Listeners and background colour are set only on newly inflated rows; recycled rows keep
        // the ones they already have.
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.measurement_row, null);
            row.setBackgroundColor(AppConfig.ROW_BACKGROUND_COLOR);
            row.setOnTouchListener(undoManager);
            row.setOnClickListener(this);
        }
        if (entry != null) {
	        TextView value = (TextView) row.findViewById(R.id.measurement_row_line1_textview);
	        TextView label = (TextView) row.findViewById(R.id.measurement_row_line2_textview);
	        TextView note = (TextView) row.findViewById(R.id.measurement_row_line3_textview);
	        TextView date = (TextView) row.findViewById(R.id.measurement_row_date_textview);
	        CheckBox checkBox = (CheckBox) row.findViewById(R.id.measurement_row_checkbox);
	        // The position tag lets onClick find which selection entry to toggle.
	        checkBox.setTag(position);
	        checkBox.setOnClickListener(this);
            checkBox.setChecked(selection.get(position));
            // In reminder mode the checkbox keeps its place in the layout but is hidden.
            checkBox.setVisibility(activity.reminder ? View.INVISIBLE : View.VISIBLE);
	        switch (activity.monitor) {
				case 30:
			        value.setText(entry.getDescription());
			        // A strength code of -1 adds no unit text; any other code indexes
			        // medication_strength.
			        label.setText(AppUtil.doubleToStringRounded(entry.getStrength(), 2) + " " + (entry.getStrengthCode() == -1 ? "" : activity.getResources().getStringArray(R.array.medication_strength)[entry.getStrengthCode()]));
			        label.setVisibility(entry.getStrength() > 0 ? View.VISIBLE : View.GONE);
			        note.setText(AppUtil.doubleToStringRounded(entry.getDose(), 2) + " " + (entry.getDoseCode() == -1 ? "" : activity.getResources().getStringArray(R.array.medication_dose)[entry.getDoseCode()]));
			        note.setVisibility(entry.getDose() > 0 ? View.VISIBLE : View.GONE);
			        // Each reminder time is prefixed with a line break, and trim then drops the
			        // break before the first one, so two reminders give two lines.
			        String times = "";
			        for (MonitorEvent reminder : activity.dataManager.getRemindersByPrescription(DataStore.getPersonId(), 19, entry.getId())) {
			        	times += "\n" + AppUtil.formatTimeOfDay(activity, reminder.getTimeStamp());
			        }
			        date.setText(times.replaceFirst("-", "").trim());
			        break;
				case 14:
			        value.setText(entry.getDescription());
			        label.setText(entry.getDetails());
			        note.setVisibility(View.GONE);
					break;
				case 9:
			        switch (entry.getCustomId()) {
				        case 108:
				        	value.setText(activity.getString(R.string.activity_tracker));
				        	// The built-in entries get a disabled checkbox. The default case
				        	// enables it again because the row may be a recycled built-in row.
				        	checkBox.setEnabled(false);
				        	break;
				        case 101:
				        	value.setText(activity.getString(R.string.workout_running));
				        	checkBox.setEnabled(false);
				        	break;
				        default:
				        	value.setText(entry.getDescription());
				        	checkBox.setEnabled(true);
				        	break;
			            }
	               	label.setText(entry.getDetails());
		            note.setVisibility(View.GONE);
					break;
				default:
					break;
	            }
	        row.setOnClickListener(this);
	        row.setTag(entry);
        }
        return row;
        }
    
    @Override
	public final void onClick(View row) {
        if (row.getId() == R.id.measurement_row_checkbox) {
            Integer pos = (Integer) row.getTag();
            boolean sel = selection.get(pos);
            selection.set(pos, !sel);
            // The count moves by one from the old state: with 2 selected, clicking an unchecked
            // row gives 3.
            this.selectedCount = sel ? (this.selectedCount - 1) : (this.selectedCount + 1);
            // The first checkbox click opens the action mode; later clicks only update its title.
            if (activity.actionMode == null) {
                activity.actionMode = activity.startActionMode(new ListItemsActionModeCallback(activity, (byte) 0));
            }
            activity.actionMode.setTitle(selectedCount + " " + activity.getString(R.string.selected));
        } else {
    	    Intent intent = null;
        	// Each row carries its entry as the tag set in getView, and all three screens start
        	// with request code 2.
        	SessionSettings reading = (SessionSettings) row.getTag();
    		switch (activity.monitor) {
    			case 30:
    		        if (activity.reminder) {
    		        	intent = new Intent(context, ReminderTimesMedication.class);
    		        	intent.putExtra(Intent.ACTION_EDIT, reading);
    	                activity.startActivityForResult(intent, 2);
    		        } else {
                        intent = new Intent(context, MedicationCabinet.class);
                        intent.putExtra("com.talmeria.listitem", reading);
                        intent.putExtra("com.talmeria.listitem.add", false);
                        activity.startActivityForResult(intent, 2);
    		        } 
    		        break;
    			default:
    				intent = new Intent(context, ListItemDetail.class);
    				intent.putExtra("com.talmeria.listitem", reading);
    				intent.putExtra("com.talmeria.listitem.add", false);
                    // Sets the exercise extra to true only for monitor 9.
                    intent.putExtra("com.talmeria.listitem.exercise", activity.monitor == 9 ? true : false);
    				activity.startActivityForResult(intent, 2);
    	            break;
                }
    } } }
