/*
 * Walks Start's launch path in Robolectric: each test builds Start, answers its AlertDialogs, and
 * follows each started intent by opening the next screen, handing results back with receiveResult
 * as the system would on return. dialog() and open() idle the main looper first and print titles,
 * messages and visible texts, so the console shows what each step displayed. DataStore.close runs
 * before and after every test, so no test begins with a store left open by another. The
 * later-launch test writes a profile and preferences, then closes the store before Start runs.
 */
package com.talmeria.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.myfitnesscompanion.R;
import com.talmeria.data.DataStore;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The launch: `mvn -q -o verify -Dtest=StartTest` runs Start and prints what each screen shows. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@org.junit.Before
	public void openStore() {
		// Runs before as well as after, so each test starts with no store left open from an
		// earlier one.
		DataStore.close();
	}

	@After
	public void closeStore() {
		DataStore.close();
	}

	static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		// Only visible TextViews with text count; texts are joined with " | " in depth-first
		// order.
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().length() > 0)
			sb.append(((TextView) v).getText()).append(" | ");
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	static AlertDialog dialog(String step) {
		// Idles first, so a dialog posted by the previous step is shown before it is read.
		ShadowLooper.idleMainLooper();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println(step + ": " + shadowOf(d).getTitle() + " - " + shadowOf(d).getMessage());
		return d;
	}

	static <T extends Activity> T open(Class<T> type, Intent started) {
		// Checks the intent targets the expected screen before building it.
		assertEquals(type.getName(), started.getComponent().getClassName());
		T screen = Robolectric.buildActivity(type, started).setup().get();
		ShadowLooper.idleMainLooper();
		System.out.println(type.getSimpleName() + ": " + texts(screen.getWindow().getDecorView()));
		return screen;
	}

	/** First launch: disclaimer, no Play services, free licence, new person, general settings, overview, exit. */
	@Test
	public void firstLaunchCreatesPersonAndReachesOverview() {
		Start start = Robolectric.buildActivity(Start.class).setup().get();
		java.util.List<Intent> sent = shadowOf(start.getApplication()).getBroadcastIntents();
		// Start first broadcasts a shortcut uninstall, then an install, in that order.
		assertEquals("com.android.launcher.action.UNINSTALL_SHORTCUT", sent.get(0).getAction());
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", sent.get(1).getAction());
		// The first two dialogs are each accepted with their positive button.
		dialog("Start").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		dialog("Start").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		Intent profileIntent = shadowOf(start).getNextStartedActivity();
		UserProfile profile = open(UserProfile.class, profileIntent);
		// Sets the edit results directly through the profile's dialog callbacks: name "Anna" and
		// gender 1.
		profile.onFinishEditDialog(R.id.user_profile_username_editcontrol, "Anna");
		profile.onSelectDialogClick(R.id.user_profile_gender_editcontrol, 1);
		shadowOf(profile).clickMenuItem(R.id.configuration_save);
		assertTrue(profile.isFinishing());
		assertEquals(1, DataStore.getInstance(start).getProfileCount());
		assertEquals("Anna", DataStore.getInstance(start).getProfile2().getName());
		// The profile's own result code and intent are handed back to Start, which then starts the
		// settings screen.
		shadowOf(start).receiveResult(profileIntent, shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());

		Intent settingsIntent = shadowOf(start).getNextStartedActivity();
		open(SettingGeneral.class, settingsIntent);
		shadowOf(start).receiveResult(settingsIntent, Activity.RESULT_OK, null);

		Intent overviewIntent = shadowOf(start).getNextStartedActivity();
		MainOverview overview = open(MainOverview.class, overviewIntent);
		assertTrue(texts(overview.getWindow().getDecorView()).contains("Anna"));

		// Result code 7 from the overview makes Start finish and stop its services.
		shadowOf(start).receiveResult(overviewIntent, 7, null);
		assertTrue(start.isFinishing());
		java.util.Set<String> stopped = new java.util.HashSet<String>();
		Intent s;
		// Drains the stopped-service queue until null; a set makes the check ignore order and
		// repeats.
		while ((s = shadowOf(start).getNextStoppedService()) != null)
			stopped.add(s.getComponent().getShortClassName());
		assertTrue(stopped.toString(), stopped.containsAll(java.util.Arrays.asList("com.talmeria.service.SensorService",
				"com.talmeria.service.MonitorService", "com.talmeria.service.HealthCenterService",
				"com.talmeria.service.MFCService")));
	}

	/** A later launch (disclaimer accepted, Play services declined before) goes straight to the stored person's overview. */
	@Test
	public void laterLaunchGoesStraightToOverviewOfStoredPerson() {
		DataStore store = DataStore.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
		com.talmeria.data.PersonProfile p = new com.talmeria.data.PersonProfile();
		p.setName("Ben");
		p.setGender(0);
		int ben = store.saveProfile(p, true);
		// Preferences mark the first run as done, Play services as declined, and Ben as the stored
		// person.
		org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("MyFitnessCompanionPrefs", 0).edit()
				.putBoolean("FirstTime", false).putBoolean(com.talmeria.util.AppConfig.useGoogleServicesKey, false)
				.putInt("com.talmeria.personid", ben).commit();
		// Closed so that Start opens the store itself and reads Ben from it.
		DataStore.close();

		Start start = Robolectric.buildActivity(Start.class).setup().get();
		ShadowLooper.idleMainLooper();
		// No dialog is shown on this launch.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(MainOverview.class.getName(), next.getComponent().getClassName());
		// Start has made Ben the current person.
		assertEquals(ben, DataStore.getPersonId());
	}

	/** Rejecting the disclaimer ends the start-up: nothing opens and Start finishes. */
	@Test
	public void rejectedDisclaimerFinishes() {
		Start start = Robolectric.buildActivity(Start.class).setup().get();
		// Rejects the disclaimer with its negative button.
		dialog("Start").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(start).getNextStartedActivity());
		assertTrue(start.isFinishing());
	}
}
