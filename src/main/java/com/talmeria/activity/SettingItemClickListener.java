/*
 * Opens one settings screen per tapped row of the settings list, chosen by row position 0 through
 * 9; any other position does nothing. Each case builds an explicit Intent for its screen and
 * starts it without waiting for a result. Reordering the list's rows therefore means reordering
 * these cases to match.
 */
package com.talmeria.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.talmeria.data.DataStore;

final class SettingItemClickListener implements AdapterView.OnItemClickListener {
	
	final SelectionSetting settingActivity;
	
	SettingItemClickListener(SelectionSetting activity) {
		settingActivity = activity;
	}

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = null;
        switch (position) {
        	case 0:
        		intent = new Intent(settingActivity, SettingGeneral.class);
        		settingActivity.startActivity(intent);
        		break;
        	case 1:
		        intent = new Intent(settingActivity, UserProfile.class);
		        // getInstance runs first with this activity and its result is dropped; only then
		        // is the static getProfile2 read for the person id.
		        DataStore.getInstance(settingActivity);
				intent.putExtra("com.talmeria.personid", DataStore.getProfile2().getPersonId());
	            settingActivity.startActivity(intent);
	            break;
			case 2:
        		intent = new Intent(settingActivity, SelectionMonitor.class);
        		// Passes 2 under the monitor.activity key, which is a different extra from the
        		// monitor key used in case 3.
        		intent.putExtra("com.talmeria.activity.monitor.activity", 2);
        		settingActivity.startActivity(intent);
        		break;
        	case 3:
	            intent = new Intent(settingActivity, ReminderList.class);
	            // Sends -1 as the monitor extra, outside the 9, 14 and 30 cases that
	            // MeasurementAdapter handles.
	            intent.putExtra("com.talmeria.activity.monitor", -1);
	            settingActivity.startActivity(intent);
				break;
        	case 4:
            	intent = new Intent(settingActivity, SelectionServer.class);
            	settingActivity.startActivity(intent);
            	break;
        	case 5:
        		intent = new Intent(settingActivity, SelectionSensor.class);
        		settingActivity.startActivity(intent);
        		break;
        	case 6:
        		intent = new Intent(settingActivity, SettingLicense.class);
        		settingActivity.startActivity(intent);
        		break;
        	case 7:
	        	intent = new Intent(settingActivity, BackupRestore.class);
	        	settingActivity.startActivity(intent);
	        	break;
			case 8:
				intent = new Intent(settingActivity, FeatureHistory.class);
				settingActivity.startActivity(intent);
				break;
            case 9:
	        	intent = new Intent(settingActivity, AboutMyFitnessCompanion.class);
	        	settingActivity.startActivity(intent);
				break;
            default:
				break;
} } }
