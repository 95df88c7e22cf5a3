/*
 * Binds a list of Reading objects to rows of a MonitorReadings list, filling each row from
 * different Reading fields according to the activity's monitorType. A parallel list of checkbox
 * states supports multi-select deletion: checkbox clicks flip a state and start or retitle the
 * activity's action mode with the selected count, while row clicks open MeasurementDetail for that
 * row's reading. undoBar is built with undoCallback and set as every row's touch listener.
 * ReadingUndoCallback parks a removed row in pendingItem, and ReadingUndoAction either reinserts
 * it at its old position or deletes it from the database. checkedStates holds one entry per
 * position of readingList and is rebuilt by setAllChecked, which deleteReadings calls after its
 * removals.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.StandardExceptionParser;
import com.myfitnesscompanion.R;
import com.talmeria.data.Reading;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;

import java.util.ArrayList;
import java.util.List;

final class ReadingAdapter extends ArrayAdapter<Reading> implements View.OnClickListener {
	private Context context;
	/**
	 * One Boolean per readingList position, read in getView and flipped in onClick; if it is
	 * shorter than readingList, get(position) throws for the missing positions.
	 */
	private ArrayList<Boolean> checkedStates = new ArrayList<Boolean>() ;
	/**
	 * Count of true entries in checkedStates, kept up to date by setAllChecked and onClick rather
	 * than recounted, and shown in the action mode title.
	 */
	private int selectedCount;
	/**
	 * Owning activity; its listView, database, tracker, actionMode, monitorType, accountId and
	 * readingsAdapter fields are used throughout these classes.
	 */
	final MonitorReadings readings;
	/**
	 * The same list given to the ArrayAdapter constructor, so insert and remove on the adapter
	 * change this list too.
	 */
	ArrayList<Reading> readingList; //the underlying datasource
	/**
	 * Null when no removal is waiting; set by ReadingUndoCallback and set back to null by
	 * ReadingUndoAction.a after a restore.
	 */
	Reading pendingItem; //item removed by swipe, waiting to be restored or discarded
	/**
	 * Built with this adapter so that the callback can reach pendingItem and the activity through
	 * it.
	 */
	ReadingUndoCallback undoCallback = new ReadingUndoCallback(this); //undo action callback
	a.a.a.f undoBar; //undobar control
	
	//constructor	
	public ReadingAdapter(MonitorReadings activity, Context context, ArrayList readingList) {
		super(context, R.layout.measurement_row, readingList);
		this.readings = activity; //keep reference to activity
		this.context = activity; //notice context is assigned an activity!
		this.readingList = readingList; //data source
		//initialise undobar
		undoBar = new a.a.a.f(readings.listView, undoCallback, a.a.a.q.SINGLE_UNDO);
		undoBar.a();
		undoBar.a(readings.getString(R.string.reading_deleted));
		undoBar.b(readings.getString(R.string.undo));
		// Sizes checkedStates to readingList with every entry false and zeroes selectedCount; this
		// must happen before the first getView, which reads checkedStates.get(position).
		setAllChecked(false); //init the boolean array
	}
    
	/**
	 * Collects the readings whose state is true, matching by index into readingList; e.g. states
	 * [false, true, true] return items 1 and 2. On any exception the error is logged and sent to
	 * the tracker, and the items gathered so far are returned, so the result may be partial or
	 * empty but is never null.
	 */
	public final List<Reading> getAllCheckedItems() {
        final List<Reading> checkedItems = new ArrayList<Reading>();
        try {
	        for (int i = 0; i < checkedStates.size(); i++) {
	            if (checkedStates.get(i)) {
	            	checkedItems.add(readingList.get(i));
	            }
	        }
        } catch (Exception e) {
        	Log.e("MFC", "Monitorreadings:getAllCheckedItems", e);
        	readings.tracker.a(MapBuilder.createException(new StandardExceptionParser(readings, null).getDescription("MonitorReadings-getAllCheckedItems: " + e.getStackTrace(), e), Boolean.valueOf(false)).build());
        }
        return checkedItems;
    }
    
	/**
	 * Deletes each given reading from the database and from readingList, then resets all
	 * checkboxes and writes one reading back with putReading(…, false): the new first item, or a
	 * blank Reading stamped with the activity's account and monitor type when the list is now
	 * empty. A failure partway is logged and reported, and the deletions already made stay in
	 * place.
	 */
	public final void deleteReadings(List<Reading> checkedItems) {
		try {
			//now delete from database
			for (Reading r: checkedItems) {
				readings.database.deleteReading2(r);
				// remove(Object) finds the entry through Reading's equals, and it changes the list
				// directly rather than going through the adapter.
				readingList.remove(r);
			}
			// Rebuilding checkedStates at the new, shorter size keeps its indices matched to
			// readingList after the removals above.
			setAllChecked(false); //must do before next step
			if (readingList.size() > 0) readings.database.putReading(readingList.get(0), false);
			else {
				Reading r = new Reading(); //write new object
				r.setPersonId(readings.accountId);
				r.setMonitorId(readings.monitorType);
				readings.database.putReading(r, false);
			}
		} catch (Exception e) {
			Log.e("MFC", "Monitorreadings:deleteReadings", e);
			readings.tracker.a(MapBuilder.createException(new StandardExceptionParser(readings, null).getDescription("MonitorReadings-deleteReadings: " + e.getStackTrace(), e), Boolean.valueOf(false)).build());
		}
	}
	
	//check all menu option
	public final void setAllChecked(boolean isChecked) {
		// Rebuilds checkedStates from scratch with one entry per current reading, so it also
		// resizes the list after deletions; e.g. 5 readings with isChecked true give five true
		// entries and a count of 5.
		try {
			checkedStates.clear();
			for (int i = 0; i < readingList.size(); i++) checkedStates.add(i, Boolean.valueOf(isChecked));
			selectedCount = isChecked ? checkedStates.size() : 0; //calc current select count
			// Only retitles an action mode that is already open; otherwise the count is kept for
			// the next checkbox click.
			if (readings.actionMode != null) readings.actionMode.setTitle(selectedCount + " " + readings.getString(R.string.selected));
		} catch (Exception e) {
			Log.e("MFC", "Monitorreadings:check", e);
			readings.tracker.a(MapBuilder.createException(new StandardExceptionParser(readings, null).getDescription("MonitorReadings-check: " + e.getStackTrace(), e), Boolean.valueOf(false)).build());
		}
	}
	
	public final Reading getPendingItem() {
		return pendingItem;
	}
    
	//adapter methods
	@Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled: a new row is inflated and wired once, a reused row takes its holder
        // from the tag, and then every field is refilled for the reading at this position.
        View view = convertView;
        //reuse an existing row view where possible
        ReadingViewHolder readingViewHolder;
        if (view == null) { //check if existing view is being reused, otherwise inflate the view
            final LayoutInflater vi = (LayoutInflater)readings.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.measurement_row, null);            
            view.setBackgroundColor(AppConfig.ROW_BACKGROUND_COLOR); //set alt colors
            view.setOnTouchListener(undoBar); //assign undobar touch listener across whole view to rows //leave here so both touch listeners are assigned
            // Both row clicks and checkbox clicks land in onClick, which tells them apart by view
            // id.
            view.setOnClickListener(this); //using a common event listener on each row
            readingViewHolder = new ReadingViewHolder(); //create a view holder to prevent having to get one of the following components every time a view is to be shown for speed
            readingViewHolder.checkBox = (CheckBox)view.findViewById(R.id.measurement_row_checkbox);
            readingViewHolder.line1Text = (TextView)view.findViewById(R.id.measurement_row_line1_textview);
            readingViewHolder.line1Text = (TextView)view.findViewById(R.id.measurement_row_line1_textview);
            readingViewHolder.line2Text = (TextView)view.findViewById(R.id.measurement_row_line2_textview);
            readingViewHolder.line3Text = (TextView)view.findViewById(R.id.measurement_row_line3_textview);
            readingViewHolder.dateText = (TextView)view.findViewById(R.id.measurement_row_date_textview);
            readingViewHolder.statusButton = (ImageView)view.findViewById(R.id.measurement_row_status_imagebutton);
            view.setTag(readingViewHolder); //set view holder on view to use within this method on fly
        } else readingViewHolder = (ReadingViewHolder)view.getTag(); //assign view to holder
        //fill the elements in the view holder
        readingViewHolder.reading = readingList.get(position);
        if (readingViewHolder.reading != null) {
        	// The position goes on the checkbox tag so that onClick can index checkedStates; it is
        	// set again on each bind because recycled rows move between positions.
        	readingViewHolder.checkBox.setTag(position); //track position of checkbox in list
        	readingViewHolder.checkBox.setOnClickListener(this); //add click listener to checkbox
        	readingViewHolder.checkBox.setChecked(checkedStates.get(position)); //set checked state
        	// Defaults that the monitorType cases below may override: line2 is hidden in compact
        	// view, and line3 shows the category name unless the view is compact or the category
        	// is 0.
        	readingViewHolder.line2Text.setVisibility(AppConfig.compactView ? View.GONE : View.VISIBLE); //set default visibility
        	String categoryDisplay = AppUtil.getCategoryName(context, readings.monitorType, readingViewHolder.reading.getCategory());
        	readingViewHolder.line3Text.setText(categoryDisplay);
        	readingViewHolder.line3Text.setVisibility(AppConfig.compactView || readingViewHolder.reading.getCategory() == 0 ? View.GONE : View.VISIBLE);
        	readingViewHolder.dateText.setText(AppUtil.formatLocalDayAndTime(readings, readingViewHolder.reading.getDateTime()));
        	// Each monitor type fills line1 to line3 from its own Reading fields; types with no
        	// case here, such as 11, 13 and 16, keep only the defaults set above.
        	switch(readings.monitorType) {
        		case 0:
        		    readingViewHolder.line1Text.setText(readingViewHolder.reading.getReading1() + " " + AppUtil.getUnitName(context, readings.monitorType, readingViewHolder.reading.getUnit1()));
        		    readingViewHolder.line2Text.setVisibility(readingViewHolder.reading.getNote().length() != 0? View.VISIBLE: View.GONE); //set visibility based on results
        		    readingViewHolder.line2Text.setText(readingViewHolder.reading.getNote());
        		    readingViewHolder.dateText.setText(AppUtil.formatLocalDayAndTime(readings, readingViewHolder.reading.getDateTime()));
        		    break;
        		case 1: //bloodpressure
					// A pulse in reading2 that parses above 0 selects the format with pulse, so
					// reading3, reading4, the unit, the pulse and the pulse unit fill five slots;
					// otherwise the format without pulse takes only the first three.
					if (AppUtil.stringToInt(readingViewHolder.reading.getReading2()) > 0) readingViewHolder.line1Text.setText(String.format(readings.getString(R.string.format_bloodpressure_bpm), readingViewHolder.reading.getReading3(), readingViewHolder.reading.getReading4(), AppUtil.getUnitName(context, readings.monitorType, readingViewHolder.reading.getUnit1()), readingViewHolder.reading.getReading2(), readings.getString(R.string.unit_pulse)));
					else readingViewHolder.line1Text.setText(String.format(readings.getString(R.string.format_bloodpressure), readingViewHolder.reading.getReading3(), readingViewHolder.reading.getReading4(), AppUtil.getUnitName(context, readings.monitorType, readingViewHolder.reading.getUnit1())));
            		readingViewHolder.line2Text.setVisibility(readingViewHolder.reading.getNote().length() != 0? View.VISIBLE: View.GONE); //set visibility based on results
        		    readingViewHolder.line2Text.setText(readingViewHolder.reading.getNote());
        			break;
        		case 2:
        			readingViewHolder.line1Text.setText(readingViewHolder.reading.getReading1() + " " + AppUtil.getUnitName(context, readings.monitorType, readingViewHolder.reading.getUnit1()));
        			readingViewHolder.line2Text.setVisibility(readingViewHolder.reading.getNote().length() != 0? View.VISIBLE: View.GONE); //set visibility based on results
        		    readingViewHolder.line2Text.setText(readingViewHolder.reading.getNote());
        		    // Category -1 puts the text of reading20 on line3 in place of a category name;
        		    // since -1 is not 0, line3 stays visible outside compact view.
        		    if (readingViewHolder.reading.getCategory() == -1) readingViewHolder.line3Text.setText(readingViewHolder.reading.getReading20());
        			else readingViewHolder.line3Text.setText(categoryDisplay);
        			break;
        		case 3: //bloodoxygen
        			// With no bio data the single value and the note are shown; with bio data
        			// line1 is a time formatted by the pattern in reading16, line2 shows the
        			// remark name only when the remark is not 0, and the date is reformatted with
        			// formatDayAndTimeOf.
        			if (readingViewHolder.reading.getBioDataSize() == 0) {
        				readingViewHolder.line1Text.setText(readingViewHolder.reading.getReading1() + readings.getString(R.string.unit_sp02));
        				readingViewHolder.line2Text.setVisibility(readingViewHolder.reading.getNote().length() != 0? View.VISIBLE: View.GONE); //set visibility based on results
        			    readingViewHolder.line2Text.setText(readingViewHolder.reading.getNote());
        			} else {
        			    readingViewHolder.line1Text.setText(AppUtil.formatWithPattern(readingViewHolder.reading.getDateTime(), readingViewHolder.reading.getReading16()));
        				readingViewHolder.line2Text.setVisibility(readingViewHolder.reading.getRemark() != 0 ? View.VISIBLE: View.GONE); //set visibility based on results
        				readingViewHolder.line2Text.setText(AppUtil.getRemarkName(readings, readings.monitorType, readingViewHolder.reading.getRemark()));
           				readingViewHolder.dateText.setText(AppUtil.formatDayAndTimeOf(readings, readingViewHolder.reading.getDateTime()));
        			}
        			break;
        		case 4: //pulse
        			// Same bio-data split as case 3, with the plain value taken from reading2 and
        			// the pulse unit.
        			if (readingViewHolder.reading.getBioDataSize() == 0) {
        				readingViewHolder.line1Text.setText(readingViewHolder.reading.getReading2() + " " + readings.getString(R.string.unit_pulse));
        				readingViewHolder.line2Text.setVisibility(readingViewHolder.reading.getNote().length() != 0? View.VISIBLE: View.GONE); //set visibility based on results
        			    readingViewHolder.line2Text.setText(readingViewHolder.reading.getNote());
        			} else {
        				readingViewHolder.line1Text.setText(AppUtil.formatWithPattern(readingViewHolder.reading.getDateTime(), readingViewHolder.reading.getReading16()));
        				readingViewHolder.line2Text.setVisibility(readingViewHolder.reading.getRemark() != 0 ? View.VISIBLE: View.GONE); //set visibility based on results
        				readingViewHolder.line2Text.setText(AppUtil.getRemarkName(readings, readings.monitorType, readingViewHolder.reading.getRemark()));
           				readingViewHolder.dateText.setText(AppUtil.formatDayAndTimeOf(readings, readingViewHolder.reading.getDateTime()));
        			}
        			break;
        		case 5:
        			// Same bio-data split, with the plain value from reading1 and its unit name.
        			if (readingViewHolder.reading.getBioDataSize() == 0) {
            			readingViewHolder.line1Text.setText(readingViewHolder.reading.getReading1() + " " + AppUtil.getUnitName(context, readings.monitorType, readingViewHolder.reading.getUnit1()));
        				readingViewHolder.line2Text.setVisibility(readingViewHolder.reading.getNote().length() != 0? View.VISIBLE: View.GONE); //set visibility based on results
        			    readingViewHolder.line2Text.setText(readingViewHolder.reading.getNote());
        			} else {
        			    readingViewHolder.line1Text.setText(AppUtil.formatWithPattern(readingViewHolder.reading.getDateTime(), readingViewHolder.reading.getReading16()));
        				readingViewHolder.line2Text.setVisibility(readingViewHolder.reading.getRemark() != 0 ? View.VISIBLE: View.GONE); //set visibility based on results
        				readingViewHolder.line2Text.setText(AppUtil.getRemarkName(readings, readings.monitorType, readingViewHolder.reading.getRemark()));
           				readingViewHolder.dateText.setText(AppUtil.formatDayAndTimeOf(readings, readingViewHolder.reading.getDateTime()));
        			}
        			break;
        		case 6: //respiration
        			// Same bio-data split, with the plain value from reading3 and the respiration
        			// unit.
        			if (readingViewHolder.reading.getBioDataSize() == 0) {
                		readingViewHolder.line1Text.setText(readingViewHolder.reading.getReading3() + " " + readings.getString(R.string.unit_respiration));
        				readingViewHolder.line2Text.setVisibility(readingViewHolder.reading.getNote().length() != 0? View.VISIBLE: View.GONE); //set visibility based on results
        			    readingViewHolder.line2Text.setText(readingViewHolder.reading.getNote());
        			} else {
        			    readingViewHolder.line1Text.setText(AppUtil.formatWithPattern(readingViewHolder.reading.getDateTime(), readingViewHolder.reading.getReading16()));
        				readingViewHolder.line2Text.setVisibility(readingViewHolder.reading.getRemark() != 0 ? View.VISIBLE: View.GONE); //set visibility based on results
        				readingViewHolder.line2Text.setText(AppUtil.getRemarkName(readings, readings.monitorType, readingViewHolder.reading.getRemark()));
           				readingViewHolder.dateText.setText(AppUtil.formatDayAndTimeOf(readings, readingViewHolder.reading.getDateTime()));
        			}
        			break;
        		case 7:
            		readingViewHolder.line1Text.setText(readingViewHolder.reading.getReading1() + " " + AppUtil.getUnitName(context, readings.monitorType, readingViewHolder.reading.getUnit1()));
            		readingViewHolder.line2Text.setText(AppUtil.getRemarkName(readings, readings.monitorType, readingViewHolder.reading.getRemark())); //finds location in array
        			break;
        		case 8: //PEF
            		readingViewHolder.line1Text.setText(readingViewHolder.reading.getReading1() + " " + readings.getString(R.string.unit_pef));
        			readingViewHolder.line2Text.setVisibility(readingViewHolder.reading.getNote().length() != 0? View.VISIBLE: View.GONE); //set visibility based on results
        		    readingViewHolder.line2Text.setText(readingViewHolder.reading.getNote());
        			break;
        		case 9:
        			// Line2 joins duration, intensity and calories, each only when its field
        			// parses above 0, with two spaces between them, and trim drops the leading
        			// spaces when there is no duration; e.g. duration 0, intensity 3 and calories
        			// 200 give "3  200" followed by the calories unit.
        			readingViewHolder.line1Text.setText(readingViewHolder.reading.getNote());
        			String duration = "";
        			if (AppUtil.stringToInt(readingViewHolder.reading.getReading16()) > 0) duration = AppUtil.formatSeconds(AppUtil.parseDurationSeconds(readingViewHolder.reading.getReading16()));
        			if (AppUtil.stringToInt(readingViewHolder.reading.getReading17()) > 0) duration += "  " + readingViewHolder.reading.getReading17(); //activity intensity
        			if (AppUtil.stringToInt(readingViewHolder.reading.getReading1()) > 0) duration += "  " + readingViewHolder.reading.getReading1() + " " + readings.getString(R.string.unit_calories);
        			readingViewHolder.line2Text.setText(duration.trim());
        			readingViewHolder.line3Text.setVisibility(View.GONE);
        			break;
        		case 10: //IOP
            		readingViewHolder.line1Text.setText(readingViewHolder.reading.getReading1() + " " + readings.getString(R.string.unit_iop));
        			readingViewHolder.line2Text.setVisibility(readingViewHolder.reading.getNote().length() != 0? View.VISIBLE: View.GONE); //set visibility based on results
        		    readingViewHolder.line2Text.setText(readingViewHolder.reading.getNote());
        			break;
        		case 12: //stool
        		case 17:
        			// Type 12 shows only the volume from the stool_volume array indexed by remark,
        			// while type 17 shows reading1 with its unit and moves the volume to line2;
        			// both put the note on line3 and pick an icon by category 0 to 6, and any
        			// other category sets no drawable.
        			if (readings.monitorType == 12) {
        				readingViewHolder.line1Text.setText(readings.getString(R.string.stool_volume) + ": " + AppUtil.getArrayItem(readings, R.array.stool_volume, readingViewHolder.reading.getRemark()));
        				readingViewHolder.line2Text.setVisibility(View.GONE);
        			} else {
        				readingViewHolder.line1Text.setText(readingViewHolder.reading.getReading1() + " " + AppUtil.getUnitName(context, readings.monitorType, readingViewHolder.reading.getUnit1()));
        				readingViewHolder.line2Text.setText(readings.getString(R.string.stool_volume) + ": " + AppUtil.getArrayItem(readings, R.array.stool_volume, readingViewHolder.reading.getRemark()));
        			}
        			readingViewHolder.line3Text.setVisibility(readingViewHolder.reading.getNote().length() != 0? View.VISIBLE: View.GONE); //set visibility based on results
        		    readingViewHolder.line3Text.setText(readingViewHolder.reading.getNote());
        			readingViewHolder.statusButton.setVisibility(View.VISIBLE); //set icon for stool category
        			switch (readingViewHolder.reading.getCategory()) {
	    				case 0: readingViewHolder.statusButton.setBackgroundResource(R.drawable.stool_type1); break;
	    				case 1: readingViewHolder.statusButton.setBackgroundResource(R.drawable.stool_type2); break;
	    				case 2: readingViewHolder.statusButton.setBackgroundResource(R.drawable.stool_type3); break;
	    				case 3: readingViewHolder.statusButton.setBackgroundResource(R.drawable.stool_type4); break;
	    				case 4: readingViewHolder.statusButton.setBackgroundResource(R.drawable.stool_type5); break;
	    				case 5: readingViewHolder.statusButton.setBackgroundResource(R.drawable.stool_type6); break;
	    				case 6: readingViewHolder.statusButton.setBackgroundResource(R.drawable.stool_type7); break;
        			}
        			break;
        		case 14: //food
        			readingViewHolder.line1Text.setText(readingViewHolder.reading.getReading1() + " " + readings.getString(R.string.units).toLowerCase() + " " + readingViewHolder.reading.getQuestion1());
        			// line2 and line3 appear only when reading2 or reading3 is longer than one
        			// character, so "5" hides the line while "12" shows it.
        			readingViewHolder.line2Text.setVisibility(readingViewHolder.reading.getReading2().length() > 1 ? View.VISIBLE: View.GONE);
           			readingViewHolder.line2Text.setText(readingViewHolder.reading.getReading2() + " " + readings.getString(R.string.unit_gram));
           			readingViewHolder.line3Text.setVisibility(readingViewHolder.reading.getReading3().length() > 1 ? View.VISIBLE: View.GONE);
           			readingViewHolder.line3Text.setText(readingViewHolder.reading.getReading3());
        			break;
        		case 15:
            		readingViewHolder.line1Text.setText(readingViewHolder.reading.getReading17());
        			readingViewHolder.line2Text.setVisibility(View.GONE);
        			break;
        		case 18: //HbA1c
        			// reading1 and reading2 fill the format, each followed by its unit, and line2
        			// gets the remark name.
        			readingViewHolder.line1Text.setText(String.format(readings.getString(R.string.format_hba1c), readingViewHolder.reading.getReading1(), readings.getString(R.string.unit_hba1c), readingViewHolder.reading.getReading2(), readings.getString(R.string.unit_percentage)));
        			readingViewHolder.line2Text.setText(AppUtil.getRemarkName(readings, readings.monitorType, readingViewHolder.reading.getRemark()));
        			break;
        		case 19: //Medication
	        		readingViewHolder.line1Text.setText(readingViewHolder.reading.getReading18());
        			// Strength on line2 and dose on line3 appear only when their value parses
        			// above 0; a unit index of -1 appends nothing, and any other index picks an
        			// entry from medication_strength or medication_dose.
        			if (AppUtil.stringToInt(readingViewHolder.reading.getReading2()) > 0) {
        				readingViewHolder.line2Text.setVisibility(View.VISIBLE);
        				readingViewHolder.line2Text.setText(readingViewHolder.reading.getReading2() + " " + (readingViewHolder.reading.getUnit2() == -1 ? "" : readings.getResources().getStringArray(R.array.medication_strength)[readingViewHolder.reading.getUnit2()]));
        			} else readingViewHolder.line2Text.setVisibility(View.GONE);
        			//now the dose
        			if (AppUtil.stringToInt(readingViewHolder.reading.getReading1()) > 0) {
        				readingViewHolder.line3Text.setVisibility(View.VISIBLE);
        				readingViewHolder.line3Text.setText(readingViewHolder.reading.getReading1() + " " + (readingViewHolder.reading.getUnit1() == -1 ? "" : readings.getResources().getStringArray(R.array.medication_dose)[readingViewHolder.reading.getUnit1()]));
        			} else readingViewHolder.line3Text.setVisibility(View.GONE);
        			break;
        	}
        }
        return view;
    }
	
    @Override
    public final void onClick(final View v) {
    	try {
    		ReadingViewHolder holder;
	    	// Checkbox clicks are told apart from row clicks by view id, since getView registers
	    	// this one listener on both.
	    	if (v.getId() == R.id.measurement_row_checkbox) { //checkbox click
                final Integer position = (Integer)v.getTag();
                // The state is read before it is flipped so the count moves the right way; e.g. a
                // checked box at position 2 becomes false and selectedCount drops by 1.
                final boolean isChecked = checkedStates.get(position); //get the current state
	            checkedStates.set(position, !isChecked); //invert the checkstate
	            //update select count
	            if (isChecked) selectedCount--; else selectedCount++;
	            // The first checkbox click with no action mode open starts one through
	            // SelectDeleteActionCallback and stores it on the activity, so later clicks only
	            // retitle it.
	            if (readings.actionMode == null) readings.actionMode = readings.startActionMode(new SelectDeleteActionCallback(readings)); //implement contextual action bar
				readings.actionMode.setTitle(selectedCount + " " + readings.getString(R.string.selected)); //show count of selected items
	    	} else { //row of listview clicked to drill down to view details
	    		// Row views carry their ReadingViewHolder as tag, and its reading was refreshed on
	    		// the last bind.
	    		holder = (ReadingViewHolder)v.getTag(); //grab reading from viewholder
	        	final Reading reading = holder.reading;
	        	final Intent intent = new Intent(context, MeasurementDetail.class);
				intent.putExtra("com.talmeria.activity.monitor", readings.monitorType);
				intent.putExtra("com.talmeria.action.reading", reading);
	         	// Request code 3 lets the activity pick out the result coming back from
	         	// MeasurementDetail.
	         	readings.startActivityForResult(intent, 3);
	    	}
    	} catch (Exception e) {
			// Any error here, such as a tag of an unexpected type, is sent to the tracker and
			// logged rather than thrown.
			readings.tracker.a(MapBuilder.createException(new StandardExceptionParser(readings, null).getDescription("MonitorReadings-ReadingAdapter-onClick: " + e.getStackTrace(), e), Boolean.valueOf(false)).build());
            Log.e("MFC", "Monitorreadings: onClick", e);
    	}
    } //end of onClick method
} //end of adapter class
