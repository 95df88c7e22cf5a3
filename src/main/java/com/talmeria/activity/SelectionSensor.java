/*
 * Lists sensors in an expandable list backed by SensorListAdapter and routes a tapped child either
 * to ServerOathAccount or to SensorConfiguration, depending on the child's id. When the screen is
 * destroyed, it broadcasts "com.talmeria.action.bluetooth.connect.all".
 */
package com.talmeria.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockExpandableListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.talmeria.service.MFCService;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

public class SelectionSensor extends SherlockExpandableListActivity {
    private ExpandableListAdapter sensorAdapter;
    private ActionBar actionBar;

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
            int childPosition, long id) {
        // Children must be Strings and child ids must fit in an int, because both are cast; the id
        // is the sensor code the switch below tests.
        String name = (String) sensorAdapter.getChild(groupPosition, childPosition);
        int sensor = (int) sensorAdapter.getChildId(groupPosition, childPosition);

        Intent intent;
        switch (sensor) {
            // These sensors are set up through a server account
            case 14:
            case 23:
            case 24:
                // Codes 14, 23 and 24 open ServerOathAccount with server 6, and codes 25 and 26
                // with server 3. Any other code goes to SensorConfiguration with the child's name
                // and code.
                intent = new Intent(this, ServerOathAccount.class);
                intent.putExtra("com.talmeria.activity.server", 6);
                break;
            case 25:
            case 26:
                intent = new Intent(this, ServerOathAccount.class);
                intent.putExtra("com.talmeria.activity.server", 3);
                break;
            default:
                intent = new Intent(this, SensorConfiguration.class);
                intent.putExtra("com.talmeria.activity.sensor.name", name);
                intent.putExtra("com.talmeria.activity.sensor.id", sensor);
                break;
        }
        this.startActivity(intent);
        // Returning true marks the click as handled.
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AppUtil.updateLocale2(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            setTheme(R.style.MFC_Theme);       
            super.onCreate(savedInstanceState);
            // Create the sensor list adapter
            sensorAdapter = new SensorListAdapter(this);
            setListAdapter(sensorAdapter);
            actionBar = getSherlock().getActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.menu_sensor_configuration);
        } catch (Exception e) {
            // A failure during setup is logged under the tag MFC, and the activity closes.
            Log.e("MFC", "SensorSelection: onCreate()", e);
            finish();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // ask for all Bluetooth sensors to connect
        Intent i = new Intent();
        // Sent on every destroy, whether the user left through Up or through Back.
        i.setAction("com.talmeria.action.bluetooth.connect.all");
        this.sendBroadcast(i);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:

                // Up in the action bar simply closes this screen.
                finish();
            break;
            default:
            break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records this class in AppConfig.MAIN_ACTIVITY and starts MFCService on each resume.
        AppConfig.MAIN_ACTIVITY = SelectionSensor.class;
        startService(new Intent(this, MFCService.class));
        // The adapter created in onCreate is set again here rather than rebuilt.
        setListAdapter(sensorAdapter);
    }
}
