/*
 * Drives the item-list screens through Robolectric as a user would: opening SelectionListItems for
 * a monitor, adding an exercise in ListItemDetail or a medication in MedicationCabinet, deleting
 * through the list's action mode, and opening a monitor's settings from SelectionMonitor. Each
 * test starts from a reopened DataStore with one saved and selected person. Async tasks are set to
 * run at once, so idling the main looper is enough for the lists to hold their loaded rows. Child
 * activities are built by hand from the intent the list recorded, and their result is handed back
 * with receiveResult so the list shows the change. The package-visible helpers chain: tap opens a
 * control's dialog, typeInDialog fills its field, done submits it.
 */
package com.talmeria.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.myfitnesscompanion.R;
import com.talmeria.TestSupport;
import com.talmeria.data.DataStore;
import com.talmeria.data.MeasurementType;
import com.talmeria.data.SessionSettings;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ListItemsTest {
	/**
	 * Set anew in setUp for every test; the store queries below are all scoped to personId.
	 */
	private Context context;
	private DataStore store;
	private int personId;

	@Before
	public void setUp() {
		// Makes AsyncTasks such as LoadItemsTask finish once the main looper is idled, which
		// openList and the later idle calls rely on.
		TestSupport.runAsyncTasksAtOnce();
		context = RuntimeEnvironment.getApplication();
		// Closing first drops any instance left by an earlier test, so getInstance opens a store
		// for this test's application context.
		DataStore.close();
		store = DataStore.getInstance(context);
		// as UserProfile.saveProfile does for a new person
		personId = store.saveProfile(TestSupport.person("Ann"), true);
		// Selected right after saving, as for a new profile; the lists checked later are read for
		// this personId.
		store.selectPerson(personId);
	}

	@After
	public void tearDown() {
		// Clears the paused AsyncTask shadow's state so it does not carry into the next test, then
		// closes the store as setUp expects.
		ShadowPausedAsyncTask.reset();
		DataStore.close();
	}

	private static void idle() {
		// Runs the messages queued on the main looper; clicks, dialogs, results and finished tasks
		// take effect only after this.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The activity builds its options menu, then the item is selected as a tap on it does. */
	static void clickMenu(Activity a, int id) {
		// A fresh menu is filled by the activity's own onCreatePanelMenu, so findItem can only
		// find ids the activity adds there; onMenuItemSelected then takes the normal option-item
		// path.
		Menu menu = new RoboMenu(a);
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
		idle();
	}

	static void tap(Activity a, int controlId) {
		// The click goes to the control's inner text_control_relativelayout, the view whose click
		// opens that control's dialog in these tests.
		a.findViewById(controlId).findViewById(R.id.text_control_relativelayout).performClick();
		idle();
	}

	/** Types into the open dialog's field and ends with Done, as the keyboard does. */
	static View typeInDialog(FragmentActivity a, String tag, int fieldId, String text) {
		// Looks up the dialog fragment by the tag it was shown under; findFragmentByTag gives null
		// for an unknown tag, so getView then throws a NullPointerException.
		View dialog = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getView();
		EditText field = (EditText) dialog.findViewById(fieldId);
		field.setText(text);
		// Only sets the text; nothing is submitted until done sends the editor action on the same
		// field.
		return dialog;
	}

	/**
	 * Fires the Done editor action on the field, the same event the keyboard's Done key sends, so
	 * the dialog applies the value; idling lets the resulting updates run.
	 */
	static void done(View dialog, int fieldId) {
		((EditText) dialog.findViewById(fieldId)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		idle();
	}

	/** As SelectionMonitor's exercise/insulin entries and Medication open it; waits for LoadItemsTask. */
	private SelectionListItems openList(int monitor) {
		Intent intent = new Intent(context, SelectionListItems.class);
		// The monitor extra chooses which item list opens: 9 in the exercise tests, 30 in the
		// medication tests below. The reminder flag is off.
		intent.putExtra("com.talmeria.activity.monitor", monitor);
		intent.putExtra("com.talmeria.action.reminder", false);
		// setup() takes the activity through create, start and resume; the idle after it lets the
		// loading task fill the adapter.
		SelectionListItems list = Robolectric.buildActivity(SelectionListItems.class, intent).setup().get();
		idle();
		// Populating the shadow creates the row views, without which the ListView has no children
		// for getChildAt to return.
		shadowOf(list.listView).populateItems();
		return list;
	}

	static List<String> rows(SelectionListItems list) {
		shadowOf(list.listView).populateItems();
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.listView.getChildCount(); i++)
			texts.add(((TextView) list.listView.getChildAt(i).findViewById(R.id.measurement_row_line1_textview)).getText().toString());
		return texts;
	}

	private static View rowOf(SelectionListItems list, String text) {
		return list.listView.getChildAt(rows(list).indexOf(text));
	}

	private SessionSettings storeExercise(String label) {
		// Stores a user-defined item in the exercise list (monitor 9) straight through the store,
		// bypassing the detail screen.
		SessionSettings item = new SessionSettings(personId, 9);
		item.setDescription(label);
		return store.addListItem2(item, true);
	}

	private List<String> storedLabels(int monitor) {
		List<String> labels = new ArrayList<String>();
		// Reads descriptions from the store itself, so assertions check what was persisted rather
		// than what the list shows.
		for (SessionSettings item : store.getListItems2(personId, monitor))
			labels.add(item.getDescription());
		return labels;
	}

	@Test
	public void exerciseAddedInListItemDetailIsStoredAndListed() {
		SelectionListItems list = openList(9);
		// The exercise list starts with two rows before anything is added; the later counts build
		// on this.
		assertEquals(2, list.listView.getAdapter().getCount());
		clickMenu(list, R.id.listitems_add);
		// Robolectric records the started activity instead of launching it; the recorded intent
		// both builds ListItemDetail and is later passed to receiveResult.
		ShadowActivity.IntentForResult add = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(ListItemDetail.class.getName(), add.intent.getComponent().getClassName());
		assertTrue(add.intent.getBooleanExtra("com.talmeria.listitem.exercise", false));

		ListItemDetail detail = Robolectric.buildActivity(ListItemDetail.class, add.intent).setup().get();
		// Each field is set by tapping its control, typing into the dialog it opens and pressing
		// Done; duration and target heart rate both use the one-number picker, reopened under the
		// same tag.
		tap(detail, R.id.listitem_entry_description_editcontrol);
		done(typeInDialog(detail, "fragment_edit_name", R.id.fragment_edittext, "Rowing"), R.id.fragment_edittext);
		tap(detail, R.id.listitem_entry_duration_editcontrol);
		done(typeInDialog(detail, "fragment_one_numberpicker", R.id.fragment_item1_edittext, "45"), R.id.fragment_item1_edittext);
		tap(detail, R.id.listitem_entry_target_heartrate_editcontrol);
		done(typeInDialog(detail, "fragment_one_numberpicker", R.id.fragment_item1_edittext, "130"), R.id.fragment_item1_edittext);
		clickMenu(detail, R.id.configuration_save);
		// With a description present, saving finishes the detail screen with RESULT_OK.
		assertTrue(detail.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());

		SessionSettings saved = null;
		// Finds the saved item by description; it must carry the 45 and 130 typed into the two
		// picker dialogs.
		for (SessionSettings item : store.getListItems2(personId, 9))
			if ("Rowing".equals(item.getDescription()))
				saved = item;
		assertNotNull(saved);
		assertEquals(45, saved.getDuration());
		assertEquals(130, saved.getHeartRateTarget());

		// The list reflects the new item only after getting the result; after the idle it shows 3
		// rows, the 2 starting ones plus Rowing.
		shadowOf(list).receiveResult(add.intent, Activity.RESULT_OK, null);
		idle();
		assertTrue(rows(list).toString(), rows(list).contains("Rowing"));
		assertEquals(3, list.listView.getAdapter().getCount());
	}

	@Test
	public void detailWithoutDescriptionIsNotSaved() {
		SelectionListItems list = openList(9);
		clickMenu(list, R.id.listitems_add);
		ListItemDetail detail = Robolectric.buildActivity(ListItemDetail.class, shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
		clickMenu(detail, R.id.configuration_save);
		// With no description, saving leaves the screen open and shows the no_description toast.
		assertFalse(detail.isFinishing());
		assertEquals(context.getString(R.string.no_description),
				((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString());
		// Nothing was added, so the store still holds only its 2 starting exercises.
		assertEquals(2, store.getListItems2(personId, 9).size());
	}

	@Test
	public void selectedExerciseIsDeletedFromTheActionMode() {
		storeExercise("Rowing");
		storeExercise("Yoga");
		SelectionListItems list = openList(9);
		assertEquals(4, list.listView.getAdapter().getCount());
		// Clicking a row's checkbox checks it and starts the list's action mode, held in
		// list.actionMode.
		rowOf(list, "Rowing").findViewById(R.id.measurement_row_checkbox).performClick();
		assertNotNull(list.actionMode);
		// A new callback on the list receives the live mode's menu item 0, which removes the
		// checked row here; the byte argument is 0 in each test in this file.
		new ListItemsActionModeCallback(list, (byte) 0).onActionItemClicked(list.actionMode, list.actionMode.getMenu().findItem(0));
		idle();
		assertFalse(storedLabels(9).contains("Rowing"));
		assertTrue(storedLabels(9).contains("Yoga"));
		// 4 rows before (2 starting plus 2 stored), one deleted leaves 3.
		assertEquals(3, list.listView.getAdapter().getCount());
		assertFalse(rows(list).contains("Rowing"));
	}

	@Test
	public void selectAllInALaterActionModeSelectsEveryExercise() {
		storeExercise("Rowing");
		storeExercise("Yoga");
		SelectionListItems list = openList(9);
		rowOf(list, "Rowing").findViewById(R.id.measurement_row_checkbox).performClick();
		// Finishing the first mode and checking the row again starts a second action mode, so
		// select all is tried in a mode other than the first.
		list.actionMode.finish();
		rowOf(list, "Rowing").findViewById(R.id.measurement_row_checkbox).performClick();
		ListItemsActionModeCallback callback = new ListItemsActionModeCallback(list, (byte) 0);
		// Item 1 checks every row and item 0 then removes them, so both stored exercises are gone.
		callback.onActionItemClicked(list.actionMode, list.actionMode.getMenu().findItem(1));
		callback.onActionItemClicked(list.actionMode, list.actionMode.getMenu().findItem(0));
		idle();
		assertFalse(storedLabels(9).contains("Rowing"));
		assertFalse(storedLabels(9).contains("Yoga"));
	}

	@Test
	public void builtInExercisesCannotBeDeleted() {
		storeExercise("Rowing");
		SelectionListItems list = openList(9);
		// The built-in running row's checkbox is disabled, while the added row's stays enabled.
		assertFalse(rowOf(list, context.getString(R.string.workout_running)).findViewById(R.id.measurement_row_checkbox).isEnabled());
		assertTrue(rowOf(list, "Rowing").findViewById(R.id.measurement_row_checkbox).isEnabled());
		rowOf(list, "Rowing").findViewById(R.id.measurement_row_checkbox).performClick();
		ListItemsActionModeCallback callback = new ListItemsActionModeCallback(list, (byte) 0);
		// Select all followed by delete still leaves the built-in items in place.
		callback.onActionItemClicked(list.actionMode, list.actionMode.getMenu().findItem(1));
		callback.onActionItemClicked(list.actionMode, list.actionMode.getMenu().findItem(0));
		idle();
		List<SessionSettings> left = store.getListItems2(personId, 9);
		// Only the 2 starting items remain, each with custom id 101 or 108, and the list shows
		// just those 2 rows.
		assertEquals(2, left.size());
		for (SessionSettings item : left)
			assertTrue(item.getCustomId() == 101 || item.getCustomId() == 108);
		assertEquals(2, list.listView.getAdapter().getCount());
	}

	@Test
	public void medicationFilledInTheCabinetIsStoredAndOpensItsReminderTimes() {
		SelectionListItems list = openList(30);
		clickMenu(list, R.id.listitems_add);
		ShadowActivity.IntentForResult add = shadowOf(list).getNextStartedActivityForResult();
		// For monitor 30 the add menu starts MedicationCabinet with request code 2 rather than
		// ListItemDetail.
		assertEquals(MedicationCabinet.class.getName(), add.intent.getComponent().getClassName());
		assertEquals(2, add.requestCode);

		MedicationCabinet cabinet = Robolectric.buildActivity(MedicationCabinet.class, add.intent).setup().get();
		tap(cabinet, R.id.prescription_medication_name_textcontrol);
		done(typeInDialog(cabinet, "select", R.id.fragment_edit_autocomplete_textview, "Aspirin"), R.id.fragment_edit_autocomplete_textview);
		tap(cabinet, R.id.prescription_strength_textcontrol);
		// Strength takes a number and a unit: spinner item 1 is chosen before Done, and the stored
		// strength code is then expected to be 1.
		View strength = typeInDialog(cabinet, "select", R.id.fragment_item1_edittext, "500");
		((Spinner) strength.findViewById(R.id.fragment_item1_spinner)).setSelection(1);
		done(strength, R.id.fragment_item1_edittext);
		tap(cabinet, R.id.prescription_dose_textcontrol);
		done(typeInDialog(cabinet, "dose", R.id.fragment_item1_edittext, "2"), R.id.fragment_item1_edittext);
		// Tapping the reminders control is what stores the medication here; afterwards the store
		// holds one item and ReminderTimesMedication has been started, with no save menu used.
		tap(cabinet, R.id.prescription_reminders_textcontrol);

		List<SessionSettings> stored = store.getListItems2(personId, 30);
		assertEquals(1, stored.size());
		SessionSettings med = stored.get(0);
		assertEquals("Aspirin", med.getDescription());
		assertEquals(500.0, med.getStrength(), 0.001);
		assertEquals(1, med.getStrengthCode());
		assertEquals(2.0, med.getDose(), 0.001);
		// The reminder screen is started for result with code 123 and receives the stored item,
		// matched by id, as the ACTION_EDIT extra.
		ShadowActivity.IntentForResult times = shadowOf(cabinet).getNextStartedActivityForResult();
		assertEquals(ReminderTimesMedication.class.getName(), times.intent.getComponent().getClassName());
		assertEquals(123, times.requestCode);
		assertEquals(med.getId(), ((SessionSettings) times.intent.getSerializableExtra(Intent.ACTION_EDIT)).getId());
		assertEquals(Activity.RESULT_OK, shadowOf(cabinet).getResultCode());

		shadowOf(list).receiveResult(add.intent, Activity.RESULT_OK, null);
		idle();
		// The medication list has no starting rows, so after the result it shows only the new
		// name.
		assertEquals("[Aspirin]", rows(list).toString());
	}

	@Test
	public void medicationWithoutNameOpensNoReminderTimes() {
		Intent intent = new Intent(context, MedicationCabinet.class);
		// Builds the cabinet as the list would, with a new empty item and the add flag set.
		intent.putExtra("com.talmeria.listitem", new SessionSettings(personId, 30));
		intent.putExtra("com.talmeria.listitem.add", true);
		MedicationCabinet cabinet = Robolectric.buildActivity(MedicationCabinet.class, intent).setup().get();
		// Without a name, tapping reminders starts no activity and stores nothing.
		tap(cabinet, R.id.prescription_reminders_textcontrol);
		assertNull(shadowOf(cabinet).getNextStartedActivity());
		assertEquals(0, store.getListItems2(personId, 30).size());
	}

	@Test
	public void selectionMonitorOpensSettingsOfTheTappedMonitor() {
		// Monitor 0 is activated and stored before SelectionMonitor is built, so the screen reads
		// the updated state.
		MeasurementType weight = store.getMonitor2(0);
		weight.setActive(true);
		store.putMonitor(weight, true);
		SelectionMonitor monitors = Robolectric.buildActivity(SelectionMonitor.class).setup().get();
		ListView lv = monitors.getListView();
		shadowOf(lv).populateItems();
		assertEquals(17, lv.getAdapter().getCount());
		// rows: exercise, food, medication, weight, ...
		shadowOf(lv).performItemClick(3);
		// Tapping that row starts SettingMonitor for monitor 0, with the first-time flag set.
		Intent next = shadowOf(monitors).getNextStartedActivity();
		assertEquals(SettingMonitor.class.getName(), next.getComponent().getClassName());
		assertEquals(0, next.getIntExtra("com.talmeria.activity.monitor", -1));
		assertTrue(next.getBooleanExtra("com.talmeria.activity.monitor.firsttime", false));
	}
}
