/*
 * Shows a three-zone asthma action plan (green, yellow, red), one EditText per zone, inside a
 * ViewFlipper. The texts load from settings 16–18 of monitor type 8 once a stored plan exists, and
 * otherwise from default strings. When the launching intent's edit extra is true, previous and
 * next menu items flip the pages, and cycleZone keeps zoneIndex and the action bar title in step.
 * Save writes the three texts back and finishes. Back and home first open a save prompt. Every
 * onResume records this class in AppConfig and starts MFCService.
 */
package com.talmeria.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ViewFlipper;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.talmeria.data.DataStore;
import com.talmeria.data.MeasurementType;
import com.talmeria.service.MFCService;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

/**
 * <b>Purpose:</b> Presents the Asthma action plan, allows the user to customize it, and saves it.<br>
 */
public class AsthmaActionPlan extends SherlockActivity {

	private ActionBar actionBar;
	private EditText greenZoneEdit;
	private EditText yellowZoneEdit;
	private EditText redZoneEdit;
	/**
	 * Index 0 to 2 of the page the flipper shows. It must change only through cycleZone, alongside
	 * showNext or showPrevious.
	 */
	private int zoneIndex;
	private DataStore dataStore;
	private ViewFlipper viewFlipper;
	private boolean editMode;

	private void cycleZone( int step ) {

		// Show the updated zone in the action bar
		zoneIndex += step;
		// This wraps the index through 0, 1, 2 in either direction, matching the three zones in the
		// ViewFlipper.
		zoneIndex = ( zoneIndex + 3 ) % 3;
		// Example: at index 0 with step -1, (−1 + 3) % 3 = 2, so the title becomes the red zone,
		// just as showPrevious wraps the flipper to its last page.
		switch ( zoneIndex ) {
			case 0:
				actionBar.setTitle( R.string.asthma_green_zone );
				break;
			case 1:
				actionBar.setTitle( R.string.asthma_yellow_zone );
				break;
			case 2:
				actionBar.setTitle( R.string.asthma_red_zone );
				break;
			default:
				break;
		}
	}

	/**
	 * Fetches monitor type 8 again, overwrites its settings 16, 17 and 18 with the current field
	 * texts, and stores it through putMonitor before closing. It is package-visible so other
	 * classes in this package, such as the dialog listeners, can call it.
	 */
	final void saveAndFinish() {
		MeasurementType mt = DataStore.getMonitor2( 8 );
		mt.setSetting16( greenZoneEdit.getText().toString() );
		mt.setSetting17( yellowZoneEdit.getText().toString() );
		mt.setSetting18( redZoneEdit.getText().toString() );
		dataStore.putMonitor( mt, true );
		finish();
	}

	/**
	 * The Yes answer goes to AsthmaPlanClickListener and the No answer to SaveDiscardListener. The
	 * activity stays open until one of them acts.
	 */
	private void confirmSave() {
		AlertDialog.Builder builder = new AlertDialog.Builder( this );
		builder.setIcon( R.drawable.dialog_warning );
		builder.setTitle( R.string.save_data );
		builder.setMessage( R.string.save_changes );
		builder.setPositiveButton( R.string.yes, new AsthmaPlanClickListener( this ) );
		builder.setNegativeButton( R.string.no, new SaveDiscardListener( this ) );
		builder.show();
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed is not called, so back only opens the prompt instead of closing the
		// screen.
		confirmSave();
	}

	@Override
	public void onConfigurationChanged( Configuration newConfig ) {
		super.onConfigurationChanged( newConfig );
		AppUtil.updateLocale2( this );
	}

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		setTheme( R.style.MFC_Theme );
		super.onCreate( savedInstanceState );
		setContentView( R.layout.asthma_action_plan );

		dataStore = DataStore.getInstance( this );

		// Editing is only enabled when the caller asks for it
		Bundle extras = getIntent().getExtras();
		// A missing key reads as false, which leaves every field and menu item read-only.
		editMode = extras.getBoolean( "com.talmeria.action.report.edit" );

		// Starts on the first page, so the index and the title begin at the green zone.
		zoneIndex = 0;
		actionBar = getSherlock().getActionBar();
		actionBar.setDisplayHomeAsUpEnabled( true );
		actionBar.setTitle( R.string.asthma_green_zone );

		// Set up the user interface
		viewFlipper = ( ViewFlipper ) findViewById( R.id.asthma_actionplan_viewFlipper );

		AppUtil.updateLocale2( this );

		// Load the stored action plan
		MeasurementType mt = DataStore.getMonitor2( 8 );
		greenZoneEdit = ( EditText ) findViewById( R.id.asthma_actionplan_green_edittext );
		greenZoneEdit.setEnabled( editMode );
		greenZoneEdit.setFocusable( editMode );

		yellowZoneEdit = ( EditText ) findViewById( R.id.asthma_actionplan_yellow_edittext );
		yellowZoneEdit.setEnabled( editMode );
		yellowZoneEdit.setFocusable( editMode );

		redZoneEdit = ( EditText ) findViewById( R.id.asthma_actionplan_red_edittext );
		redZoneEdit.setEnabled( editMode );
		redZoneEdit.setFocusable( editMode );

		// Restore any saved data, otherwise show the defaults
		if ( mt.getSetting16().length() >= 3 && getSharedPreferences( "MyFitnessCompanionPrefs", MODE_PRIVATE )
				.getBoolean( "com.talmeria.activity.asthma.actionplan.firsttime", false ) ) {
			// Reached only when the stored green text has at least 3 characters and the preference
			// flag is already true.
			greenZoneEdit.setText( mt.getSetting16() );
			yellowZoneEdit.setText( mt.getSetting17() );
			redZoneEdit.setText( mt.getSetting18() );
		}
		else {
			// Defaults are used on the first visit, or when the stored green text is shorter than
			// 3 characters; for example, "ok" falls back here. Setting the flag lets later visits
			// load stored text.
			greenZoneEdit.setText( getString( R.string.asthma_actionplan_green_zone ) );
			yellowZoneEdit.setText( getString( R.string.asthma_actionplan_yellow_zone ) );
			redZoneEdit.setText( getString( R.string.asthma_actionplan_red_zone ) );
			SharedPreferences.Editor editor = getSharedPreferences( "MyFitnessCompanionPrefs", MODE_PRIVATE ).edit();
			editor.putBoolean( "com.talmeria.activity.asthma.actionplan.firsttime", true );
			// commit writes the flag synchronously before onCreate continues.
			editor.commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		// Inflate the options menu from XML
		getSupportMenuInflater().inflate( R.menu.menu_previous_next_save, menu );

		// Initialize visibility
		menu.getItem( 0 ).setVisible( editMode );// previous
		// The indices assume the menu file lists previous, next and save in that order. In
		// read-only mode all three are hidden.
		menu.getItem( 1 ).setVisible( editMode );// next
		menu.getItem( 2 ).setVisible( editMode );// save

		return super.onCreateOptionsMenu( menu );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		int itemId = item.getItemId();
		switch ( itemId ) {
			case android.R.id.home: {
				// Home asks about saving, just as the back button does.
				confirmSave();
			}
			break;

			// Save
			case R.id.configuration_save: {
				saveAndFinish();
			}
			break;

			// Show previous view
			case R.id.configuration_previous: {
				viewFlipper.showPrevious();
				// The flipper and the title move together. Calling only one of them would leave
				// the title naming the wrong zone.
				cycleZone( -1 );
				break;
			}

			// Show next view
			case R.id.configuration_next: {
				viewFlipper.showNext();
				cycleZone( 1 );
				break;
			}
		}
		return super.onOptionsItemSelected( item );
	}

	@Override
	protected void onResume() {

		super.onResume();
		// Set on every resume, so AppConfig.MAIN_ACTIVITY names this screen while it is in front.
		AppConfig.MAIN_ACTIVITY = AsthmaActionPlan.class;
		// Starting an already running service again does not create a second instance; it only
		// delivers another start request.
		startService( new Intent( this, MFCService.class ) );
	}

}
