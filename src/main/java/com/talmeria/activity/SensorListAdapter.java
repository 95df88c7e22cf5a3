/*
 * Supplies an expandable list of sensor categories, each group expanding into device names, all
 * read from string resources in the constructor. childIds runs parallel to childNames, so
 * getChildId returns the numeric id at the same group and child index. Every group and child view
 * is a freshly built TextView from createTextView, and group ids are simply their positions.
 */
package com.talmeria.activity;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.myfitnesscompanion.R;

public final class SensorListAdapter extends BaseExpandableListAdapter {
    final SelectionSensor sensor;
    
    private String[] groupNames;
    private String[][] childNames;
    private int[][] childIds;

    SensorListAdapter(SelectionSensor sensor) {
        this.sensor = sensor;
        // There are nine groups, and childNames and childIds must each have nine rows in the same
        // order, since every accessor indexes them by groupPosition.
        this.groupNames =
                new String[] { sensor.getString(R.string.sensor_ecg), sensor.getString(R.string.sensor_blood_glucose),
                sensor.getString(R.string.sensor_sp02), sensor.getString(R.string.sensor_blood_pressure),
                sensor.getString(R.string.sensor_weight), sensor.getString(R.string.sensor_activity), sensor.getString(R.string.sensor_temperature),
                sensor.getString(R.string.sensor_respiration), sensor.getString(R.string.sensor_asthma) };
        // The same device string can appear under several groups; the second entry of group 7, for
        // example, also sits in groups 0 and 6.
        this.childNames = new String[][] {{ sensor.getString(R.string.hardware_hrm_ble), sensor.getString(R.string.hardware_zephyr_hxm),
                sensor.getString(R.string.hardware_zephyr_bh2), sensor.getString(R.string.hardware_zephyr_bh3), sensor.getString(R.string.hardware_nonin_sp02), sensor.getString(R.string.hardware_nonin_3150),
                sensor.getString(R.string.hardware_scosche_pulse_monitor), sensor.getString(R.string.hardware_contec_cms50e) },
                { sensor.getString(R.string.hardware_myglucohealth), sensor.getString(R.string.hardware_pwr_08_06), sensor.getString(R.string.hardware_fora_d15), sensor.getString(R.string.hardware_fora_d30), sensor.getString(R.string.hardware_fora_d40) },
                { sensor.getString(R.string.hardware_nonin_sp02), sensor.getString(R.string.hardware_nonin_3150), sensor.getString(R.string.hardware_contec_cms50e) },
                { sensor.getString(R.string.hardware_blp_ble), sensor.getString(R.string.hardware_and_ua767bt),
                sensor.getString(R.string.hardware_and_ua851pbt), sensor.getString(R.string.hardware_fora_d15), sensor.getString(R.string.hardware_fora_d30), sensor.getString(R.string.hardware_fora_d40),
                sensor.getString(R.string.hardware_withings_bp) },
                { sensor.getString(R.string.hardware_and_uc321bt), sensor.getString(R.string.hardware_and_uc324pbt), sensor.getString(R.string.hardware_tanita_bc590bt),
                sensor.getString(R.string.hardware_withings_weight_ws50), sensor.getString(R.string.hardware_withings_weight_ws30), 
                sensor.getString(R.string.hardware_fitbit_weight_aria) },
                { sensor.getString(R.string.hardware_withings_activity_pulse),
                sensor.getString(R.string.hardware_fitbit_activity_one) }, { sensor.getString(R.string.hardware_fora_ir20), sensor.getString(R.string.hardware_zephyr_bh2), sensor.getString(R.string.hardware_zephyr_bh3) },
                { sensor.getString(R.string.hardware_zephyr_bh2), sensor.getString(R.string.hardware_zephyr_bh3) }, { sensor.getString(R.string.hardware_vitalograph) } };
        // Sensor type ids, matching childNames position by position
        this.childIds = new int[][] { new int[] { 27, 0, 1, 19, 3,
                3, 17, 22 },
                new int[] { 2, 11, 9, 20, 29 },
                new int[] { 3, 3, 22 },
                new int[] { 28, 4, 8, 9, 20,
                29, 23 },
                new int[] { 5, 7, 6, 14, 14, 25 },
                new int[] { 24, 26 }, new int[] { 10, 1, 19 },
                new int[] { 1, 19 },
                new int[] { 13 } };
	}

	private TextView createTextView() {
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		TextView textView = new TextView(this.sensor);
		textView.setLayoutParams(params);
		textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		// Padding is in pixels: 85 on the left indents groups and children by the same amount,
		// with 20 above and below.
		textView.setPadding(85, 20, 0, 20);
		return textView;
	}

	@Override
	public final Object getChild(int groupPosition, int childPosition) {
		// Returns the device name string, which getChildView turns into text with toString.
		return this.childNames[groupPosition][childPosition];
	}

	@Override
	public final long getChildId(int groupPosition, int childPosition) {
		// Example: getChildId(2, 2) and getChildId(0, 7) both return 22, since the same device
		// string sits at both spots, so the id alone doesn't tell those groups apart.
		return this.childIds[groupPosition][childPosition];
	}

	@Override
	public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		// A new TextView is built on every call, so convertView is never reused.
		TextView textView = createTextView();
		textView.setText(getChild(groupPosition, childPosition).toString());
		return textView;
	}

	@Override
	public final int getChildrenCount(int groupPosition) {
		// Counts come from childNames, so each childIds row must be at least as long or getChildId
		// throws; the current row lengths are 8, 5, 3, 7, 6, 2, 3, 2 and 1.
		return this.childNames[groupPosition].length;
	}

	@Override
	public final Object getGroup(int groupPosition) {
		return this.groupNames[groupPosition];
	}

	@Override
	public final int getGroupCount() {
		return this.groupNames.length;
	}

	@Override
	public final long getGroupId(int groupPosition) {
		// Group ids are positions, which stay stable because groupNames is only assigned in the
		// constructor.
		return groupPosition;
	}

	@Override
	public final View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		TextView textView = createTextView();
		textView.setText(getGroup(groupPosition).toString());
		return textView;
	}

	@Override
	public final boolean hasStableIds() {
		return true;
	}

	@Override
	public final boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
