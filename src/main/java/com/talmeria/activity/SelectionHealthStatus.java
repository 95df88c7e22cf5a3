/*
 * Lists the monitors that ListItemAdapter provides and activates the one the user taps. onResume
 * builds a new adapter each time. If the adapter is empty, a dialog says that all monitors are
 * already activated, and its OK button goes to SelectionHealthStatusDismissListener. A tap looks
 * up the MeasurementType by the row's id, marks it active, saves it through DataStore and closes
 * the screen.
 */
package com.talmeria.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;
import com.talmeria.data.DataStore;
import com.talmeria.data.MeasurementType;
import com.talmeria.gui.ListItem;
import com.talmeria.gui.ListItemAdapter;
import com.talmeria.service.MFCService;
import com.myfitnesscompanion.R;

public class SelectionHealthStatus extends ListActivity {
	private DataStore database;
	private ListItemAdapter adapter;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		AppUtil.updateLocale2(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		database = DataStore.getInstance(this);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The ListItem id is used directly as the monitor id for getMonitor2.
		int i = ((ListItem) adapter.getItem(position)).getId();
		MeasurementType m = DataStore.getMonitor2(i);
		m.setActive(true);
		database.putMonitor(m, true);
		this.finish();
	}

	@Override
	protected void onResume() {
		try {
			super.onResume();
			AppConfig.MAIN_ACTIVITY = SelectionHealthStatus.class;
			startService(new Intent(this, MFCService.class));

			adapter = new ListItemAdapter(this);
			// Even when the adapter is empty, the empty list is still set after the dialog is
			// shown.
			if (adapter.isEmpty()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.monitor_select));
				builder.setMessage(getString(R.string.monitor_configuration_all_activated));
				builder.setPositiveButton(R.string.ok, new SelectionHealthStatusDismissListener(this));
				builder.show();
			}
			setTitle(getString(R.string.activity_title_healthstatusSelection));
			setListAdapter(adapter);
		} catch (Exception ex) {
			// Any failure is logged and closes the activity.
			Log.e("MFC", "HealthStatusSelection: onResume ", ex);
			this.finish();
		}
	}
}
